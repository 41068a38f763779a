/*
 * Wraps derived RC2 key bytes as a RAW SecretKey. The bytes are copied on the way in and on every
 * getEncoded, so neither the deriving code nor a caller can change the stored key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * An RC2 key of the bytes a PBE cipher derived.
 */
final class RC2SecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    RC2SecretKey(byte[] key) throws InvalidKeyException {
        // Null and empty arrays are refused here, but any nonzero length is accepted.
        if (key == null || key.length == 0) {
            throw new InvalidKeyException("RC2 key bytes missing");
        }
        this.key = key.clone();
    }

    public String getAlgorithm() {
        return "RC2";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
