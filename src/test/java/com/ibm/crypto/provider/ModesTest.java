/*
 * Each feedback mode wraps an AESKeyState engine and is checked against SunJCE's NoPadding output
 * for the same key, IV and data, then decrypted in place. check drives the fixed order setEngine,
 * init, encryptFinal, reset, decryptFinal. The other tests cover CTR continuing across calls and
 * CBC and CTS refusing lengths they cannot take.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The modes over the raw AES engine give the JDK's bytes and undo themselves. */
class ModesTest {

    /**
     * The key and IV are fixed by seeds 1 and 2 and shared by every test, so results repeat from
     * run to run.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(bytes(16, 1), "AES");
    private static final IvParameterSpec IV = new IvParameterSpec(bytes(16, 2));

    private static byte[] bytes(int len, int seed) {
        byte[] b = new byte[len];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Maps a mode name to a new instance. CFB8 uses a 1-byte feedback size and CFB a whole 16-byte
     * block. Any other name gives CTS, which already takes its engine in the constructor and is
     * given another by setEngine in check.
     */
    private static FeedbackCipher mode(String name) {
        switch (name) {
            case "CBC": return new CbcMode();
            case "CFB8": return new CfbMode(1);
            case "CFB": return new CfbMode(16);
            case "OFB": return new OfbMode(16);
            case "CTR": return new CtrMode();
            default: return new CTSMode(new AESKeyState());
        }
    }

    private static void check(String name, int len) throws Exception {
        // The data is seeded by its own length, so the 48-byte and 37-byte inputs differ.
        byte[] data = bytes(len, len);
        Cipher jdk = Cipher.getInstance("AES/" + name + "/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, KEY, IV);
        byte[] expected = jdk.doFinal(data);

        FeedbackCipher mode = mode(name);
        mode.setEngine(new AESKeyState());
        mode.init(KEY, IV);
        byte[] out = new byte[len];
        mode.encryptFinal(data, 0, len, out, 0);
        assertArrayEquals(expected, out, name + " " + len);
        // reset returns the mode to the IV so that decryption does not continue from the chaining
        // state encryption left behind.
        mode.reset();
        // Input and output are the same array, so the mode must decrypt in place.
        mode.decryptFinal(out, 0, len, out, 0);
        assertArrayEquals(data, out, name + " " + len);
    }

    @Test
    void modesMatchTheJdk() throws Exception {
        for (String name : new String[] {"CBC", "CFB8", "CFB", "OFB", "CTR", "CTS"}) {
            // 48 bytes is three whole AES blocks, which every mode takes.
            check(name, 48);
        }
        for (String name : new String[] {"CFB", "OFB", "CTR", "CTS"}) {
            // 37 bytes is two blocks and 5 bytes over, so only the modes that take a partial last
            // block are run.
            check(name, 37);
        }
        // With exactly one block, CTS has no earlier block to steal from.
        check("CTS", 16);
    }

    @Test
    void counterGoesOnAcrossCalls() throws Exception {
        byte[] data = bytes(40, 3);
        CtrMode whole = new CtrMode();
        whole.setEngine(new AESKeyState());
        whole.init(KEY, IV);
        byte[] expected = new byte[40];
        whole.encrypt(data, 0, 40, expected, 0);

        CtrMode parts = new CtrMode();
        parts.setEngine(new AESKeyState());
        parts.init(KEY, IV);
        byte[] out = new byte[40];
        // 7 bytes end partway into the first counter block. The second call must use its remaining
        // 9 key stream bytes before moving to the next counter, or the output would differ from
        // the single call.
        parts.encrypt(data, 0, 7, out, 0);
        parts.encrypt(data, 7, 33, out, 7);
        assertArrayEquals(expected, out);
    }

    @Test
    void blockModesRefusePartialBlocks() throws Exception {
        CbcMode cbc = new CbcMode();
        cbc.setEngine(new AESKeyState());
        cbc.init(KEY, IV);
        // 20 bytes is not a multiple of the 16-byte block, and CBC without padding refuses it.
        assertThrows(IllegalBlockSizeException.class, () -> cbc.encrypt(new byte[20], 0, 20, new byte[20], 0));
        CTSMode cts = new CTSMode(new AESKeyState());
        cts.init(KEY, IV);
        // CTS needs at least one whole block, so 15 bytes are refused.
        assertThrows(IllegalBlockSizeException.class, () -> cts.encryptFinal(new byte[15], 0, 15, new byte[15], 0));
    }
}
