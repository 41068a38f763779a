/*
 * Holds what the chaining modes share: the engine and its block size, the IV, and a working
 * register that subclasses update as they chain. setEngine must come before init, since init sizes
 * the IV from blockSize. init stores the IV and reset copies it into the register, so a mode
 * restarts a message by calling reset.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.IvParameterSpec;

/**
 * A mode that chains blocks from an initialisation vector: the engine, the IV
 * and the register that starts from it.
 */
abstract class FeedbackCipher extends BlockCipher {

    BlockCipher engine;
    int blockSize;
    private byte[] iv;
    byte[] register;

    /**
     * Sets the raw engine that does the block work.
     */
    void setEngine(BlockCipher engine) {
        this.engine = engine;
        blockSize = engine.getBlockSize();
    }

    int getBlockSize() {
        return blockSize;
    }

    void init(Key key) throws InvalidKeyException {
        engine.init(key);
        // When no IV is given, a zero-filled block of blockSize bytes is used.
        iv = new byte[blockSize];
        reset();
    }

    void init(Key key, IvParameterSpec ivSpec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] ivBytes = ivSpec.getIV();
        // The IV is checked before engine.init, so a wrong-sized IV leaves the engine's key
        // unchanged.
        if (ivBytes.length != blockSize) {
            throw new InvalidAlgorithmParameterException("IV must be " + blockSize + " bytes long");
        }
        engine.init(key);
        iv = ivBytes;
        reset();
    }

    /**
     * Returns a copy of the initialisation vector the mode was initialised with.
     */
    byte[] getIV() {
        return iv == null ? null : iv.clone();
    }

    /**
     * Goes back to the initialisation vector, ready for the next message.
     */
    void reset() {
        // A copy, so chaining that writes into register never alters iv.
        register = iv.clone();
    }
}
