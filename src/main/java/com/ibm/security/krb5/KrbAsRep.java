/*
 * Holds a decrypted AS reply, which KrbAsReq.decrypt makes only after the nonce check;
 * setCredentials builds a new cache entry from it on each call.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ccache.CachedCredentials;

import sun.security.krb5.internal.ASRep;

/**
 * A KDC's decrypted answer to an initial request.
 */
public class KrbAsRep {

    private final ASRep reply;

    KrbAsRep(ASRep reply) {
        this.reply = reply;
    }

    /**
     * @return the ticket and its session key, as a credentials cache holds them
     */
    public CachedCredentials setCredentials() {
        return new CachedCredentials(reply);
    }
}
