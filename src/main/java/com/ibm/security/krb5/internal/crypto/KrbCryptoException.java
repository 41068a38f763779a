/*
 * Carries only a message; KeyTab.addEntry rethrows the JDK's KrbException as this one, dropping
 * its return code.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A key that cannot be made or used.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbCryptoException(String message) {
        super(message, true);
    }
}
