/*
 * Checks that PBEWithMD5AndTripleDES decrypts what it encrypted when the same password, salt and
 * iteration count are used. It also checks that decrypt mode is refused without parameters.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PBECipherTest {

    /**
     * The password's bytes are wrapped as a raw "PBE" key that the cipher derives from.
     */
    private final SecretKey password = new SecretKeySpec("password".getBytes(), "PBE");

    @Test
    void md5AndTripleDesDecryptsWhatItEncrypts() throws Exception {
        // equal salt halves take the branch that reorders the first half
        PBEParameterSpec params = new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 1, 2, 3, 4 }, 100);
        // The message is 16 bytes, two DES blocks.
        byte[] plain = "sixteen byte msg".getBytes();
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndTripleDES", new IBMJCE());
        cipher.init(Cipher.ENCRYPT_MODE, password, params);
        byte[] encrypted = cipher.doFinal(plain);
        // The same salt and count are passed again, so decryption derives the key and IV that
        // encryption used.
        cipher.init(Cipher.DECRYPT_MODE, password, params);
        assertArrayEquals(plain, cipher.doFinal(encrypted));
        // In decrypt mode without parameters there is no salt or count to derive from, and init
        // throws InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.DECRYPT_MODE, password));
    }
}
