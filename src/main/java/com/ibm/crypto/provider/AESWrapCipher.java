/*
 * Wraps and unwraps keys with AES using the standard key-wrap scheme, and refuses every plain
 * encrypt or decrypt call. The constructor builds one ECB-mode block cipher over a shared
 * AESKeyState, and engineInit must run before any wrap or unwrap so that cipher is keyed and the
 * direction is set. engineWrap sends the encoded key down one of three paths: a single block
 * encryption, the padded path in wrapWithPadding, or the six-round loop in wrapBlocks.
 * engineUnwrap runs the inverse rounds and compares the recovered first block with defaultIv; on a
 * mismatch, checkAndTrimKey reads the stored length and strips the zero padding.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * AES key wrap cipher; only wrap and unwrap operations are supported.
 **/
public final class AESWrapCipher extends CipherSpi implements AesKeySizes {

    private static final int blockSize = 16;  // required block size for AES

    /* The current block size. */
    private int currentBlockSize = 0;

    /* The current block cipher. */
    private BlockCipher blockCipher = null;

    /* Key state shared with the block cipher. */
    private AESKeyState cipherState = null;

    /* True when initialized for unwrapping, false when initialized for wrapping. */
    private boolean decrypting = false;

    /**
     * Builds the cipher only after the provider's class check passes; the block cipher and the
     * shared key state are set up once here and reused by every later init.
     */
    public AESWrapCipher() {
        // check that this class passes the provider's security check
        if (!IBMJCE.isClassAuthorized(this.getClass()))
            throw new SecurityException(strings[3]);

        // instantiate the state instance
        try {
            // The state must exist before setEngine below, because the ECB engine is given this
            // same object.
            createState();
            currentBlockSize = blockSize;
            // instantiate the block cipher that will do the real work
            EcbMode implementation = new EcbMode();
            // assign state to the block cipher implementation
            implementation.setEngine(cipherState);
            // blockCipher is set only after the engine has its state, so a half-built cipher is
            // never stored.
            blockCipher = implementation;
        }
        catch (NoSuchAlgorithmException e) {
        }
    }

    /* Creates the key state shared with the block cipher. */
    private void createState() {
        this.cipherState = new AESKeyState();
    }

    /**
     * Accepts just one mode name from the string table, compared without regard to case; any other
     * name throws.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!mode.equalsIgnoreCase(strings[13]))
            throw new NoSuchAlgorithmException(mode + strings[11]);
    }

    /**
     * Accepts just one padding name from the string table, compared without regard to case.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase(strings[12])) {
            throw new NoSuchPaddingException(padding + strings[11]);
        }
    }

    protected int engineGetBlockSize() {
        // AES operates on 16-byte blocks
        return blockSize;
    }

    /**
     * Returns the output length for the given input length: eight bytes more
     * when wrapping, eight bytes fewer when unwrapping, never negative.
     *
     * @param  inputLen  the input length (in bytes)
     * @return           the output size (in bytes)
     **/
    protected int engineGetOutputSize(int inputLen) {
        // Wrapping adds one 8-byte block and unwrapping removes one; for example 24 input bytes
        // give 32 when wrapping, and 4 bytes give 0 when unwrapping, because a negative result is
        // clamped.
        int outLength;
        if (decrypting) outLength = inputLen - 8;
        else outLength = inputLen + 8;
        return (outLength < 0) ? 0 : outLength;
    }

    /**
     * No IV is exposed, because the wrap IV is the fixed class constant and not a caller value.
     */
    protected byte[] engineGetIV() {
        return null;
    }

    /**
     * Only WRAP_MODE and UNWRAP_MODE are accepted; the decrypting flag chosen here selects the
     * direction that engineGetOutputSize reports.
     */
    protected void engineInit(int opmode, Key key, SecureRandom sr) throws InvalidKeyException {
        if (opmode == Cipher.WRAP_MODE) {
            this.decrypting = false;
        } else if (opmode == Cipher.UNWRAP_MODE) {
            this.decrypting = true;
        } else {
            throw new UnsupportedOperationException(strings[2]);
        }
        // The block cipher is keyed first, and then the shared key state is reset, so each init
        // starts fresh whichever mode came before.
        this.blockCipher.init(key);
        // reset state
        cipherState.reset();
    }

