/*
 * Performs elliptic-curve Diffie-Hellman key agreement behind the JCE KeyAgreementSpi interface.
 * engineInit takes an EC private key, optionally with explicit or named-curve parameters, and
 * fixes the curve, generator, order, cofactor and private scalar. engineDoPhase checks a peer EC
 * public key against those parameters, validates it and records its point. The
 * engineGenerateSecret variants then multiply that point by the private scalar and return the x
 * coordinate at field width: as raw bytes, copied into a caller's buffer, or wrapped as a
 * SecretKey chosen by algorithm name. The secretReady flag links the steps: doPhase sets it and
 * each secret generation clears it, so a phase yields one secret.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.KeyUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class ECDHKeyAgreement extends KeyAgreementSpi implements CipherMarker
{

  /**
   * Domain parameters start unset and are reset by each engineInit; engineDoPhase refuses to run
   * while curve, generator or order is still null.
   */
  private EllipticCurve curve = null;
  private ECPoint generator = null;
  private BigInteger order = null;
  /**
   * Defaults to 1 after a reset; engineDoPhase compares it with the peer cofactor even when the
   * peer parameters leave other fields null.
   */
  private int cofactor = 1;
  /**
   * Private scalar taken from the key in engineInit and used by engineGenerateSecret to multiply
   * the peer point.
   */
  private BigInteger privateS;
  private ECPoint peerPublicPoint;
  private ECParameterSpec ecParams;
  /**
   * Set only by a successful engineDoPhase and cleared by engineInit and by every secret
   * generation, so a second generate without a new phase throws IllegalStateException.
   */
  private boolean secretReady = false;

  public ECDHKeyAgreement()
  {
    // Construction fails with SecurityException when the provider's class authorization check
    // rejects this class.
    if (!IBMJCE.isClassAuthorized(getClass()))
      throw new SecurityException(stringTable[0]);
  }

  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException
  {
    if (!(key instanceof java.security.interfaces.ECPublicKey))
      throw new InvalidKeyException(stringTable[3]);

    java.security.interfaces.ECPublicKey peerPublicKey = (java.security.interfaces.ECPublicKey) key;

    // A missing curve, generator or order means engineInit has not completed successfully.
    if (curve == null || generator == null || order == null)
      throw new IllegalStateException(stringTable[2]);

    EllipticCurve peerCurve = peerPublicKey.getParams().getCurve();
    ECPoint peerGen = peerPublicKey.getParams().getGenerator();
    BigInteger peerOrder = peerPublicKey.getParams().getOrder();
    int peerCofactor = peerPublicKey.getParams().getCofactor();

    if (peerCurve != null && !curve.equals(peerCurve))
      throw new InvalidKeyException(stringTable[4]);
    if (peerGen != null && !generator.equals(peerGen))
      throw new InvalidKeyException(stringTable[4]);
    if (peerOrder != null && !order.equals(peerOrder))
      throw new InvalidKeyException(stringTable[4]);
    // The cofactor is compared unconditionally, because an int field has no null state to skip.
    if (cofactor != peerCofactor)
      throw new InvalidKeyException(stringTable[4]);

    //validate the peer's public key.
    KeyUtil.validate(peerPublicKey);
    peerPublicPoint = peerPublicKey.getW();
    secretReady = true;
    // For a non-final phase the secret's x coordinate becomes a new scalar s, and s·G is returned
    // as a public key to pass to the next phase. Computing it consumes secretReady, so a later
    // generate call needs a further phase.
    if (!lastPhase)
    {
      byte[] tempSecret = engineGenerateSecret();

      BigInteger s = new BigInteger(1, tempSecret);

      ECPublicKey tempKey = null;
      try
      {
        tempKey = new ECPublicKey(ECUtils.scalarMultiply(s, generator, curve), new ECParameterSpec(curve, generator, order, cofactor));
      }
      catch (InvalidParameterSpecException ipse)
      {
        // A failure to build the parameter spec is reported as a key error, because engineDoPhase
        // may only throw InvalidKeyException or IllegalStateException.
        throw new InvalidKeyException(stringTable[1]);
      }
      return tempKey;
    }
    else
      return null;
  }

  /**
   * Returns the x coordinate of the shared point, left-padded with zeros to the byte length of the field.
   */

  protected byte[] engineGenerateSecret() throws IllegalStateException
  {
    if (!secretReady)
    {
      throw new IllegalStateException(stringTable[19]);
    }

    // Cleared before the multiplication, so the flag is already spent if the computation throws.
    secretReady = false;

    ECPoint sharedPoint = ECUtils.scalarMultiply(privateS, peerPublicPoint, curve);

    BigInteger z = sharedPoint.getAffineX();

    byte[] zBytes = z.toByteArray();

    // For a positive value whose bit length is a multiple of 8, toByteArray adds a leading zero
    // sign byte. Example: x with 256 bits gives 33 bytes, trimmed here to 32. A zero x has bit
    // length 0, so its single byte is trimmed away and the padding below rebuilds the width.
    if (z.bitLength() % 8 == 0)
    {
      byte[] tempZ = new byte[zBytes.length - 1];
      System.arraycopy(zBytes, 1, tempZ, 0, tempZ.length);

      // drop the sign byte.
      zBytes = tempZ;
    }

    // number of octets needed for a field element.
    int outputLen = (curve.getField().getFieldSize() + 7) / 8;

    // prefix with zeroes if needed
    if (zBytes.length < outputLen)
    {
      // Example: on a 521-bit field outputLen is (521+7)/8 = 66; an x of 60 bytes is copied to
      // offset 6, leaving six leading zeros.
      byte[] tempZ = new byte[outputLen];
      for (int i = 0; i < outputLen - zBytes.length; i++)
        tempZ[i] = 0;
      System.arraycopy(zBytes, 0, tempZ, outputLen - zBytes.length, zBytes.length);

      // The first octets have to be zeroes, so return the large array.
      if ((new BigInteger(zBytes)).compareTo(new BigInteger(tempZ)) == 0)
      {
        return tempZ;
      }
      else
      {
        return tempZ;
      }
    }
    else
    {
      return zBytes;
    }
  }

  /**
   * Derives a SecretKey from a fresh secret. Each name match below is case-insensitive except the
   * last, which must match exactly. The secret is computed before the name is checked, so an
   * unsupported name still consumes secretReady.
   */
  protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException,
    NoSuchAlgorithmException, InvalidKeyException
  {
    if (algorithm == null)
      throw new NoSuchAlgorithmException(stringTable[10]);

    byte[] tempSecret = engineGenerateSecret();

    // The whole secret becomes a DESKey; the DESKey class decides how much of it is used.
    if (algorithm.equalsIgnoreCase(stringTable[9]))
      return new DESKey(tempSecret);

    if (algorithm.equalsIgnoreCase(stringTable[13]) || algorithm.equalsIgnoreCase(stringTable[8]))
    {
      return new DESedeKey(tempSecret);
    }
    else if (algorithm.equalsIgnoreCase(stringTable[11]))
    {
      // Keys for this name are limited to the first 56 bytes of the secret; shorter secrets are
      // used whole.
      if (tempSecret.length >= 56)
      {
        // trim
        return new SecretKeySpec(tempSecret, 0, 56, stringTable[11]);
      }
      else
      {
        return new SecretKeySpec(tempSecret, 0, tempSecret.length, stringTable[11]);
      }
    }
    else if (algorithm.equalsIgnoreCase(stringTable[7]))
    {
      int keyLen = tempSecret.length;
      SecretKeySpec keySpec = null;
      // Scans the AES key sizes from the last entry toward the first and takes the first size that
      // fits within the secret, using that many leading bytes. A secret shorter than every entry
      // falls through to the InvalidKeyException.
      for (int i = AesKeySizes.AES_KEYSIZES.length - 1; keySpec == null && i >= 0; i--)
      {
        if (keyLen >= AesKeySizes.AES_KEYSIZES[i])
        {
          keyLen = AesKeySizes.AES_KEYSIZES[i];
          return new SecretKeySpec(tempSecret, 0, keyLen, stringTable[7]);
        }
      }

      if (keySpec == null)
        throw new InvalidKeyException(stringTable[6]);
    }
    else if (algorithm.equals(stringTable[5]))
    {
      // The full secret is wrapped with no trimming.
      return new SecretKeySpec(tempSecret, stringTable[5]);
    }
    else
    {
      throw new NoSuchAlgorithmException(stringTable[12] + algorithm);

    }
    return null;

  }

  /**
   * Copies the secret into the caller's array at offset and returns its length. The early
   * secretReady check keeps a call with no prior phase from reaching the multiplication.
   */
  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException
  {
    if (!secretReady)
    {
      throw new IllegalStateException(stringTable[19]);
    }
    if (sharedSecret == null)
    {
      throw new ShortBufferException(stringTable[18]);
    }

    byte[] tempSecret = engineGenerateSecret();
    // The secret has already been computed and the flag cleared, so it is restored here. A retry
    // with a larger buffer recomputes the same value.
    if (sharedSecret.length - offset < tempSecret.length)
    {
      secretReady = true; // keep the secret for a call with a larger buffer
      throw new ShortBufferException(stringTable[18]);
    }
    System.arraycopy(tempSecret, 0, sharedSecret, offset, tempSecret.length);
    return tempSecret.length;
  }

  /**
   * Delegates with no parameters. A null spec never meets the type check in the three-argument
   * form, so the empty catch only covers a named-curve lookup that this path does not perform.
   */
  protected void engineInit(Key key, java.security.SecureRandom random) throws InvalidKeyException
  {
    try
    {
      engineInit(key, null, random);
    }
    catch (InvalidAlgorithmParameterException iape)
    {
    }
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Resets all agreement state first, so a failed init leaves the object uninitialized rather
    // than holding the previous key.
    secretReady = false;
    curve = null;
    generator = null;
    order = null;
    cofactor = 1;

    if (params != null && !(params instanceof ECParameterSpec) && !(params instanceof ECGenParameterSpec))
      throw new InvalidAlgorithmParameterException(stringTable[15]);
    else if (params instanceof ECGenParameterSpec)
    {
      // A named-curve spec is resolved to explicit parameters; an unknown name is rejected.
      ECParameterSpec ecParams = ECNamedCurve.getECParameterSpec(((ECGenParameterSpec) params).getName());
      if (ecParams == null)
        throw new InvalidAlgorithmParameterException(stringTable[17]);
      params = ecParams;
    }

    if (!(key instanceof java.security.interfaces.ECPrivateKey))
      throw new InvalidKeyException(stringTable[14]);

    java.security.interfaces.ECPrivateKey privateKey = (java.security.interfaces.ECPrivateKey) key;

    // Parameters supplied by the caller are held only long enough to check them against the key's
    // own parameters.
    if (params != null)
    {
      curve = ((ECParameterSpec) params).getCurve();
      generator = ((ECParameterSpec) params).getGenerator();
      order = ((ECParameterSpec) params).getOrder();
      cofactor = ((ECParameterSpec) params).getCofactor();
    }

    EllipticCurve keyCurve = privateKey.getParams().getCurve();
    ECPoint keyGen = privateKey.getParams().getGenerator();
    BigInteger keyOrder = privateKey.getParams().getOrder();
    int keyCofactor = privateKey.getParams().getCofactor();

    // Each comparison runs only when both sides have the value, so either source alone may supply
    // a given field.
    if (curve != null && keyCurve != null && ! curve.equals(keyCurve))
      throw new InvalidKeyException(stringTable[4]);

    else if (generator != null && keyGen != null && !generator.equals(keyGen))
      throw new InvalidKeyException(stringTable[4]);

    else if (order != null && keyOrder != null && !order.equals(keyOrder))
      throw new InvalidKeyException(stringTable[4]);

    // the cofactor is only compared when parameters were supplied.
    else if (params != null && cofactor != keyCofactor)
      throw new InvalidKeyException(stringTable[4]);

    else if ((curve == null && keyCurve == null) || (generator == null && keyGen == null) || (order == null && keyOrder == null))
      throw new InvalidKeyException(stringTable[16]);

    // Whatever the caller passed, the stored parameters are always the key's own.
    curve = keyCurve;
    generator = keyGen;
    order = keyOrder;
    cofactor = keyCofactor;
    privateS = privateKey.getS();
  }

    private static final String[] stringTable;
    /**
     * Builds the 20-entry message table used by every exception above. Each loop pass takes the
     * string in s1 and XORs each character with a key picked by its position modulo 5. It interns
     * the result and stores it at index j. The state k then selects the next index and the next
     * source string.
     */
    static
    {
        String[] strings = new String[20];
        String[] as1 = strings;
        int j = 0;
        String s1 = "";
        int k = -1;
        decode:
        do
        {
            char ac[] = s1.toCharArray();
            int l = ac.length;
            // The (l = l) assignment has no effect; the loop simply runs once per character.
            for(int j1 = 0; (l = l) > j1; j1++)
            {
                char c = ac[j1];
                int i1;
                switch(j1 % 5)
                {
                default:
                    i1 = 126;
                    break;

                case 0:
                    i1 = 126;
                    break;

                case 1:
                    i1 = 65;
                    break;

                case 2:
                    i1 = 89;
                    break;

                case 3:
                    i1 = 100;
                    break;
                }
                ac[j1] = (char)(c ^ i1);
            }

            String s = (new String(ac)).intern();
            l = ac.length;
            // k starts at -1, so the first pass takes the default branch and stores index 0. Each
            // case k stores index k+1 and advances. Case 18 stores index 19, publishes the array
            // and leaves the loop, so each index from 0 to 19 is written once.
            switch(k)
            {
            case 0:
                as1[j] = s;
                as1 = strings;
                j = 2;
                s1 = "";
                k = 1;
                break;

            case 1:
                as1[j] = s;
                as1 = strings;
                j = 3;
                s1 = "";
                k = 2;
                break;

            case 2:
                as1[j] = s;
                as1 = strings;
                j = 4;
                s1 = "";
                k = 3;
                break;

            case 3:
                as1[j] = s;
                as1 = strings;
                j = 5;
                s1 = "";
                k = 4;
                break;

            case 4:
                as1[j] = s;
                as1 = strings;
                j = 6;
                s1 = "";
                k = 5;
                break;

            case 5:
                as1[j] = s;
                as1 = strings;
                j = 7;
                s1 = "";
                k = 6;
                break;

            case 6:
                as1[j] = s;
                as1 = strings;
                j = 8;
                s1 = "";
                k = 7;
                break;

            case 7:
                as1[j] = s;
                as1 = strings;
                j = 9;
                s1 = "";
                k = 8;
                break;

            case 8:
                as1[j] = s;
                as1 = strings;
                j = 10;
                s1 = "";
                k = 9;
                break;

            case 9:
                as1[j] = s;
                as1 = strings;
                j = 11;
                s1 = "";
                k = 10;
                break;

            case 10:
                as1[j] = s;
                as1 = strings;
                j = 12;
                s1 = "";
                k = 11;
                break;

            case 11:
                as1[j] = s;
                as1 = strings;
                j = 13;
                s1 = "";
                k = 12;
                break;

            case 12:
                as1[j] = s;
                as1 = strings;
                j = 14;
                s1 = "";
                k = 13;
                break;

            case 13:
                as1[j] = s;
                as1 = strings;
                j = 15;
                s1 = "";
                k = 14;
                break;

            case 14:
                as1[j] = s;
                as1 = strings;
                j = 16;
                s1 = "";
                k = 15;
                break;

            case 15:
                as1[j] = s;
                as1 = strings;
                j = 17;
                s1 = "";
                k = 16;
                break;

            case 16:
                as1[j] = s;
                as1 = strings;
                j = 18;
                s1 = "";
                k = 17;
                break;

            case 17:
                as1[j] = s;
                as1 = strings;
                j = 19;
                s1 = "";
                k = 18;
                break;

            case 18:
                as1[j] = s;
                stringTable = strings;
                break decode;

            default:
                as1[j] = s;
                as1 = strings;
                j = 1;
                s1 = "";
                k = 0;
                break;
            }
        } while(true);
    }
}
