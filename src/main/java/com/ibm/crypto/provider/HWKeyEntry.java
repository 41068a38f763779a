/*
 * A plain holder of one key-ring private key, whose package-private fields are set and read
 * directly with no checks.
 */
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A private key read from a key ring by RACFInputStream: the key, protected
 * by KeyProtector, with its certificate chain, owner and key type.
 */
final class HWKeyEntry {

    String alias;
    String certOwner;
    Date date;
    byte[] encToken;
    X509Certificate[] chain;
    int keyType;
}
