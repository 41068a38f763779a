/*
 * Builds bundle keys by appending the code: error code 6 gives "krb5.error.6"; PropertyResource
 * returns a key it lacks as the text itself.
 */
package com.ibm.security.krb5.internal;

/**
 * The keys of the messages that tell of Kerberos error codes.
 */
public class Krb5 {

    /**
     * @return the key of the exception message for a Kerberos error code
     */
    public static String getErrorMessageKey(int errorCode) {
        return "krb5.error." + errorCode;
    }
}
