/*
 * Turns the block engine into a stream: keystream is drawn from the engine one segment at a time,
 * and the register carries over from one call to the next.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Output feedback with a segment of 1 to blockSize bytes: the register is
 * encrypted, its first segment bytes are XORed with the data and shifted back
 * into the register. Encryption and decryption are the same. A last segment
 * may be short.
 */
final class OfbMode extends FeedbackCipher {

    private final int segment;

    OfbMode(int segment) {
        this.segment = segment;
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        byte[] keyStream = new byte[blockSize];
        for (int i = 0; i < len; i += segment) {
            // n is segment except for a short final piece; with 16-byte blocks and segment 8, 20
            // bytes go as 8, 8 and 4.
            int n = Math.min(segment, len - i);
            engine.encrypt(register, 0, blockSize, keyStream, 0);
            for (int j = 0; j < n; j++) {
                out[outOff + i + j] = (byte) (in[inOff + i + j] ^ keyStream[j]);
            }
            // The register moves left by segment and the keystream's first segment bytes fill its
            // end: with block 16 and segment 8, register bytes 8..15 move to 0..7 and keystream
            // 0..7 goes to 8..15. A whole segment is fed back even after a short piece.
            System.arraycopy(register, segment, register, 0, blockSize - segment);
            System.arraycopy(keyStream, 0, register, blockSize - segment, segment);
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        encrypt(in, inOff, len, out, outOff);
    }
}
