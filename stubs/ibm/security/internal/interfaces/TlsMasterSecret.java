package ibm.security.internal.interfaces;

import javax.crypto.SecretKey;

/**
 * Stand-in for the Java runtime's internal class of this name (not part of this
 * project).
 *
 * A TLS master secret, with the protocol version taken from the premaster
 * secret (-1 where the premaster secret carries none).
 */
public interface TlsMasterSecret extends SecretKey {

    int getMajorVersion();

    int getMinorVersion();
}
