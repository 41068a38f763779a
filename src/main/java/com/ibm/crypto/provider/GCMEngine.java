/*
 * Encrypts or decrypts one whole message per call in GCM. init keys AES and derives the GHASH key
 * H from an encrypted zero block, and updateAad gathers associated data. encrypt and decrypt
 * derive the pre-counter block from the IV, run the counter stream and compute the tag. Each tag
 * computation empties the gathered AAD, so it belongs to exactly one message. getTag returns the
 * tag of the last encrypt, while decrypt checks against the tag given to setTag.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.AEADBadTagException;
import ibm.security.internal.spec.GCMParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * The Galois/Counter Mode of AES (NIST SP 800-38D), one message per call:
 * AESKeyState does the block work and GhashMD the GHASH.
 */
final class GCMEngine {

    private final AESKeyState aes = new AESKeyState();
    private final GhashMD ghash = new GhashMD();
    private byte[] iv;
    private int tagLength;
    /**
     * AAD gathered for the next message; init and every tag computation empty it.
     */
    private byte[] aad = new byte[0];
    /**
     * The tag of the last encrypt, or the expected tag set before decrypt.
     */
    private byte[] tag;

    /**
     * Takes the key and the IV and tag length of the spec; its AAD comes through updateAad.
     */
    void init(Key key, GCMParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        int tLen = spec.getTLen();
        // Only whole-byte lengths from 96 to 128 bits pass. For example, 120 bits (15 bytes)
        // passes, while 64 and 100 fail.
        if (tLen < 96 || tLen > 128 || tLen % 8 != 0) {
            throw new InvalidAlgorithmParameterException("Tag length must be 96, 104, 112, 120 or 128 bits");
        }
        aes.init(key);
        // H is the encryption of the zero block, so the key has to be set first.
        ghash.setupH(encryptBlock(new byte[16]));
        iv = spec.getIV();
        tagLength = tLen / 8;
        // Drops any AAD gathered before this init.
        aad = new byte[0];
    }

    /**
     * Adds data to authenticate with the next message; null adds none.
     */
    void updateAad(byte[] data) {
        if (data != null) {
            // Appends in call order by copying both parts into a fresh array.
            byte[] joined = new byte[aad.length + data.length];
            System.arraycopy(aad, 0, joined, 0, aad.length);
            System.arraycopy(data, 0, joined, aad.length, data.length);
            aad = joined;
        }
    }

    /**
     * Writes the ciphertext of the len input bytes followed by the tag.
     */
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws ShortBufferException {
        // Checked before anything is written, so a buffer that is too short leaves out untouched.
        if (out.length - outOff < len + tagLength) {
            throw new ShortBufferException("Output buffer must hold " + (len + tagLength) + " bytes");
        }
        byte[] j0 = j0();
        counterMode(j0, in, inOff, len, out, outOff);
        // The tag is computed over the ciphertext just written to out, since GCM authenticates
        // ciphertext, not plaintext.
        tag = computeTag(j0, out, outOff, len);
        System.arraycopy(tag, 0, out, outOff + len, tagLength);
    }

    /**
     * Checks the tag set by setTag against the ciphertext (the len input bytes
     * less the tag at their end) and writes the plaintext.
     */
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws AEADBadTagException {
        // For example, len 36 with a 16-byte tag leaves 20 bytes of ciphertext.
        int dataLen = len - tagLength;
        byte[] j0 = j0();
        // The tag is checked before any plaintext is written, so on a mismatch out stays
        // untouched. MessageDigest.isEqual does not stop at the first differing byte.
        if (!MessageDigest.isEqual(computeTag(j0, in, inOff, dataLen), tag)) {
            throw new AEADBadTagException("Tag mismatch");
        }
        counterMode(j0, in, inOff, dataLen, out, outOff);
    }

    byte[] getTag() {
        return tag.clone();
    }

