/*
 * Wraps one JDK key tab entry; the getters build new EncryptionKey and PrincipalName objects on
 * each call, and the package-private entry field lets KeyTab.save write the JDK entry itself.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

/**
 * One key of a key tab: the principal, the key and its version (the JDK's KeyTabEntry).
 */
public class KeyTabEntry {

    final sun.security.krb5.internal.ktab.KeyTabEntry entry;

    KeyTabEntry(sun.security.krb5.internal.ktab.KeyTabEntry entry) {
        this.entry = entry;
    }

    public EncryptionKey getKey() {
        return new EncryptionKey(entry.getKey());
    }

    public int getKeyVersion() {
        return entry.getKey().getKeyVersionNumber();
    }

    public PrincipalName getService() {
        return new PrincipalName(entry.getService());
    }
}
