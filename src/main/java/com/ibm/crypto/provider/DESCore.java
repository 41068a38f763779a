/*
 * Binds JdkBlockEngine to the DESede name with an 8-byte block; setEncrypting accepts a direction
 * and ignores it.
 */
package com.ibm.crypto.provider;

/**
 * The raw triple-DES engine: whole 8-byte blocks, 24-byte keys.
 */
final class DESCore extends JdkBlockEngine {

    DESCore() {
        super("DESede", 8);
    }

    /**
     * Takes the direction DESedeCipher names after init. Both directions are
     * keyed at init and each mode calls encrypt or decrypt as it needs, so
     * there is nothing to change here.
     */
    void setEncrypting(boolean encrypting) {
    }
}
