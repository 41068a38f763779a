/*
 * Checks the key sizes IBMJCE accepts for its SEAL and ARCFOUR key generators and its RC4 key
 * factory, at each limit and one step past it.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SealArcfourTest {

    private final IBMJCE provider = new IBMJCE();

    @Test
    void sealKeyGeneratorMakesOnly160BitKeys() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("SEAL", provider);
        // Without init the generator gives 20-byte keys, the same 160 bits that init(160) asks
        // for.
        assertEquals(20, generator.generateKey().getEncoded().length);
        generator.init(160);
        assertEquals(20, generator.generateKey().getEncoded().length);
        assertThrows(InvalidParameterException.class, () -> generator.init(128));
    }

    @Test
    void arcfourKeyGeneratorTakes40To1024Bits() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("ARCFOUR", provider);
        // The uninitialised default is 16 bytes (128 bits); 1024 bits gives 128 bytes, and 32 bits
        // falls below the 40-bit floor.
        assertEquals(16, generator.generateKey().getEncoded().length);
        generator.init(1024);
        assertEquals(128, generator.generateKey().getEncoded().length);
        assertThrows(InvalidParameterException.class, () -> generator.init(32));
    }

    @Test
    void rc4FactoryMakesKeysOf1To256Bytes() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("RC4", provider);
        byte[] raw = new byte[256];
        // The nonzero byte means an all-zero array of the same length could not pass the
        // comparison.
        raw[255] = 7;
        assertArrayEquals(raw, factory.generateSecret(new RC4KeySpec(raw)).getEncoded());
        // Zero bytes and 257 bytes are the refused neighbours of the 1 to 256 byte range; the
        // second comes in as a generic SecretKeySpec.
        assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new RC4KeySpec(new byte[0])));
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new SecretKeySpec(new byte[257], "RC4")));
    }
}
