/*
 * Validates RSA keys by size. checkKeyLength bounds the modulus to 512..16384 bits and, above 3072
 * bits, limits a given public exponent to 64 bits; toRSAKey narrows any Key to RSAKey and applies
 * only the modulus check.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.RSAKey;

/** The RSA key checks the key classes and the RSA engines share. */
class RSAKeyFactory {

    private static final int MIN_MODULUS_BITS = 512;
    private static final int MAX_MODULUS_BITS = 16384;
    /** Above this modulus size the public exponent is kept to 64 bits. */
    private static final int MAX_RESTRICTED_MODULUS_BITS = 3072;

    /**
     * Checks the modulus size and, when a public exponent is given, its size
     * against the modulus.
     */
    static void checkKeyLength(int modulusBits, BigInteger publicExponent) throws InvalidKeyException {
        // Both bounds are inclusive: 512 and 16384 bits pass, while 511 and 16385 fail.
        if (modulusBits < MIN_MODULUS_BITS || modulusBits > MAX_MODULUS_BITS)
            throw new InvalidKeyException("RSA modulus of " + modulusBits + " bits is outside "
                    + MIN_MODULUS_BITS + ".." + MAX_MODULUS_BITS + " bits");
        // A null exponent skips this test. For example, a 4096-bit modulus passes with exponent
        // 65537 (17 bits) but fails with a 65-bit exponent, while a 3072-bit modulus accepts an
        // exponent of any size.
        if (publicExponent != null && modulusBits > MAX_RESTRICTED_MODULUS_BITS && publicExponent.bitLength() > 64)
            throw new InvalidKeyException("RSA public exponent of more than 64 bits with a modulus over "
                    + MAX_RESTRICTED_MODULUS_BITS + " bits");
    }

    /**
     * Returns the key as an RSAKey: an RSA public or private key (of this
     * package or of another provider) whose modulus passes checkKeyLength.
     */
    static RSAKey toRSAKey(Key key) throws InvalidKeyException {
        if (!(key instanceof java.security.interfaces.RSAPublicKey)
                && !(key instanceof java.security.interfaces.RSAPrivateKey)) {
            // A null key fails both instanceof tests and lands here, so the message then names
            // null rather than a class.
            throw new InvalidKeyException("Not an RSA public or private key: "
                    + (key == null ? null : key.getClass().getName()));
        }
        RSAKey rsaKey = (RSAKey) key;
        // Null is passed for the exponent, so only the modulus size is checked here, whether the
        // key is public or private.
        checkKeyLength(rsaKey.getModulus().bitLength(), null);
        return rsaKey;
    }
}
