/*
 * Encrypts and decrypts whole blocks in PCBC with the inherited engine and register. The register
 * holds the chaining value, the XOR of the last plaintext and ciphertext blocks, from one block
 * and one call to the next.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Propagating cipher block chaining: each plaintext block is XORed with the
 * previous plaintext and ciphertext blocks (the IV for the first) before it
 * is encrypted.
 */
final class PcbcMode extends CbcMode {

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        byte[] plainBlock = new byte[blockSize];
        for (int i = 0; i < len; i += blockSize) {
            // The plaintext is copied first because out may overlap in, and it is still needed
            // after the cipher block has been written.
            System.arraycopy(in, inOff + i, plainBlock, 0, blockSize);
            for (int j = 0; j < blockSize; j++) {
                register[j] ^= plainBlock[j];
            }
            engine.encrypt(register, 0, blockSize, out, outOff + i);
            for (int j = 0; j < blockSize; j++) {
                register[j] = (byte) (plainBlock[j] ^ out[outOff + i + j]);
            }
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkBlocks(len);
        byte[] cipherBlock = new byte[blockSize];
        for (int i = 0; i < len; i += blockSize) {
            System.arraycopy(in, inOff + i, cipherBlock, 0, blockSize);
            // The ciphertext was copied first for the same reason: the next register needs it
            // after out is overwritten.
            engine.decrypt(cipherBlock, 0, blockSize, out, outOff + i);
            for (int j = 0; j < blockSize; j++) {
                out[outOff + i + j] ^= register[j];
                // The plaintext is the decrypted block XOR the register; the register then becomes
                // that plaintext XOR its ciphertext.
                register[j] = (byte) (out[outOff + i + j] ^ cipherBlock[j]);
            }
        }
    }
}
