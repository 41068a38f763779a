/*
 * Static checks for key agreement and a byte helper. validate rejects DH public values outside [2,
 * p-2] and EC points at infinity, and for curves over prime fields it also rejects points outside
 * the field or off the curve.
 */
package com.ibm.security.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;

/** Checks on key-agreement keys and their results. */
public final class KeyUtil {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private KeyUtil() {
    }

    /**
     * Checks a peer's public key: a DH value must lie in [2, p-2], an EC
     * point over a prime field must be a finite point of the curve.
     */
    public static void validate(Key key) throws InvalidKeyException {
        if (key instanceof DHPublicKey) {
            BigInteger y = ((DHPublicKey) key).getY();
            BigInteger p = ((DHPublicKey) key).getParams().getP();
            // With p = 23, only public values 2 to 21 pass; 0, 1, 22 and anything at or above p
            // are rejected.
            if (y.compareTo(TWO) < 0 || y.compareTo(p.subtract(TWO)) > 0)
                throw new InvalidKeyException("DH public value out of the range [2, p-2]");
        } else if (key instanceof ECPublicKey) {
            ECPoint w = ((ECPublicKey) key).getW();
            EllipticCurve curve = ((ECPublicKey) key).getParams().getCurve();
            if (w.equals(ECPoint.POINT_INFINITY))
                throw new InvalidKeyException("EC public point is the point at infinity");
            // Curves over binary fields get only the check against the point at infinity above.
            if (curve.getField() instanceof ECFieldFp) {
                BigInteger p = ((ECFieldFp) curve.getField()).getP();
                BigInteger x = w.getAffineX();
                BigInteger y = w.getAffineY();
                if (x.signum() < 0 || x.compareTo(p) >= 0 || y.signum() < 0 || y.compareTo(p) >= 0)
                    throw new InvalidKeyException("EC public point out of the field");
                // Evaluates x^3 + a*x + b mod p, the curve equation that y^2 mod p must equal.
                BigInteger rhs = x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p);
                if (!y.modPow(TWO, p).equals(rhs))
                    throw new InvalidKeyException("EC public point is not on the curve");
            }
        }
    }

    /** The bytes without their leading zero bytes (one byte is kept). */
    public static byte[] trimZeroes(byte[] b) {
        int i = 0;
        while (i < b.length - 1 && b[i] == 0)
            i++;
        // For example, {0, 0, 5} gives {5} and {0, 0} gives {0}. When nothing is trimmed, the same
        // array is returned, not a copy.
        return i == 0 ? b : Arrays.copyOfRange(b, i, b.length);
    }
}
