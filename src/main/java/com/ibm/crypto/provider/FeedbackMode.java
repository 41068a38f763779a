package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.IvParameterSpec;

/**
 * The part the modes with an IV share: the engine, the IV and the register
 * that starts from it.
 */
abstract class FeedbackMode extends BlockCipher implements FeedbackCipher {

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
        iv = new byte[blockSize];
        reset();
    }

    void init(Key key, IvParameterSpec ivSpec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] ivBytes = ivSpec.getIV();
        if (ivBytes.length != blockSize) {
            throw new InvalidAlgorithmParameterException("IV must be " + blockSize + " bytes long");
        }
        engine.init(key);
        iv = ivBytes;
        reset();
    }

    public byte[] getIV() {
        return iv == null ? null : iv.clone();
    }

    public void reset() {
        register = iv.clone();
    }
}
