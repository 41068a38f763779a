/*
 * Holds the exponents it was made for and the current blinding pair, hands the pair out under a
 * lock, and advances it by squaring, so no two callers get the same pair.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.util.Objects;

/**
 * The blinding state RSACore keeps per modulus. It starts from a random r
 * (u = r^e, v = r^-1 when the public exponent e is known, else u = r,
 * v = r^-d) and squares both factors on each use, so every operation gets a
 * fresh pair.
 */
final class BlindingEntry {

    private final BigInteger e;
    private final BigInteger d;
    private BigInteger u;
    private BigInteger v;

    BlindingEntry(BigInteger e, BigInteger d, BigInteger n) {
        this.e = e;
        this.d = d;
        BigInteger r;
        // Draws r until it is nonzero and coprime to n, because modInverse needs an invertible r
        // to succeed.
        do {
            r = new BigInteger(n.bitLength(), JCAUtil.getSecureRandom()).mod(n);
        } while (r.signum() == 0 || !r.gcd(n).equals(BigInteger.ONE));
        if (e != null) {
            u = r.modPow(e, n);
            v = r.modInverse(n);
        } else {
            u = r;
            v = r.modPow(d, n).modInverse(n);
        }
    }

    /**
     * Returns the next pair of factors, or null when e or d are not the
     * exponents this entry was made for.
     */
    synchronized BlindingFactors getFactors(BigInteger e, BigInteger d, BigInteger n) {
        // A mismatch in e or d means this entry belongs to another key, and the caller gets null
        // instead of factors.
        if (!Objects.equals(this.e, e) || !this.d.equals(d)) {
            return null;
        }
        BlindingFactors factors = new BlindingFactors(u, v);
        // Squaring both values gives the pair for r^2, that is (r^2)^e and (r^2)^-1, so the
        // blinding relation still holds.
        u = u.modPow(BigInteger.TWO, n);
        v = v.modPow(BigInteger.TWO, n);
        return factors;
    }
}
