/*
 * Rewrites 8 bytes in place from offset, so the array must hold at least offset + 8 bytes.
 */
package com.ibm.crypto.provider;

/**
 * The DES key rule the key generators share.
 */
final class DESKeyGenerator {

    /**
     * Gives each of the 8 bytes of a DES key at offset odd parity, in its low bit.
     */
    static void setParityBit(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            // The low bit makes the total bit count odd: 0x02 stays 0x02, and 0x06 becomes 0x07.
            key[i] = (byte) (high | ((Integer.bitCount(high) & 1) ^ 1));
        }
    }
}
