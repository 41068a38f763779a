/*
 * Holds one stored private key: its KeyProtector output, its certificate chain and a creation
 * date; the constructor sets none of them, so all start null.
 */
package com.ibm.crypto.provider;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key of a PKCS12KeyStore, kept as KeyProtector protected it,
 * with its certificate chain and creation date.
 */
final class KeyEntry {

    byte[] protectedKey;
    Certificate[] certificateChain;
    private Date date;

    KeyEntry(PKCS12KeyStore keyStore) {
    }

    Date getDate() {
        return date;
    }

    void setDate(Date date) {
        this.date = date;
    }
}
