/*
 * Holds one trusted certificate of JceRACFKeyStore in directly set fields; the fixed
 * serialVersionUID ties this layout to images already stored.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of JceRACFKeyStore; serialized into the image
 * RACFOutputStream reads.
 */
final class TrustedCertEntryRACF implements Serializable {

    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate cert;
}
