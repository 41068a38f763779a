/*
 * Generates Triple-DES (DESede) secret keys. The engineInit overloads may first set a SecureRandom
 * and a key size of 112 or 168 bits. engineGenerateKey then draws random bytes, fixes DES parity
 * on each 8-byte part and wraps a 24-byte array in a DESedeKey. Initializing with a parameter spec
 * is refused.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DESedeKeyGenerator extends KeyGeneratorSpi {

  /**
   * Source of key bytes. It stays null until an init call sets it; if still null,
   * engineGenerateKey creates one on first use and keeps it for later keys.
   */
  private java.security.SecureRandom random;
  /**
   * Key size in bits: 168 means three independent DES parts, and 112 means two parts with the
   * first reused as the third. Defaults to 168.
   */
  private int keySize = 168;
  private static final String[] strings;

  public DESedeKeyGenerator() {
    // Construction fails with a SecurityException unless IBMJCE authorizes this class.
    if (!IBMJCE.isClassAuthorized(getClass()))
      throw new SecurityException(strings[2]);
  }

  protected void engineInit(java.security.SecureRandom random) {
    this.random = random;
  }

  protected void engineInit(AlgorithmParameterSpec params,
                            java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    throw new InvalidAlgorithmParameterException(strings[3]);
  }

  protected void engineInit(int keysize, java.security.SecureRandom random) {
    // Only 112 and 168 are accepted; any other size throws and leaves the earlier size and random
    // untouched.
    if (keysize == 112 || keysize == 168) {
      keySize = keysize;
      engineInit(random);
    } else
      throw new InvalidParameterException(strings[1]);
  }

  protected SecretKey engineGenerateKey() {
    SecretKey key = null;

    if (random == null) {
      // No SecureRandom object was supplied.
      try {
        // Prefers the algorithm named by strings[0] and falls back to the platform default
        // SecureRandom if that algorithm is unavailable.
        random = java.security.SecureRandom.getInstance(strings[0]);
      }
      catch (NoSuchAlgorithmException e) {
        random = new java.security.SecureRandom();
      }      
    }

    byte[] rawKey = null;
    if (keySize == 168) {
      rawKey = new byte[24];

      random.nextBytes(rawKey);
      // Each call fixes the parity of the 8 bytes starting at the given offset, one call per DES
      // part.
      DESKeyGenerator.setParityBit(rawKey, 0);
      DESKeyGenerator.setParityBit(rawKey, 8);
      DESKeyGenerator.setParityBit(rawKey, 16);
    } else {
      // 112 bit key require a bit of fiddling
      rawKey = new byte[16];

      random.nextBytes(rawKey);
      DESKeyGenerator.setParityBit(rawKey, 0);
      DESKeyGenerator.setParityBit(rawKey, 8);

      // Both branches hand DESedeKey a 24-byte array, so the 16 random bytes are laid out as K1 K2
      // K1: bytes 0-15 go to 0-15, then bytes 0-7 are copied again to 16-23.
      byte[] temp = new byte[24];
      System.arraycopy(rawKey, 0, temp, 0, rawKey.length);
      System.arraycopy(rawKey, 0, temp, 16, 8); 

      // The 16-byte buffer is wiped before the reference is replaced.
      Arrays.fill(rawKey, (byte) 0);
      rawKey = temp;
    }
    
    try {
      key = new DESedeKey(rawKey);
    }
    catch (InvalidKeyException e) {
      // This should never happen. We're generating the key
      // so we know of course that it's OK.
      throw new RuntimeException(e.getMessage());
    }

    // Wipes the local key buffer once the key object has been built.
    Arrays.fill(rawKey, (byte) 0);

    return key;
  }

  // Decodes the class's string table.
  static {
    final String[] values = new String[4];
    String[] temp = values;
    int n = 0;
    String s = "";
    int which = -1;
    while (true) {
      int x = which;
      char[] c = s.toCharArray();
      for (int j = 0, i = j, n2 = c.length; (n2 = n2) > j; i = ++j)
        c[i] = (char) (c[i] ^ ((i %= 5) == 0 ? 30 : i == 1 ? 104 : i == 2 ? 34 : i == 3 ? 14 : 46));
      s = new String(c).intern();
      switch (x) {
        default: temp[n] = s; temp = values; n = 1; s = ""; which = 0; continue;
        case 0: temp[n] = s; temp = values; n = 2; s = ""; which = 1; continue;
        case 1: temp[n] = s; temp = values; n = 3; s = ""; which = 2; continue;
        case 2: temp[n] = s; strings = values; break;
      }
      break;
    }
  }
}
