package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Stand-in for the Java runtime's internal class of this name (not part of this
 * project).
 *
 * Parameters of the RSA premaster secret generator: the client's protocol
 * version and, optionally, an encoded secret to hand back as it is.
 */
public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final int majorVersion;
    private final int minorVersion;
    private final byte[] encodedSecret;

    /**
     * @param encodedSecret the secret to return, or null for a fresh random one
     */
    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion, byte[] encodedSecret) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.encodedSecret = encodedSecret == null ? null : encodedSecret.clone();
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte[] getEncodedSecret() {
        return encodedSecret == null ? null : encodedSecret.clone();
    }
}
