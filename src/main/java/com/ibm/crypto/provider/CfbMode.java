/*
 * Turns the inherited block engine into a self-synchronising stream: only engine encryption is
 * used, in both directions, and the register carries over between calls.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher feedback with a segment of 1 to blockSize bytes: each segment is
 * XORed with the encrypted register, into which the ciphertext segment is
 * then shifted. A last segment may be short.
 */
final class CfbMode extends FeedbackCipher {

    /**
     * Segment bytes per step, from 1 to the block size; the shift below moves the register by this
     * many bytes.
     */
    private final int segment;

    CfbMode(int segment) {
        this.segment = segment;
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        crypt(in, inOff, len, out, outOff, false);
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        crypt(in, inOff, len, out, outOff, true);
    }

    private void crypt(byte[] in, int inOff, int len, byte[] out, int outOff, boolean decrypting)
        throws IllegalBlockSizeException {
        byte[] keyStream = new byte[blockSize];
        byte[] cipherSegment = new byte[segment];
        for (int i = 0; i < len; i += segment) {
            // A short last piece, such as 5 bytes with an 8-byte segment, uses only 5 keystream
            // bytes.
            int n = Math.min(segment, len - i);
            engine.encrypt(register, 0, blockSize, keyStream, 0);
            if (decrypting) {
                // Decryption saves the ciphertext before writing out, since out may be the same
                // array as in; encryption takes it from the output afterwards.
                System.arraycopy(in, inOff + i, cipherSegment, 0, n);
            }
            for (int j = 0; j < n; j++) {
                out[outOff + i + j] = (byte) (in[inOff + i + j] ^ keyStream[j]);
            }
            if (!decrypting) {
                System.arraycopy(out, outOff + i, cipherSegment, 0, n);
            }
            // Shifts the register left by one segment and appends the ciphertext segment: with
            // 16-byte blocks and 8-byte segments, the old right half becomes the left half.
            System.arraycopy(register, segment, register, 0, blockSize - segment);
            System.arraycopy(cipherSegment, 0, register, blockSize - segment, segment);
        }
    }
}
