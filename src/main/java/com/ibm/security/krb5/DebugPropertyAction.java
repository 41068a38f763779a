/*
 * As a PrivilegedAction it can be passed to AccessController.doPrivileged; it returns the raw
 * property value, or null when unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Krb5Debug settings: the system property com.ibm.security.krb5.Krb5Debug.
 */
public class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.krb5.Krb5Debug");
    }
}
