/*
 * Holds one trusted certificate in package-visible fields that the keystore or reader sets
 * directly; getDate returns the stored date, which is null until one is set.
 */
package com.ibm.crypto.provider;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate, of a PKCS12KeyStore or of a key ring that
 * RACFInputStream reads (which also sets its alias, owner and date).
 */
final class TrustedCertEntry {

    String alias;
    String certOwner;
    Date date;
    Certificate certificate;

    TrustedCertEntry() {
    }

    TrustedCertEntry(PKCS12KeyStore keyStore) {
    }

    Date getDate() {
        return date;
    }
}
