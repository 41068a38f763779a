/*
 * Wraps key bytes as a SecretKeySpec tagged "AES"; the superclass holds the bytes and hands them
 * out.
 */
package com.ibm.crypto.provider;

import javax.crypto.spec.SecretKeySpec;

/**
 * An AES key made by AESKeyFactory from the bytes of an AESKeySpec.
 */
final class AESSecretKey extends SecretKeySpec {

    private static final long serialVersionUID = 1L;

    AESSecretKey(byte[] key) {
        super(key, "AES");
    }
}
