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

/** 
 * This class precalculates a key/IV pair based on the Password and Salt
 * by repeatedly applying a digest to the combination of the two, and
 * delegates the actual work to an RC2 cipher.
 */

public final class PBEWithMD5AndRC2 extends CipherSpi
{
  protected static final int DEFAULT_ITERATION = 10;

  protected int iterationCount;
  protected byte[] salt;
  protected RC2 rc2Cipher;


  /**
   * Default constructor
   */
  public PBEWithMD5AndRC2() throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    super();
    this.iterationCount = DEFAULT_ITERATION; // until otherwise set....

    if (IBMJCE.isClassAuthorized(getClass()) == false)
      throw new SecurityException(stringTable[16]);

    rc2Cipher = new RC2(stringTable[4], stringTable[15]);
  }

  /**
   * Sets the mode of this cipher. Only the mode used by the underlying
   * RC2 cipher is accepted.
   *
   * @param mode the cipher mode in string format.
   * @exception NoSuchAlgorithmException if the requested cipher mode is not supported.
   *
   * @see javax.crypto.CipherSpi#engineSetMode
   */
  @Override
  protected void engineSetMode(String mode)
     throws NoSuchAlgorithmException
  {
     if(mode != null && !mode.equalsIgnoreCase(stringTable[4]))
        throw new NoSuchAlgorithmException(stringTable[3] + mode);
  }

  /**
   * Sets the padding mechanism of this cipher. Only the padding scheme
   * used by the underlying RC2 cipher is accepted.
   *
   * @param padding the padding scheme in string format.
   * @exception NoSuchPaddingException if the requested padding scheme is not supported by RC2.
   *
   * @see javax.crypto.CipherSpi#engineSetPadding
   */
  @Override
  protected void engineSetPadding(String padding)
     throws NoSuchPaddingException
  {
     if(padding != null && !padding.equalsIgnoreCase(stringTable[15]))
        throw new NoSuchPaddingException(stringTable[17] + padding);
  }

  /**
   * Returns the block size in bytes of this cipher.
   *
   * @return the returned block size of this cipher is in bytes.
   * @see javax.crypto.CipherSpi#engineGetBlockSize
   */
  @Override
  protected int engineGetBlockSize()
  {
     return rc2Cipher.engineGetBlockSize();
  }

  /**
   * Returns the length in bytes that an output buffer would need to be
   * in order to hold the result of the next update operation with the
   * given input length.
   *
   * @param inputLen the input length in bytes.
   * @return the required output length in bytes.
   * @see javax.crypto.CipherSpi#engineGetOutputSize
   */
  @Override
  protected int engineGetOutputSize(int inputLen)
  {
     return rc2Cipher.engineGetOutputSize(inputLen);
  }

  /**
   * Returns the initialization vector (IV).
   *
   * @return the initialization vector in a new buffer.
   *
   * @see javax.crypto.CipherSpi#engineGetIV
   */
  @Override
  protected byte[] engineGetIV()
  {
     return rc2Cipher.engineGetIV();
  }

  /**
   * Returns the parameters used with this cipher.
   *
   * @return the parameter used with this cipher, or null if no salt is set.
   * @see javax.crypto.CipherSpi#engineGetParameters
   */
  @Override
  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters params = null;

    if (salt == null) 
      return params;

    // Get an instance of the algorithm in question.
    PBEParameterSpec pbeParams = new PBEParameterSpec(salt, 
						      iterationCount);
    try {
      params = AlgorithmParameters.getInstance(stringTable[14],
			    	       stringTable[10]);
      params.init(pbeParams);
    }
    catch(NoSuchAlgorithmException nsae) {
      throw new RuntimeException(stringTable[11]);
    }
    catch(InvalidParameterSpecException ipse) {
      throw new RuntimeException(pbeParams.getClass() +
	                           stringTable[13]);
    }
    catch (NoSuchProviderException nspe) {
      throw new RuntimeException(stringTable[12]);
    }

    return params;
  }

  /**
   * Initializes this cipher with a key and a source of randomness.
   * A random salt is generated for the operation.
   *
   * @param opmode the operation mode of this cipher
   * @param key the key. 
   * @param random the source of randomness
   * @throws InvalidKeyException If the given key is inappropriate for initializing this cipher,
   *			or if opmode is decryption or key unwrapping, which need parameters.
   *
   * @see javax.crypto.CipherSpi#engineInit
   */
  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException
  {

  // Decryption and unwrapping need the salt from parameters
	if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
	  throw new InvalidKeyException(stringTable[1]);

    try {
        engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    }
    catch (InvalidAlgorithmParameterException iape) {
      throw new RuntimeException(iape.getMessage());
    }
  }

  @Override
  protected void engineInit(int opmode,
                            Key key,
                            java.security.spec.AlgorithmParameterSpec params,
                            SecureRandom random)
         throws InvalidKeyException, InvalidAlgorithmParameterException
  {

    // Decryption and unwrapping need parameters
	if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null))
	  throw new InvalidAlgorithmParameterException(stringTable[1]);

    try {
      /*******************************************
         Get key encoded bytes
	 *******************************************/
      //  Only keys whose algorithm name has the expected prefix are accepted
      if (key == null ||
          !key.getAlgorithm().toUpperCase().
        startsWith(stringTable[5]))
            throw new InvalidKeyException(stringTable[9]);
      if (params == null) {
        salt = new byte[8];
        random.nextBytes(salt);
      }
      else {
        if (!(params instanceof PBEParameterSpec))
          throw new InvalidAlgorithmParameterException(stringTable[7]);
        PBEParameterSpec pbeParam = (PBEParameterSpec) params;
        salt = pbeParam.getSalt();

        if (salt.length != 8)
          throw new InvalidAlgorithmParameterException(stringTable[8]);

        iterationCount = pbeParam.getIterationCount();
      }

      byte[] secretKey = key.getEncoded();

    // Set up buffer for salt to be concatinated
    byte[] saltAndKey = new byte[secretKey.length + salt.length];

    System.arraycopy(secretKey, 0, saltAndKey, 0, secretKey.length);
    Arrays.fill(secretKey, (byte) 0);
    System.arraycopy(salt, 0, saltAndKey, secretKey.length, salt.length);

    MessageDigest digest = MessageDigest.getInstance(stringTable[6], stringTable[10]);

    byte[] hash = saltAndKey.clone();
    for(int i = 0; i < iterationCount; i++) {
      digest.update(hash);
      hash = digest.digest();
    }

    // Reset temp array
    Arrays.fill(saltAndKey, (byte) 0);

    // Construct key and from it, cipher; the IV is taken from the second half of the hash
    RC2SecretKey keySpec = new RC2SecretKey(hash);

    IvParameterSpec ivSpec = new IvParameterSpec(hash, 8, 8);

    rc2Cipher.engineInit(opmode, 
			     keySpec, 
			     ivSpec,
			     random);
    }
    catch (NoSuchAlgorithmException nsae) { throw new RuntimeException(nsae.getMessage()); }
    catch (NoSuchProviderException nspe) { throw new RuntimeException(nspe.getMessage()); }
  }

  @Override
  protected void engineInit(int opmode,
                            Key key,
                            java.security.AlgorithmParameters params,
                            SecureRandom random)
         throws InvalidKeyException, InvalidAlgorithmParameterException
  {
      PBEParameterSpec paramSpec = null;

      // We can handle null parameters
      if (params != null) {
          try {
              paramSpec =
                  params.getParameterSpec(PBEParameterSpec.class);
          } catch (InvalidParameterSpecException ipse) {
              throw new InvalidAlgorithmParameterException(stringTable[0]);
          }
      }
      engineInit(opmode, key, paramSpec, random);
  }

  /**
   * Continues a multiple-part encryption or decryption operation (depending on how this cipher was initialized),
   * processing another data part.
   *
   * <p>The bytes in the input buffer are processed by this cipher. Part of the processed bytes
   * are returned in a new buffer. 
   *
   * @param input the input buffer. Must have length >= inputLen
   * @param inputOffset the offset in input where the input starts. The input must be big enough to hold "inputLen" 
   * 		bytes of input starting from this offset.
   * @param inputLen the input length in bytes.
   * @return The new buffer with the result, or null if the underlying cipher is a block cipher and the input data is too short to result in a new block. 
   * @throws IllegalStateException if this cipher is in a wrong state (e.g., has not been initialized). 
   *
   * @see javax.crypto.CipherSpi#engineUpdate
   */
  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
     return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
  }

  /**
   * Continues a multiple-part encryption or decryption operation (depending
   * on how this cipher was initialized), processing another data part. <p>
   *
   * The first <code>inputLen</code> bytes in the <code>input</code> buffer,
   * starting at <code>inputOffset</code> inclusive, are processed, and
   * the result is stored in the <code>output</code> buffer, starting at
   * <code>outputOffset</code> inclusive. <p>
   *
   * If there is insufficient space in the <code>output</code> buffer to
   * hold the result, a <code>ShortBufferException</code> is thrown.
   *
   * @param input the input buffer.
   * @param inputOffset the offset in <code>input</code> where the input
   * starts. The input must be big enough to hold "inputLen" bytes of input
   * starting from this offset.
   * @param inputLen the input length in bytes.
   * @param output the buffer for the result.
   * @param outputOffset the offset in <code>output</code> where the result
   * is stored.
   * @return the number of bytes stored in <code>output</code>.
   * @exception ShortBufferException if the given output buffer is too small
   * to hold the result.
   * @see javax.crypto.CipherSpi#engineUpdate
   */
  @Override
  protected int engineUpdate (byte[] input,
                              int inputOffset,
                              int inputLen,
                              byte[] output,
                              int outputOffset)
    throws ShortBufferException
  {
     return rc2Cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  /**
   * Ends a multiple-part encryption or decryption operation (depending on how this cipher was initialized).
   *
   * <p>The data that was input to the engineDoFinal methods plus this current data is processed. The result is 
   * stored in the returned buffer. If input is null then pad the buffered input data and process it as a block. 
   *
   * @param input the input buffer, or null. If buffer is null then pad the buffered input data and process it as a 
   *		block. Otherwise input.length must be >= inputLen.
   * @param inputOffset the offset in input where the input starts. The input must be big enough to hold "inputLen" 
   *		bytes of input starting from this offset.
   * @param inputLen the input length in bytes.
   * @return the result
   * @exception IllegalBlockSizeException if this cipher is a block cipher, no padding is requested (only in 
   *		encryption mode), and the total input length of the data processed by this cipher is
   *		not a multiple of block size; or if this encryption algorithm is unable to process the input data 
   *		provided. 
   * @throws BadPaddingException if this cipher is in decryption mode, and (un)padding has been requested, but 
   *		the decrypted data is not bounded by the appropriate padding bytes, or if this encryption 
   *		algorithm is unable to process the input data that has been provided. 
   * @see javax.crypto.CipherSpi#engineDoFinal
   */
  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException
  {
     return rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
  }

 /**
  * Finishes a multiple-part encryption or decryption operation, depending on how this cipher was initialized. <p>
  *
  * Input and output bytes may be provided to the <code>update</code> operation.  These bytes plus any remaining bytes 
  * are processed and the result is stored in the <code>output</code> buffer, starting at
  * <code>outputOffset</code> inclusive. If there is insufficient space in the <code>output</code> buffer to
  * hold the result, a <code>ShortBufferException</code> is thrown. <p>
  *
  * Upon finishing, this method resets this cipher object to the state it was
  * in when previously initialized via a call to <code>init</code>.
  * That is, the object is reset and available to encrypt or decrypt
  * (depending on the operation mode that was specified in the call to
  * <code>init</code>)
  * more data. <p>
  *
  * Note: if any exception is thrown, this cipher object may need to be reset before it can be used again. <p>
  *
  * @param input the input buffer, or null. If the buffer is null then pad the buffered input data and process it as a block. 
  *		Otherwise input.length must be >= inputLen
  * @param inputOffset the offset in <code>input</code> where the input starts
  * @param inputLen the input length.
  * @param output the buffer for the result.
  * @param outputOffset offset in <code>output</code> where the result is stored.
  * @return the number of bytes stored in <code>output</code>.
  * @see javax.crypto.CipherSpi#engineDoFinal
  */
  @Override
  protected int engineDoFinal(byte[] input,
                              int inputOffset,
                              int inputLen,
                              byte[] output,
                              int outputOffset)
            throws ShortBufferException, 
		   IllegalBlockSizeException,
                   BadPaddingException
  {
     return rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  /**
   * @see javax.crypto.CipherSpi#engineGetKeySize(Key)
   */
  @Override
  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
      return 128;
  }

  /** 
   * Wraps a key. 
   *
   * @param key the key to be wrapped. 
   * @return The wrapped key, or null if a padding error occurred. 
   *
   * @see javax.crypto.CipherSpi#engineWrap
   */
   @Override
   protected byte[] engineWrap(Key key)
                     throws IllegalBlockSizeException, InvalidKeyException
   {

     byte[] wrappedKey = null;

     try  {
       byte[] encodedKey = key.getEncoded();
       if (encodedKey == null || encodedKey.length == 0)
         throw new InvalidKeyException(stringTable[2]);
       wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
     }
     // Padding errors are ignored; null is returned then
     catch (BadPaddingException bpe) {}
     return wrappedKey;
   }

  /**
   * Unwraps a previously wrapped key. 
   *
   * <p>The type parameter defines the kind of the wrapped key.
   *
   * @param wrappedKey the wrapped key, including its encoding
   * @param algo the algorithm associated with the wrapped key
   * @param type one of Cipher.SECRET_KEY, Cipher.PRIVATE_KEY, or Cipher.PUBLIC_KEY
   * @return the unwrapped key, or null for an unknown type
   *
   * @throws InvalidKeyException If wrappedKey cannot be decrypted
   * @throws NoSuchAlgorithmException If no installed provider can create keys of
   *	the desired type for the given wrappedKey
   *
   * @see javax.crypto.CipherSpi#engineUnwrap
   */
   @Override
   protected Key engineUnwrap(byte[] wrappedKey, String algo, int type)
	        throws InvalidKeyException,
 		       NoSuchAlgorithmException
   {

    Key k = null;
    byte[] unwrappedKey = null;

    try {
      unwrappedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException bpe) { 
	   throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException ibse) { 
	   throw new InvalidKeyException();
    }

    if (type == Cipher.PUBLIC_KEY)
	 k = ConstructKeys.decodePublicKey(unwrappedKey, algo);
    else if(type == Cipher.PRIVATE_KEY)
    	 k = ConstructKeys.decodePrivateKey(unwrappedKey, algo);
    else if (type == Cipher.SECRET_KEY)
    	 k = ConstructKeys.createSecretKey(unwrappedKey, algo);

    return k;
  }

   private static final String[] stringTable;
   static
   {
       // Each entry is stored XOR-encoded with a repeating five-value key
       final int[] xorKey = {77, 80, 75, 76, 58};
       String[] encoded = {
           "", "", "", "", "", "", "", "", "",
           "", "", "", "", "", "", "", "", ""
       };
       String[] table = new String[18];
       for (int j = 0; j < table.length; j++)
       {
           char[] ctable = encoded[j].toCharArray();
           for (int c = 0; c < ctable.length; c++)
               ctable[c] = (char) (ctable[c] ^ xorKey[c % 5]);
           table[j] = new String(ctable).intern();
       }
       stringTable = table;
   }
}
