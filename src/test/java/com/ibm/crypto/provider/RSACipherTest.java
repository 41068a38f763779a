/*
 * Checks the provider's unpadded "RSA" cipher with JDK keys and with its own key classes. One JDK
 * key pair is created once. Public keys encrypt and each kind of private key must decrypt back to
 * the data. doFinal into too small an array must leave the data for a retry, and input that is too
 * long or not below the modulus must be refused.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RSACipherTest {

    /**
     * The data is 14 bytes, far below the 128-byte modulus.
     */
    private static final byte[] DATA = "attack at dawn".getBytes(StandardCharsets.US_ASCII);
    /**
     * The pair has a 1024-bit modulus, so each ciphertext block is k = 128 bytes.
     */
    private static KeyPair jdk;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        jdk = generator.generateKeyPair();
    }

    /** "RSA" runs without padding: the plain text comes back right-aligned in k bytes. */
    private static void roundTrip(PublicKey publicKey, PrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA", new IBMJCE());
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(DATA);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] decrypted = cipher.doFinal(encrypted);
        // Without padding, decryption returns k bytes with the data in the last 14, so only that
        // tail is compared.
        assertArrayEquals(DATA, Arrays.copyOfRange(decrypted, decrypted.length - DATA.length, decrypted.length));
    }

    @Test
    void encryptsWithPublicAndDecryptsWithPrivateKeys() throws Exception {
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) jdk.getPrivate();
        BigInteger n = crt.getModulus();
        // A JDK private key holding only n and d, with no CRT values.
        PrivateKey jdkPlain = KeyFactory.getInstance("RSA")
                .generatePrivate(new RSAPrivateKeySpec(n, crt.getPrivateExponent()));
        PublicKey own = new RSAPublicKey(n, crt.getPublicExponent());
        PrivateKey ownCrt = new com.ibm.crypto.provider.RSAPrivateCrtKey(n, crt.getPrivateExponent(),
                crt.getPublicExponent(), crt.getPrimeP(), crt.getPrimeQ(), crt.getPrimeExponentP(),
                crt.getPrimeExponentQ(), crt.getCrtCoefficient());
        PrivateKey ownPlain = new RSAPrivateKey(n, crt.getPrivateExponent());
        // Each of the four private key forms, JDK or provider and CRT or plain, must decrypt what
        // both the JDK's and the provider's public key encrypted.
        for (PrivateKey privateKey : List.of(crt, jdkPlain, ownCrt, ownPlain)) {
            roundTrip(jdk.getPublic(), privateKey);
            roundTrip(own, privateKey);
        }
    }

    @Test
    void finalIntoTooSmallAnArrayCanBeRetried() throws Exception {
        Cipher cipher = Cipher.getInstance("RSA", new IBMJCE());
        cipher.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
        cipher.update(DATA);
        // The 16-byte output array is too small for a 128-byte block. The data buffered by update
        // must survive the refusal.
        assertThrows(ShortBufferException.class, () -> cipher.doFinal(new byte[16], 0));
        // 128 bytes is exactly k for a 1024-bit key, so the retried doFinal fits.
        byte[] encrypted = new byte[128];
        cipher.doFinal(encrypted, 0);
        cipher.init(Cipher.DECRYPT_MODE, jdk.getPrivate());
        byte[] decrypted = cipher.doFinal(encrypted);
        assertArrayEquals(DATA, Arrays.copyOfRange(decrypted, decrypted.length - DATA.length, decrypted.length));
    }

    @Test
    void rejectsDataLongerThanTheModulusOrNotBelowIt() throws Exception {
        Cipher cipher = Cipher.getInstance("RSA", new IBMJCE());
        cipher.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
        // 129 bytes is longer than k = 128 and is refused before any arithmetic.
        assertThrows(IllegalBlockSizeException.class, () -> cipher.doFinal(new byte[129]));
        // The cipher is initialised again so that the next case starts with no state left from the
        // failed call.
        cipher.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
        byte[] allOnes = new byte[128];
        // 128 bytes of 0xff is 2^1024 - 1, which is not below a 1024-bit modulus, so doFinal
        // throws BadPaddingException.
        Arrays.fill(allOnes, (byte) 0xff);
        assertThrows(BadPaddingException.class, () -> cipher.doFinal(allOnes));
    }
}
