/*
 * Holds a private copy of AES key bytes: the constructor rejects null or any length
 * AESKeyState.isValidKeyLength refuses, and getKey hands out a fresh copy on every call.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The bytes of an AES key: 16, 24 or 32 of them.
 */
public final class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) throws InvalidKeyException {
        if (key == null || !AESKeyState.isValidKeyLength(key.length)) {
            throw new InvalidKeyException("AES keys are 16, 24 or 32 bytes long");
        }
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
