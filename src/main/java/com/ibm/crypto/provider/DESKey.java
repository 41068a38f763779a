/*
 * Keeps a private 8-byte copy of the given key, refusing null or shorter input and dropping extra
 * bytes; getEncoded returns a fresh copy each time.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A DES key: the first 8 bytes of the bytes it is built from.
 */
final class DESKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    DESKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length < 8) {
            throw new InvalidKeyException("A DES key needs 8 bytes");
        }
        // From 24 input bytes only the first 8 are kept.
        this.key = Arrays.copyOf(key, 8);
    }

    public String getAlgorithm() {
        return "DES";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
