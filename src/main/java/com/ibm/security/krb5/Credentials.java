/*
 * Pairs a service principal with the keys a key tab holds for it; getServiceCreds is the only way
 * to make one, parsing the name, opening the given or default key tab and reading that principal's
 * keys.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ktab.KeyTab;

import java.io.File;
import java.io.IOException;

/**
 * A principal with the keys a key tab holds for it.
 */
public class Credentials {

    private final PrincipalName client;
    private final EncryptionKey[] serviceKeys;

    private Credentials(PrincipalName client, EncryptionKey[] serviceKeys) {
        this.client = client;
        this.serviceKeys = serviceKeys;
    }

    /**
     * @param service the principal name
     * @param keytab the key tab file, null for the default one
     * @return the principal with its keys from the key tab, or null if the key tab does not exist
     */
    public static Credentials getServiceCreds(String service, File keytab)
        throws IOException, KrbException {
        PrincipalName name = new PrincipalName(service);
        // A key tab that does not exist gives null rather than an exception; one that exists but
        // is not valid throws IOException from KeyTab.
        KeyTab tab = keytab == null ? KeyTab.getInstance() : KeyTab.loadKeyTabFile(keytab);
        return tab == null ? null : new Credentials(name, tab.readServiceKeys(name));
    }

    public PrincipalName getClient() {
        return client;
    }

    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }
}
