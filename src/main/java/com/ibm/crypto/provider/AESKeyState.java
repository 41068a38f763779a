/*
 * Binds JdkBlockEngine to the AES name with a 16-byte block, and checks key lengths against the
 * shared AES_KEYSIZES list.
 */
package com.ibm.crypto.provider;

/**
 * The raw AES engine: whole 16-byte blocks, no mode. The JDK's
 * AES/ECB/NoPadding does the block work with the key bytes named "AES".
 */
final class AESKeyState extends JdkBlockEngine implements AesKeySizes {

    AESKeyState() {
        super("AES", 16);
    }

    /**
     * Returns true for a key length, in bytes, that AES takes.
     */
    static boolean isValidKeyLength(int len) {
        // A linear scan over the three sizes: 24 returns true at the second entry, while 20
        // matches none and falls through to false.
        for (int size : AES_KEYSIZES) {
            if (len == size) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to clear: the JDK cipher keeps no data between whole blocks.
     */
    void reset() {
    }
}
