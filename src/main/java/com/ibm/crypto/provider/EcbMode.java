/*
 * Passes every call straight to the engine set by setEngine, so the mode adds no state and no
 * chaining; equal input blocks give equal output blocks.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

/**
 * Electronic codebook mode: each block through the engine on its own.
 */
final class EcbMode extends BlockCipher {

    /**
     * Must be set before any other method is called, since all of them dereference it.
     */
    private BlockCipher engine;

    /**
     * Leaves the engine unset, so setEngine has to follow.
     */
    EcbMode() throws NoSuchAlgorithmException {
    }

    /**
     * Sets the raw engine that does the block work.
     */
    void setEngine(BlockCipher engine) {
        this.engine = engine;
    }

    int getBlockSize() {
        return engine.getBlockSize();
    }

    void init(Key key) throws InvalidKeyException {
        engine.init(key);
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        engine.encrypt(in, inOff, len, out, outOff);
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        engine.decrypt(in, inOff, len, out, outOff);
    }
}
