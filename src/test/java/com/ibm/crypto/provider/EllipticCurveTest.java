/*
 * Checks the provider's EC key pair generation, ECDH agreement and EC key factory against the
 * curve equation and against the JDK's SunEC provider. The generate and agree helpers are shared
 * by the tests, and every lookup passes the same provider instance. A test generates pairs, agrees
 * from both sides and compares secrets, points or scalars. The other tests feed keys and encodings
 * across the two providers or break them on purpose, then expect the matching exception.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;

import org.junit.jupiter.api.Test;

class EllipticCurveTest {

    /**
     * One provider instance serves every lookup. Passing the object to getInstance means it never
     * has to be registered with Security.
     */
    private static final IBMJCE PROVIDER = new IBMJCE();

    /**
     * Only a bit size is given, so the provider chooses the curve for that size. The last
     * assertion of the first test shows that a size with no curve, such as 255, makes initialize
     * throw.
     */
    private static KeyPair generate(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", PROVIDER);
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /**
     * Each call runs init, then one doPhase marked as the last phase, then generateSecret. The
     * same agreement object can therefore be passed in either fresh or already used.
     */
    private static byte[] agree(KeyAgreement agreement, KeyPair own, KeyPair peer) throws Exception {
        agreement.init(own.getPrivate());
        agreement.doPhase(peer.getPublic(), true);
        return agreement.generateSecret();
    }

    @Test
    void keyPairsForEachSizeLieOnTheirCurveAndAgree() throws Exception {
        for (int bits : new int[] { 192, 224, 256, 384, 521 }) {
            KeyPair alice = generate(bits);
            KeyPair bob = generate(bits);
            ECPublicKey publicKey = (ECPublicKey) alice.getPublic();
            EllipticCurve curve = publicKey.getParams().getCurve();
            BigInteger p = ((ECFieldFp) curve.getField()).getP();
            BigInteger x = publicKey.getW().getAffineX();
            BigInteger y = publicKey.getW().getAffineY();
            // The field prime has exactly the requested number of bits. For example, a 521 request
            // yields a 521-bit p.
            assertEquals(bits, p.bitLength());
            // The public point must satisfy y^2 = x^3 + a*x + b mod p. Both sides are reduced mod
            // p before they are compared.
            assertEquals(y.pow(2).mod(p), x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p));

            byte[] secret = agree(KeyAgreement.getInstance("ECDH", PROVIDER), alice, bob);
            // The shared secret is the x coordinate padded to whole bytes. For 521 bits that is
            // (521 + 7) / 8 = 66 bytes, and for 256 bits it is 32.
            assertEquals((bits + 7) / 8, secret.length);
            // Agreement must be symmetric, so Bob's private key with Alice's public key gives the
            // same bytes.
            assertArrayEquals(secret, agree(KeyAgreement.getInstance("ECDH", PROVIDER), bob, alice));
            if (bits >= 256) { // the JDK's ECDH knows only P-256, P-384 and P-521
                assertArrayEquals(secret, agree(KeyAgreement.getInstance("ECDH", "SunEC"), alice, bob));
            }
        }
        // The bit sizes listed above are the supported ones. 255 is not among them and is refused
        // by initialize(int).
        assertThrows(InvalidParameterException.class, () -> generate(255));
    }

    @Test
    void secretIntoTooShortABufferIsRefusedAndKept() throws Exception {
        KeyPair alice = generate(256);
        KeyPair bob = generate(256);
        byte[] expected = agree(KeyAgreement.getInstance("ECDH", PROVIDER), alice, bob);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", PROVIDER);
        agreement.init(alice.getPrivate());
        agreement.doPhase(bob.getPublic(), true);
        // At offset 20 a 40-byte array has only 20 bytes free, which is fewer than the 32 a P-256
        // secret needs.
        assertThrows(ShortBufferException.class, () -> agreement.generateSecret(new byte[40], 20));
        byte[] out = new byte[52];
        // After the refusal the secret is still held, so the same agreement writes it into 52 = 20
        // + 32 bytes without being set up again.
        assertEquals(32, agreement.generateSecret(out, 20));
        assertArrayEquals(expected, Arrays.copyOfRange(out, 20, 52));
    }

    @Test
    void namedCurvesAreAcceptedAndOtherCurvesAndPointsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", PROVIDER);
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        ECPublicKey publicKey = (ECPublicKey) generator.generateKeyPair().getPublic();
        // The named curve decides the field size, so secp384r1 gives 384 bits.
        assertEquals(384, publicKey.getParams().getCurve().getField().getFieldSize());
        // The generator stays usable after this failed initialize. Its earlier secp384r1 setting
        // is what the key below came from.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new ECGenParameterSpec("no such curve")));

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", PROVIDER);
        KeyPair own = generate(256);
        agreement.init(own.getPrivate());
        // The peer key lies on secp384r1 while the private key is on a 256-bit curve. doPhase
        // refuses the mismatch.
        assertThrows(InvalidKeyException.class, () -> agreement.doPhase(publicKey, true));
        ECPublicKey ownPublic = (ECPublicKey) own.getPublic();
        // Raising y by one almost surely leaves a point that fails the curve equation, with x and
        // the curve parameters unchanged.
        ECPoint offTheCurve = new ECPoint(ownPublic.getW().getAffineX(), ownPublic.getW().getAffineY().add(BigInteger.ONE));
        // The key factory builds a key from the point as given. The refusal the test expects comes
        // only from doPhase.
        PublicKey offKey = KeyFactory.getInstance("EC", PROVIDER).generatePublic(new ECPublicKeySpec(offTheCurve, ownPublic.getParams()));
        assertThrows(InvalidKeyException.class, () -> agreement.doPhase(offKey, true));
    }

    @Test
    void keyFactoryAndTheJdkReadTheEncodings() throws Exception {
        KeyPair pair = generate(256);
        ECPublicKey publicKey = (ECPublicKey) pair.getPublic();
        ECPrivateKey privateKey = (ECPrivateKey) pair.getPrivate();
        X509EncodedKeySpec x509 = new X509EncodedKeySpec(publicKey.getEncoded());
        PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        // Both factories must read the provider's X.509 and PKCS#8 encodings back to the same
        // point and scalar.
        for (KeyFactory factory : new KeyFactory[] { KeyFactory.getInstance("EC", PROVIDER), KeyFactory.getInstance("EC", "SunEC") }) {
            assertEquals(publicKey.getW(), ((ECPublicKey) factory.generatePublic(x509)).getW());
            assertEquals(privateKey.getS(), ((ECPrivateKey) factory.generatePrivate(pkcs8)).getS());
        }
        KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);
        // The provider's factory also accepts a PKCS#8 private key spec in generatePublic and
        // returns the matching public point.
        assertEquals(publicKey.getW(), ((ECPublicKey) factory.generatePublic(pkcs8)).getW());
        // The RFC 5915 form is obtained through the getEncoded(String) overload of the provider's
        // own private key class. The cast assumes the generator returned that class.
        RFC5915ECPrivateKeyEncodedKeySpec rfc5915 = new RFC5915ECPrivateKeyEncodedKeySpec(
                ((com.ibm.crypto.provider.ECPrivateKey) privateKey).getEncoded(RFC5915ECPrivateKeyEncodedKeySpec.FORMAT));
        assertEquals(privateKey.getS(), ((ECPrivateKey) factory.generatePrivate(rfc5915)).getS());
        // The RFC 5915 spec serves for both private and public keys, as the PKCS#8 one does.
        assertEquals(publicKey.getW(), ((ECPublicKey) factory.generatePublic(rfc5915)).getW());

        byte[] compressed = publicKey.getEncoded();
        // A P-256 point is stored uncompressed as 65 bytes at the end of the encoding: one prefix
        // byte and two 32-byte coordinates. Writing 2 over the prefix marks a compressed point,
        // which the factory refuses.
        compressed[compressed.length - 65] = 2; // the point's 04 prefix
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(compressed)));
    }

    @Test
    void keyFactoryDerivesThePublicKeyOfAJdkPrivateKey() throws Exception {
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("EC", "SunEC");
        jdk.initialize(new ECGenParameterSpec("secp521r1"));
        KeyPair pair = jdk.generateKeyPair();
        // SunEC's PKCS#8 encoding of a P-521 private key is the only input here. The provider must
        // derive from it the same public point that SunEC generated.
        ECPoint w = ((ECPublicKey) KeyFactory.getInstance("EC", PROVIDER)
                .generatePublic(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()))).getW();
        assertEquals(((ECPublicKey) pair.getPublic()).getW(), w);
    }
}
