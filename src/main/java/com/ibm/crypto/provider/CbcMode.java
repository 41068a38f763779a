/*
 * Chains blocks through the inherited register, which holds the IV at the start and the last
 * ciphertext block after each call, so successive calls continue one chain.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher block chaining: each plaintext block is XORed with the previous
 * ciphertext block (the IV for the first) before it is encrypted.
 */
class CbcMode extends FeedbackCipher {

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        for (int i = 0; i < len; i += blockSize) {
            for (int j = 0; j < blockSize; j++) {
                register[j] ^= in[inOff + i + j];
            }
            // Encrypts the register in place; it then serves as both the output block and the next
            // chaining value.
            engine.encrypt(register, 0, blockSize, register, 0);
            System.arraycopy(register, 0, out, outOff + i, blockSize);
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        // Each ciphertext block is copied first because out may be the same array as in, and
        // decrypting in place would overwrite the value the register needs next.
        byte[] cipherBlock = new byte[blockSize];
        for (int i = 0; i < len; i += blockSize) {
            System.arraycopy(in, inOff + i, cipherBlock, 0, blockSize);
            engine.decrypt(cipherBlock, 0, blockSize, out, outOff + i);
            for (int j = 0; j < blockSize; j++) {
                out[outOff + i + j] ^= register[j];
            }
            System.arraycopy(cipherBlock, 0, register, 0, blockSize);
        }
    }

    void checkBlocks(int len) throws IllegalBlockSizeException {
        if (len % blockSize != 0) {
            throw new IllegalBlockSizeException("Input length not a multiple of " + blockSize + " bytes");
        }
    }
}
