/*
 * Checks that IBMJCE's TlsRsaPremasterSecret key generator builds a 48-byte secret led by the
 * requested version, returns a supplied encoding unchanged, and refuses to run without its own
 * parameter spec.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class TlsRsaPremasterSecretGeneratorTest {

    /**
     * Each call makes a new IBMJCE and a new generator, so no test inherits another test's init
     * state.
     */
    private static KeyGenerator generator() throws Exception {
        return KeyGenerator.getInstance("TlsRsaPremasterSecret", new IBMJCE());
    }

    @Test
    void givesA48ByteSecretCarryingTheVersion() throws Exception {
        KeyGenerator generator = generator();
        // With no encoding given, the generator makes the secret itself, and bytes 0 and 1 must
        // hold the version numbers 3 and 2.
        generator.init(new TlsRsaPremasterSecretParameterSpec(3, 2, null));
        byte[] secret = generator.generateKey().getEncoded();
        assertEquals(48, secret.length);
        assertEquals(3, secret[0]);
        assertEquals(2, secret[1]);
    }

    @Test
    void handsBackTheEncodedSecret() throws Exception {
        byte[] encoded = new byte[48];
        encoded[0] = 3;
        encoded[47] = 7;
        KeyGenerator generator = generator();
        generator.init(new TlsRsaPremasterSecretParameterSpec(3, 3, encoded));
        assertArrayEquals(encoded, generator.generateKey().getEncoded());
    }

    @Test
    void needsItsOwnParameterSpec() throws Exception {
        KeyGenerator generator = generator();
        // generateKey before any init throws IllegalStateException, a plain key size is refused,
        // and so is any spec other than TlsRsaPremasterSecretParameterSpec.
        assertThrows(IllegalStateException.class, generator::generateKey);
        assertThrows(InvalidParameterException.class, () -> generator.init(384));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.init(new IvParameterSpec(new byte[8])));
    }
}
