package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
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
 * The RC2 cipher the PBE ciphers drive, in the mode and padding named when it
 * is built; the JDK's "RC2" does the work on the bytes of any key it is given.
 */
final class RC2 extends CipherSpi {

    private final Cipher cipher;

    RC2(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isClassAuthorized(getClass())) {
            throw new SecurityException("RC2 is not a class of this provider");
        }
        if (mode.isBlank()) {
            throw new NoSuchAlgorithmException("RC2 mode not named");
        }
        if (padding.isBlank()) {
            throw new NoSuchPaddingException("RC2 padding not named");
        }
        cipher = Cipher.getInstance("RC2/" + mode + "/" + padding);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("RC2 takes its mode when built");
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("RC2 takes its padding when built");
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
        cipher.init(direction(opmode), rc2Key(key), random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(direction(opmode), rc2Key(key), params, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(direction(opmode), rc2Key(key), params, random);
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

    private static Key rc2Key(Key key) throws InvalidKeyException {
        byte[] raw = key == null ? null : key.getEncoded();
        if (raw == null || raw.length == 0) {
            throw new InvalidKeyException("RC2 key bytes missing");
        }
        return new SecretKeySpec(raw, "RC2");
    }

    // the PBE ciphers wrap and unwrap through doFinal: the JDK cipher encrypts or decrypts
    static int direction(int opmode) {
        if (opmode == Cipher.WRAP_MODE) {
            return Cipher.ENCRYPT_MODE;
        }
        return opmode == Cipher.UNWRAP_MODE ? Cipher.DECRYPT_MODE : opmode;
    }
}
