/*
 * Keeps a key size and a random source set by init, then on each generateKey call fills a fresh
 * byte array of that size and tags it with the stored algorithm name.
 */
package com.ibm.crypto.provider;

import java.security.InvalidParameterException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generates ARCFOUR (RC4) keys of 40 to 1024 bits, in whole bytes; 128 by default.
 */
final class ARCFOURKeyGenCore {

    private final String algorithm;

    /**
     * The size in bytes, 16 until init(int, ...) succeeds; init(SecureRandom) leaves it unchanged.
     */
    private int keySizeBytes = 16;

    private SecureRandom random;

    /**
     * @param algorithm the algorithm name the generated keys carry
     */
    ARCFOURKeyGenCore(String algorithm) {
        this.algorithm = algorithm;
    }

    void init(SecureRandom random) {
        this.random = random;
    }

    void init(int keySizeBits, SecureRandom random) {
        // The size must be whole bytes in range: 40 gives 5 bytes and 1024 gives 128, while 44
        // fails the multiple-of-8 test.
        if (keySizeBits < 40 || keySizeBits > 1024 || keySizeBits % 8 != 0) {
            throw new InvalidParameterException("ARCFOUR key size must be a multiple of 8 from 40 to 1024 bits");
        }
        keySizeBytes = keySizeBits / 8;
        this.random = random;
    }

    SecretKey generateKey() {
        // Without a prior init, or after init with null, a new SecureRandom is made once and kept
        // for later keys.
        if (random == null) {
            random = new SecureRandom();
        }
        byte[] key = new byte[keySizeBytes];
        random.nextBytes(key);
        return new SecretKeySpec(key, algorithm);
    }
}
