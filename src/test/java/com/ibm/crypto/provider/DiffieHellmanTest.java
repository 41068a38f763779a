/*
 * Tests the provider's DH key pair generator, key factory and key agreement against SunJCE in one
 * shared 1024-bit group. Generated and factory-built keys must yield the same secret as SunJCE,
 * and encodings must pass between the two providers. Wrong groups, out-of-range values, other spec
 * types, bad sizes and short buffers must raise the expected exceptions. The group is taken once
 * from a SunJCE key before all tests.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;

import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiffieHellmanTest {

    private static final IBMJCE PROVIDER = new IBMJCE();
    private static DHParameterSpec params;

    @BeforeAll
    static void groupFromTheJdk() throws Exception {
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("DH", "SunJCE");
        jdk.initialize(1024);
        DHParameterSpec group = ((DHPublicKey) jdk.generateKeyPair().getPublic()).getParams();
        // Rebuilding the spec from p and g alone leaves no private value length, so the provider
        // picks its own exponent size.
        params = new DHParameterSpec(group.getP(), group.getG());
    }

    private static KeyPair generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", PROVIDER);
        generator.initialize(params);
        return generator.generateKeyPair();
    }

    /**
     * One phase with lastPhase true is all that two-party DH needs; init must come first, and
     * generateSecret ends the agreement.
     */
    private static byte[] agree(KeyAgreement agreement, Key privateKey, Key publicKey) throws Exception {
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return agreement.generateSecret();
    }

    @Test
    void generatedPairsAgreeAsTheJdkDoes() throws Exception {
        KeyPair alice = generate();
        KeyPair bob = generate();
        byte[] secret = agree(KeyAgreement.getInstance("DH", PROVIDER), alice.getPrivate(), bob.getPublic());
        // A 1024-bit modulus gives a 128-byte secret.
        assertEquals(128, secret.length);
        assertArrayEquals(secret, agree(KeyAgreement.getInstance("DH", PROVIDER), bob.getPrivate(), alice.getPublic()));
        // Both parties and SunJCE must reach the same secret.
        assertArrayEquals(secret, agree(KeyAgreement.getInstance("DH", "SunJCE"), alice.getPrivate(), bob.getPublic()));
    }

    @Test
    void keyFactoryKeysAgreeAndPrivateKeysReadBack() throws Exception {
        KeyPair alice = generate();
        KeyPair bob = generate();
        KeyFactory factory = KeyFactory.getInstance("DH", PROVIDER);
        DHPrivateKey a = (DHPrivateKey) alice.getPrivate();
        DHPublicKey b = (DHPublicKey) bob.getPublic();
        PrivateKey privateKey = factory.generatePrivate(new DHPrivateKeySpec(a.getX(), params.getP(), params.getG()));
        Key publicKey = factory.generatePublic(new DHPublicKeySpec(b.getY(), params.getP(), params.getG()));
        // The reference secret uses the generated keys with SunJCE; the provider must reach it
        // both from factory-built keys and from a SunJCE X.509 encoding.
        byte[] secret = agree(KeyAgreement.getInstance("DH", "SunJCE"), a, b);
        assertArrayEquals(secret, agree(KeyAgreement.getInstance("DH", PROVIDER), privateKey, publicKey));
        byte[] x509 = KeyFactory.getInstance("DH", "SunJCE").generatePublic(new DHPublicKeySpec(b.getY(), params.getP(), params.getG())).getEncoded();
        assertArrayEquals(secret, agree(KeyAgreement.getInstance("DH", PROVIDER), privateKey,
                factory.generatePublic(new X509EncodedKeySpec(x509))));

        // alice's key comes from the provider, so its PKCS#8 encoding must read back to the same x
        // in both factories.
        PKCS8EncodedKeySpec encoded = new PKCS8EncodedKeySpec(a.getEncoded());
        assertEquals(a.getX(), ((DHPrivateKey) factory.generatePrivate(encoded)).getX());
        assertEquals(a.getX(), ((DHPrivateKey) KeyFactory.getInstance("DH", "SunJCE").generatePrivate(encoded)).getX());
    }

    @Test
    void keyFactoryRefusesOtherKeySpecs() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("DH", PROVIDER);
        BigInteger one = BigInteger.ONE;
        // DSA specs carry the right kind of numbers for the wrong algorithm, so both must be
        // refused.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new DSAPublicKeySpec(one, one, one, one)));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new DSAPrivateKeySpec(one, one, one, one)));
    }

    @Test
    void agreementRefusesAnotherGroupOrValueOutOfRangeAndKeepsItsSecretOverAShortBuffer() throws Exception {
        KeyPair alice = generate();
        KeyAgreement agreement = KeyAgreement.getInstance("DH", PROVIDER);
        agreement.init(alice.getPrivate());
        // Generated with SunJCE's default settings, so the test expects it to lie in a group other
        // than params.
        DHPublicKey other = (DHPublicKey) KeyPairGenerator.getInstance("DH", "SunJCE").generateKeyPair().getPublic();
        assertThrows(InvalidKeyException.class, () -> agreement.doPhase(other, true));
        KeyFactory factory = KeyFactory.getInstance("DH", PROVIDER);
        // y = 1 and y = p - 1 are the trivial values that would make the secret 1 or plus or minus
        // 1 modulo p; both must be refused.
        for (BigInteger y : new BigInteger[] { BigInteger.ONE, params.getP().subtract(BigInteger.ONE) }) {
            Key outOfRange = factory.generatePublic(new DHPublicKeySpec(y, params.getP(), params.getG()));
            assertThrows(InvalidKeyException.class, () -> agreement.doPhase(outOfRange, true));
        }

        // The rejected doPhase calls must leave the agreement usable for a valid key.
        agreement.doPhase(generate().getPublic(), true);
        // 127 bytes is one short of the 128-byte secret, and the secret must still be there for
        // the next call.
        assertThrows(ShortBufferException.class, () -> agreement.generateSecret(new byte[127], 0));
        // Writing at offset 2 of 130 bytes leaves exactly 128, and the returned count is the
        // secret's length.
        assertEquals(128, agreement.generateSecret(new byte[130], 2));
    }

    @Test
    void keyPairGeneratorRefusesBadSizes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", PROVIDER);
        // A 1000-bit size is refused.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(1000));
        // Shifting p right by 8 bits gives a 1016-bit value, which the generator must refuse as a
        // group.
        DHParameterSpec odd = new DHParameterSpec(params.getP().shiftRight(8), params.getG());
        assertThrows(InvalidAlgorithmParameterException.class, () -> generator.initialize(odd));
    }

    @Test
    void generatedPublicKeyHasAnX509EncodingTheJdkReads() throws Exception {
        DHPublicKey key = (DHPublicKey) generate().getPublic();
        DHPublicKey read = (DHPublicKey) KeyFactory.getInstance("DH", "SunJCE").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
        assertEquals(key.getY(), read.getY());
    }

    @Test
    void keyPairGeneratorGivesKeysForA256BitModulusWithoutExponentSize() {
        // A fresh 256-bit prime with generator 2 and no exponent size; the preemptive 20-second
        // timeout fails the test if generation does not finish.
        DHParameterSpec small = new DHParameterSpec(BigInteger.probablePrime(256, new SecureRandom()), BigInteger.TWO);
        KeyPair pair = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", PROVIDER);
            generator.initialize(small);
            return generator.generateKeyPair();
        });
        BigInteger x = ((DHPrivateKey) pair.getPrivate()).getX();
        // The public value must equal g^x mod p for the generated private x.
        assertEquals(small.getG().modPow(x, small.getP()), ((DHPublicKey) pair.getPublic()).getY());
    }
}
