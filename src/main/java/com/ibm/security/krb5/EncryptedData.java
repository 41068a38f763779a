/*
 * The name for an encryption type number comes straight from the JDK's EType.toString.
 */
package com.ibm.security.krb5;

import sun.security.krb5.internal.crypto.EType;

/**
 * Names of the encryption types of Kerberos encrypted data.
 */
public class EncryptedData {

    public static String encTypeToString(int eType) {
        return EType.toString(eType);
    }
}
