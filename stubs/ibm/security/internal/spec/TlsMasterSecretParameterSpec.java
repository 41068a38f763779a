package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Stand-in for the Java runtime's internal class of this name (not part of this
 * project).
 *
 * Parameters of the TLS master secret generator: the premaster secret, the
 * protocol version, both hello randoms, the negotiated cipher and, for
 * TLS 1.2, the hash of the PRF.
 */
public class TlsMasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey premasterSecret;
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] clientRandom;
    private final byte[] serverRandom;
    private final String cipherName;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    public TlsMasterSecretParameterSpec(SecretKey premasterSecret, int majorVersion, int minorVersion,
            byte[] clientRandom, byte[] serverRandom, String cipherName,
            String prfHashAlg, int prfHashLength, int prfBlockSize) {
        this.premasterSecret = premasterSecret;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.cipherName = cipherName;
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }

    public SecretKey getPremasterSecret() {
        return premasterSecret;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte[] getClientRandom() {
        return clientRandom.clone();
    }

    public byte[] getServerRandom() {
        return serverRandom.clone();
    }

    public String getCipherName() {
        return cipherName;
    }

    public String getPRFHashAlg() {
        return prfHashAlg;
    }

    public int getPRFHashLength() {
        return prfHashLength;
    }

    public int getPRFBlockSize() {
        return prfBlockSize;
    }
}
