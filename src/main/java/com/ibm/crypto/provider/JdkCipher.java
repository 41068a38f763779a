/*
 * Adapts a JDK Cipher, fetched once by transformation name, to the CipherSpi calls a PBE cipher
 * makes, so a subclass only picks the transformation and the key algorithm name. Every engine call
 * forwards to that one Cipher, so its state (key, IV, buffered input) lives there. The three init
 * forms first rebuild the key as a SecretKeySpec under keyAlgorithm and map the wrap modes to
 * encrypt and decrypt. Mode and padding can't be changed afterwards.
 */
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
 * A cipher the PBE ciphers drive directly (RC2, RC4), whose work the JDK's
 * cipher of the transformation named when it is built does on the bytes of
 * any key it is given; mode and padding are fixed then.
 */
abstract class JdkCipher extends CipherSpi {

    /**
     * One delegate per instance: update and doFinal calls from two users would interleave on this
     * one object's buffered state.
     */
    private final Cipher cipher;
    private final String keyAlgorithm;

    JdkCipher(String transformation, String keyAlgorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // getClass() is the concrete subclass, so IBMJCE.isClassAuthorized judges that class and
        // not JdkCipher; refusal is a SecurityException.
        if (!IBMJCE.isClassAuthorized(getClass())) {
            throw new SecurityException(getClass().getSimpleName() + " is not a class of this provider");
        }
        // A transformation the JDK doesn't offer fails here with NoSuchAlgorithmException or
        // NoSuchPaddingException, before keyAlgorithm is set.
        cipher = Cipher.getInstance(transformation);
        this.keyAlgorithm = keyAlgorithm;
    }

    /**
     * Always throws, as does engineSetPadding, because the constructor's transformation already
     * fixed both.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException(keyAlgorithm + " takes its mode when built");
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException(keyAlgorithm + " takes its padding when built");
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
        cipher.init(direction(opmode), rawKey(key), random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(direction(opmode), rawKey(key), params, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(direction(opmode), rawKey(key), params, random);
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
        // A null input means there is no last chunk, so the no-argument doFinal only flushes what
        // update buffered; offset and length are then ignored.
        return input == null ? cipher.doFinal() : cipher.doFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return input == null ? cipher.doFinal(output, outputOffset)
                : cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    // the key the PBE cipher hands over need not bear the JDK's algorithm name (ARCFOURSecretKey's is hidden)
    private Key rawKey(Key key) {
        // The encoded bytes are taken as they are; if getEncoded gives null or an empty array,
        // SecretKeySpec throws IllegalArgumentException, not InvalidKeyException.
        return new SecretKeySpec(key.getEncoded(), keyAlgorithm);
    }

    // the PBE ciphers wrap and unwrap through doFinal: the JDK cipher encrypts or decrypts
    private static int direction(int opmode) {
        // Every other mode, such as ENCRYPT_MODE or DECRYPT_MODE, passes through unchanged.
        if (opmode == Cipher.WRAP_MODE) {
            return Cipher.ENCRYPT_MODE;
        }
        return opmode == Cipher.UNWRAP_MODE ? Cipher.DECRYPT_MODE : opmode;
    }
}
