/*
 * getInstance makes a new wrapper on every call around the JDK's current configuration; both
 * methods rethrow the JDK's KrbException as this package's, keeping its return code.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * The Kerberos configuration (krb5.conf, as the JDK's sun.security.krb5.Config reads it).
 */
public class Config {

    private final sun.security.krb5.Config config;

    private Config(sun.security.krb5.Config config) {
        this.config = config;
    }

    public static Config getInstance() throws KrbException {
        try {
            return new Config(sun.security.krb5.Config.getInstance());
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }

    public String getDefaultRealm() throws KrbException {
        try {
            // Throws rather than returning null when no default realm can be found.
            return config.getDefaultRealm();
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }
}
