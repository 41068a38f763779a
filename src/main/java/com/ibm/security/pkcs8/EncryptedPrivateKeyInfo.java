/*
 * Wraps the JDK's javax.crypto.EncryptedPrivateKeyInfo, which parses and encodes the structure.
 * decrypt turns the stored algorithm and parameters into a Cipher and a PBE key, and PFX also uses
 * it to decrypt encrypted safes.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A password-encrypted PKCS#8 structure, EncryptedPrivateKeyInfo:
 * SEQUENCE { encryptionAlgorithm AlgorithmIdentifier, encryptedData OCTET STRING },
 * for the PBE algorithms of the installed providers (PKCS#5 and PKCS#12
 * schemes, PBES2 included).
 */
public class EncryptedPrivateKeyInfo {

    private static final String PBES2 = "PBES2";

    private final javax.crypto.EncryptedPrivateKeyInfo info;

    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        info = new javax.crypto.EncryptedPrivateKeyInfo(encoded);
    }

    /** Decrypts the data with the password and returns it (a PKCS#8 encoding). */
    public byte[] decrypt(char[] password) throws GeneralSecurityException {
        AlgorithmParameters params = info.getAlgParameters();
        String algorithm = info.getAlgName();
        // PBES2 names its key derivation and cipher in its parameters
        if (PBES2.equals(algorithm) && params != null) {
            // Without parameters the name stays PBES2, and Cipher.getInstance is then asked for
            // that name.
            algorithm = params.toString();
        }
        PBEKeySpec keySpec = new PBEKeySpec(password);
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec), params);
            return cipher.doFinal(info.getEncryptedData());
        } finally {
            // Runs even when decryption throws, so the key spec's copy of the password is always
            // cleared. The caller's array is left untouched.
            keySpec.clearPassword();
        }
    }

    public byte[] encode() throws IOException {
        return info.getEncoded();
    }
}
