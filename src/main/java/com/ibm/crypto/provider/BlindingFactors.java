/*
 * An immutable pair filled by BlindingEntry.getFactors; the caller reads both final fields
 * directly.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * One pair of RSA blinding factors for a modulus n and private exponent d:
 * (m * blindingFactor)^d * unblindingFactor = m^d (mod n).
 */
final class BlindingFactors {

    final BigInteger blindingFactor;
    final BigInteger unblindingFactor;

    BlindingFactors(BigInteger blindingFactor, BigInteger unblindingFactor) {
        this.blindingFactor = blindingFactor;
        this.unblindingFactor = unblindingFactor;
    }
}
