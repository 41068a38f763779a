package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4 (ARCFOUR) stream cipher the PBE ciphers drive; the JDK's "ARCFOUR"
 * does the work on the bytes of any key it is given.
 */
final class RC4 extends CipherSpi {

    private final Cipher cipher;

    RC4() {
        if (!IBMJCE.isClassAuthorized(getClass())) {
            throw new SecurityException("RC4 is not a class of this provider");
        }
        try {
            cipher = Cipher.getInstance("ARCFOUR");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new ProviderException(e);
        }
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("RC4 is a stream cipher: no mode");
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("RC4 is a stream cipher: no padding");
    }

    protected int engineGetBlockSize() {
        return cipher.getBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.getOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return cipher.getIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        return cipher.getParameters();
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        cipher.init(RC2.direction(opmode), rc4Key(key), random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(RC2.direction(opmode), rc4Key(key), params, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(RC2.direction(opmode), rc4Key(key), params, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.update(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return input == null ? cipher.doFinal() : cipher.doFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return input == null ? cipher.doFinal(output, outputOffset)
                : cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    private static Key rc4Key(Key key) throws InvalidKeyException {
        byte[] raw = key == null ? null : key.getEncoded();
        if (raw == null || raw.length == 0) {
            throw new InvalidKeyException("RC4 key bytes missing");
        }
        return new SecretKeySpec(raw, "ARCFOUR");
    }
}
