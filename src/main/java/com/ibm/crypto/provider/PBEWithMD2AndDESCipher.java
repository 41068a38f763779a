package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndDESCipher extends CipherSpi {

    protected byte[] salt;
    protected int iterationCount;
    protected DESCipher cipher;

    
    public PBEWithMD2AndDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        iterationCount = 10;
        if (!IBMJCE.isClassAuthorized(getClass()))
            throw new SecurityException(strings[1]);
        cipher = new DESCipher(strings[2], strings[0]);
    }

    /**
     * Sets the mode of <code>PBEWithMD2AndDESCipher</code>.
     *
     * @param mode the mode; only the supported mode is accepted.
     * 
     * @exception NoSuchAlgorithmException if mode is not the
     * supported mode.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	if (mode == null || mode.equalsIgnoreCase(strings[2])) {
	    return;
	}
	throw new NoSuchAlgorithmException(strings[17] + mode);
    }

    /**
     * Sets the padding mechanism of <code>PBEWithMD2AndDESCipher</code>.
     *
     * @param padding the padding; only the supported padding is accepted.
     * 
     * @exception NoSuchPaddingException if padding is not the
     * supported padding.
     */
    protected void engineSetPadding(String padding) throws 
    NoSuchPaddingException {
	if (padding == null || padding.equalsIgnoreCase(strings[0]))
	    return;
	throw new NoSuchPaddingException(strings[15] + padding);
    }
    
    /**
     * Returns the block size in bytes.
     *
     * @return block size in bytes.
     */
    protected int engineGetBlockSize() {
	return cipher.engineGetBlockSize();
    }
    
    /**
     * Get the length in bytes needed for an output buffer used during
     * an update or doFinal call.
     * 
     * @param inputLength length of input data (<i>after</i> any padding)
     * in bytes.
     * 
     * @return number of bytes required.
     */
    protected int engineGetOutputSize(int inputLength) {
	return cipher.engineGetOutputSize(inputLength);
    }

    /**
     * Returns the initialization vector of the underlying cipher.
     *
     * @return initialization vector.
     */
    protected byte[] engineGetIV() {
	return cipher.engineGetIV();
    }

    /**
     * Returns the parameters used with this cipher.
     * 
     * @return the PBE parameters, or null if no salt has been set.
     */
    protected AlgorithmParameters engineGetParameters() {
	if (salt == null) return null;
	AlgorithmParameterSpec parameterSpec = new 
	    PBEParameterSpec(salt, iterationCount);
	try {
	    AlgorithmParameters parameters = AlgorithmParameters.
		getInstance(strings[8], strings[4]);
	    parameters.init(parameterSpec);
	    return parameters;
	}
	catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(strings[5]);
	}
	catch (InvalidParameterSpecException e) {
	    throw new RuntimeException(parameterSpec.getClass() + strings[7]);
	}
	catch (NoSuchProviderException e) {
	    throw new RuntimeException(strings[6]);
	}
    }

    /**
     * Initializes this <code>PBEWithMD2AndDESCipher</code> with the given
     * key and source of randomness.
     * 
     * @param opmode the operation mode of this cipher.
     * @param key the key to initialize this cipher with.
     * @param random the source of randomness for this cipher.
     * 
     * @exception InvalidKeyException if <code>opmode</code> is
     * <code>DECRYPT_MODE</code> or <code>UNWRAP_MODE</code>, which need
     * parameters, or if the given key is not a PBE key.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) 
    throws InvalidKeyException{
	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
	    throw new InvalidKeyException(strings[11]);
	try {
	    engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	}
	catch (InvalidAlgorithmParameterException e) {
	    throw new RuntimeException(e.getMessage());
	}
    }

    /**
     * Initializes this <code>PBEWithMD2AndDESCipher</code> with the given
     * key, parameters, and source of randomness.
     * 
     * @param opmode the operation mode of this cipher.
     * @param key the key to initialize this cipher with.
     * @param parameterSpec the parameters necessary to encrypt/decrypt
     * data.
     * @param random the source of randomness for this cipher.
     * 
     * @exception InvalidKeyException if the given key is not a PBE key.
     * @exception InvalidAlgorithmParameterException if no parameters are
     * given for <code>DECRYPT_MODE</code> or <code>UNWRAP_MODE</code>, if
     * the parameterSpec is not a <code>PBEParameterSpec</code> or the salt
     * length is not 8 bytes.
     */
    protected void engineInit(int opmode, Key key, 
    AlgorithmParameterSpec parameterSpec, SecureRandom random) 
    throws InvalidKeyException, InvalidAlgorithmParameterException {
	if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
	     && parameterSpec == null)
	    throw new InvalidAlgorithmParameterException(strings[11]);

	try {
	    if (key == null||
		!key.getAlgorithm().toUpperCase().startsWith(strings[10])) {
		throw new InvalidKeyException(strings[9]);
	    }
	    if (parameterSpec == null) {
		// no parameters given: generate a random salt
		this.salt = new byte[8];
		random.nextBytes(this.salt);
	    }
	    else if (parameterSpec instanceof PBEParameterSpec) {
		this.salt = ((PBEParameterSpec)parameterSpec).getSalt();
		if (this.salt.length != 8) {
		throw new InvalidAlgorithmParameterException(strings[14]);
		}
		this.iterationCount = 
		    ((PBEParameterSpec)parameterSpec).getIterationCount();
	    }
	    else
		throw new InvalidAlgorithmParameterException(strings[13]);

	    byte[] pekey = key.getEncoded();
	    byte[] passSalt = new byte[pekey.length + this.salt.length];
	    System.arraycopy(pekey, 0, passSalt, 0, pekey.length);
	    Arrays.fill(pekey, (byte)0);	// remove from memory
	    System.arraycopy(this.salt, 0, passSalt, pekey.length, 
			     this.salt.length);

	    MessageDigest md = MessageDigest.getInstance(strings[12], 
							 strings[4]);
	    byte[] T = passSalt.clone();
	    for (int i = 0; i < this.iterationCount; i++) {
		md.update(T);
		T = md.digest();
	    }
	    Arrays.fill(passSalt, (byte)0);	// remove from memory
	    // get the DES key
	    DESKey desKey = new DESKey(T);
	    // get the initialization vector
	    IvParameterSpec underlyingParameterSpec = 
		new IvParameterSpec(T, 8, 8);

	    cipher.engineInit(opmode, desKey, underlyingParameterSpec, random);
	}
	catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(e.getMessage());
	}
	catch (NoSuchProviderException e) {
	    throw new RuntimeException(e.getMessage());
	}
    }

    /**
     * Initializes this with the given
     * key, parameters, and source of randomness.
     * 
     * @param opmode the operation mode of this cipher.
     * @param key the key to initialize this cipher with.
     * @param parameters the parameters necessary to encrypt/decrypt
     * data.
     * @param random the source of randomness for this cipher.
     * 
     * @exception InvalidKeyException if the given key is not a PBE key.
     * @exception InvalidAlgorithmParameterException if the parameters do
     * not hold a <code>PBEParameterSpec</code> or are not valid for this
     * cipher.
     */
    protected void engineInit(int opmode, Key key, 
    AlgorithmParameters parameters, SecureRandom random) 
    throws InvalidKeyException, InvalidAlgorithmParameterException {
	AlgorithmParameterSpec parameterSpec = null;
	if (parameters != null) {
	    try {
		parameterSpec = parameters.
		    getParameterSpec(PBEParameterSpec.class);
	    }
	    catch (InvalidParameterSpecException e) {
		throw new InvalidAlgorithmParameterException(strings[16]);
	    }
	}
	engineInit(opmode, key, parameterSpec, random);
    }
    
    /**
     * Continues a multiple-part encryption or decryption operation.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in <code>input</code> where the input
     * starts. 
     * @param inputLength the number of bytes in the input buffer.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, 
				  int inputLength) {
	return cipher.engineUpdate(input, inputOffset, inputLength);
    }

    /**
     * Continues a multiple-part encryption or decryption operation,
     * writing the result into the given output buffer.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in <code>input</code> where the input
     * starts. 
     * @param inputLength the number of bytes in the input buffer.
     * @param output the buffer for the result.
     * @param outputOffset the offset in <code>output</code> where the result
     * is stored. 
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLength, 
			       byte[] output, int outputOffset) 
    throws ShortBufferException {
	return cipher.engineUpdate(input, inputOffset, inputLength, output, 
				   outputOffset);
    }
    
    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a
     * multiple-part operation. The data is encrypted or decrypted,
     * depending on how this cipher was initialized.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in <code>input</code> where the input
     * starts. 
     * @param inputLength the number of bytes in the input buffer.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, 
				   int inputLength)
    throws IllegalBlockSizeException, BadPaddingException
    {
	return cipher.engineDoFinal(input, inputOffset, inputLength);
    }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a
     * multiple-part operation. The data is encrypted or decrypted,
     * depending on how this cipher was initialized.
     *
     * @param input the input buffer.
     * @param inputOffset the offset in <code>input</code> where the input
     * starts. 
     * @param inputLength the number of bytes in the input buffer.
     * @param output the buffer for the result.
     * @param outputOffset the offset in <code>output</code> where the result
     * is stored. 
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLength,
            byte[] output, int outputOffset)
    throws ShortBufferException,IllegalBlockSizeException, BadPaddingException
    {
	return cipher.engineDoFinal(input, inputOffset, inputLength, output, 
				    outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
	return 56;
    }

    /**
     * Wrap a key.
     *
     * @param key the key to be wrapped.
     *
     * @return the wrapped key.
     *
     * @exception IllegalBlockSizeException if this cipher is a block
     * cipher, no padding has been requested, and the length of the
     * encoding of the key to be wrapped is not equal to the
     * block size in bytes.
     * @exception InvalidKeyException if the key has no encoding.
     */
    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException 
    {
        byte result[] = null;

	try {
	    byte bytes[] = key.getEncoded();
	    
	    if ((bytes == null) || (bytes.length == 0)) {
		throw new InvalidKeyException(strings[3]);
	    }
	    
	    result = engineDoFinal(bytes, 0, bytes.length);
	}
	catch (BadPaddingException e) {
	    // should never happen for wrap
	}
	
	return result;
    }

    /**
     * Unwrap a previously wrapped key.
     *
     * @param wrappedKey the key to be unwrapped. 
     *
     * @param algorithm the algorithm associated with the wrapped
     * key.
     *
     * @param type the type of the wrapped key. This is one of 
     * <code>Cipher.SECRET_KEY</code>, <code>Cipher.PRIVATE_KEY</code>,
     * or <code>Cipher.PUBLIC_KEY</code>.
     *
     * @return the unwrapped key, or null for any other type.
     *
     * @exception NoSuchAlgorithmException if no installed providers
     * can create keys of type <code>type</code> for the
     * <code>algorithm</code>.
     * @exception InvalidKeyException if <code>wrappedKey</code> does not
     * represent a wrapped key of type <code>type</code> for the
     * <code>algorithm</code>.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
    throws InvalidKeyException, NoSuchAlgorithmException 
    {
        byte encoding[] = null;
        Key result = null;

	try {
	    encoding = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	}
	catch (BadPaddingException e) {
	    throw new InvalidKeyException();
	} 
	catch (IllegalBlockSizeException e) {
	    throw new InvalidKeyException();
	}

	switch (type) {
	case Cipher.PUBLIC_KEY:
	    result = ConstructKeys.decodePublicKey(encoding, algorithm);
	    break;
	    
	case Cipher.PRIVATE_KEY:
	    result = ConstructKeys.decodePrivateKey(encoding, algorithm);
	    break;
	    
	case Cipher.SECRET_KEY:
	    result = ConstructKeys.createSecretKey(encoding, algorithm);
	    break;
	    
	default: 
	    break;
	}
	
	return result;
    }

    private static final String[] strings;

    static {
        // Decodes the string table; each entry is XORed with a repeating key.
	String table[] = new String[18];
        for (int counter = 0; counter < table.length; counter++) {
            String text = "";
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 1;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            table[counter] = new String(chars).intern();
        }
        strings = table;
    }
}
