package com.ibm.security.krb5;

import java.io.File;
import java.io.IOException;

import sun.security.krb5.internal.ktab.KeyTab;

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
        KeyTab tab = keytab == null ? KeyTab.getInstance() : KeyTab.getInstance(keytab);
        if (tab.isMissing()) {
            return null;
        }
        if (!tab.isValid()) {
            throw new IOException("not a key tab: " + tab.tabName());
        }
        sun.security.krb5.EncryptionKey[] keys = tab.readServiceKeys(name.jdkName());
        EncryptionKey[] serviceKeys = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            serviceKeys[i] = new EncryptionKey(keys[i]);
        }
        return new Credentials(name, serviceKeys);
    }

    public PrincipalName getClient() {
        return client;
    }

    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }
}
