/*
 * Implements a password-based cipher that turns a password key and an 8-byte salt into an RC2 key
 * and IV by repeated hashing, then hands all encryption and decryption to an inner RC2 instance.
 * Every engineInit overload funnels into the AlgorithmParameterSpec one, which fixes the salt and
 * iteration count, derives the key material and initializes the inner cipher. Update, doFinal,
 * wrap and unwrap then forward to that cipher. The salt and iteration count are shared state that
 * engineGetParameters reads back, so it returns null until an init has set a salt. Messages and
 * algorithm names come from a static string table built once at class load.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndRC2 extends CipherSpi {
  /**
   * Inner RC2 cipher, built once in the constructor and reinitialized on every engineInit with the
   * derived key and IV; block size, output size, IV, update and doFinal all forward to it.
   */
  protected RC2 cipher;

  /**
   * Salt of the last init, either random or supplied; null until an init gets past the key check,
   * which is what makes engineGetParameters return null.
   */
  protected byte[] salt;
  /**
   * Starts at 10 and is replaced only when a PBEParameterSpec is given, so an init with null
   * parameters reuses whatever count the previous init left.
   */
  protected int iterationCount = 10;
  /**
   * Filled once by the static block below; its indexes serve as exception messages and as
   * algorithm, provider, mode and padding names.
   */
  private static final String[] strings;

  // Decodes the string table.
  static {
    // Holds 18 entries, and the loop below makes one pass per entry.
    String[] theStrings = new String[18];
    String[] target = theStrings;
    int count = 0;
    String tmp = "";
    // Starting at -1 sends the first pass to the default branch, which fills index 0 and moves to
    // state 0.
    int stringIdx = -1;
    while (true) {
      int state = stringIdx;
      char[] chars = tmp.toCharArray();
      int length = chars.length;
      for (int i = 0; length > i; i++) {
        int mask;
        // The mask cycles with the character position through five values; for example position 7
        // gives 7 % 5 = 2 and so mask 1.
        switch (i % 5) {
        case 0:
          mask = 107;
          break;
        case 1:
          mask = 92;
          break;
        case 2:
          mask = 1;
          break;
        case 3:
          mask = 120;
          break;
        default:
          mask = 70;
          break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      // Interning makes each entry the pooled String instance, so equal literals elsewhere are the
      // same object.
      String decoded = new String(chars).intern();
      // State k stores into index k + 1 and advances to state k + 1; state 16 stores index 17 and
      // publishes the array, ending after 18 passes.
      switch (state) {
      case 0:
        target[count] = decoded;
        target = theStrings;
        count = 2;
        tmp = "";
        stringIdx = 1;
        continue;
      case 1:
        target[count] = decoded;
        target = theStrings;
        count = 3;
        tmp = "";
        stringIdx = 2;
        continue;
      case 2:
        target[count] = decoded;
        target = theStrings;
        count = 4;
        tmp = "";
        stringIdx = 3;
        continue;
      case 3:
        target[count] = decoded;
        target = theStrings;
        count = 5;
        tmp = "";
        stringIdx = 4;
        continue;
      case 4:
        target[count] = decoded;
        target = theStrings;
        count = 6;
        tmp = "";
        stringIdx = 5;
        continue;
      case 5:
        target[count] = decoded;
        target = theStrings;
        count = 7;
        tmp = "";
        stringIdx = 6;
        continue;
      case 6:
        target[count] = decoded;
        target = theStrings;
        count = 8;
        tmp = "";
        stringIdx = 7;
        continue;
      case 7:
        target[count] = decoded;
        target = theStrings;
        count = 9;
        tmp = "";
        stringIdx = 8;
        continue;
      case 8:
        target[count] = decoded;
        target = theStrings;
        count = 10;
        tmp = "";
        stringIdx = 9;
        continue;
      case 9:
        target[count] = decoded;
        target = theStrings;
        count = 11;
        tmp = "";
        stringIdx = 10;
        continue;
      case 10:
        target[count] = decoded;
        target = theStrings;
        count = 12;
        tmp = "";
        stringIdx = 11;
        continue;
      case 11:
        target[count] = decoded;
        target = theStrings;
        count = 13;
        tmp = "";
        stringIdx = 12;
        continue;
      case 12:
        target[count] = decoded;
        target = theStrings;
        count = 14;
        tmp = "";
        stringIdx = 13;
        continue;
      case 13:
        target[count] = decoded;
        target = theStrings;
        count = 15;
        tmp = "";
        stringIdx = 14;
        continue;
      case 14:
        target[count] = decoded;
        target = theStrings;
        count = 16;
        tmp = "";
        stringIdx = 15;
        continue;
      case 15:
        target[count] = decoded;
        target = theStrings;
        count = 17;
        tmp = "";
        stringIdx = 16;
        continue;
      case 16:
        target[count] = decoded;
        strings = theStrings;
        // This break leaves only the switch; the break after it then leaves the while loop, which
        // every other branch skips with continue.
        break;
      default:
        target[count] = decoded;
        target = theStrings;
        count = 1;
        tmp = "";
        stringIdx = 0;
        continue;
      }
      break;
    }
  }

  /**
   * Construction fails with SecurityException unless IBMJCE.isClassAuthorized accepts this class;
   * the inner RC2 is built with the same mode and padding entries that engineSetMode and
   * engineSetPadding accept.
   */
  public PBEWithMD2AndRC2() throws NoSuchAlgorithmException, NoSuchPaddingException {
    if (IBMJCE.isClassAuthorized(this.getClass()) == false)
      throw new SecurityException(strings[10]);
    cipher = new RC2(strings[2], strings[9]);
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // A null mode keeps the fixed one; any other name, compared case-insensitively, is rejected
    // because the inner cipher's mode cannot change.
    if ((mode != null) && (!mode.equalsIgnoreCase(strings[2]))) throw new NoSuchAlgorithmException(strings[1] + mode);
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    // Same rule as engineSetMode, applied to padding.
    if ((padding != null) && (!padding.equalsIgnoreCase(strings[9]))) throw new NoSuchPaddingException(strings[17] + padding);
  }

  protected int engineGetBlockSize() {
    return cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    return cipher.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    AlgorithmParameters params = null;
    if (salt == null) return null;
    PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
    try {
      // Checked lookup and init failures become RuntimeException, since this method cannot declare
      // them.
      params = AlgorithmParameters.getInstance(strings[6], strings[7]);
      params.init(paramSpec);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(strings[8]);
    } catch (InvalidParameterSpecException e1) {
      throw new RuntimeException(paramSpec.getClass() + strings[5]);
    } catch (NoSuchProviderException e2) {
      throw new RuntimeException(strings[4]);
    }
    return params;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    // Decrypting and unwrapping need parameters that carry the salt.
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) throw new InvalidKeyException(strings[11]);
    try {
      // Encryption and wrapping reach the spec overload with null, which generates a random salt.
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } 
    catch (InvalidAlgorithmParameterException e) {
      // We know here we've used a null algorithm parameter
      // specification, so this exception should never occur.
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Decrypting and unwrapping need parameters that carry the salt.
    if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && (params == null)) throw new InvalidAlgorithmParameterException(strings[11]);
    try {
      // Only keys whose upper-cased algorithm name starts with strings[16] are accepted; any other
      // key, or a null key, gives InvalidKeyException.
      if (key != null && key.getAlgorithm().toUpperCase().startsWith(strings[16])) {
        // if no params passed create 8 random bytes for the salt
        if (params == null) {
          // random must be non-null here; the fresh salt is paired with the current
          // iterationCount.
          salt = new byte[8];
          random.nextBytes(salt);
        } else if (params instanceof PBEParameterSpec) {
          salt = ((PBEParameterSpec) params).getSalt();
          // Any other salt length is refused, and iterationCount is read only after the length
          // check, so a rejected spec leaves the count unchanged.
          if (salt.length == 8) {
            iterationCount = ((PBEParameterSpec) params).getIterationCount();
          } else throw new InvalidAlgorithmParameterException(strings[14]);
        } else {
          throw new InvalidAlgorithmParameterException(strings[13]);
        }
        byte[] keydata = key.getEncoded();
        // The buffer is the encoded key followed by the salt; a 5-byte password key gives 13
        // bytes, with the salt at offsets 5 to 12.
        byte[] keyplussalt = new byte[keydata.length + salt.length];
        System.arraycopy(keydata, 0, keyplussalt, 0, keydata.length);
        // The encoded key is zeroed once copied, and keyplussalt once hashing is done, so only the
        // digest output is kept.
        java.util.Arrays.fill(keydata, (byte) 0);
        System.arraycopy(salt, 0, keyplussalt, keydata.length, salt.length);
        MessageDigest md = MessageDigest.getInstance(strings[12], strings[7]);
        byte[] outData = keyplussalt.clone();
        // Each round hashes the previous round's output; with count 2 the result is
        // digest(digest(key + salt)). With count 0 the loop is skipped and outData stays the raw
        // key plus salt.
        for (int i = 0; i < iterationCount; i++) {
          md.update(outData);
          outData = md.digest();
        }
        java.util.Arrays.fill(keyplussalt, (byte) 0);
        // The whole final digest is passed as the RC2 key, and bytes 8 to 15 of it become the IV,
        // so the digest must be at least 16 bytes long.
        RC2SecretKey pbeKey = new RC2SecretKey(outData);
        IvParameterSpec iv = new IvParameterSpec(outData, 8, 8);
        // After this call the inner cipher holds the state that update and doFinal use.
        cipher.engineInit(opmode, pbeKey, iv, random);
      } else throw new InvalidKeyException(strings[15]);
    } 
    catch (NoSuchAlgorithmException e) {
      // A missing digest algorithm or provider is turned into an unchecked exception.
      throw new RuntimeException(e.getMessage());
    } 
    catch (NoSuchProviderException e1) {
      throw new RuntimeException(e1.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    try {
      PBEParameterSpec paramSpec = null;
      if (params != null) {
        // Parameters that cannot yield a PBEParameterSpec are reported as
        // InvalidAlgorithmParameterException; null passes through as a null spec, which decryption
        // then rejects.
        paramSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      engineInit(opmode, key, paramSpec, random);
    } 
    catch (InvalidParameterSpecException e) {
      throw new InvalidAlgorithmParameterException(strings[0]);
    }
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
    return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
    return cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    // Reports 128 for every key without inspecting it.
    return 128;
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] wrapped = null;
    try {
      byte[] data = key.getEncoded();
      // Wrapping encrypts the key's encoding in one doFinal; a null or empty encoding is refused.
      if (data != null && data.length != 0) wrapped = engineDoFinal(data, 0, data.length);
      else throw new InvalidKeyException(strings[3]);
    } 
    catch (BadPaddingException e) {}
    // If doFinal reports BadPaddingException the exception is dropped and wrapped is returned as
    // null.
    return wrapped;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] data;
    Key key = null;
    try {
      // Padding and block-size errors both surface as InvalidKeyException with no message.
      data = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } 
    catch (BadPaddingException e) {
      throw new InvalidKeyException();
    } 
    catch (IllegalBlockSizeException e2) {
      throw new InvalidKeyException();
    }
    // The decrypted bytes are rebuilt by ConstructKeys according to the key type; any other type
    // leaves key null.
    if (wrappedKeyType == Cipher.PUBLIC_KEY) key = ConstructKeys.decodePublicKey(data, wrappedKeyAlgorithm);
    else if (wrappedKeyType == Cipher.PRIVATE_KEY) key = ConstructKeys.decodePrivateKey(data, wrappedKeyAlgorithm);
    else if (wrappedKeyType == Cipher.SECRET_KEY) key = ConstructKeys.createSecretKey(data, wrappedKeyAlgorithm);
    return key;
  }
}
