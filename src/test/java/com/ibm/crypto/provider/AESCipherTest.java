/*
 * Tests the provider's AES, AESWrap, AES secret key factory and MARS, comparing with SunJCE output
 * or fixed vectors and checking that bad input raises the expected exceptions. Each check builds a
 * fresh Cipher through cipher(), so no state carries over between checks. All test data comes from
 * seeded Random generators, so every run uses the same bytes.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** AES, AESWrap, the AES key factory and MARS through the provider. */
class AESCipherTest {

    /**
     * Passed as an explicit Provider argument, so the tests do not depend on it being installed.
     */
    private static final IBMJCE PROVIDER = new IBMJCE();
    private static final SecretKeySpec KEY = new SecretKeySpec(bytes(16, 1), "AES");

    /**
     * A fixed seed gives the same bytes on every run; for example, bytes(16, 1) is always the same
     * key.
     */
    private static byte[] bytes(int len, int seed) {
        byte[] b = new byte[len];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static Cipher cipher(String name, int mode, Key key) throws Exception {
        Cipher c = Cipher.getInstance(name, PROVIDER);
        c.init(mode, key);
        return c;
    }

    @Test
    void aesGivesTheJdksEcbPkcs5Bytes() throws Exception {
        // Lengths 0 and 16 each gain a whole padding block (16 and 32 bytes out), 1 gains a
        // partial one, and 33 spans three blocks (48 bytes).
        for (int len : new int[] {0, 1, 16, 33}) {
            byte[] data = bytes(len, len);
            byte[] encrypted = cipher("AES", Cipher.ENCRYPT_MODE, KEY).doFinal(data);
            Cipher jdk = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, KEY);
            assertArrayEquals(jdk.doFinal(data), encrypted);
            assertArrayEquals(data, cipher("AES", Cipher.DECRYPT_MODE, KEY).doFinal(encrypted));
        }
    }

