/*
 * Adds and checks PKCS#5 padding for a fixed block size; unpad reports bad padding as -1, not as
 * an exception, and leaves the response to its caller.
 */
package com.ibm.crypto.provider;

import java.util.Arrays;

/**
 * PKCS#5 padding: one to blockSize bytes, each holding the number of bytes added.
 */
final class PKCS5Padding implements Padding {

    private final int blockSize;

    PKCS5Padding(int blockSize) {
        this.blockSize = blockSize;
    }

    public int padLength(int len) {
        // Never 0: with blockSize 8, 13 bytes take 3 and 16 bytes take a whole block of 8.
        return blockSize - len % blockSize;
    }

    public void padWithLen(byte[] in, int off, int len) {
        Arrays.fill(in, off, off + len, (byte) len);
    }

    public int unpad(byte[] in, int off, int len) {
        // Rejects empty or unaligned input first, then a last byte outside 1..blockSize, then any
        // of the last padLen bytes that differs from it.
        if (len == 0 || len % blockSize != 0) {
            return -1;
        }
        int padLen = in[off + len - 1] & 0xff;
        if (padLen < 1 || padLen > blockSize) {
            return -1;
        }
        for (int i = off + len - padLen; i < off + len; i++) {
            if ((in[i] & 0xff) != padLen) {
                return -1;
            }
        }
        return len - padLen;
    }
}
