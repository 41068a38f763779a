/*
 * Supplies MD5 digests to the provider's own classes by forwarding every call to a JDK
 * MessageDigest obtained once in the constructor.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

/**
 * The MD5 digest the PBE ciphers call directly; the JDK's "MD5" does the work.
 */
final class MD5 extends MessageDigestSpi {

    private final MessageDigest md5;

    MD5() {
        if (!IBMJCE.isClassAuthorized(getClass())) {
            throw new SecurityException("MD5 is not a class of this provider");
        }
        try {
            // A missing JDK MD5 becomes an unchecked ProviderException, since the constructor
            // declares no checked exception.
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }

    protected void engineUpdate(byte input) {
        md5.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        md5.update(input, offset, len);
    }

    /**
     * MessageDigest.digest also resets the delegate, so the next update starts a new hash.
     */
    protected byte[] engineDigest() {
        return md5.digest();
    }

    protected void engineReset() {
        md5.reset();
    }
}
