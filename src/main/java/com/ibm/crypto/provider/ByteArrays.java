/*
 * Stateless static helpers that turn non-negative BigIntegers into unsigned big-endian bytes and
 * slice or join byte arrays.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * Byte array helpers of the ElGamal cipher and the TLS PRF.
 */
final class ByteArrays {

    private ByteArrays() {
    }

    /**
     * Returns the magnitude of a non-negative number, big-endian, without a sign byte.
     */
    static byte[] toByteArray(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // BigInteger.toByteArray adds a zero sign byte when the top bit is set, so 255 gives 00
        // FF, which becomes FF; zero stays a single 00 byte.
        if (bytes.length > 1 && bytes[0] == 0) {
            return subArray(bytes, 1, bytes.length - 1);
        }
        return bytes;
    }

    /**
     * Returns the magnitude of a non-negative number, big-endian, left-padded with zeros
     * to len bytes.
     */
    static byte[] toByteArray(BigInteger value, int len) {
        byte[] magnitude = toByteArray(value);
        byte[] result = new byte[len];
        // Right-aligns the magnitude: 255 with len 3 gives 00 00 FF. A magnitude longer than len
        // makes the offset negative, and arraycopy throws.
        System.arraycopy(magnitude, 0, result, len - magnitude.length, magnitude.length);
        return result;
    }

    /**
     * Returns a copy of len bytes of array from offset.
     */
    static byte[] subArray(byte[] array, int offset, int len) {
        byte[] result = new byte[len];
        System.arraycopy(array, offset, result, 0, len);
        return result;
    }

    /**
     * Returns first followed by second; an empty array gives the other array itself.
     */
    static byte[] concat(byte[] first, byte[] second) {
        // When one input is empty, the other array itself is returned rather than a copy, so
        // changing the result also changes that input.
        if (second.length == 0) {
            return first;
        }
        if (first.length == 0) {
            return second;
        }
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
