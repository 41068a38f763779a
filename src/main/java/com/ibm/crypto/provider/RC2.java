/*
 * Builds an RC2 cipher by forming a JDK transformation string from the mode and padding and
 * passing it to JdkCipher.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * The RC2 cipher the PBE ciphers drive, in the mode and padding named when it
 * is built; the JDK's "RC2" does the work.
 */
final class RC2 extends JdkCipher {

    RC2(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
        super(transformation(mode, padding), "RC2");
    }

    // the JDK reads "RC2//" as RC2 in its default mode and padding: a blank name is refused here
    private static String transformation(String mode, String padding) throws NoSuchAlgorithmException {
        if (mode.isBlank() || padding.isBlank()) {
            throw new NoSuchAlgorithmException("RC2 mode or padding not named");
        }
        // For example, mode CBC with padding PKCS5Padding gives "RC2/CBC/PKCS5Padding"; because
        // the blank check above runs first, an empty segment never reaches the JDK.
        return "RC2/" + mode + "/" + padding;
    }
}
