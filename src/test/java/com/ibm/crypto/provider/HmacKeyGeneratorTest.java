/*
 * Checks the provider's HMAC key generators for each algorithm named in DEFAULTS. It covers the
 * default key length, how a requested bit length is rounded, which random the key bytes come from,
 * and that parameter specs are refused. The map's keys are the algorithm names and its values the
 * expected default lengths in bytes.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class HmacKeyGeneratorTest {

    private static final IBMJCE PROVIDER = new IBMJCE();

    /** Default key length in bytes per generator. */
    private static final Map<String, Integer> DEFAULTS = Map.of("HmacMD2", 16, "HmacMD5", 64,
            "HmacSHA1", 64, "HmacSHA224", 64, "HmacSHA256", 64, "HmacSHA384", 128, "HmacSHA512", 128);

    @Test
    void givesKeysOfTheDefaultLength() throws Exception {
        // Each generator is used without init, so its own default applies. The algorithm name is
        // the assertion message, which points at the failing generator.
        for (Map.Entry<String, Integer> e : DEFAULTS.entrySet()) {
            byte[] key = KeyGenerator.getInstance(e.getKey(), PROVIDER).generateKey().getEncoded();
            assertEquals(e.getValue(), key.length, e.getKey());
        }
    }

    @Test
    void roundsAskedBitsUpToWholeBytes() throws Exception {
        for (String name : DEFAULTS.keySet()) {
            KeyGenerator generator = KeyGenerator.getInstance(name, PROVIDER);
            // A bit length is rounded up to whole bytes, so (100 + 7) / 8 = 13 bytes for every
            // generator.
            generator.init(100);
            assertEquals(13, generator.generateKey().getEncoded().length, name);
        }
    }

    @Test
    void drawsTheKeyFromTheRandomItIsGiven() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("HmacSHA256", PROVIDER);
        // A SHA1PRNG seeded before first use yields a repeatable stream. The key must equal the
        // first 64 bytes of an identical stream, which shows the generator draws exactly its key
        // bytes from the given random and nothing before them.
        generator.init(seeded());
        byte[] expected = new byte[64];
        seeded().nextBytes(expected);
        assertArrayEquals(expected, generator.generateKey().getEncoded());
    }

    @Test
    void refusesParameterSpecs() throws Exception {
        for (String name : DEFAULTS.keySet()) {
            KeyGenerator generator = KeyGenerator.getInstance(name, PROVIDER);
            // An IvParameterSpec means nothing to a key generator, and every generator must reject
            // it.
            assertThrows(InvalidAlgorithmParameterException.class,
                    () -> generator.init(new IvParameterSpec(new byte[8])), name);
        }
    }

    /**
     * Each call builds a new instance with the same seed, so two calls give two identical streams.
     */
    private static SecureRandom seeded() throws Exception {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(42);
        return random;
    }
}
