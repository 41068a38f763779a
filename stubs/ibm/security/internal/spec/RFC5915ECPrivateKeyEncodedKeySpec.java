package ibm.security.internal.spec;

import java.security.spec.EncodedKeySpec;

/**
 * Stand-in for the Java runtime's internal class of this name (not part of this
 * project).
 *
 * An EC private key in the ECPrivateKey structure of RFC 5915: a SEQUENCE of the
 * version 1, the private value and, optionally, the curve and the public point.
 */
public class RFC5915ECPrivateKeyEncodedKeySpec extends EncodedKeySpec {

    /** The name of this encoding. */
    public static final String FORMAT = "RFC5915";

    public RFC5915ECPrivateKeyEncodedKeySpec(byte[] encodedKey) {
        super(encodedKey);
    }

    public String getFormat() {
        return FORMAT;
    }
}
