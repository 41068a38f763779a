/*
 * Implements a password-based cipher that turns a key's encoded bytes, a salt and an iteration
 * count into a 24-byte triple DES key and an 8-byte IV via PBEKeyDerivation, then hands every
 * block operation to an internal DESedeCipher. The salt and iterationCount fields are set by
 * engineInit and read back by engineGetParameters, so parameters exist only after an
 * initialization. The overloads that take AlgorithmParameters or no parameters both funnel into
 * the AlgorithmParameterSpec overload, which is the only place desCipher gets a key. Update,
 * doFinal, wrap and unwrap pass straight through to desCipher.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

public final class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi {

  /**
   * Messages and names used across the class, looked up by fixed index, so the order filled in by
   * the static block must not change.
   */
  private static final String[] strings;
  static  {
    // Message strings are unmasked with a repeating five-value XOR key.
    String[] strs = new String[17];
    String str = "";
    // Starting at -1 sends the first pass to the default case, which fills slot 0; each later case
    // stores into slot index+1 and advances, until case 15 fills slot 16 and leaves the loop,
    // giving 17 passes for 17 slots.
    int index = -1;

    decode:
    while (true) {
      char[] charArray = str.toCharArray();
      int size = charArray.length;
      for (int i = 0; size > i; i++) {
        switch (i%5) {
          case 0:
            charArray[i] = (char)(charArray[i]^0x29);
            break;
          case 1:
            charArray[i] = (char)(charArray[i]^0x2c);
            break;
          case 2:
            charArray[i] = (char)(charArray[i]^0x37);
            break;
          case 3:
            charArray[i] = (char)(charArray[i]^0x2d);
            break;
          default:
            charArray[i] = (char)(charArray[i]^0x3);
        }
      }
      
      str = new String(charArray).intern();

    switch(index) {
    case 0:
        strs[1] = str;
        str = "";
        index = 1;
        break; 
    case 1:
        strs[2] = str;
        str = "";
        index = 2;
        break; 
    case 2:
        strs[3] = str;
        str = "";
        index = 3;
        break; 
    case 3:
        strs[4] = str;
        str = "";
        index = 4;
        break;
    case 4:
        strs[5] = str;
        str = "";
        index = 5;
        break;
    case 5:
        strs[6] = str;
        str = "";
        index = 6;
        break;
    case 6:
        strs[7] = str;
        str = "";
        index = 7;
        break;
    case 7:
        strs[8] = str;
        str = "";
        index = 8;
        break;
    case 8:
        strs[9] = str;
        str = "";
        index = 9;
        break;
    case 9:
        strs[10] = str;
        str = "";
        index = 10;
        break;
    case 10:
        strs[11] = str;
        str = "";
        index = 11;
        break;
    case 11:
        strs[12] = str;
        str = "";
        index = 12;
        break;
    case 12:
        strs[13] = str;
        str = "";
        index = 13;
        break;
    case 13:
        strs[14] = str;
        str = "";
        index = 14;
        break;
    case 14:
        strs[15] = str;
        str = "";
        index = 15;
        break;
    case 15:
        strs[16] = str;
        break decode;
    default:
        strs[0] = str;
        str = "";
        index = 0;
        break;
     }
    } 
    strings = strs;
  }
  /**
   * Used when no PBEParameterSpec is supplied; a spec overwrites it, and the new value persists
   * into later parameterless inits.
   */
  protected int iterationCount = 10;
  /**
   * Stays null until an engineInit, which makes engineGetParameters return null.
   */
  protected byte[] salt;
  /**
   * Does all the real encryption; it is keyed only inside the AlgorithmParameterSpec engineInit
   * overload.
   */
  protected DESedeCipher desCipher;

  public PBEWithSHAAnd2KeyTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException {
    if (!IBMJCE.isClassAuthorized(getClass())) {
      throw new SecurityException(strings[3]);
    }
    // Mode and padding are fixed here to the same values that engineSetMode and engineSetPadding
    // accept, so those setters only validate and never reconfigure desCipher.
    desCipher = new DESedeCipher();
    desCipher.engineSetMode(strings[2]); 
    desCipher.engineSetPadding(strings[1]); 
  }

  protected void engineSetMode(String paramString) throws NoSuchAlgorithmException {
    // A null mode is accepted silently; any other value is compared case-insensitively with the
    // one fixed mode.
    if ((paramString != null) && (!paramString.equalsIgnoreCase(strings[2]))) { 
      throw new NoSuchAlgorithmException(strings[4] + paramString); 
    }
  }

  protected void engineSetPadding(String paramString) throws NoSuchPaddingException {
    if ((paramString != null) && (!paramString.equalsIgnoreCase(strings[1]))) { 
      throw new NoSuchPaddingException(strings[5] + paramString); 
    }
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
    PBEParameterSpec spec = null;

    // Without a salt, from no init yet, there is nothing to encode.
    if (salt == null) {
      return null;
    }
    spec = new PBEParameterSpec(salt, iterationCount);
    AlgorithmParameters params;
    try {
      params = AlgorithmParameters.getInstance(strings[8], strings[11]); 
    } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      throw new RuntimeException(strings[7]); 
    } catch (NoSuchProviderException localNoSuchProviderException) {
      throw new RuntimeException(strings[9]); 
    }

    try {
      params.init(spec);
    } catch (InvalidParameterSpecException localInvalidParameterSpecException) {
      // The message is built from the spec's class followed by a fixed suffix.
      throw new RuntimeException(spec.getClass() + strings[10]); 
    }

    return params;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException {
    // Decrypting needs the salt and count used to encrypt, and this overload can only make a fresh
    // random salt, so those modes are refused outright.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(strings[0]); 
    }
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, 
        random);
    } catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
      // Turns the checked parameter exception into an unchecked one, since this overload may not
      // declare it.
      throw new RuntimeException(localInvalidAlgorithmParameterException.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
      throw new InvalidAlgorithmParameterException(strings[0]); 
    }
    try {
      // The key's algorithm name, upper-cased, must begin with a fixed prefix; a null key fails
      // the same way.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(strings[16]))) { 
        throw new InvalidKeyException(strings[15]); 
      }
      byte[] keyBytes = key.getEncoded();
      if (params == null) {
        // With no spec, a new 20-byte random salt is drawn and iterationCount keeps its current
        // value.
        salt = new byte[20];
        random.nextBytes(salt);
      } else if ((params instanceof PBEParameterSpec)) {
        salt = ((PBEParameterSpec)params).getSalt();
        iterationCount = ((PBEParameterSpec)params)
          .getIterationCount();
      } else {
        throw new InvalidAlgorithmParameterException(strings[13]); 
      }
      String digestAlgorithm = strings[14]; 
      // Each encoded key byte keeps only its low 7 bits as a char; for example byte 0xC1 becomes
      // 0x41.
      char[] password = new char[keyBytes.length];
      for (int i = 0; i < password.length; i++) {
        password[i] = ((char)(keyBytes[i] & 0x7F));
      }
      // The raw encoding is wiped before the variable is reused for the derived key.
      Arrays.fill(keyBytes, (byte)0);
      // Derivation ID 1 asks for 16 bytes of key material.
      keyBytes = PBEKeyDerivation.deriveKey((byte) 1, digestAlgorithm, password, 
        salt, iterationCount, 16);

      // The 24-byte key is laid out K1 K2 K1: bytes 0 to 15, then bytes 0 to 7 again, so only two
      // independent 56-bit keys exist, matching the 112 reported by engineGetKeySize.
      byte[] desEdeKeyBytes = new byte[24];
      System.arraycopy(keyBytes, 0, desEdeKeyBytes, 0, 16);
      System.arraycopy(keyBytes, 0, desEdeKeyBytes, 16, 8);
      DESedeKey desEdeKey = new DESedeKey(desEdeKeyBytes);
      // Derivation ID 2, with the same password, salt and count, gives the 8-byte IV; the password
      // must survive until this call.
      byte[] ivBytes = PBEKeyDerivation.deriveKey((byte) 2, digestAlgorithm, 
        password, salt, iterationCount, 8);
      Arrays.fill(password, ' ');
      IvParameterSpec ivSpec = new IvParameterSpec(ivBytes, 0, 8);
      desCipher.engineInit(opmode, desEdeKey, ivSpec, random);
    } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      // A missing digest algorithm during derivation surfaces as a key error.
      throw new InvalidKeyException(localNoSuchAlgorithmException.toString());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    PBEParameterSpec pbeSpec = null;
    // A null AlgorithmParameters becomes a null spec, so decrypt and unwrap still hit the
    // null-parameter check in the spec overload.
    if (params != null) {
      try {
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      } catch (InvalidParameterSpecException localInvalidParameterSpecException) {
        // Parameters that cannot be read as a PBEParameterSpec are rejected here.
        throw new InvalidAlgorithmParameterException(strings[6]); 
      }
    }
    engineInit(opmode, key, pbeSpec, random);
  }

  protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    return desCipher.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException {
    return desCipher.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, 
      paramInt3);
  }

  protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IllegalBlockSizeException, BadPaddingException {
    return desCipher.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return desCipher.engineDoFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, 
      paramInt3);
  }

  protected int engineGetKeySize(Key paramKey)
    throws InvalidKeyException {
    // Fixed at 112 bits whatever key is passed, from two 56-bit DES keys.
    return 112;
  }

  protected byte[] engineWrap(Key paramKey)
    throws IllegalBlockSizeException, InvalidKeyException {
    byte[] arrayOfByte = null;
    try {
      byte[] encoded = paramKey.getEncoded();
      // A key with no usable encoding cannot be wrapped.
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(strings[12]); 
      }
      // The whole encoding goes through one doFinal, so the cipher must already be initialized for
      // wrapping.
      arrayOfByte = engineDoFinal(encoded, 0, encoded.length);
    } catch (BadPaddingException localBadPaddingException) {
    }
    return arrayOfByte;
  }

  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException, NoSuchAlgorithmException {
    Key localKey = null;

    byte[] arrayOfByte = null;
    try {
      // Padding and block-size failures during decryption are both reported as a bare
      // InvalidKeyException.
      arrayOfByte = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
    } catch (BadPaddingException localBadPaddingException) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException localIllegalBlockSizeException) {
      throw new InvalidKeyException();
    }

    // The key type picks the decoder; any value other than the three Cipher key constants leaves
    // the result null.
    switch (paramInt) {
    case Cipher.PUBLIC_KEY:
      localKey = ConstructKeys.decodePublicKey(arrayOfByte, paramString);
      break;
    case Cipher.PRIVATE_KEY:
      localKey = ConstructKeys.decodePrivateKey(arrayOfByte, paramString);
      break;
    case Cipher.SECRET_KEY:
      localKey = ConstructKeys.createSecretKey(arrayOfByte, paramString);
    }

    return localKey;
  }
}
