/*
 * Wraps SEAL key bytes as a RAW SecretKey. It requires at least 20 bytes but keeps all of them,
 * cloning the array on construction and on every getEncoded, so a longer key is stored and
 * returned whole.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A SEAL key: at least 20 bytes, of which the cipher uses the first 20.
 */
final class SealSecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    SealSecretKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length < 20) {
            throw new InvalidKeyException("SEAL keys have at least 20 bytes");
        }
        this.key = key.clone();
    }

    public String getAlgorithm() {
        return "SEAL";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
