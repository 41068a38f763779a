/*
 * One SecureRandom, created when the class is first used, that every caller of getSecureRandom
 * shares.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * The default source of randomness of this package.
 */
final class JCAUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private JCAUtil() {
    }

    static SecureRandom getSecureRandom() {
        return RANDOM;
    }
}
