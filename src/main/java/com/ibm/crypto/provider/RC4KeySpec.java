/*
 * Holds RC4 key bytes as a KeySpec. It refuses null but checks no length, and it clones the bytes
 * on construction and on getKey, so the spec never shares its array with a caller.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The raw bytes of an RC4 (ARCFOUR) key; RC4SecretKeyFactory checks their length.
 */
public class RC4KeySpec implements KeySpec {

    private final byte[] key;

    public RC4KeySpec(byte[] key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("RC4 key bytes missing");
        }
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
