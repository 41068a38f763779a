/*
 * Checks the provider's PKCS5DerivedKey factory against the JDK's PBKDF2WithHmacSHA1 for the same
 * password, salt, count and length, for an ASCII and a non-ASCII password. Also checks that a salt
 * that is too short is refused when the spec is built and an unknown function when the key is
 * derived.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class PKCS5DerivedKeyTest {

    private static final char[] PASSWORD = "correct horse".toCharArray();
    /**
     * A 9-byte salt. The last test shows that 7 bytes are refused.
     */
    private static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    @Test
    void derivesThePbkdf2KeyOfTheJdk() throws Exception {
        // 256 bits: one whole HmacSHA1 block and part of a second
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(PASSWORD, SALT, 1000, 256)).getEncoded();
        // The factory is looked up on an unregistered provider instance passed directly.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5DerivedKey", new IBMJCE());
        // Unlike PBEKeySpec, this spec also names the pseudo-random function, given as the last
        // argument.
        byte[] derived = factory.generateSecret(new PKCS5DerivedKeySpec(PASSWORD, SALT, 1000, 256, "HmacSHA1"))
                .getEncoded();
        assertArrayEquals(expected, derived);
    }

    @Test
    void derivesTheJdkKeyForANonAsciiPassword() throws Exception {
        // the JDK takes the password as UTF-8; "p\u00e4ss" must not fall together with "pdss"
        char[] password = "p\u00e4ss".toCharArray();
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password, SALT, 1000, 128)).getEncoded();
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5DerivedKey", new IBMJCE());
        // 128 bits fits in one HmacSHA1 block, so only the password bytes can cause a mismatch
        // here.
        assertArrayEquals(expected, factory.generateSecret(
                new PKCS5DerivedKeySpec(password, SALT, 1000, 128, "HmacSHA1")).getEncoded());
    }

    @Test
    void refusesShortSaltsAndUnknownFunctions() throws Exception {
        // The salt length is checked by the spec's constructor, before any factory sees it.
        assertThrows(IllegalArgumentException.class,
                () -> new PKCS5DerivedKeySpec(PASSWORD, new byte[7], 1000, 128, "HmacSHA1"));
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5DerivedKey", new IBMJCE());
        // An unknown function name is accepted by the spec and refused only by generateSecret.
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new PKCS5DerivedKeySpec(PASSWORD, SALT, 1000, 128, "HmacNone")));
    }
}
