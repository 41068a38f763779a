/*
 * Only adds a public constructor: the JDK's ccache.Credentials reads client, ticket, session key,
 * times and flags from the reply, so its encKDCRepPart must already be decrypted.
 */
package com.ibm.security.krb5.internal.ccache;

import sun.security.krb5.internal.KDCRep;

/**
 * A ticket with its session key, times and flags as a credentials cache holds it (the JDK's
 * ccache.Credentials).
 */
public class CachedCredentials extends sun.security.krb5.internal.ccache.Credentials {

    /**
     * @param reply a KDC's answer, decrypted
     */
    public CachedCredentials(KDCRep reply) {
        super(reply);
    }
}
