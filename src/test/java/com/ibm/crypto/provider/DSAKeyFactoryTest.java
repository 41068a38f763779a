package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DSAKeyFactoryTest {

    private static DSAPublicKey jdkPublic;
    private static DSAPrivateKey jdkPrivate;
    private static DSAParams params;
    private static KeyFactory factory;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        jdkPublic = (DSAPublicKey) pair.getPublic();
        jdkPrivate = (DSAPrivateKey) pair.getPrivate();
        params = jdkPublic.getParams();
        factory = KeyFactory.getInstance("DSA", new IBMJCE());
    }

    @Test
    void makesKeysFromSpecsInTheStandardEncodings() throws Exception {
        PublicKey pub = factory.generatePublic(new DSAPublicKeySpec(jdkPublic.getY(), params.getP(), params.getQ(), params.getG()));
        assertArrayEquals(jdkPublic.getEncoded(), pub.getEncoded());
        assertEquals("DSA", pub.getAlgorithm());
        assertEquals("X.509", pub.getFormat());
        DSAPrivateKey priv = (DSAPrivateKey) factory.generatePrivate(
                new DSAPrivateKeySpec(jdkPrivate.getX(), params.getP(), params.getQ(), params.getG()));
        assertArrayEquals(jdkPrivate.getEncoded(), priv.getEncoded());
        assertEquals("PKCS#8", priv.getFormat());
    }

    @Test
    void readsTheJdksEncodingsBackWithEqualValues() throws Exception {
        DSAPublicKey pub = (DSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded()));
        DSAPrivateKey priv = (DSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()));
        assertEquals(jdkPublic.getY(), pub.getY());
        assertEquals(jdkPrivate.getX(), priv.getX());
        for (DSAParams read : new DSAParams[] { pub.getParams(), priv.getParams() })
            assertEquals(Arrays.asList(params.getP(), params.getQ(), params.getG()),
                    Arrays.asList(read.getP(), read.getQ(), read.getG()));
    }

    @Test
    void refusesMalformedEncodings() throws Exception {
        byte[] rsaPublic = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        byte[] cut = Arrays.copyOf(jdkPrivate.getEncoded(), jdkPrivate.getEncoded().length - 1);
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(rsaPublic)));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new PKCS8EncodedKeySpec(cut)));
    }
}
