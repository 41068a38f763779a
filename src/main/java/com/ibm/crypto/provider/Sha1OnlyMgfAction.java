/*
 * Supplies RSACipher's MGF1 digest flag as a PrivilegedAction; only the value "true", in any case,
 * turns it on.
 */
package com.ibm.crypto.provider;

import java.security.PrivilegedAction;

/**
 * Reads whether RSACipher's OAEP keeps MGF1 with SHA-1 whatever the OAEP
 * digest: the system property
 * {@code com.ibm.crypto.provider.RSACipher.sha1OnlyMgf}, false by default.
 */
final class Sha1OnlyMgfAction implements PrivilegedAction<Boolean> {

    @Override
    public Boolean run() {
        return Boolean.getBoolean("com.ibm.crypto.provider.RSACipher.sha1OnlyMgf");
    }
}
