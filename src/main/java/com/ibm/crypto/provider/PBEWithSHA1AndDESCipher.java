/*
 * Implements a password-based cipher that turns a key's encoded password bytes plus an 8-byte salt
 * into DES key and IV material, then hands all block work to a wrapped DESCipher. Every engineInit
 * overload funnels into the one taking an AlgorithmParameterSpec. That overload stores the salt
 * and iteration count, which engineGetParameters later reports back. Encryption calls, sizes, IV
 * queries, wrapping and unwrapping are all forwarded to desCipher, so init must run before any of
 * them.
 */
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
 * One instance holds one derived key at a time, and each init call replaces the salt, iteration
 * count and DES state.
 */
public final class PBEWithSHA1AndDESCipher extends CipherSpi {
  
  public PBEWithSHA1AndDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException {
    
    // the provider must accept this class before it can be used
    if (!IBMJCE.isClassAuthorized(getClass())) {
      throw new SecurityException(lookupStrings[12]);
    }
    // fixed mode and padding for the underlying DESCipher
    desCipher = new DESCipher(lookupStrings[11], lookupStrings[8]);
  }

  protected void engineSetMode(String paramString)
    throws NoSuchAlgorithmException {
    
    // A null mode or the one mode fixed in the constructor is accepted, ignoring case, so the
    // underlying DESCipher setup can never be changed through this call.
    if ((paramString != null) && (!paramString.equalsIgnoreCase(lookupStrings[11])))
      throw new NoSuchAlgorithmException(lookupStrings[10] + paramString);
  }

  protected void engineSetPadding(String paramString)
   throws NoSuchPaddingException {
    
    // As with the mode, only null or the fixed padding name passes, so padding stays what
    // desCipher was built with.
    if ((paramString != null) && (!paramString.equalsIgnoreCase(lookupStrings[8])))
      throw new NoSuchPaddingException(lookupStrings[7] + paramString);
  }

  protected int engineGetBlockSize() {
    
    return desCipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int paramInt) {
    
    return desCipher.engineGetOutputSize(paramInt);
  }

  protected byte[] engineGetIV() {
    
      return desCipher.engineGetIV();
  }
  
