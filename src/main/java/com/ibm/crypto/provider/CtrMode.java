/*
 * Makes keystream one block at a time from the inherited register and hands it out byte by byte,
 * carrying the unused rest of a block across calls.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Counter mode: the data is XORed with the encrypted counter blocks, the
 * counter starting at the IV and counting up as one big-endian number. Any
 * length is taken; a call may end in the middle of a key-stream block, and
 * the next one goes on from there. Encryption and decryption are the same.
 */
final class CtrMode extends FeedbackCipher {

    private byte[] keyStream;
    /**
     * Counts the keystream bytes already consumed; a value of blockSize means none are left, which
     * forces a new block on the next byte.
     */
    private int used;

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        for (int i = 0; i < len; i++) {
            if (used == blockSize) {
                engine.encrypt(register, 0, blockSize, keyStream, 0);
                // Increments from the last byte, carrying while a byte wraps to zero, so ...00FF
                // becomes ...0100.
                for (int j = blockSize - 1; j >= 0; j--) {
                    if (++register[j] != 0) {
                        break;
                    }
                }
                used = 0;
            }
            out[outOff + i] = (byte) (in[inOff + i] ^ keyStream[used++]);
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        encrypt(in, inOff, len, out, outOff);
    }

    void reset() {
        super.reset();
        // keyStream is allocated only here, so reset has to run before the first encrypt.
        keyStream = new byte[blockSize];
        used = blockSize;
    }
}
