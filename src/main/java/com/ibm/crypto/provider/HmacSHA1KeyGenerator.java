package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class generates keys for HmacSHA1, which is keyed-hashing mechanism 
 * using the SHA1 hash algorithm.
 * <P>
 * HMAC keys can be any length.  The default key length is 64 bytes;
 * otherwise the generated key matches the specified key length.
 */

public final class HmacSHA1KeyGenerator extends KeyGeneratorSpi {

  /**
   * XOR mask for the stored strings.
   */
  private static final char[] MASK = { 3, 8, 12, 95, 91 };

  /**
   * Messages and algorithm names, stored XOR-masked.
   */
  private static final String[] strings = {
    unmask(""), unmask(""), unmask(""), unmask("")
  };

  /**
   * The source of randomness for key generation.
   *
   */  
  private java.security.SecureRandom random = null;
  
  
  /**
   * The key size in bytes.
   *
   */  
  private int keySize = 64;


  /**
   * Constructs a key generator for HmacSHA1.
   * <P>
   * @exception SecurityException If the provider check on this class fails.
   */
  public HmacSHA1KeyGenerator() {

    // ensure the caller has permission to call this code
    if (!IBMJCE.isClassAuthorized(getClass())) {
      throw new SecurityException(strings[0]);
    }
  }


  /**
   * Initializes the key generator with the source of random bits for
   * the key generation algorithm.
   * <P>
   * @param random The SecureRandom.
   */
  protected void engineInit (SecureRandom random) {
    this.random = random;
  }

  
  /**
   * Parameter specs are not supported; this always throws.
   * <P>
   * @param spec The AlgorithmParameterSpec.
   * @param random The SecureRandom.
   */
  protected void engineInit (AlgorithmParameterSpec spec, 
    SecureRandom random) throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException(strings[3]);
  }


  /**
   * Initializes the key generator with the passed size.
   * <P>
   * @param bitSize Length of key in bits.
   * @param random Source of randomness for this generator.
   */
  protected void engineInit (int bitSize, SecureRandom random) {
    this.keySize = (bitSize + 7) / 8;
    engineInit(random);
  }


  /**
   * Generates a secret key.
   * <P>
   * @return Secret key.
   */  
  protected SecretKey engineGenerateKey() {
    
    // no random source was passed, use a default one
    if (random == null) {
      try {
        random = SecureRandom.getInstance(strings[1]);
      } catch(NoSuchAlgorithmException e) {
        random = new SecureRandom();
      }
    }
    
    // create a key consisting of random bytes
    byte[] rawKey = new byte[keySize];
    random.nextBytes(rawKey);
    
    // return the key
    return new SecretKeySpec(rawKey, strings[2]);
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

}
