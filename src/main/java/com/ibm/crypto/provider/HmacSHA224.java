package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * HMAC is a keyed-hashing mechanism using the SHA224 hash algorithm.
 * <P>
 */

public final class HmacSHA224 extends MacSpi implements Cloneable {

  /**
   * XOR mask for the stored strings.
   */
  private static final char[] MASK = { 71, 126, 22, 10, 112 };

  /**
   * Messages, algorithm and provider names, stored XOR-masked.
   */
  private static final String[] strings = {
    unmask(""), unmask(""), unmask(""), unmask(""), unmask("")
  };
	
  /**
   * The message digest underlying this MAC.
   *
   */  
  private MessageDigest digest;

  /**
   * The key XORed with ipad for this MAC.  The
   * value has the digest block size.
   *
   */  
  private byte[] ipad;

  /**
   * The key XORed with opad for this MAC.  The
   * value has the digest block size.
   *
   */  
  private byte[] opad;


  /**
   * Has the inner pad still to be fed to the digest?
   *
   */
  private boolean first = true;
  
  
  /**
   * Constructs a hashed message authentication code (HMAC)
   * using SHA224 hashing algorithm.
   * <P>
   */
  public HmacSHA224() throws NoSuchAlgorithmException {

    try {   
      digest = MessageDigest.getInstance(strings[3], strings[4]);
    } catch (NoSuchAlgorithmException e) {
      // this shouldn't happen
      throw new RuntimeException(e.getMessage());
    } catch (NoSuchProviderException ex) {
      // this shouldn't happen
      throw new RuntimeException(ex.getMessage());
    }

    // initialize arrays with digest block size
    ipad = new byte[blockSize];    
    opad = new byte[blockSize];    
    
    // ensure the caller has permission to call this code
    if (!IBMJCE.isClassAuthorized(getClass())) {
      throw new SecurityException(strings[2]);
    }       
  }


  /**
   * Returns the MAC length of this algorithm, the digest length.
   * <P>
   * @return The length.
   */
  protected int engineGetMacLength() {
    return digest.getDigestLength();
  }


  /**
   * Initializes the MAC.  The key held in an SecretKey is
   * also remembered in a pre-formatted form for quick use.
   * <P>
   * @param key The SecretKey.
   * @param spec The AlgorithmParameterSpec.  Ignored.
   * @exception InvalidKeyException Key is invalid, missing or empty.
   */
  protected void engineInit(Key key, AlgorithmParameterSpec spec) 
    throws InvalidKeyException, InvalidAlgorithmParameterException {

    // verify passed in object is a secret key which has some bytes
    if (key == null || !(key instanceof SecretKey)) {
      throw new InvalidKeyException(strings[1]);
    }
    byte[] rawKey = key.getEncoded();
    if (rawKey == null || rawKey.length == 0) {
      throw new InvalidKeyException(strings[0]);
    }

    // drop the data and the inner pad state of an earlier key
    engineReset();

    // ensure key is not too long
    byte[] normalizedKey;
    if (rawKey.length > blockSize) {
      normalizedKey = digest.digest(rawKey);
    } else {
      normalizedKey = rawKey;      
    }
    
    // create local scratch variables
    byte[] tmp = null;
    
    // pad the normalized key to the digest block size
    //
    if (normalizedKey.length == blockSize) {
      tmp = normalizedKey;
    } else {
      tmp = new byte[blockSize];

      // copy in existing bytes
      System.arraycopy(normalizedKey, 0, tmp, 0, normalizedKey.length); 

      // clear out remaining bytes
      for (int i=normalizedKey.length; i<blockSize; i++) {
        tmp[i] = 0;
      }
    }

    // xor the normalized key to the preallocated pads
    //
    for (int i=0; i<blockSize; i++) {
      ipad[i] = (byte)(tmp[i] ^ 0x36);
      opad[i] = (byte)(tmp[i] ^ 0x5c);
    }

    // zero out all the already copied normalized data
    for (int i=0; i < normalizedKey.length; i++) {
      normalizedKey[i] = 0;
    }
    if (tmp != normalizedKey) {
      for (int i=0; i < tmp.length; i++) {
        tmp[i] = 0;
      }
    }
    tmp = null;
    normalizedKey = null;
  }


  /**
   * Update the MAC with a single byte.
   * <P>
   * @param input Data to update digest with.
   */
  protected void engineUpdate(byte input) {
    if (first) {
      digest.update(ipad);
      first = false;
    }
    digest.update(input);
  }


  /**
   * Update the MAC with a byte array.
   * <P>
   * @param input Byte array of data.
   * @param offset First byte to be updated.
   * @param len Length to update.
   */
  protected void engineUpdate(byte input[], int offset, int len) {
    if (first) {
      digest.update(ipad);
      first = false;
    }
    digest.update(input, offset, len);
  }


  /**
   * Returns the digest.  The underlying hash function is calculated
   * twice as per the HMAC definition.
   * <P>
   * @return The result of the digest.
   */
  protected byte[] engineDoFinal() {
    // first hash
    if (first) {
      digest.update(ipad);
    } else {
      first = true;
    }
    byte[] tmp = digest.digest();
    
    // second hash
    digest.update(opad);
    return digest.digest(tmp);
  }


  /**
   * Resets the digest and the inner pad state.
   *
   */  
  protected void engineReset() {
    digest.reset();
    first = true;    // maintain the invariant    
  }


  /**
  * Clones this HmacSHA224 object.
  * <P>
  * @return a clone copy of this HmacSHA224 object
  */
  public Object clone () {
    HmacSHA224 result = null;
    try {
      result = (HmacSHA224)super.clone();
      result.digest = (MessageDigest) digest.clone();
      result.ipad = ipad.clone();
      result.opad = opad.clone();
      result.first = first;    
    } catch (CloneNotSupportedException e) { 
      // should never happen with all digests that should be used
    }
    return result;
  }


  /**
   * Removes the XOR mask from a stored string.
   */
  private static String unmask(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ MASK[i % MASK.length]);
    }
    return new String(chars).intern();
  }

  /**
   * SHA-224 block size.
   *
   */
  private static final int blockSize = 64;

}