    void setTag(byte[] tag) {
        this.tag = tag.clone();
    }

    byte[] getIv() {
        return iv == null ? null : iv.clone();
    }

    /**
     * Sets the IV of the next message.
     */
    void setIv(byte[] iv) {
        this.iv = iv.clone();
    }

    // the pre-counter block: IV || 0^31 || 1 for a 12-byte IV, else GHASH of the IV and its length
    private byte[] j0() {
        if (iv.length == 12) {
            byte[] j0 = new byte[16];
            System.arraycopy(iv, 0, j0, 0, 12);
            j0[15] = 1;
            return j0;
        }
        // Any other IV length is hashed in the c slot with an empty a. This gives GHASH(IV || zero
        // pad || 64 zero bits || IV length in bits).
        return ghash(new byte[0], iv, 0, iv.length);
    }

    // encrypts or decrypts with the counter blocks that follow j0 (the last 32 bits counting)
    private void counterMode(byte[] j0, byte[] in, int inOff, int len, byte[] out, int outOff) {
        // The increment comes before each block, so the first counter used is j0 + 1. j0 itself is
        // kept for the tag mask.
        byte[] counter = j0.clone();
        for (int i = 0; i < len; i += 16) {
            // Only the last four bytes count, with the carry moving from byte 15 toward byte 12
            // and wrapping within them. For example, ...00 00 00 FF becomes ...00 00 01 00.
            for (int j = 15; j >= 12; j--) {
                if (++counter[j] != 0) {
                    break;
                }
            }
            byte[] keyStream = encryptBlock(counter);
            // The last block may be partial, in which case only len - i bytes of its key stream
            // are used.
            for (int j = 0; j < 16 && i + j < len; j++) {
                out[outOff + i + j] = (byte) (in[inOff + i + j] ^ keyStream[j]);
            }
        }
    }

    private byte[] computeTag(byte[] j0, byte[] c, int cOff, int cLen) {
        byte[] s = ghash(aad, c, cOff, cLen);
        // Cleared here so that AAD never carries over into the next message, on both the encrypt
        // and the decrypt path.
        aad = new byte[0];
        // The tag is the first tagLength bytes of the GHASH result XORed with E(K, j0).
        byte[] mask = encryptBlock(j0);
        byte[] t = new byte[tagLength];
        for (int i = 0; i < tagLength; i++) {
            t[i] = (byte) (s[i] ^ mask[i]);
        }
        return t;
    }

    // GHASH of a and c, each zero-padded to whole blocks, then their lengths in bits
    private byte[] ghash(byte[] a, byte[] c, int cOff, int cLen) {
        ghash.engineUpdate(a, 0, a.length);
        // (16 - n % 16) % 16 zero bytes pad to a whole block. For example, 20 bytes of AAD get 12,
        // and 32 bytes get 0.
        ghash.engineUpdate(new byte[16], 0, (16 - a.length % 16) % 16);
        ghash.engineUpdate(c, cOff, cLen);
        ghash.engineUpdate(new byte[16], 0, (16 - cLen % 16) % 16);
        byte[] lengths = new byte[16];
        long aBits = 8L * a.length;
        long cBits = 8L * cLen;
        for (int i = 0; i < 8; i++) {
            // Big-endian 64-bit bit counts: a's count fills bytes 0-7 and c's fills bytes 8-15.
            lengths[7 - i] = (byte) (aBits >>> (8 * i));
            lengths[15 - i] = (byte) (cBits >>> (8 * i));
        }
        ghash.engineUpdate(lengths, 0, 16);
        return ghash.engineDigest();
    }

    private byte[] encryptBlock(byte[] block) {
        byte[] out = new byte[16];
        try {
            aes.encrypt(block, 0, 16, out, 0);
        } catch (IllegalBlockSizeException e) {
            // A 16-byte input is always one whole block, so this exception is treated as
            // impossible.
            throw new AssertionError(e);
        }
        return out;
    }
}
