/*
 * Holds a KeyProtector-protected private key and its chain in package-visible fields that the
 * keystore fills in after construction.
 */
package com.ibm.crypto.provider;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key of a PKCS12KeyStore that came without a friendly name, kept
 * as KeyProtector protected it, with its certificate chain.
 */
final class ShroudedKeyEntry {

    byte[] protectedKey;
    Certificate[] certificateChain;

    ShroudedKeyEntry(PKCS12KeyStore keyStore) {
    }

    /** Such a key carries no date: the keystore falls back to the epoch. */
    Date getDate() {
        return null;
    }
}
