/*
 * Binds JdkBlockEngine to the DES name with an 8-byte block; setEncrypting accepts a direction and
 * ignores it.
 */
package com.ibm.crypto.provider;

/**
 * The raw DES engine: whole 8-byte blocks, 8-byte keys.
 */
final class CipherState extends JdkBlockEngine {

    CipherState() {
        super("DES", 8);
    }

    /**
     * Takes the direction DESCipher names after init. Both directions are
     * keyed at init and each mode calls encrypt or decrypt as it needs, so
     * there is nothing to change here.
     */
    void setEncrypting(boolean encrypting) {
    }
}
