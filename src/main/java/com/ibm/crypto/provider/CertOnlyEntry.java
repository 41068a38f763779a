/*
 * Carries only a certificate, in a field the keystore sets directly; the constructor stores
 * nothing, and getDate always returns null.
 */
package com.ibm.crypto.provider;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * A certificate of a PKCS12KeyStore that came without a friendly name and
 * belongs to no key.
 */
final class CertOnlyEntry {

    Certificate certificate;

    CertOnlyEntry(PKCS12KeyStore keyStore) {
    }

    /** Such a certificate carries no date: the keystore falls back to the epoch. */
    Date getDate() {
        return null;
    }
}
