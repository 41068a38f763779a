/*
 * Performs Diffie-Hellman key agreement. engineInit takes the local DH private key, checks it
 * against any explicit DHParameterSpec, and keeps p, g and the private value x. engineDoPhase
 * checks the peer public key's parameters against p and g, validates the key, stores its y and
 * marks the agreement started. The engineGenerateSecret forms compute y^x mod p padded to the byte
 * length of p. They return it raw, copy it into a caller's buffer or shape it into a key for a
 * named algorithm. Each secret generation clears the started flag, so another doPhase is needed
 * before the next secret.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.KeyUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DHKeyAgreement extends KeyAgreementSpi
implements CipherMarker {

  /**
   * Set by engineDoPhase and cleared by each secret generation, so one doPhase yields at most one
   * secret.
   */
  private boolean started = false;
  private BigInteger p = null;
  private BigInteger g = null;
  /**
   * x is the local private value from the init key; y is the peer's public value from the last
   * doPhase.
   */
  private BigInteger x, y;
  private static final String[] strings;

  public DHKeyAgreement() {
    // Construction fails with a SecurityException unless IBMJCE authorizes this class.
    if (!IBMJCE.isClassAuthorized(getClass()))
      throw new SecurityException(strings[2]);
  }

  protected void engineInit(Key key, java.security.SecureRandom random)
  throws InvalidKeyException {
    try {
      engineInit(key, null, random);
    }
    catch (InvalidAlgorithmParameterException e) {
      // Can't happen
    }
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params,
                            java.security.SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    // State is reset first, so after a failed init p or g stays null and doPhase throws
    // IllegalStateException.
    started = false;
    p = null;
    g = null;

    if (params != null && !(params instanceof DHParameterSpec))
      throw new InvalidAlgorithmParameterException(strings[4]);

    if (!(key instanceof javax.crypto.interfaces.DHPrivateKey))
      throw new InvalidKeyException(strings[6]);

    javax.crypto.interfaces.DHPrivateKey myKey = (javax.crypto.interfaces.DHPrivateKey) key;

    if (params != null) {
      p = ((DHParameterSpec) params).getP();
      g = ((DHParameterSpec) params).getG();
    }

    BigInteger pKey = myKey.getParams().getP();
    BigInteger gKey = myKey.getParams().getG();

    // Check for compatible parameters
    if (p != null && pKey != null)
      if (!p.equals(pKey))
        throw new InvalidKeyException(strings[3]);
    if (g != null && gKey != null)
      if (!g.equals(gKey))
        throw new InvalidKeyException(strings[3]);

    // If either of p or g isn't set, this isn't an initialized key
    if ((p == null && pKey == null) || (g == null && gKey == null))
      throw new InvalidKeyException(strings[5]);

    // Set local parameters, keeping the explicit ones the key lacks
    if (pKey != null)
      p = pKey;
    if (gKey != null)
      g = gKey;
    x = myKey.getX();
  }

  protected Key engineDoPhase(Key key, boolean lastPhase)
    throws InvalidKeyException, IllegalStateException {
    if (!(key instanceof javax.crypto.interfaces.DHPublicKey))
      throw new InvalidKeyException(DHKeyAgreement.strings[7]);

    javax.crypto.interfaces.DHPublicKey peerKey = (javax.crypto.interfaces.DHPublicKey) key;

    // Without a successful engineInit, p and g are null and doPhase refuses to run.
    if (p == null || g == null)
      throw new IllegalStateException(DHKeyAgreement.strings[8]);

    // Peer parameters that are present must equal the ones from init; absent ones are accepted.
    BigInteger pKey = peerKey.getParams().getP();
    BigInteger gKey = peerKey.getParams().getG();

    // Check for compatible parameters
    if (pKey != null)
      if (!p.equals(pKey))
        throw new InvalidKeyException(DHKeyAgreement.strings[3]);
    if (gKey != null)
      if (!g.equals(gKey))
        throw new InvalidKeyException(DHKeyAgreement.strings[3]);

    // The peer key passes through KeyUtil.validate before its y is stored and used in the
    // exponentiation.
    KeyUtil.validate(peerKey);
    y = peerKey.getY();
    started = true;

    // For an intermediate phase, the secret computed so far is returned as a new DH public key
    // with the same p and g. Computing it also clears started.
    if (!lastPhase) {
      byte [] sec = engineGenerateSecret();
      return new DHPublicKey(new BigInteger(1, sec), p, g);
    }

    return null;
  }

  protected byte[] engineGenerateSecret()
    throws IllegalStateException {
    if (!started)
      throw new IllegalStateException(strings[0]);
    started = false;

    BigInteger prime = p;
    // size is the byte length of p, rounded up: a 2048-bit p gives (2048+7)>>>3 = 256.
    int size = (prime.bitLength() + 7) >>> 3;
    // BigInteger.toByteArray gives a minimal two's-complement form. The result can be shorter than
    // size when the top bytes are zero, or one byte longer when a 0x00 sign byte is prepended.
    byte[] rawSecret = y.modPow(x, prime).toByteArray();

    if (rawSecret.length == size) {
      return rawSecret;
    } else {
      byte[] result = new byte[size];
      // Shorter results are left-padded with zeros; for example, a 254-byte value with size 256 is
      // copied to offsets 2 to 255.
      if (rawSecret.length < size) {
        System.arraycopy(rawSecret, 0, result, size - rawSecret.length,
                         rawSecret.length);
      } else if ((rawSecret.length == size+1) && (rawSecret[0] == 0)) {
        // A single leading zero sign byte is dropped; any other length is reported as a
        // ProviderException.
        System.arraycopy(rawSecret, 1, result, 0, size);
      } else {
        throw new ProviderException(strings[1]);
      }
      return result;
    }
  }

  protected int engineGenerateSecret(byte[] sharedSecret, int offset)
  throws IllegalStateException, ShortBufferException {
    if (!started) throw new IllegalStateException(strings[0]);
    // A null buffer is checked before the secret is computed, so started is still set when this
    // throws.
    if (sharedSecret == null) throw new ShortBufferException(strings[18]);

    byte [] sec = engineGenerateSecret();
    // The call above already cleared started, so it is restored here to let the caller retry with
    // a larger buffer.
    if ((sharedSecret.length - offset) < sec.length) {
      started = true;   // set to started again!
      throw new ShortBufferException(strings[19]);
    }
    System.arraycopy(sec, 0, sharedSecret, offset, sec.length);
    // Returns the number of bytes written, which is the byte length of p.
    return sec.length;
  }

  protected SecretKey engineGenerateSecret(String algorithm)
  throws IllegalStateException,
         NoSuchAlgorithmException,
         InvalidKeyException {
    if (algorithm == null)
      throw new NoSuchAlgorithmException(strings[16]);

    // The secret is computed once and then shaped by algorithm name. The comparison ignores case
    // except for strings[11], which must match exactly.
    byte [] sec = engineGenerateSecret();
    // DESKey and DESedeKey are handed the whole secret array.
    if (algorithm.equalsIgnoreCase(strings[15]))
      return new DESKey(sec);
    else
      if (algorithm.equalsIgnoreCase(strings[10]) ||
          algorithm.equalsIgnoreCase(strings[14]))
        return new DESedeKey(sec);
    else
      if (algorithm.equalsIgnoreCase(strings[17])) {
        byte [] hmacKey = null;

        // Keys of this algorithm take at most the first 56 bytes of the secret; a shorter secret
        // is used whole.
        int maxKeySize = (sec.length >= 56 ? 56 : sec.length);
        hmacKey = new byte[maxKeySize];
        System.arraycopy(sec, 0, hmacKey, 0, maxKeySize);
        return new SecretKeySpec(hmacKey, strings[17]);
      }
      else
      if (algorithm.equalsIgnoreCase(strings[13])) {
        byte[] aesKey = null;

        // The loop walks AesKeySizes.AES_KEYSIZES from its last entry downward. It takes the first
        // size not larger than the secret, uses that many leading bytes, and stops once a spec is
        // built.
        int maxKeySize = sec.length;
        SecretKeySpec aesKeySpec = null;

        // Downsize the key size to a legal
        // AES key value, punting if none can be found
        for (int i = AesKeySizes.AES_KEYSIZES.length-1;
             aesKeySpec == null && i >= 0;
             i--) {
          if (maxKeySize >= AesKeySizes.AES_KEYSIZES[i]) {
            maxKeySize = AesKeySizes.AES_KEYSIZES[i];
            aesKey = new byte[maxKeySize];
            System.arraycopy(sec, 0, aesKey, 0, maxKeySize);
            aesKeySpec = new SecretKeySpec(aesKey, strings[13]);
          }
        }

        // Reached only when the secret is shorter than every listed AES size.
        if (aesKeySpec == null) {
          // Nothing found, throw an exception.

          throw new InvalidKeyException(strings[12]);
        }
        return aesKeySpec;
      }
      else
      if (algorithm.equals(strings[11])) {
        // For this name, leading zero bytes of the secret are removed by KeyUtil.trimZeroes before
        // it is wrapped.
        return new SecretKeySpec(KeyUtil.trimZeroes(sec), strings[11]);
      }
      else
        throw new NoSuchAlgorithmException(strings[9] + algorithm);
  }

  // Decodes the class's string table.
  static {
    final String[] values = new String[20];
    String[] temp = values;
    int n = 0;
    String s = "";
    int which = -1;
    while (true) {
      int x = which;
      char[] c = s.toCharArray();
      for (int j = 0, i = j, n2 = c.length; (n2 = n2) > j; i = ++j)
        c[i] = (char) (c[i] ^ ((i %= 5) == 0 ? 33 : i == 1 ? 99 : i == 2 ? 127 : i == 3 ? 37 : 106));
      s = new String(c).intern();
      switch (x) {
        default: temp[n] = s; temp = values; n = 1; s = ""; which = 0; continue;
        case 0: temp[n] = s; temp = values; n = 2; s = ""; which = 1; continue;
        case 1: temp[n] = s; temp = values; n = 3; s = ""; which = 2; continue;
        case 2: temp[n] = s; temp = values; n = 4; s = ""; which = 3; continue;
        case 3: temp[n] = s; temp = values; n = 5; s = ""; which = 4; continue;
        case 4: temp[n] = s; temp = values; n = 6; s = ""; which = 5; continue;
        case 5: temp[n] = s; temp = values; n = 7; s = ""; which = 6; continue;
        case 6: temp[n] = s; temp = values; n = 8; s = ""; which = 7; continue;
        case 7: temp[n] = s; temp = values; n = 9; s = ""; which = 8; continue;
        case 8: temp[n] = s; temp = values; n = 10; s = ""; which = 9; continue;
        case 9: temp[n] = s; temp = values; n = 11; s = ""; which = 10; continue;
        case 10: temp[n] = s; temp = values; n = 12; s = ""; which = 11; continue;
        case 11: temp[n] = s; temp = values; n = 13; s = ""; which = 12; continue;
        case 12: temp[n] = s; temp = values; n = 14; s = ""; which = 13; continue;
        case 13: temp[n] = s; temp = values; n = 15; s = ""; which = 14; continue;
        case 14: temp[n] = s; temp = values; n = 16; s = ""; which = 15; continue;
        case 15: temp[n] = s; temp = values; n = 17; s = ""; which = 16; continue;
        case 16: temp[n] = s; temp = values; n = 18; s = ""; which = 17; continue;
        case 17: temp[n] = s; temp = values; n = 19; s = ""; which = 18; continue;
        case 18: temp[n] = s; strings = values; break;
      }
      break;
    }
  }
}
