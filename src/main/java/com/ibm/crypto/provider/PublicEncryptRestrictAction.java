/*
 * Supplies RSACipher's key-usage restriction flag as a PrivilegedAction. Boolean.getBoolean yields
 * true only when the property's value is "true" in any case, so an unset property or any other
 * value means no restriction.
 */
package com.ibm.crypto.provider;

import java.security.PrivilegedAction;

/**
 * Reads whether RSACipher restricts keys to their usual use (public keys
 * encrypt, private keys decrypt): the system property
 * {@code com.ibm.crypto.provider.RSACipher.restrictKeyUsage}, false by default.
 */
final class PublicEncryptRestrictAction implements PrivilegedAction<Boolean> {

    @Override
    public Boolean run() {
        return Boolean.getBoolean("com.ibm.crypto.provider.RSACipher.restrictKeyUsage");
    }
}
