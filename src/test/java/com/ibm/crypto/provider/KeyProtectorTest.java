/*
 * Checks that KeyProtector wraps a private key as an encrypted PKCS#8 structure that the JDK's
 * EncryptedPrivateKeyInfo can open with the same password. It also checks that the provider's own
 * EncryptedPrivateKeyInfo and unprotect recover the key only with the right password.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class KeyProtectorTest {

    private static final char[] PASSWORD = "secret".toCharArray();

    @Test
    void protectsAsAStandardEncryptedPrivateKeyInfoAndRecovers() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        PrivateKey key = generator.generateKeyPair().getPrivate();
        byte[] protectedKey = new KeyProtector(PASSWORD).protect(key);

        // The JDK parses the protected bytes and names the algorithm. A SecretKeyFactory for that
        // name turns the password into a key, which getKeySpec uses to decrypt the original PKCS#8
        // bytes.
        javax.crypto.EncryptedPrivateKeyInfo standard = new javax.crypto.EncryptedPrivateKeyInfo(protectedKey);
        byte[] pkcs8 = standard.getKeySpec(SecretKeyFactory.getInstance(standard.getAlgName())
                .generateSecret(new PBEKeySpec(PASSWORD))).getEncoded();
        assertArrayEquals(key.getEncoded(), pkcs8);

        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(protectedKey);
        // Each unprotect call uses a new KeyProtector with the same password, so no state is
        // carried over from protect.
        assertArrayEquals(key.getEncoded(), new KeyProtector(PASSWORD).unprotect(info).getEncoded());
        // A different password must give UnrecoverableKeyException.
        assertThrows(UnrecoverableKeyException.class,
                () -> new KeyProtector("other".toCharArray()).unprotect(info));
    }
}