    /**
     * Any non-null parameter spec is rejected; a null one falls through to the plain init.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom sr)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null)
            throw new InvalidAlgorithmParameterException(strings[1]);
        engineInit(opmode, key, sr);
    }

    /**
     * Same rule as the spec overload: parameters are refused, and null behaves like the plain
     * init.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null)
            throw new InvalidAlgorithmParameterException(strings[1]);
        engineInit(opmode, key, sr);
    }

    /**
     * Every update and doFinal variant throws, so the cipher can be used only through wrap and
     * unwrap.
     */
    protected byte[] engineUpdate(byte[] input, int inOffset, int inLength) {
        throw new IllegalStateException(strings[7]);
    }

    protected int engineUpdate(byte[] input, int inOffset, int inLength,
                               byte[] output, int outOffset) throws ShortBufferException {
        throw new IllegalStateException(strings[7]);
    }

    protected byte[] engineDoFinal(byte[] input, int offset, int inputLength)
            throws IllegalBlockSizeException, BadPaddingException {
        throw new IllegalStateException(strings[7]);
    }

    protected int engineDoFinal(byte[] input, int offset, int inputLength,
                                byte[] output, int outOffset)
            throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        throw new IllegalStateException(strings[7]);
    }

    /**
     * Always returns null; this cipher uses no parameters.
     *
     * @return  null
     **/
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * The length of the encoded key sets the size; for example a 16-byte key gives 16 << 3 = 128
     * bits, while a length that AESKeyState rejects throws.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        byte[] keyMaterial = key.getEncoded();
        if (!AESKeyState.isValidKeyLength(keyMaterial.length)) {
            throw new InvalidKeyException(strings[15] +
                    keyMaterial.length +
                    strings[14]);
        } else {
            return (keyMaterial.length << 3); //bits
        }
    }

    /**
     * Fixed 8-byte initial value, assigned at the end of the static block; it starts every
     * unpadded wrap and is the value that unwrapping checks against.
     */
    private static final byte[] defaultIv;

    /**
     * Rejects a null or empty encoding, then picks a path by length: 8 bytes, a length that is not
     * a multiple of 8, or a multiple of 8 of at least 16.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] keyBytes = key.getEncoded();
        byte[] wrapped;
        if ((keyBytes == null) || (keyBytes.length == 0))
            throw new InvalidKeyException(strings[0]);
        wrapped = new byte[keyBytes.length + 8];
        // An 8-byte key is joined after defaultIv into a single 16-byte block and encrypted in
        // place, with no rounds.
        if (keyBytes.length == 8) { // Handle single block wrap/no padding
            System.arraycopy(defaultIv, 0, wrapped, 0, defaultIv.length);
            System.arraycopy(keyBytes, 0, wrapped, defaultIv.length, 8);
            blockCipher.encrypt(wrapped, 0, wrapped.length, wrapped, 0);
        } else if (keyBytes.length % 8 != 0) {
            wrapped = wrapWithPadding(key);
        } else {
            // For a length that is a multiple of 8, such as 24 bytes, the output is 32 bytes,
            // filled by the round loop.
            wrapBlocks(defaultIv, keyBytes, wrapped);
        }
        return wrapped;
    }

    /**
     * Bytes placed ahead of the 4-byte length in the padded first block; checkAndTrimKey compares
     * the same prefix when unwrapping.
     */
    private static final byte[] lengthPrefix;

    /**
     * Builds an 8-byte first block from lengthPrefix and the big-endian key length, pads the key
     * with zeros up to a multiple of 8, and wraps the result.
     */
    private byte[] wrapWithPadding(Key key) throws InvalidKeyException, IllegalBlockSizeException {
        byte[] keyBytes = key.getEncoded();
        byte[] wrapped = null;
        if ((keyBytes == null) || (keyBytes.length == 0))
            throw new InvalidKeyException(strings[0]);
        int length = keyBytes.length;
        byte[] mli = new byte[8];
        // The big-endian length goes directly after the prefix, and any bytes left in mli stay
        // zero.
        System.arraycopy(lengthPrefix, 0, mli, 0, lengthPrefix.length);
        byte[] moreMli = null;
        int blockLength = 0;
        moreMli = intToBytes(length);
        System.arraycopy(moreMli, 0, mli, lengthPrefix.length, moreMli.length);

        // Rounds the length up to whole 8-byte blocks; for example 20 bytes give 2 blocks plus 1,
        // so 3 blocks.
        blockLength = keyBytes.length / 8;
        if (keyBytes.length % 8 != 0) {
            // roundup to multiple of 8 bytes.
            blockLength++;
        }
        // The output is one block larger than the padded key: 3 padded blocks give 32 bytes.
        wrapped = new byte[(blockLength + 1) * 8];
        byte[] keyBytesPadded = new byte[blockLength * 8];
        Arrays.fill(keyBytesPadded, (byte) 0);
        System.arraycopy(keyBytes,
                0,
                keyBytesPadded,
                0,
                keyBytes.length);
        // A key of 1 to 8 bytes pads to one block, so mli and that block are encrypted as a single
        // 16-byte AES block instead of going through the rounds.
        if (blockLength == 1) {
            byte[] interim = new byte[16];
            System.arraycopy(mli, 0, interim, 0, mli.length);
            System.arraycopy(keyBytesPadded, 0, interim, mli.length, 8);
            blockCipher.encrypt(interim, 0, interim.length, wrapped, 0);
        } else {
            wrapBlocks(mli, keyBytesPadded, wrapped);
        }
        return wrapped;
    }

    /**
     * Copies iV into the first 8 bytes of wrapped as the running value, with the key blocks after
     * it, then runs 6 rounds over the n blocks, so 6n encryptions in all. wrapped must hold
     * iV.length plus keyBytes.length bytes, and iV must be 8 bytes long because the block offsets
     * assume it.
     */
    private void wrapBlocks(byte[] iV, byte[] keyBytes, byte[] wrapped) throws IllegalBlockSizeException, InvalidKeyException {
        System.arraycopy(iV, 0, wrapped, 0, iV.length);
        System.arraycopy(keyBytes, 0, wrapped, iV.length, keyBytes.length);
        int numBlocks = keyBytes.length / 8;
        byte[] buffer = new byte[16];
        for (int j = 0; j < 6; j++) {
            for (int i = 1; i <= numBlocks; i++) {
                // The step counter t runs from 1 to 6n; for n = 2 it is 1 for the first step and
                // 12 for the last.
                int t = i + j * numBlocks;
                System.arraycopy(wrapped, 0, buffer, 0, iV.length);
                System.arraycopy(wrapped, 8 * i, buffer, iV.length, 8);
                blockCipher.encrypt(buffer, 0, buffer.length, buffer, 0);
                int u = 1;
                // XORs t into the running value big-endian, starting from its last byte; for
                // example t = 300 XORs 44 into byte 7 and 1 into byte 6.
                while (t != 0) {
                    buffer[iV.length - u] ^= (byte) t;
                    t = t >>> 8;
                    u++;
                }
                System.arraycopy(buffer, 0, wrapped, 0, iV.length);
                System.arraycopy(buffer, 8, wrapped, 8 * i, 8);
            }
        }
    }

    /**
     * Reverses wrapBlocks, or the single block form, and then hands the recovered bytes with the
     * requested algorithm and type to ConstructKeys.decodeKey.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        int pLength = wrappedKey.length;
        byte[] plainText = null;
        byte[] decipheredData = null;
        int j, i, u, t;
        byte[] interim;
        if (pLength == 0)
            throw new InvalidKeyException(strings[8]);
        // Wrapped data is whole 8-byte blocks, so an empty input or a length that is not a
        // multiple of 8 cannot be valid.
        if (pLength % 8 != 0) {
            throw new InvalidKeyException(strings[10]);
        }
        //allocate enough space with default IV
        plainText = new byte[pLength - 8];
        // Check for one block decrypt
        interim = new byte[16];
        // A 16-byte input was produced by a single block encryption, so one decrypt yields the
        // check block followed by the key.
        if (pLength == 16) {
            try {
                blockCipher.decrypt(wrappedKey, 0, wrappedKey.length, interim, 0);
            } catch (IllegalBlockSizeException ibse) {
                throw new InvalidKeyException(strings[9]);
            }
            decipheredData = new byte[defaultIv.length];
            System.arraycopy(interim, 0, decipheredData, 0, defaultIv.length);
            System.arraycopy(interim, defaultIv.length, plainText, 0, plainText.length);
            // A first block that is not defaultIv is taken to be the padded form and is checked by
            // checkAndTrimKey, which throws if it is invalid.
            if (!Arrays.equals(defaultIv, decipheredData)) { // IV check failed
                plainText = checkAndTrimKey(decipheredData,
                        plainText);
            }
        } else {
            System.arraycopy(wrappedKey, 0, interim, 0, defaultIv.length);
            System.arraycopy(wrappedKey, defaultIv.length, plainText, 0, plainText.length);
            int numBlocks = plainText.length / 8;
            // Runs the wrap steps in reverse, j from 5 down to 0 and i from n down to 1; here t is
            // XORed in before each decrypt, whereas wrapping XORs it after each encrypt.
            for (j = 5; j >= 0; j--) {
                for (i = numBlocks; i > 0; i--) {
                    t = i + j * numBlocks;
                    System.arraycopy(plainText, 8 * (i - 1), interim, defaultIv.length, 8);
                    u = 1;
                    // Same big-endian XOR of t into the last bytes of the running value as in
                    // wrapBlocks.
                    while (t != 0) {
                        interim[defaultIv.length - u] ^= (byte) t;
                        t = t >>> 8;
                        u++;
                    }
                    try {
                        blockCipher.decrypt(interim, 0, interim.length, interim, 0);
                    } catch (IllegalBlockSizeException ibse) {
                        throw new InvalidKeyException(strings[9]);
                    }
                    System.arraycopy(interim,
                            defaultIv.length,
                            plainText,
                            8 * (i - 1),
                            8);
                }
            }
            // After the last step, the first 8 bytes of interim hold the recovered check block.
            decipheredData = new byte[defaultIv.length];
            System.arraycopy(interim, 0,
                    decipheredData, 0, defaultIv.length);
            // check whether data block equals IV in first block
            if (!Arrays.equals(defaultIv, decipheredData)) {
                plainText = checkAndTrimKey(decipheredData, plainText);
            }
        }
        // The trimmed or unpadded key bytes are turned into a Key of the requested algorithm and
        // type.
        return ConstructKeys.decodeKey(plainText, wrappedKeyAlgorithm, wrappedKeyType);
    }

    /**
     * Validates the padded form: the prefix must match, the 4-byte length after it must fall
     * within the last block, and every padding byte must be zero; it returns the key cut to that
     * length.
     */
    private byte[] checkAndTrimKey(byte[] decipheredData,
                                   byte[] plainText) throws InvalidKeyException, NoSuchAlgorithmException {

        for (int i = 0; i < lengthPrefix.length; i++) {
            if (lengthPrefix[i] != decipheredData[i]) {
                throw new InvalidKeyException(strings[4]);
            }
        }
        byte[] tmpData = new byte[4];
        System.arraycopy(decipheredData,
                lengthPrefix.length,
                tmpData,
                0,
                tmpData.length);

        int MLI = bytesToInt(tmpData);
        // The length must lie in (n*8 - 8, n*8]; for 24 plaintext bytes only 17 through 24 are
        // accepted.
        if ((MLI > plainText.length) ||
                (MLI <= (plainText.length - 8))) {
            // check if MLI is within valid range
            // (n*8 - 8, n*8] where n is the number of blocks.
            throw new InvalidKeyException(strings[6]);
        }
        // Every byte past the stated length must be zero, or the unwrap fails.
        for (int j = MLI; j < plainText.length; j++) {
            if (plainText[j] != 0) {
                throw new InvalidKeyException(strings[5]);
            }
        }
        byte[] trimmed = new byte[MLI];
        System.arraycopy(plainText, 0, trimmed, 0, MLI);
        return trimmed;
    }

    /**
     * Reads 4 bytes big-endian; the top byte is sign-extended, so a set high bit gives a negative
     * value; for example {0,0,0,20} gives 20.
     */
    static final int bytesToInt(byte[] byteArray) {
        return (byteArray[0] << 24) +
                ((byteArray[1] & 0xFF) << 16) +
                ((byteArray[2] & 0xFF) << 8) +
                (byteArray[3] & 0xFF);
    }

    /**
     * Writes val big-endian using unsigned shifts; for example 300 gives {0,0,1,44}.
     */
    static byte[] intToBytes(int val) {
        byte[] byteArray = new byte[4];
        for (int i = 0; i < 4; i++) {
            byteArray[i] = (byte) ((val >>> ((3 - i) * 8)) & 0xFF);
        }
        return byteArray;
    }

    /**
     * Message and name table, filled once by the static block and indexed by the methods above.
     */
    private static final String[] strings;

    // decodes the string table and sets up the wrap constants
    static {
        // Each pass XORs the characters of temp with one of five values chosen by position modulo
        // 5, interns the result and stores it at slot off.
        String[] strArray = new String[16];
        String[] strArray2 = strArray;
        int off = 0;
        String temp = "";
        int len;
        int idx = -1;
        char[] ach;
        String s;
        while (true) {
            ach = temp.toCharArray();
            len = len = ach.length;
            char[] ach1 = ach;
            for (int i = 0; i < len; i++) {
                char[] ach2 = ach1;
                int j = i;
                char c = ach2[j];
                int k = c;
                int l;
                switch (i % 5) {
                    case 0:
                        l = 81;
                        break;

                    case 1:
                        l = 118;
                        break;

                    case 2:
                        l = 21;
                        break;

                    case 3:
                        l = 124;
                        break;

                    default:
                        l = 8;
                        break;
                }
                ach2[j] = (char) (k ^ l);
            }

            s = (new String(ach1)).intern();
            strArray2[off] = s;
            // idx steps the slot counter forward; each case points off at the next slot and loops
            // again until slot 15 is filled.
            switch (idx) {
                default:
                    strArray2 = strArray;
                    off = 1;
                    idx = 0;
                    temp = "";
                    continue;

                case 0:
                    strArray2 = strArray;
                    off = 2;
                    idx = 1;
                    temp = "";
                    continue;

                case 1:
                    strArray2 = strArray;
                    off = 3;
                    idx = 2;
                    temp = "";
                    continue;

                case 2:
                    strArray2 = strArray;
                    off = 4;
                    idx = 3;
                    temp = "";
                    continue;

                case 3:
                    strArray2 = strArray;
                    off = 5;
                    idx = 4;
                    temp = "";
                    continue;

                case 4:
                    strArray2 = strArray;
                    off = 6;
                    idx = 5;
                    temp = "";
                    continue;

                case 5:
                    strArray2 = strArray;
                    off = 7;
                    idx = 6;
                    temp = "";
                    continue;

                case 6:
                    strArray2 = strArray;
                    off = 8;
                    idx = 7;
                    temp = "";
                    continue;

                case 7:
                    strArray2 = strArray;
                    off = 9;
                    idx = 8;
                    temp = "";
                    continue;

                case 8:
                    strArray2 = strArray;
                    off = 10;
                    idx = 9;
                    temp = "";
                    continue;

                case 9:
                    strArray2 = strArray;
                    off = 11;
                    idx = 10;
                    temp = "";
                    continue;

                case 10:
                    strArray2 = strArray;
                    off = 12;
                    idx = 11;
                    temp = "";
                    continue;

                case 11:
                    strArray2 = strArray;
                    off = 13;
                    idx = 12;
                    temp = "";
                    continue;

                case 12:
                    strArray2 = strArray;
                    off = 14;
                    idx = 13;
                    temp = "";
                    continue;

                case 13:
                    strArray2 = strArray;
                    off = 15;
                    idx = 14;
                    temp = "";
                    continue;

                case 14:
                    // After the last slot the table is published, and the two final byte constants
                    // are assigned here because static final fields must be set in the
                    // initializer.
                    strings = strArray;
                    defaultIv = (new byte[]{
                            -90, -90, -90, -90, -90, -90, -90, -90
                    });
                    lengthPrefix = new byte[0];
                    break;
            }
            break;
        }
    }

}
