/*
 * Builds an RC4 cipher by handing JdkCipher the JDK transformation "ARCFOUR", which names no mode
 * or padding.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * The RC4 (ARCFOUR) stream cipher the PBE ciphers drive; the JDK's "ARCFOUR"
 * does the work.
 */
final class RC4 extends JdkCipher {

    RC4() throws NoSuchAlgorithmException, NoSuchPaddingException {
        super("ARCFOUR", "ARCFOUR");
    }
}
