/*
 * Adds and multiplies points of a prime-field curve with plain BigInteger affine formulas, where
 * ECPoint.POINT_INFINITY stands for the identity. scalarMultiply is built on add alone, using it
 * both to double and to add. add reads only the field prime and the coefficient a, never b.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic, in affine coordinates, on a curve y^2 = x^3 + ax + b over a prime field.
 */
final class ECUtils {

    private static final BigInteger THREE = BigInteger.valueOf(3);

    private ECUtils() {
    }

    /**
     * Returns k * point, by double-and-add from the high bit of k.
     */
    static ECPoint scalarMultiply(BigInteger k, ECPoint point, EllipticCurve curve) {
        // After the step for bit i, result is (k >> i) * point. For k = 6 (binary 110) the steps
        // give P, 3P and then 6P. For k = 0 the loop never runs and infinity is returned.
        ECPoint result = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result, curve);
            if (k.testBit(i)) {
                result = add(result, point, curve);
            }
        }
        return result;
    }

    /**
     * Returns first + second.
     */
    static ECPoint add(ECPoint first, ECPoint second, EllipticCurve curve) {
        // Infinity has no affine coordinates, so it is handled before any coordinate is read.
        if (first.equals(ECPoint.POINT_INFINITY)) {
            return second;
        }
        if (second.equals(ECPoint.POINT_INFINITY)) {
            return first;
        }
        // The cast assumes a prime field; a curve over any other field throws ClassCastException
        // here.
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        BigInteger x1 = first.getAffineX();
        BigInteger y1 = first.getAffineY();
        BigInteger x2 = second.getAffineX();
        BigInteger y2 = second.getAffineY();
        BigInteger slope;
        if (x1.equals(x2)) {
            // The same x with a different y means second = -first. A zero y means doubling a point
            // of order two. Both cases sum to infinity.
            if (!y1.equals(y2) || y1.signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            // tangent: (3x^2 + a) / 2y
            slope = x1.multiply(x1).multiply(THREE).add(curve.getA())
                    .multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
        } else {
            slope = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        }
        // The line meets the curve in a third point, and x3, y3 are its reflection. mod keeps both
        // in [0, p).
        BigInteger x3 = slope.multiply(slope).subtract(x1).subtract(x2).mod(p);
        BigInteger y3 = slope.multiply(x1.subtract(x3)).subtract(y1).mod(p);
        return new ECPoint(x3, y3);
    }
}
