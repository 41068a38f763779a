package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Named prime-field curves (the NIST curves among them), looked up in the JDK's
 * EC AlgorithmParameters.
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
            parameters.init(new ECGenParameterSpec(name));
            ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
            return spec.getCurve().getField() instanceof ECFieldFp ? spec : null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
