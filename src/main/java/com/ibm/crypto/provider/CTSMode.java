/*
 * Reuses CbcMode's chaining for whole blocks and handles the last two blocks in the final calls.
 * Encryption writes the full last ciphertext block in the second-last position and the second-last
 * block, cut to the tail length, after it. Decryption undoes that swap.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher block chaining with ciphertext stealing, the variant that always
 * swaps the last two blocks (as the JDK's CTS mode): a message of one block
 * or more is encrypted without padding into as many bytes. Update calls take
 * whole blocks; the last two (the last one partial or not) go to the final call.
 */
final class CTSMode extends CbcMode {

    CTSMode(BlockCipher engine) {
        setEngine(engine);
    }

    void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // At one block or less, exactly one block goes through plain CBC, and anything shorter
        // fails in checkLength.
        if (len <= blockSize) {
            checkLength(len);
            encrypt(in, inOff, len, out, outOff);
            return;
        }
        int tail = tailLength(len);
        // With 16-byte blocks, 40 bytes give a tail of 8 and a head of 16, and 48 bytes give a
        // full tail of 16 and a head of 16, so the last two blocks always take the stealing path.
        int head = len - blockSize - tail;
        encrypt(in, inOff, head, out, outOff);
        byte[] last = new byte[blockSize];
        encrypt(in, inOff + head, blockSize, last, 0);
        byte[] stolen = new byte[blockSize];
        System.arraycopy(in, inOff + head + blockSize, stolen, 0, tail);
        // The zero-filled rest of stolen, chained with the register (now the second-last
        // ciphertext block), gives the full last ciphertext block, which is written first.
        encrypt(stolen, 0, blockSize, out, outOff + head);
        System.arraycopy(last, 0, out, outOff + head + blockSize, tail);
    }

    void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        if (len <= blockSize) {
            checkLength(len);
            decrypt(in, inOff, len, out, outOff);
            return;
        }
        int tail = tailLength(len);
        int head = len - blockSize - tail;
        decrypt(in, inOff, head, out, outOff);
        byte[] block = new byte[blockSize];
        // Raw engine decryption, with no chaining, gives the zero-padded last plaintext XORed with
        // the second-last ciphertext block, so its bytes past tail are exactly that block's stolen
        // bytes.
        engine.decrypt(in, inOff + head, blockSize, block, 0);
        byte[] last = new byte[blockSize];
        System.arraycopy(in, inOff + head + blockSize, last, 0, tail);
        // Rebuilds the full second-last ciphertext block; XORing its first tail bytes into block
        // then yields the last plaintext.
        System.arraycopy(block, tail, last, tail, blockSize - tail);
        for (int j = 0; j < tail; j++) {
            block[j] ^= last[j];
        }
        // The register still holds the block before, so CBC decryption of the rebuilt block gives
        // the second-last plaintext.
        decrypt(last, 0, blockSize, out, outOff + head);
        System.arraycopy(block, 0, out, outOff + head + blockSize, tail);
    }

    private void checkLength(int len) throws IllegalBlockSizeException {
        if (len < blockSize) {
            throw new IllegalBlockSizeException("Input shorter than one block");
        }
    }

    private int tailLength(int len) {
        int tail = len % blockSize;
        return tail == 0 ? blockSize : tail;
    }
}