  protected AlgorithmParameters engineGetParameters() {
    
    AlgorithmParameters params;
    // Before init there is no salt, so no parameters exist to report.
    if (this.salt == null)
      return null;

    // Packages the same salt and iteration count that produced the current key, so a decrypting
    // peer can repeat the derivation.
    PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try {
     
      params = AlgorithmParameters.getInstance(lookupStrings[15], lookupStrings[1]);
      params.init(pbeSpec);
      return params;
    }
    catch (NoSuchAlgorithmException localException1) {
      
      // Checked lookup failures are rethrown unchecked because this engine method declares no
      // checked exceptions.
      throw new RuntimeException(lookupStrings[14]);
    }
    catch (InvalidParameterSpecException localException2) {

      throw new RuntimeException(pbeSpec.getClass() + lookupStrings[17]);
    }
    catch (NoSuchProviderException localException3) {
      
      throw new RuntimeException(lookupStrings[16]);
    }
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException {
    
    // no algorithm parameters given; decryption and unwrapping need them
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
      throw new InvalidKeyException(lookupStrings[2]);
    // Encrypt and wrap reach here with a null spec, so the core overload generates a fresh random
    // salt.
    try {
     
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
      
      throw new RuntimeException(localInvalidAlgorithmParameterException.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec,
                            SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    
    
    // set up the default algorithm parameters if not provided by the caller:
    // (a) if encrypting or wrapping, generate an 8-byte random salt
    // (b) if decrypting or unwrapping, throw an InvalidAlgorithmParameterException
    if ((paramSpec == null) && ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)))
      throw new InvalidAlgorithmParameterException(lookupStrings[2]);

    try {
     
      // A null key or a key whose upper-cased algorithm name lacks the required prefix is rejected
      // before any salt is created.
      if ((key == null) || !(key.getAlgorithm().toUpperCase().startsWith(lookupStrings[0]))) {
        throw new InvalidKeyException(lookupStrings[4]);
      }
      if(paramSpec == null) {
         // The generated salt needs a non-null random source, and iterationCount keeps whatever
         // value it already held (10 unless an earlier spec changed it).
         this.salt = new byte[8];
         random.nextBytes(this.salt);
      }
      else {
          if (!(paramSpec instanceof PBEParameterSpec))
              throw new InvalidAlgorithmParameterException(lookupStrings[5]);
          this.salt = ((PBEParameterSpec)paramSpec).getSalt();
          // Only an 8-byte salt is accepted, which matches the length of the generated one.
          if (salt.length != 8) {
            throw new InvalidAlgorithmParameterException(lookupStrings[6]);
          }
          this.iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();
      }
      byte[] password = key.getEncoded();
      // For a 5-byte password, input is 13 bytes: bytes 0 to 4 hold the password and bytes 5 to 12
      // hold the salt.
      byte[] input = new byte[password.length + this.salt.length];
      // password + salt
      System.arraycopy(password, 0, input, 0, password.length);
      // The password copy is zeroed as soon as it has been moved into input.
      Arrays.fill(password, (byte) 0);
      System.arraycopy(this.salt, 0, input, password.length, this.salt.length);
      
      MessageDigest md = MessageDigest.getInstance(lookupStrings[3], lookupStrings[1]);
      byte[] derived = input.clone();
      // Chained hashing: the first round digests password plus salt, and each later round digests
      // the previous digest. With the default count of 10, the result is the tenth digest.
      for (int i = 0; i < this.iterationCount; i++) {
        
        md.update(derived);
        derived = md.digest();
      }
      Arrays.fill(input, (byte) 0); 

      // first 8 bytes form the DES key, the next 8 the IV
      DESKey desKey = new DESKey(derived);

      // The digest must be at least 16 bytes long, because the IV is taken from bytes 8 to 15.
      IvParameterSpec ivSpec = new IvParameterSpec(derived, 8, 8);
      // The caller's opmode goes straight to desCipher, so the same derived key both encrypts and
      // decrypts.
      this.desCipher.engineInit(opmode, desKey, ivSpec, random);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      
      throw new RuntimeException(localNoSuchAlgorithmException.getMessage());
    }
    catch (NoSuchProviderException localNoSuchProviderException) {
      
      throw new RuntimeException(localNoSuchProviderException.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key,
                            AlgorithmParameters params,
                            SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    
    PBEParameterSpec pbeSpec = null;
    // With null params, pbeSpec stays null, so the spec overload makes a salt for encryption and
    // rejects decryption.
    if (params != null)
      try {
        
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException) {
	throw new InvalidAlgorithmParameterException(lookupStrings[9]); 
      
      }
    engineInit(opmode, key, pbeSpec, random);
  }

  protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    
    return this.desCipher.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException {
    
    return this.desCipher.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IllegalBlockSizeException, BadPaddingException {
    
    return this.desCipher.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    
    return this.desCipher.engineDoFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected int engineGetKeySize(Key paramKey)
    throws InvalidKeyException {
    
    // The same fixed size is reported whatever key is passed in.
    return 56;
  }

  protected byte[] engineWrap(Key paramKey)
    throws IllegalBlockSizeException, InvalidKeyException {
      byte[] arrayOfByte = null;

    try {
      
      byte[] encoded = paramKey.getEncoded();
      // A key with no encoding cannot be wrapped, so it fails before any cipher work.
      if ((encoded == null) || (encoded.length == 0))
        throw new InvalidKeyException(lookupStrings[13]);
      // The whole encoding is encrypted in one final pass, which ends the current operation on
      // desCipher.
      arrayOfByte = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException e) {}
    
    return arrayOfByte;
  }

  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException, NoSuchAlgorithmException {
    
    Key localObject = null;
    byte[] arrayOfByte = null;

    try {
      
        // Decryption failures from bad padding or block length are reported as an invalid key, as
        // the unwrap contract requires.
        arrayOfByte = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
    }
    catch (BadPaddingException e) {
        throw new InvalidKeyException();
    } 
    catch (IllegalBlockSizeException e) {
        throw new InvalidKeyException();
    }

    // The decrypted bytes are rebuilt according to the requested key type. Any other type value
    // leaves the result null.
    switch (paramInt) {
     
    case Cipher.PUBLIC_KEY:
        localObject = ConstructKeys.decodePublicKey(arrayOfByte, paramString);
      break;

    case Cipher.PRIVATE_KEY:
        localObject = ConstructKeys.decodePrivateKey(arrayOfByte, paramString);
      break;

    case Cipher.SECRET_KEY:
        localObject = ConstructKeys.createSecretKey(arrayOfByte, paramString);
      break;
    }

    return localObject;
  }

  /**
   * Filled once in the static block below. Every exception message and algorithm or provider name
   * above is read from this table by index.
   */
  private static final String[] lookupStrings = new String[18];

  static {
    // unscramble the lookup strings
    String[] scrambled = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    // Each character is XORed with one of five constants, picked in turn by its position modulo 5.
    // The result is interned into the table at the same index.
    for (int j = 0; j < scrambled.length; j++) {
	char[] c = scrambled[j].toCharArray();
	for(int i1 = 0; i1 < c.length; i1++) {
	  int k;
        	 switch(
		  i1 % 5) {
	   	  case 0:
	    	  k = 53;
            	  break;
        	  case 1:
	          k = 81;
            	  break;
        	  case 2:
	          k = 105;
            	  break;
		  case 3:
		  k = 17;
		  break;
		  default:
		  k = 71;
	        }
	        c[i1] = (char) (c[i1] ^ k);
	   }
           
           lookupStrings[j] = new String(c).intern();
    }
  }
  
  /**
   * Used when no spec supplies a count, and overwritten by each spec passed to init.
   */
  protected int iterationCount = 10;
  /**
   * Null until init. It is shared between key derivation and engineGetParameters.
   */
  protected byte[] salt;
  /**
   * Does all the actual block encryption. It is built once in the constructor and re-initialized
   * by every init call.
   */
  protected DESCipher desCipher;
}
