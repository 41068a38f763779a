/*
 * Stateless helpers that delegate to the JDK's "EC" AlgorithmParameters: they turn a name or an
 * encoded OID into curve parameters, and parameters back into the encoded OID. Only curves over a
 * prime field are accepted.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Named prime-field curves (the NIST curves among them) and their DER form, the curve's
 * OID, through the JDK's EC AlgorithmParameters.
 */
final class ECNamedCurve {

    private ECNamedCurve() {
    }

    /**
     * Returns the parameters of the prime-field curve of this name or OID, or null if
     * there is no such curve.
     */
    static ECParameterSpec getECParameterSpec(String name) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            // ECGenParameterSpec takes a standard name or an OID string; an unknown one throws,
            // and this method then returns null.
            parameters.init(new ECGenParameterSpec(name));
            // A known curve over a binary field also gives null, through primeCurve.
            return primeCurve(parameters.getParameterSpec(ECParameterSpec.class));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Returns the parameters of the prime-field curve whose OID this DER value holds.
     */
    static ECParameterSpec getECParameterSpec(byte[] encoded) throws IOException {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            // Unlike the name lookup, failures here become IOException, as does a binary-field
            // curve, so callers that decode handle a single checked type.
            parameters.init(encoded);
            ECParameterSpec spec = primeCurve(parameters.getParameterSpec(ECParameterSpec.class));
            if (spec == null) {
                throw new IOException("not a prime-field curve");
            }
            return spec;
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Returns the DER form, the OID, of the named curve with these parameters.
     */
    static byte[] encode(ECParameterSpec spec) throws InvalidParameterSpecException {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(spec);
            // Parameters the JDK does not match to a known curve make init throw, and this is
            // reported as InvalidParameterSpecException.
            return parameters.getEncoded();
        } catch (GeneralSecurityException | IOException e) {
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    private static ECParameterSpec primeCurve(ECParameterSpec spec) {
        // ECFieldF2m fields are refused; only ECFieldFp passes.
        return spec.getCurve().getField() instanceof ECFieldFp ? spec : null;
    }
}
