package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The raw AES engine: whole 16-byte blocks, no mode. The JDK's
 * AES/ECB/NoPadding does the block work with the key bytes named "AES".
 */
final class AESKeyState extends BlockCipher implements AesKeySizes {

    private final Cipher encryptor;
    private final Cipher decryptor;

    AESKeyState() {
        try {
            // the JDK's own provider, so that a provider list headed by this one does not lead back here
            encryptor = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
            decryptor = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Returns true for a key length, in bytes, that AES takes.
     */
    static boolean isValidKeyLength(int len) {
        for (int size : AES_KEYSIZES) {
            if (len == size) {
                return true;
            }
        }
        return false;
    }

    int getBlockSize() {
        return 16;
    }

    void init(Key key) throws InvalidKeyException {
        byte[] keyBytes = key.getEncoded();
        if (keyBytes == null || !isValidKeyLength(keyBytes.length)) {
            throw new InvalidKeyException("Invalid AES key length");
        }
        SecretKeySpec aesKey = new SecretKeySpec(keyBytes, "AES");
        encryptor.init(Cipher.ENCRYPT_MODE, aesKey);
        decryptor.init(Cipher.DECRYPT_MODE, aesKey);
    }

    /**
     * Nothing to clear: the JDK cipher keeps no data between whole blocks.
     */
    void reset() {
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        crypt(encryptor, in, inOff, len, out, outOff);
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        crypt(decryptor, in, inOff, len, out, outOff);
    }

    private static void crypt(Cipher cipher, byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        if (len % 16 != 0) {
            throw new IllegalBlockSizeException("Input length not a multiple of 16 bytes");
        }
        try {
            cipher.update(in, inOff, len, out, outOff);
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }
}
