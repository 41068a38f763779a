/*
 * Exposes the prime, coefficient b, generator and order of each NIST prime curve as static fields.
 * They are read once, at class initialisation, from the ECParameterSpec that ECNamedCurve returns
 * for the curve's SEC name, and the shared coefficient a is kept as -3.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * The five NIST prime curves P-192, P-224, P-256, P-384 and P-521 (FIPS 186), taken
 * from the JDK's named curves.
 */
final class NistCurveParams {

    /** The coefficient a of all five curves, -3: reduce it mod the curve's prime. */
    static final BigInteger coefficientA = BigInteger.valueOf(-3);

    /**
     * Each spec must be declared above the fields built from it: static initialisers run in text
     * order, so a field placed above its spec would read null.
     */
    private static final ECParameterSpec P192 = ECNamedCurve.getECParameterSpec("secp192r1");
    /**
     * Every curve follows the same pattern: prime from the field, b from the curve, and generator
     * and order from the spec; BigInteger and ECPoint are immutable, so the values can be shared.
     */
    static final BigInteger p192Prime = prime(P192);
    static final BigInteger p192CoefficientB = P192.getCurve().getB();
    static final ECPoint p192Generator = P192.getGenerator();
    static final BigInteger p192Order = P192.getOrder();

    private static final ECParameterSpec P224 = ECNamedCurve.getECParameterSpec("secp224r1");
    static final BigInteger p224Prime = prime(P224);
    static final BigInteger p224CoefficientB = P224.getCurve().getB();
    static final ECPoint p224Generator = P224.getGenerator();
    static final BigInteger p224Order = P224.getOrder();

    private static final ECParameterSpec P256 = ECNamedCurve.getECParameterSpec("secp256r1");
    static final BigInteger p256Prime = prime(P256);
    static final BigInteger p256CoefficientB = P256.getCurve().getB();
    static final ECPoint p256Generator = P256.getGenerator();
    static final BigInteger p256Order = P256.getOrder();

    private static final ECParameterSpec P384 = ECNamedCurve.getECParameterSpec("secp384r1");
    static final BigInteger p384Prime = prime(P384);
    static final BigInteger p384CoefficientB = P384.getCurve().getB();
    static final ECPoint p384Generator = P384.getGenerator();
    static final BigInteger p384Order = P384.getOrder();

    private static final ECParameterSpec P521 = ECNamedCurve.getECParameterSpec("secp521r1");
    static final BigInteger p521Prime = prime(P521);
    static final BigInteger p521CoefficientB = P521.getCurve().getB();
    static final ECPoint p521Generator = P521.getGenerator();
    static final BigInteger p521Order = P521.getOrder();

    private NistCurveParams() {
    }

    private static BigInteger prime(ECParameterSpec spec) {
        // The cast holds for these prime-field curves; a spec over a binary field would throw
        // ClassCastException here, during class initialisation.
        return ((ECFieldFp) spec.getCurve().getField()).getP();
    }
}
