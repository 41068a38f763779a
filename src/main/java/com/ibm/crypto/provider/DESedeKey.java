/*
 * Keeps a private 24-byte copy of the given key, refusing null or shorter input and dropping extra
 * bytes; getEncoded returns a fresh copy each time.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A triple-DES key: the first 24 bytes of the bytes it is built from.
 */
final class DESedeKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    DESedeKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length < 24) {
            throw new InvalidKeyException("A DESede key needs 24 bytes");
        }
        // A 32-byte input keeps only its first 24 bytes.
        this.key = Arrays.copyOf(key, 24);
    }

    public String getAlgorithm() {
        return "DESede";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
