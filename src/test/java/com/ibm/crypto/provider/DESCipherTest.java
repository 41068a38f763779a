/*
 * Tests the provider's DES, DESede and Blowfish against SunJCE's ECB with PKCS5 padding, along
 * with their key length and padding checks. It also checks the DESede and Blowfish key generators'
 * sizes and parity, and drives PcbcMode directly against SunJCE's PCBC. Ciphers are built fresh
 * for each check through cipher(), and data and keys come from seeded Random, so every run repeats
 * the same bytes.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** DES, DESede and Blowfish with their key generators, through the provider, and the PCBC mode. */
class DESCipherTest {

    private static final IBMJCE PROVIDER = new IBMJCE();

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

    /**
     * The key is seeded with its own length. Input lengths 0, 1, 8, 13 and 24 cover empty input,
     * partial blocks and exact multiples of 8, which gain a full 8-byte padding block.
     */
    private static void checkAgainstJdk(String name, int keyLen) throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(keyLen, keyLen), name);
        for (int len : new int[] {0, 1, 8, 13, 24}) {
            byte[] data = bytes(len, len);
            byte[] encrypted = cipher(name, Cipher.ENCRYPT_MODE, key).doFinal(data);
            Cipher jdk = Cipher.getInstance(name + "/ECB/PKCS5Padding", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, key);
            assertArrayEquals(jdk.doFinal(data), encrypted, name + " " + len);
            assertArrayEquals(data, cipher(name, Cipher.DECRYPT_MODE, key).doFinal(encrypted), name + " " + len);
        }
    }

    @Test
    void ciphersGiveTheJdksEcbPkcs5Bytes() throws Exception {
        checkAgainstJdk("DES", 8);
        checkAgainstJdk("DESede", 24);
        // 56 bytes is the 448-bit Blowfish maximum that the generator test below allows.
        checkAgainstJdk("Blowfish", 56);
    }

    @Test
    void updatesInPiecesAsInOneCall() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(24, 1), "DESede");
        byte[] data = bytes(30, 2);
        byte[] expected = cipher("DESede", Cipher.ENCRYPT_MODE, key).doFinal(data);
        Cipher c = cipher("DESede", Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 5 + 20 + 5 = 30 bytes, which pads to 32; pieces that do not end on block boundaries must
        // give the same bytes as one call.
        out.write(c.update(data, 0, 5));
        out.write(c.update(data, 5, 20));
        out.write(c.doFinal(data, 25, 5));
        assertArrayEquals(expected, out.toByteArray());

        Cipher d = cipher("DESede", Cipher.DECRYPT_MODE, key);
        out.reset();
        // The padded last block is held for doFinal, which strips the 2 padding bytes.
        out.write(d.update(expected, 0, 16));
        out.write(d.doFinal(expected, 16, 16));
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void wrongKeyLengthsAreRefused() {
        // 16 bytes fits neither DES's 8 nor the 24 that the DESede cipher needs here; 57 bytes
        // exceeds Blowfish's 56.
        assertThrows(InvalidKeyException.class,
            () -> cipher("DES", Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "DES")));
        assertThrows(InvalidKeyException.class,
            () -> cipher("DESede", Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "DESede")));
        assertThrows(InvalidKeyException.class,
            () -> cipher("Blowfish", Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[57], "Blowfish")));
    }

    @Test
    void decryptionChecksLengthAndPadding() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(8, 3), "DES");
        // 12 is not a multiple of the 8-byte block.
        assertThrows(IllegalBlockSizeException.class,
            () -> cipher("DES", Cipher.DECRYPT_MODE, key).doFinal(new byte[12]));
        Cipher raw = Cipher.getInstance("DES/ECB/NoPadding", "SunJCE");
        raw.init(Cipher.ENCRYPT_MODE, key);
        // The last byte claims 2 bytes of padding, but the byte before it is 3, so PKCS5 unpadding
        // must reject the block. Encrypting with NoPadding produces a ciphertext that decrypts to
        // exactly these bytes.
        byte[] badPad = {1, 2, 3, 4, 5, 3, 3, 2};
        byte[] encrypted = raw.doFinal(badPad);
        assertThrows(BadPaddingException.class,
            () -> cipher("DES", Cipher.DECRYPT_MODE, key).doFinal(encrypted));
    }

    @Test
    void desedeKeysHaveOddParityAndTheirSize() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("DESede", PROVIDER);
        // 112 bits gives two-key DESede, still encoded as 24 bytes, with the third 8-byte key
        // repeating the first.
        generator.init(112);
        byte[] twoKey = generator.generateKey().getEncoded();
        assertEquals(24, twoKey.length);
        for (int i = 0; i < 8; i++) {
            assertEquals(twoKey[i], twoKey[16 + i], "third key is the first");
        }
        generator.init(168);
        byte[] threeKey = generator.generateKey().getEncoded();
        for (byte[] key : new byte[][] {twoKey, threeKey}) {
            for (byte b : key) {
                // Every byte must have an odd number of set bits; for example, 0x01 passes and
                // 0x03 fails.
                assertEquals(1, Integer.bitCount(b & 0xff) % 2, "odd parity");
            }
        }
        // 128 is neither of the accepted sizes, 112 and 168.
        assertThrows(InvalidParameterException.class, () -> generator.init(128));
    }

    @Test
    void desedeKeysHave168BitsByDefault() throws Exception {
        byte[] key = KeyGenerator.getInstance("DESede", PROVIDER).generateKey().getEncoded();
        // Without init the generator uses 168 bits, so the first and third keys differ; two equal
        // random 8-byte keys would be a near-impossible coincidence.
        assertFalse(Arrays.equals(Arrays.copyOf(key, 8), Arrays.copyOfRange(key, 16, 24)), "third key is its own");
    }

    @Test
    void blowfishKeyGeneratorTakesMultiplesOf8From32To448() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("Blowfish", PROVIDER);
        // 32 bits gives a 4-byte key and 448 bits a 56-byte one.
        for (int bits : new int[] {32, 448}) {
            generator.init(bits);
            assertEquals(bits / 8, generator.generateKey().getEncoded().length);
        }
        // 24 is below 32, 36 is not a multiple of 8, and 456 is above 448.
        for (int bits : new int[] {24, 36, 456}) {
            assertThrows(InvalidParameterException.class, () -> generator.init(bits));
        }
    }

    @Test
    void pcbcGivesTheJdksBytes() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(8, 4), "DES");
        IvParameterSpec iv = new IvParameterSpec(bytes(8, 5));
        byte[] data = bytes(32, 6);
        Cipher jdk = Cipher.getInstance("DES/PCBC/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] expected = jdk.doFinal(data);

        PcbcMode pcbc = new PcbcMode();
        // The mode gets its block engine before init, which takes the key and IV.
        pcbc.setEngine(new CipherState());
        pcbc.init(key, iv);
        byte[] out = new byte[32];
        // Two calls, 8 bytes then 24, must chain across the boundary to match SunJCE's one-shot
        // output.
        pcbc.encrypt(data, 0, 8, out, 0);
        pcbc.encrypt(data, 8, 24, out, 8);
        assertArrayEquals(expected, out);
        // reset returns the chaining state to the IV so decryption starts the way encryption did;
        // input and output share the same array.
        pcbc.reset();
        pcbc.decrypt(out, 0, 32, out, 0);
        assertArrayEquals(data, out);
        // 12 bytes is not a whole number of 8-byte blocks, and PCBC here adds no padding.
        assertThrows(IllegalBlockSizeException.class, () -> pcbc.encrypt(data, 0, 12, new byte[12], 0));
    }
}
