/*
 * Carries one key ring record in final fields that the constructor fills once. The getters hand
 * back the very arrays the constructor was given, not copies, so a caller that changes a returned
 * array changes the record itself.
 */
package com.ibm.crypto.provider;

/**
 * One record of a key ring as the keyring service lists it: the DER
 * certificate, its usage (2 a certificate, 8 a certificate with its private
 * key), the key's type and length, the PKCS#8 key, and the certificate's owner.
 */
final class RACFObject {

    private final byte[] cert;
    private final int usage;
    private final int keyType;
    private final int keyLength;
    private final byte[] key;
    private final String certOwner;

    RACFObject(byte[] cert, int usage, int keyType, int keyLength, byte[] key, String certOwner) {
        this.cert = cert;
        this.usage = usage;
        this.keyType = keyType;
        this.keyLength = keyLength;
        this.key = key;
        this.certOwner = certOwner;
    }

    /**
     * Returns the stored array itself, so callers that need to alter the bytes must copy them
     * first.
     */
    byte[] getCert() {
        return cert;
    }

    int getUsage() {
        return usage;
    }

    int getKeyType() {
        return keyType;
    }

    int getKeyLength() {
        return keyLength;
    }

    byte[] getKey() {
        return key;
    }

    String getCertOwner() {
        return certOwner;
    }
}
