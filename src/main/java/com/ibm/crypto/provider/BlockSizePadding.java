/*
 * Computes, writes and strips ISO 10126 padding for one block size.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * ISO 10126 padding: one to blockSize bytes, random but for the last one,
 * which holds the number of bytes added.
 */
final class BlockSizePadding implements Padding {

    private final int blockSize;

    BlockSizePadding(int blockSize) {
        this.blockSize = blockSize;
    }

    public int padLength(int len) {
        // The result is always 1 to blockSize: with a 16-byte block, 20 bytes need 12 and 32 bytes
        // need a full 16.
        return blockSize - len % blockSize;
    }

    public void padWithLen(byte[] in, int off, int len) {
        byte[] random = new byte[len - 1];
        new SecureRandom().nextBytes(random);
        System.arraycopy(random, 0, in, off, len - 1);
        in[off + len - 1] = (byte) len;
    }

    public int unpad(byte[] in, int off, int len) {
        if (len == 0 || len % blockSize != 0) {
            return -1;
        }
        // Only the count byte is checked, because the filler bytes are random and carry nothing to
        // verify; with 16 bytes and a last byte of 5, 11 bytes of data remain.
        int padLen = in[off + len - 1] & 0xff;
        if (padLen < 1 || padLen > blockSize) {
            return -1;
        }
        return len - padLen;
    }
}
