/*
 * Checks the provider's RSA key classes against keys made by the JDK. One JDK pair is created once
 * for all tests. Each test builds the provider's public, CRT private or plain private key from the
 * JDK key's numbers or encodings, then compares getters, encodings and exceptions. A signature
 * made with the re-read key proves that the CRT encoding still gives a working key.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyEncodingTest {

    /**
     * These are filled once by keys() before any test runs and are only read afterwards.
     */
    private static java.security.interfaces.RSAPublicKey jdkPublic;
    private static java.security.interfaces.RSAPrivateCrtKey jdkPrivate;

    @BeforeAll
    static void keys() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        jdkPublic = (java.security.interfaces.RSAPublicKey) pair.getPublic();
        jdkPrivate = (java.security.interfaces.RSAPrivateCrtKey) pair.getPrivate();
    }

    /**
     * Lists all eight CRT values in a fixed order, so one list comparison checks every field of
     * two keys.
     */
    private static List<BigInteger> values(java.security.interfaces.RSAPrivateCrtKey k) {
        return Arrays.asList(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(),
                k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
    }

    @Test
    void rsaCrtKeyEncodesAndDecodesAsPkcs8() throws Exception {
        // the primes given smaller first: the key swaps them and computes the coefficient again
        BigInteger d = jdkPrivate.getPrivateExponent();
        BigInteger small = jdkPrivate.getPrimeP().min(jdkPrivate.getPrimeQ());
        BigInteger large = jdkPrivate.getPrimeP().max(jdkPrivate.getPrimeQ());
        // The prime exponents are computed for the order given, small as p and large as q, and the
        // coefficient as large inverse mod small, so the passed values agree with one another.
        RSAPrivateCrtKey key = new RSAPrivateCrtKey(jdkPrivate.getModulus(), d, jdkPrivate.getPublicExponent(), small,
                large, d.mod(small.subtract(BigInteger.ONE)), d.mod(large.subtract(BigInteger.ONE)), large.modInverse(small));
        java.security.interfaces.RSAPrivateCrtKey readByJdk = (java.security.interfaces.RSAPrivateCrtKey)
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        // The provider key's getters and the JDK's reading of its PKCS#8 encoding must give the
        // same eight values.
        assertEquals(values(key), values(readByJdk));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(readByJdk);
        // No update comes before sign, so an empty message is signed. Verifying it with the JDK
        // public key shows the re-read private key still matches the pair.
        byte[] signed = signature.sign();
        signature.initVerify(jdkPublic);
        assertTrue(signature.verify(signed));

        // Reading the JDK's own PKCS#8 encoding must give back all eight values.
        assertEquals(values(jdkPrivate), values(new RSAPrivateCrtKey(jdkPrivate.getEncoded())));
    }

    @Test
    void rsaPublicAndPrivateKeysEncodeAndDecode() throws Exception {
        RSAPublicKey pub = new RSAPublicKey(jdkPublic.getModulus(), jdkPublic.getPublicExponent());
        // Built from modulus and exponent alone, the provider's X.509 encoding must match the
        // JDK's byte for byte.
        assertArrayEquals(jdkPublic.getEncoded(), pub.getEncoded());
        RSAPublicKey readPub = new RSAPublicKey(jdkPublic.getEncoded());
        assertEquals(Arrays.asList(jdkPublic.getModulus(), jdkPublic.getPublicExponent()),
                Arrays.asList(readPub.getModulus(), readPub.getPublicExponent()));

        // The plain private key holds only n and d, and it must read its own encoding back to
        // both.
        RSAPrivateKey priv = new RSAPrivateKey(jdkPrivate.getModulus(), jdkPrivate.getPrivateExponent());
        RSAPrivateKey readPriv = new RSAPrivateKey(priv.getEncoded());
        assertEquals(Arrays.asList(jdkPrivate.getModulus(), jdkPrivate.getPrivateExponent()),
                Arrays.asList(readPriv.getModulus(), readPriv.getPrivateExponent()));
    }

    @Test
    void rsaKeysRefuseShortModuliAndMalformedEncodings() {
        // 2^510 + 1 is a 511-bit modulus, which the public key constructor refuses.
        BigInteger shortModulus = BigInteger.ONE.shiftLeft(510).add(BigInteger.ONE);
        // The first 40 bytes of a valid encoding form a truncated DER structure.
        byte[] cut = Arrays.copyOf(jdkPrivate.getEncoded(), 40);
        assertThrows(InvalidKeyException.class, () -> new RSAPublicKey(shortModulus, BigInteger.valueOf(65537)));
        assertThrows(InvalidKeyException.class, () -> new RSAPrivateCrtKey(cut));
        // The plain private key class refuses the JDK's CRT encoding.
        assertThrows(InvalidKeyException.class, () -> new RSAPrivateKey(jdkPrivate.getEncoded()));
        // copyOf cuts the encoding or pads it with zeros to 300 bytes, so its length no longer
        // matches the DER it holds.
        assertThrows(InvalidKeyException.class, () -> new RSAPublicKey(Arrays.copyOf(jdkPublic.getEncoded(), 300)));
    }
}
