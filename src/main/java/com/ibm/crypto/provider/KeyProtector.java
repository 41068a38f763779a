/*
 * Turns a private key into password-encrypted bytes and back. protect encrypts the key's encoding
 * under a PBE key derived from the held password with a fresh salt, and wraps the result and its
 * parameters in an EncryptedPrivateKeyInfo encoding. unprotect decrypts such an info with the same
 * password and rebuilds the key through the KeyFactory that the decrypted PKCS#8 data names.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Protects private keys with a password: a protected key is the DER encoding
 * of a standard PKCS#8 EncryptedPrivateKeyInfo (PKCS#12 PBE with SHA-1 and
 * three-key triple DES), so it can go into a PKCS#12 file unchanged.
 */
final class KeyProtector {

    private static final String PBE_ALGORITHM = "PBEWithSHA1AndDESede";
    private static final int ITERATIONS = 10000;
    private static final int SALT_LENGTH = 20;

    /**
     * The caller's array itself, not a copy: clearing it afterwards also clears what this
     * protector uses.
     */
    private final char[] password;

    KeyProtector(char[] password) {
        this.password = password;
    }

    /** Returns the encrypted PKCS#8 encoding of the key. */
    byte[] protect(PrivateKey key) throws GeneralSecurityException, IOException {
        byte[] salt = new byte[SALT_LENGTH];
        // A new random salt on each call, so protecting the same key twice gives different bytes.
        JCAUtil.getSecureRandom().nextBytes(salt);
        AlgorithmParameters params = AlgorithmParameters.getInstance(PBE_ALGORITHM);
        params.init(new PBEParameterSpec(salt, ITERATIONS));
        PBEKeySpec keySpec = new PBEKeySpec(password);
        try {
            Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(keySpec), params);
            return new javax.crypto.EncryptedPrivateKeyInfo(params, cipher.doFinal(key.getEncoded()))
                    .getEncoded();
        } finally {
            // Clears the PBEKeySpec's own copy of the password whether encryption succeeds or
            // throws; the password field keeps its contents.
            keySpec.clearPassword();
        }
    }

    /** Decrypts a protected key and rebuilds it with a KeyFactory of its algorithm. */
    Key unprotect(EncryptedPrivateKeyInfo info)
            throws UnrecoverableKeyException, NoSuchAlgorithmException {
        try {
            byte[] pkcs8 = info.decrypt(password);
            String algorithm = new PrivateKeyInfo(pkcs8).getAlgorithm();
            return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            UnrecoverableKeyException uke = new UnrecoverableKeyException("Cannot recover the key");
            uke.initCause(e);
            throw uke;
        }
    }
}
