/*
 * Binds JdkBlockEngine to the Blowfish name with an 8-byte block.
 */
package com.ibm.crypto.provider;

/**
 * The raw Blowfish engine: whole 8-byte blocks, keys of 1 to 56 bytes.
 */
final class BlowfishEngine extends JdkBlockEngine {

    BlowfishEngine() {
        super("Blowfish", 8);
    }
}
