/*
 * Carries only a message; KeyTab.create turns the JDK's RealmException into this one, keeping just
 * its message.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm that cannot be found or used.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(String message) {
        super(message, true);
    }
}
