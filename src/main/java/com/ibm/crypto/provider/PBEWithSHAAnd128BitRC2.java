/*
 * Implements a password-based cipher that turns a password key, salt and iteration count into a
 * 128-bit RC2 key and an 8-byte IV, then hands all data processing to a wrapped RC2 instance. The
 * AlgorithmParameters and key-only forms of engineInit both end in the AlgorithmParameterSpec
 * form, which settles the salt and count, derives the key and IV through PBEKeyDerivation, and
 * initialises the RC2 delegate. Update, doFinal, block size, output size and IV calls are
 * forwarded to that delegate, so an init must come first. Wrap and unwrap reuse engineDoFinal on a
 * key's encoded bytes.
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
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd128BitRC2 extends CipherSpi
{
  /**
   * Does all block processing; created once in the constructor and keyed again on every init.
   */
  protected RC2 rc2;
  /**
   * Stays null until an init sets it, and engineGetParameters treats null as "not initialised".
   */
  protected byte[] salt;
  /**
   * Starts at 10 and changes only when a PBEParameterSpec supplies a count, so an init without
   * parameters keeps the last supplied count.
   */
  protected int iterationCount = 10;
  private static final String[] strings;

  public PBEWithSHAAnd128BitRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Construction succeeds only when the provider authorises this class. The delegate is built
    // with the same mode and padding names that engineSetMode and engineSetPadding accept.
    if (IBMJCE.isClassAuthorized(getClass()))
      this.rc2 = new RC2(strings[4], strings[1]);
    else
      throw new SecurityException(strings[6]);
  }

  protected void engineSetMode(String paramString)
    throws NoSuchAlgorithmException
  {
    // Null is accepted and changes nothing; any other name must equal, ignoring case, the mode
    // given to the delegate.
    if ((paramString != null) && (!(paramString.equalsIgnoreCase(strings[4]))))
      throw new NoSuchAlgorithmException(strings[3] + paramString);
  }

  protected void engineSetPadding(String paramString)
    throws NoSuchPaddingException
  {
    // Same rule as engineSetMode, checked against the padding name given to the delegate.
    if ((paramString != null) && (!(paramString.equalsIgnoreCase(strings[1]))))
      throw new NoSuchPaddingException(strings[0] + paramString);
  }

  protected int engineGetBlockSize()
  {
    return this.rc2.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int paramInt)
  {
    return this.rc2.engineGetOutputSize(paramInt);
  }

  protected byte[] engineGetIV()
  {
    return this.rc2.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    // Before any init there is no salt, so there are no parameters to report.
    if (this.salt == null)
      return null;
    // The salt and count are exported so a decrypting side can derive the same key and IV.
    PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      // Each lookup failure becomes an unchecked exception, because this method cannot throw
      // checked ones.
      AlgorithmParameters params = AlgorithmParameters.getInstance(strings[13], strings[16]);
      params.init(pbeSpec);
      return params;
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new RuntimeException(strings[12]);
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException)
    {
      throw new RuntimeException(pbeSpec.getClass() + strings[15]);
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(strings[14]);
    }
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Decryption needs the salt and count used when encrypting, and this overload has no way to
    // receive them, so those modes are refused here.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
      throw new InvalidKeyException(strings[2]);
    try
    {
      // With null parameters and an encrypting mode the spec overload does not raise its parameter
      // error, but the checked exception must still be handled.
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new RuntimeException(localInvalidAlgorithmParameterException.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Only encrypting and wrapping can proceed without parameters, since they can create a fresh
    // salt.
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null))
      throw new InvalidAlgorithmParameterException(strings[2]);
    try
    {
      // The key's algorithm name, upper-cased, must begin with the expected prefix. A null key is
      // refused before getEncoded is reached.
      if ((key == null) || (!(key.getAlgorithm().toUpperCase().startsWith(strings[11]))))
        throw new InvalidKeyException(strings[10]);
      if (params == null)
      {
        // Fresh 8-byte salt from the caller's SecureRandom. iterationCount keeps its current
        // value.
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      }
      else if ((params instanceof PBEParameterSpec))
      {
        this.salt = ((PBEParameterSpec)params).getSalt();
        this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }
      else {
        throw new InvalidAlgorithmParameterException(strings[8]);
      }

      byte[] encodedKey = key.getEncoded();
      // Each encoded byte becomes one char holding its low 7 bits; for example byte 0xC1 gives
      // 0x41, 'A'.
      char[] password = new char[encodedKey.length];
      String digestAlgorithm = strings[9];
      for (int i = 0; i < password.length; ++i)
        password[i] = (char)(encodedKey[i] & 0x7F);
      // The encoded bytes are overwritten once the chars have been built.
      Arrays.fill(encodedKey, (byte)0);
      // Derivation with ID byte 1 and length 16 gives the 128-bit RC2 key.
      byte[] derived = PBEKeyDerivation.deriveKey((byte)1, digestAlgorithm, password, this.salt, this.iterationCount, 16);
      RC2SecretKey rc2Key = new RC2SecretKey(derived);
      // A second derivation from the same password, salt and count, with ID byte 2 and length 8,
      // gives the IV. The password is therefore cleared only after both calls.
      derived = PBEKeyDerivation.deriveKey((byte)2, digestAlgorithm, password, this.salt, this.iterationCount, 8);
      Arrays.fill(password, ' ');
      // 128 effective key bits, the same figure engineGetKeySize reports.
      RC2ParameterSpec rc2Spec = new RC2ParameterSpec(128, derived);
      this.rc2.engineInit(opmode, rc2Key, rc2Spec, random);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      // A missing digest algorithm is reported as a key error, since this method declares only key
      // and parameter exceptions.
      throw new InvalidKeyException(localNoSuchAlgorithmException.toString());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Null params stay null, so the spec overload applies its rule that only encrypting modes may
    // omit parameters.
    PBEParameterSpec pbeSpec = null;
    if (params != null)
      try
      {
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException)
      {
        throw new InvalidAlgorithmParameterException(strings[5]);
      }
    engineInit(opmode, key, pbeSpec, random);
  }

  protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    return this.rc2.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException
  {
    return this.rc2.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.rc2.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.rc2.engineDoFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected int engineGetKeySize(Key paramKey)
    throws InvalidKeyException
  {
    // Returns the same size whatever key is passed.
    return 128;
  }

  protected byte[] engineWrap(Key paramKey)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] arrayOfByte = null;
    try
    {
      byte[] arrayOfByte1 = paramKey.getEncoded();
      if ((arrayOfByte1 == null) || (arrayOfByte1.length == 0))
        throw new InvalidKeyException(strings[7]);
      // The whole encoded key is encrypted in a single doFinal call.
      arrayOfByte = engineDoFinal(arrayOfByte1, 0, arrayOfByte1.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
    }
    return arrayOfByte;
  }

  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte[] arrayOfByte1;
    Key localObject = null;
    try
    {
      // The whole input is decrypted in one call. Padding and block-size failures both become an
      // InvalidKeyException with no message.
      arrayOfByte1 = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException localIllegalBlockSizeException)
    {
      throw new InvalidKeyException();
    }
    // The plaintext is rebuilt by ConstructKeys according to the requested key type, with
    // paramString passed as the algorithm name.
    switch (paramInt)
    {
    case Cipher.PUBLIC_KEY:
      localObject = ConstructKeys.decodePublicKey(arrayOfByte1, paramString);
      break;
    case Cipher.PRIVATE_KEY:
      localObject = ConstructKeys.decodePrivateKey(arrayOfByte1, paramString);
      break;
    case Cipher.SECRET_KEY:
      localObject = ConstructKeys.createSecretKey(arrayOfByte1, paramString);
    }

    return localObject;
  }

  // Decodes the masked message table, one entry per pass.
  static
  {
    String[] arrayOfString = new String[17];
    int index = 0;
    String str = "";
    int state = -1;
    while (true)
    {
      char[] arrayOfChar = str.toCharArray();
      for (int j = 0; j < arrayOfChar.length; ++j)
      {
        int mask;
        // The XOR mask is picked by character position and repeats every five characters.
        switch (j % 5)
        {
        case 0:
          mask = 31;
          break;
        case 1:
          mask = 43;
          break;
        case 2:
          mask = 41;
          break;
        case 3:
          mask = 6;
          break;
        default:
          mask = 95;
        }
        arrayOfChar[j] = (char)(arrayOfChar[j] ^ mask);
      }
      arrayOfString[index] = new String(arrayOfChar).intern();
      // The index is set to state+2 before state increments. Pass one writes slot 0 with state -1,
      // pass two writes slot 1 with state 0, and the pass with state 15 writes slot 16, the last
      // of the 17.
      if (state == 15)
        break;
      index = state + 2;
      str = "";
      state++;
    }
    strings = arrayOfString;
  }
}