    @Test
    void aesUpdatesInPiecesAsInOneCall() throws Exception {
        byte[] data = bytes(50, 2);
        byte[] expected = cipher("AES", Cipher.ENCRYPT_MODE, KEY).doFinal(data);
        Cipher c = cipher("AES", Cipher.ENCRYPT_MODE, KEY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 7 + 30 + 13 covers all 50 bytes; partial blocks buffered between calls must carry over
        // to match the 64-byte one-shot result.
        out.write(c.update(data, 0, 7));
        out.write(c.update(data, 7, 30));
        out.write(c.doFinal(data, 37, 13));
        assertArrayEquals(expected, out.toByteArray());

        Cipher d = cipher("AES", Cipher.DECRYPT_MODE, KEY);
        out.reset();
        // Splitting at 32 holds back the last block, which carries the padding, until doFinal.
        out.write(d.update(expected, 0, 32));
        out.write(d.doFinal(expected, 32, 32));
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void aesRefusesBadPaddingLengthsAndKeys() throws Exception {
        byte[] encrypted = cipher("AES", Cipher.ENCRYPT_MODE, KEY).doFinal(bytes(20, 3));
        // The 20-byte input gives 32 bytes. Flipping a bit of the last byte scrambles the whole
        // final block when it is decrypted, so its padding check fails.
        encrypted[31] ^= 1;
        Cipher d = cipher("AES", Cipher.DECRYPT_MODE, KEY);
        assertThrows(BadPaddingException.class, () -> d.doFinal(encrypted));
        // 20 bytes is not a multiple of the 16-byte block, so decryption must refuse it before
        // looking at padding.
        assertThrows(IllegalBlockSizeException.class, () -> d.doFinal(encrypted, 0, 20));
        assertThrows(InvalidKeyException.class,
            () -> cipher("AES", Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(20, 4), "AES")));
    }

    @Test
    void aesWrapGivesTheJdksKeyWrapBytes() throws Exception {
        // Wraps keys of each AES length under KEY, expects SunJCE's exact bytes, then unwraps back
        // to the same key material.
        for (int len : new int[] {16, 24, 32}) {
            SecretKeySpec key = new SecretKeySpec(bytes(len, len), "AES");
            byte[] wrapped = cipher("AESWrap", Cipher.WRAP_MODE, KEY).wrap(key);
            Cipher jdk = Cipher.getInstance("AESWrap", "SunJCE");
            jdk.init(Cipher.WRAP_MODE, KEY);
            assertArrayEquals(jdk.wrap(key), wrapped);
            Key unwrapped = cipher("AESWrap", Cipher.UNWRAP_MODE, KEY).unwrap(wrapped, "AES", Cipher.SECRET_KEY);
            assertArrayEquals(key.getEncoded(), unwrapped.getEncoded());
        }
        byte[] wrapped = cipher("AESWrap", Cipher.WRAP_MODE, KEY).wrap(KEY);
        // A changed byte must make the integrity check of unwrapping fail, reported as
        // InvalidKeyException.
        wrapped[5] ^= 1;
        Cipher unwrap = cipher("AESWrap", Cipher.UNWRAP_MODE, KEY);
        assertThrows(InvalidKeyException.class, () -> unwrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
    }

    @Test
    void keyFactoryMakesKeysOfAesLengthsOnly() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", PROVIDER);
        SecretKey key = factory.generateSecret(new AESKeySpec(KEY.getEncoded()));
        assertEquals("AES", key.getAlgorithm());
        assertArrayEquals(KEY.getEncoded(), key.getEncoded());
        // 15 bytes is no AES key length, so the factory refuses the spec.
        assertThrows(InvalidKeySpecException.class,
            () -> factory.generateSecret(new SecretKeySpec(bytes(15, 5), "AES")));
    }

    @Test
    void marsGivesThePublishedCiphertexts() throws Exception {
        HexFormat hex = HexFormat.of();
        // Each row holds key, plaintext and expected ciphertext in hex, with 16-, 24- and 32-byte
        // keys.
        String[][] vectors = {
            {"CB14A1776ABBC1CDAFE7243DEF2CEA02", "F94512A9B42D034EC4792204D708A69B", "225DA2CB64B73F79069F21A5E3CB8522"},
            {"D158860838874D9500000000000000000000000000000000", "93A953A82C10411DD158860838874D95",
             "4FA0E5F64893131712F01408D233E9F7"},
            {"FBA167983E7AEF22317CE28C02AAE1A3E8E5CC3CEDBEA82A99DBC39AD65E7227", "1344ABA4D3C44708A8A72116D4F49384",
             "458335D95EA42A9F4DCCD41AECC2390D"},
        };
        for (String[] v : vectors) {
            SecretKeySpec key = new SecretKeySpec(hex.parseHex(v[0]), "MARS");
            byte[] plain = hex.parseHex(v[1]);
            assertArrayEquals(hex.parseHex(v[2]), cipher("MARS", Cipher.ENCRYPT_MODE, key).doFinal(plain));
            assertArrayEquals(plain, cipher("MARS", Cipher.DECRYPT_MODE, key).doFinal(hex.parseHex(v[2])));
        }
    }

    @Test
    void marsRoundTripsWholeBlocksOnly() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(20, 6), "MARS");
        byte[] data = bytes(48, 7);
        byte[] encrypted = cipher("MARS", Cipher.ENCRYPT_MODE, key).doFinal(data);
        assertArrayEquals(data, cipher("MARS", Cipher.DECRYPT_MODE, key).doFinal(encrypted));
        // The 48-byte round trip is three whole 16-byte blocks. 20 bytes is not, and MARS here
        // adds no padding, so encryption refuses it.
        assertThrows(IllegalBlockSizeException.class, () -> cipher("MARS", Cipher.ENCRYPT_MODE, key).doFinal(data, 0, 20));
        assertThrows(InvalidKeyException.class,
            () -> cipher("MARS", Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(18, 8), "MARS")));
    }
}
