/*
 * Holds one private key entry of JceRACFKeyStore in plain fields that callers set directly. Java
 * serialization writes the object whole, so the fixed serialVersionUID ties this field layout to
 * images already stored.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key entry of JceRACFKeyStore: the key, protected by
 * KeyProtector, with its certificate chain; serialized into the image
 * RACFOutputStream reads.
 */
final class PrivateKeyEntryRACF implements Serializable {

    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    byte[] protectedKey;
    Certificate[] chain;
}
