/*
 * Turns ElGamal ciphertext blocks back into plaintext. setA fixes the inverse mask once from the
 * sender's A, then decrypt multiplies each block by it.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * The receiver's side of ElGamal: from the sender's A and the private x it recovers
 * the mask A^x mod p and divides each block by it.
 */
final class ElGamalDecryptor {

    private final BigInteger x;
    private final BigInteger p;
    private final int keyBytes;
    private BigInteger inverseMask;

    ElGamalDecryptor(BigInteger x, BigInteger p) {
        this.x = x;
        this.p = p;
        this.keyBytes = ByteArrays.toByteArray(p).length;
    }

    void setA(byte[] a) {
        // The inverse is taken once here, so each block costs one multiply, not a division. setA
        // must come before decrypt.
        inverseMask = new BigInteger(1, a).modPow(x, p).modInverse(p);
    }

    /**
     * Returns block / A^x mod p in keyBytes bytes.
     */
    byte[] decrypt(byte[] block) {
        BigInteger m = new BigInteger(1, block).multiply(inverseMask).mod(p);
        return ByteArrays.toByteArray(m, keyBytes);
    }
}
