/*
 * Encrypts blocks for the holder of y. calculateA must run first: it picks k and stores the mask
 * y^k mod p, which encrypt applies to every block until the next calculateA.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The sender's side of ElGamal over a Diffie-Hellman group: an ephemeral A = g^k mod p,
 * whose secret y^k mod p masks each block m as m * y^k mod p.
 */
final class ElGamalEncryptor {

    private final BigInteger y;
    private final BigInteger p;
    private final BigInteger g;
    private final int keyBytes;
    private final SecureRandom random;
    private BigInteger mask;

    ElGamalEncryptor(BigInteger y, BigInteger p, BigInteger g, int keyBytes, SecureRandom random) {
        this.y = y;
        this.p = p;
        this.g = g;
        this.keyBytes = keyBytes;
        this.random = random;
    }

    /**
     * Picks a new ephemeral exponent k and returns A = g^k mod p, without leading zeros.
     */
    byte[] calculateA() {
        BigInteger k;
        do {
            // k has at most bitLength(p) - 1 bits, so k < p. Zero is drawn again, because it would
            // give A = 1 and a mask of 1, leaving blocks unmasked.
            k = new BigInteger(p.bitLength() - 1, random);
        } while (k.signum() == 0);
        mask = y.modPow(k, p);
        return ByteArrays.toByteArray(g.modPow(k, p));
    }

    /**
     * Returns block * y^k mod p in keyBytes bytes; the block, read as a number, is below p.
     */
    byte[] encrypt(byte[] block) {
        BigInteger c = new BigInteger(1, block).multiply(mask).mod(p);
        // Padded to keyBytes, so every ciphertext block has the same length.
        return ByteArrays.toByteArray(c, keyBytes);
    }
}
