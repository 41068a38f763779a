package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyEncodingTest {

    private static java.security.interfaces.RSAPublicKey jdkPublic;
    private static java.security.interfaces.RSAPrivateCrtKey jdkPrivate;

    @BeforeAll
    static void keys() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        jdkPublic = (java.security.interfaces.RSAPublicKey) pair.getPublic();
        jdkPrivate = (java.security.interfaces.RSAPrivateCrtKey) pair.getPrivate();
    }

    private static List<BigInteger> values(java.security.interfaces.RSAPrivateCrtKey k) {
        return Arrays.asList(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(),
                k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
    }

    @Test
    void rsaCrtKeyEncodesAndDecodesAsPkcs8() throws Exception {
        RSAPrivateCrtKey key = new RSAPrivateCrtKey(jdkPrivate.getModulus(), jdkPrivate.getPrivateExponent(),
                jdkPrivate.getPublicExponent(), jdkPrivate.getPrimeP(), jdkPrivate.getPrimeQ(),
                jdkPrivate.getPrimeExponentP(), jdkPrivate.getPrimeExponentQ(), jdkPrivate.getCrtCoefficient());
        assertEquals("RSA", key.getAlgorithm());
        java.security.interfaces.RSAPrivateCrtKey readByJdk = (java.security.interfaces.RSAPrivateCrtKey)
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        assertEquals(values(jdkPrivate), values(readByJdk));
        assertEquals(values(jdkPrivate), values(new RSAPrivateCrtKey(jdkPrivate.getEncoded())));
    }

    @Test
    void rsaPublicAndPrivateKeysEncodeAndDecode() throws Exception {
        RSAPublicKey pub = new RSAPublicKey(jdkPublic.getModulus(), jdkPublic.getPublicExponent());
        assertArrayEquals(jdkPublic.getEncoded(), pub.getEncoded());
        RSAPublicKey readPub = new RSAPublicKey(jdkPublic.getEncoded());
        assertEquals(Arrays.asList(jdkPublic.getModulus(), jdkPublic.getPublicExponent()),
                Arrays.asList(readPub.getModulus(), readPub.getPublicExponent()));

        RSAPrivateKey priv = new RSAPrivateKey(jdkPrivate.getModulus(), jdkPrivate.getPrivateExponent());
        RSAPrivateKey readPriv = new RSAPrivateKey(priv.getEncoded());
        assertEquals(Arrays.asList(jdkPrivate.getModulus(), jdkPrivate.getPrivateExponent()),
                Arrays.asList(readPriv.getModulus(), readPriv.getPrivateExponent()));
    }

    @Test
    void rsaKeysRefuseShortModuliAndMalformedEncodings() {
        BigInteger shortModulus = BigInteger.ONE.shiftLeft(510).add(BigInteger.ONE);
        byte[] cut = Arrays.copyOf(jdkPrivate.getEncoded(), 40);
        assertThrows(InvalidKeyException.class, () -> new RSAPublicKey(shortModulus, BigInteger.valueOf(65537)));
        assertThrows(InvalidKeyException.class, () -> new RSAPrivateCrtKey(cut));
        assertThrows(InvalidKeyException.class, () -> new RSAPrivateKey(jdkPrivate.getEncoded()));
        assertThrows(InvalidKeyException.class, () -> new RSAPublicKey(Arrays.copyOf(jdkPublic.getEncoded(), 300)));
    }

    @Test
    void dhPublicKeyReadsTheJdksEncoding() throws Exception {
        javax.crypto.interfaces.DHPublicKey jdk = (javax.crypto.interfaces.DHPublicKey)
                KeyPairGenerator.getInstance("DH").generateKeyPair().getPublic();
        DHPublicKey key = new DHPublicKey(jdk.getEncoded());
        assertEquals(jdk.getY(), key.getY());
        assertEquals(jdk.getParams().getP(), key.getParams().getP());
        assertEquals(jdk.getParams().getG(), key.getParams().getG());
    }
}
