/*
 * Builds and holds the DSA AlgorithmIdentifier. It keeps p, q and g as BigIntegers for the
 * DSAParams getters and hands their DER encoding to AlgorithmId, which stores it as the parameters
 * that encode() writes after the OID.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/** The AlgorithmIdentifier of DSA keys, with the parameters p, q and g. */
public class AlgIdDSA extends AlgorithmId implements DSAParams {

    private static final long serialVersionUID = 1L;

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(DSA_OID, encode(p, q, g));
        this.p = p;
        this.q = q;
        this.g = g;
    }

    /**
     * Writes INTEGER p, INTEGER q and INTEGER g, in that order, into one SEQUENCE;
     * AlgorithmId.parse reads them back in the same order.
     */
    private static byte[] encode(BigInteger p, BigInteger q, BigInteger g) {
        DerOutputStream pqg = new DerOutputStream();
        pqg.putInteger(p);
        pqg.putInteger(q);
        pqg.putInteger(g);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, pqg);
        return out.toByteArray();
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getG() {
        return g;
    }
}
