/*
 * Adapts a JDK block cipher to the BlockCipher interface. The constructor fetches an ECB/NoPadding
 * encryptor and decryptor, init keys both from the key's encoded bytes, and encrypt or decrypt
 * feed whole blocks through update. Both ciphers stay keyed between calls, so init must come
 * before any block work, and a new init rekeys both.
 */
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
 * A raw engine of whole blocks, no mode, whose block work the JDK's
 * &lt;algorithm&gt;/ECB/NoPadding does with the key bytes named for it; the
 * JDK cipher refuses a key of a length the algorithm does not take.
 */
abstract class JdkBlockEngine extends BlockCipher {

    private final String algorithm;
    private final int blockSize;
    private final Cipher encryptor;
    private final Cipher decryptor;

    JdkBlockEngine(String algorithm, int blockSize) {
        this.algorithm = algorithm;
        this.blockSize = blockSize;
        try {
            // the JDK's own provider, so that a provider list headed by this one does not lead back here
            encryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding", "SunJCE");
            decryptor = Cipher.getInstance(algorithm + "/ECB/NoPadding", "SunJCE");
        } catch (GeneralSecurityException e) {
            // A missing JDK algorithm leaves the engine unusable, so construction fails with an
            // unchecked ProviderException.
            throw new ProviderException(e);
        }
    }

    int getBlockSize() {
        return blockSize;
    }

    void init(Key key) throws InvalidKeyException {
        byte[] keyBytes = key.getEncoded();
        // SecretKeySpec rejects null or empty bytes with an unchecked exception, so both cases are
        // caught here first and reported as InvalidKeyException.
        if (keyBytes == null || keyBytes.length == 0) {
            throw new InvalidKeyException("No " + algorithm + " key bytes");
        }
        // The key is labelled with this engine's algorithm whatever the key's own algorithm is, so
        // only the length of the bytes matters.
        SecretKeySpec rawKey = new SecretKeySpec(keyBytes, algorithm);
        encryptor.init(Cipher.ENCRYPT_MODE, rawKey);
        decryptor.init(Cipher.DECRYPT_MODE, rawKey);
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        crypt(encryptor, in, inOff, len, out, outOff);
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        crypt(decryptor, in, inOff, len, out, outOff);
    }

    private void crypt(Cipher cipher, byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // A NoPadding cipher's update would hold back a partial block and return less output; for
        // example, 20 bytes with 16-byte blocks would yield only 16.
        if (len % blockSize != 0) {
            throw new IllegalBlockSizeException("Input length not a multiple of " + blockSize + " bytes");
        }
        try {
            // update is used rather than doFinal, so the cipher stays ready for the next call
            // without re-init. With whole ECB blocks nothing is left buffered.
            cipher.update(in, inOff, len, out, outOff);
        } catch (ShortBufferException e) {
            // An output buffer that is too small is reported as an unchecked out-of-bounds error,
            // since the BlockCipher methods declare only IllegalBlockSizeException.
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }
}
