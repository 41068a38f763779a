package com.ibm.crypto.provider;

/**
 * A padding scheme of a block cipher: how many bytes to add, adding them,
 * and taking them off again.
 */
interface Padding {

    /**
     * Returns the number of padding bytes to add to <code>len</code> bytes of data.
     */
    int padLength(int len);

    /**
     * Writes <code>len</code> padding bytes into <code>in</code> from <code>off</code> on.
     */
    void padWithLen(byte[] in, int off, int len);

    /**
     * Returns the length of the <code>len</code> bytes from <code>off</code> on
     * without their padding, or -1 when the padding is not well formed.
     */
    int unpad(byte[] in, int off, int len);
}
