/*
 * Holds an AlgorithmIdentifier as an object identifier plus parameter bytes that are already
 * DER-encoded, and moves it in and out of DER. parse reads a SEQUENCE and picks the subclass by
 * OID. getName maps the two known OIDs to JCA names, and getAlgParameters uses that name to find a
 * provider. encode writes the stored bytes back unchanged after the OID.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

/** An X.509 AlgorithmIdentifier: SEQUENCE { OBJECT IDENTIFIER, parameters }. */
public class AlgorithmId implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Built through oid() when the class initializes; both subclasses pass these to the
     * constructor.
     */
    static final ObjectIdentifier RSA_OID = oid(1, 2, 840, 113549, 1, 1, 1);
    static final ObjectIdentifier DSA_OID = oid(1, 2, 840, 10040, 4, 1);

    private final ObjectIdentifier oid;
    /** The encoded parameters, null when there are none. */
    private final byte[] params;

    AlgorithmId(ObjectIdentifier oid, byte[] params) {
        this.oid = oid;
        this.params = params;
    }

    /**
     * Turns the checked IOException into an ExceptionInInitializerError, because it only runs from
     * the static field initializers, where a checked exception cannot be thrown.
     */
    private static ObjectIdentifier oid(int... components) {
        try {
            return new ObjectIdentifier(components);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Reads an AlgorithmIdentifier; RSA and DSA ones become AlgIdRSA and AlgIdDSA. */
    public static AlgorithmId parse(DerValue value) throws IOException {
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("AlgorithmIdentifier is no SEQUENCE");
        DerInputStream in = value.getData();
        ObjectIdentifier oid = in.getOID();
        // Parameters are optional: with nothing after the OID, params stays null and the result
        // encodes with no parameters at all.
        DerValue params = in.available() == 0 ? null : in.getDerValue();
        if (in.available() != 0)
            throw new IOException("extra data in the AlgorithmIdentifier");
        // An RSA OID always yields AlgIdRSA, whose parameters are the NULL encoding whatever was
        // read here.
        if (oid.equals(RSA_OID))
            return new AlgIdRSA();
        // DSA becomes AlgIdDSA only when its parameters are a SEQUENCE. A DSA OID with absent or
        // other parameters falls through to the generic class, which still names itself DSA.
        if (oid.equals(DSA_OID) && params != null && params.getTag() == DerValue.tag_Sequence) {
            DerInputStream pqg = params.getData();
            // Java evaluates arguments left to right, so the three reads give p, q and g in
            // encoded order.
            AlgIdDSA dsa = new AlgIdDSA(pqg.getInteger(), pqg.getInteger(), pqg.getInteger());
            if (pqg.available() != 0)
                throw new IOException("extra data in the DSA parameters");
            return dsa;
        }
        return new AlgorithmId(oid, params == null ? null : params.toByteArray());
    }

    /** The JCA name of the algorithm, else the dotted object identifier. */
    public String getName() {
        return oid.equals(RSA_OID) ? "RSA" : oid.equals(DSA_OID) ? "DSA" : oid.toString();
    }

    /** The parameters, or null when there are none or no provider reads them. */
    public AlgorithmParameters getAlgParameters() {
        if (params == null)
            return null;
        try {
            // getName supplies RSA, DSA or the dotted OID; an unknown OID usually finds no
            // provider, and the catch then returns null.
            AlgorithmParameters algParams = AlgorithmParameters.getInstance(getName());
            algParams.init(params);
            return algParams;
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    /**
     * params is written raw because it holds a complete DER element, with its tag and length.
     */
    public void encode(DerOutputStream out) {
        DerOutputStream seq = new DerOutputStream();
        seq.putOID(oid);
        if (params != null)
            seq.writeBytes(params);
        out.write(DerValue.tag_Sequence, seq);
    }
}
