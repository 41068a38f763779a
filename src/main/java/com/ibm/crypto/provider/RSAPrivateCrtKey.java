/*
 * Builds and parses an RSA private key in CRT form as a PKCS#8 key, whose inner key bytes hold a
 * DER sequence of nine integers: version, n, e, d, p, q, dP, dQ and qInv. The component
 * constructor treats any zero argument as absent and derives absent values from p, q and e in
 * fillMissingComponents, which also makes p the larger prime. It then checks the key length,
 * DER-encodes the sequence into key and calls the inherited encode. The byte-array constructor
 * calls decode instead, and parseKeyBits reads the nine integers back out of key.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPrivateCrtKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateCrtKey, Serializable
{
  static final long serialVersionUID = 4979297236007557055L;

  /**
   * Stays zero for keys built from components; parseKeyBits overwrites it with the decoded value.
   */
  private BigInteger version = BigInteger.ZERO;

  private BigInteger modulus;

  private BigInteger publicExponent;

  private BigInteger privateExponent;

  private BigInteger primeP;

  private BigInteger primeQ;

  private BigInteger primeExponentP;

  private BigInteger primeExponentQ;

  private BigInteger crtCoefficient;

  public RSAPrivateCrtKey(BigInteger modulus,
                          BigInteger privateExponent,
                          BigInteger publicExponent,
                          BigInteger primeP,
                          BigInteger primeQ,
                          BigInteger primeExponentP,
                          BigInteger primeExponentQ,
                          BigInteger crtCoefficient)
    throws InvalidKeyException
  {
    // The algorithm identifier is set before encode runs at the end of this constructor.
    this.algid = new AlgIdRSA();

    // A zero value becomes null, which marks that component as absent so that
    // fillMissingComponents derives it; for example, passing a zero modulus with p=13 and q=11
    // yields n=143.
    byte[] m = modulus.compareTo(BigInteger.ZERO)==0 ? null : modulus.toByteArray();
    byte[] pe = privateExponent.compareTo(BigInteger.ZERO)==0 ? null : privateExponent.toByteArray();
    byte[] u = publicExponent.compareTo(BigInteger.ZERO)==0 ? null : publicExponent.toByteArray();
    byte[] p = primeP.compareTo(BigInteger.ZERO)==0 ? null : primeP.toByteArray();
    byte[] q = primeQ.compareTo(BigInteger.ZERO)==0 ? null : primeQ.toByteArray();
    byte[] pec = primeExponentP.compareTo(BigInteger.ZERO)==0 ? null : primeExponentP.toByteArray();
    byte[] qec = primeExponentQ.compareTo(BigInteger.ZERO)==0 ? null : primeExponentQ.toByteArray();
    byte[] cc = crtCoefficient.compareTo(BigInteger.ZERO)==0 ? null : crtCoefficient.toByteArray();

    // The slot order differs from the DER order: slot 1 is the private exponent and slot 2 the
    // public exponent.
    byte[][] data = new byte[][]{m,pe,u,p,q,pec,qec,cc};

    try {
      // Any exception is rethrown as InvalidKeyException. This includes a NullPointerException
      // when p, q or a needed e is absent, and an ArithmeticException when e has no inverse modulo
      // phi.
      fillMissingComponents(data);
    } catch (Exception e) {
      throw new InvalidKeyException(decodedStrings[0] + e.getMessage());
    }

    // The signed constructor reads the two's-complement bytes produced by BigInteger.toByteArray,
    // so each value round-trips unchanged.
    this.modulus = new BigInteger(data[0]);
    this.privateExponent = new BigInteger(data[1]);
    this.publicExponent = new BigInteger(data[2]);
    this.primeP = new BigInteger(data[3]);
    this.primeQ = new BigInteger(data[4]);
    this.primeExponentP = new BigInteger(data[5]);
    this.primeExponentQ = new BigInteger(data[6]);
    this.crtCoefficient = new BigInteger(data[7]);

    // Runs after the swap and derivation, so it sees the final modulus and public exponent; a
    // rejection propagates out of the constructor.
    RSAKeyFactory.checkKeyLength(this.modulus.bitLength(),
                                  this.publicExponent);

    try {
      // The order matches the PKCS#1 RSAPrivateKey sequence, with the version first.
      DerValue der[] = new DerValue[9];
      der[0] = new DerValue(DerValue.tag_Integer, this.version.toByteArray());
      der[1] = new DerValue(DerValue.tag_Integer, this.modulus.toByteArray());
      der[2] = new DerValue(DerValue.tag_Integer, this.publicExponent.toByteArray());
      der[3] = new DerValue(DerValue.tag_Integer, this.privateExponent.toByteArray());
      der[4] = new DerValue(DerValue.tag_Integer, this.primeP.toByteArray());
      der[5] = new DerValue(DerValue.tag_Integer, this.primeQ.toByteArray());
      der[6] = new DerValue(DerValue.tag_Integer, this.primeExponentP.toByteArray());
      der[7] = new DerValue(DerValue.tag_Integer, this.primeExponentQ.toByteArray());
      der[8] = new DerValue(DerValue.tag_Integer, this.crtCoefficient.toByteArray());

      DerOutputStream key = new DerOutputStream();
      key.putSequence(der);
      this.key = key.toByteArray();

      encode();
    } catch (IOException e) {
      throw new InvalidKeyException(decodedStrings[1] + e.getMessage());
    }
  }

  /**
   * An IOException from decoding or checking becomes an InvalidKeyException carrying the same
   * message.
   */
  public RSAPrivateCrtKey(byte[] pki)
    throws InvalidKeyException
  {
    try {
      decode(pki);
      RSAKeyFactory.checkKeyLength(this.modulus.bitLength(),
                                    this.publicExponent);
    } catch (IOException e) {
      throw new InvalidKeyException(e.getMessage());
    } // end of try-catch
  }


  /**
   * BigInteger is immutable, so these getters return the stored fields directly.
   */
  public BigInteger getModulus()
  {
    return modulus;
  }


  public BigInteger getPrivateExponent()
  {
    return privateExponent;
  }


  public BigInteger getPublicExponent()
  {
    return publicExponent;
  }


  public BigInteger getPrimeP()
  {
    return primeP;
  }


  public BigInteger getPrimeQ()
  {
    return primeQ;
  }


  public BigInteger getPrimeExponentP()
  {
    return primeExponentP;
  }


  public BigInteger getPrimeExponentQ()
  {
    return primeExponentQ;
  }


  public BigInteger getCrtCoefficient()
  {
    return crtCoefficient;
  }


  protected void parseKeyBits()
    throws IOException
  {
    try {
      // Each getData().getInteger() call consumes the next integer from the sequence contents, so
      // these reads must stay in DER order.
      DerValue der = new DerValue(this.key);

      version = (der.getData()).getInteger();
      modulus = (der.getData()).getInteger();
      publicExponent = (der.getData()).getInteger();
      privateExponent = (der.getData()).getInteger();
      primeP = (der.getData()).getInteger();
      primeQ = (der.getData()).getInteger();
      primeExponentP = (der.getData()).getInteger();
      primeExponentQ = (der.getData()).getInteger();
      crtCoefficient = (der.getData()).getInteger();

      // Extra bytes after the ninth integer are rejected rather than ignored.
      if (der.getData().available()!=0)
        throw new IOException(decodedStrings[2]);
    } catch (Exception e) {
      // Every failure, including a missing or mistyped integer, is reported as an IOException.
      throw new IOException(decodedStrings[3] + e.getMessage());
    } // end of try-catch
  }

  /**
   * Completes the eight slots in place, in the order n, d, e, p, q, dP, dQ, qInv. The primes p and
   * q must be present, and e must be present when d is absent. Derived values follow one another:
   * qInv = q^-1 mod p, n = p*q, d = e^-1 mod (p-1)(q-1), dP = d mod (p-1) and dQ = d mod (q-1).
   */
  private static void fillMissingComponents(byte[][] components)
  {
    BigInteger[] bigs = new BigInteger[8];
    for (int i=0; i<8; i++) {
      // Non-null slots are read as unsigned magnitudes.
      if (components[i]!=null)
        bigs[i] = new BigInteger(1, components[i]);
    } // end of for (int i=0; i<8; i++)

    // we need to swap p <-> q and dP <-> dQ if p < q
    if (bigs[3].compareTo(bigs[4])<0) {
      // For p=11 and q=13, this step gives p=13 and q=11, and swaps dP with dQ to match.
      BigInteger tmp = bigs[3];
      bigs[3] = bigs[4];
      bigs[4] = tmp;

      tmp = bigs[5];
      bigs[5] = bigs[6];
      bigs[6] = tmp;

      // we must recompute qInv
      bigs[7] = null;
    } // end of if (p < q)

    // compute qInv ?
    if (bigs[7]==null)
      bigs[7] = bigs[4].modInverse(bigs[3]);

    // compute the remaining missing values
    // compute n ?
    if (bigs[0]==null)
      bigs[0] = bigs[3].multiply(bigs[4]);

    // compute d ? (we need e and p, q for this)
    if (bigs[1]==null) {
      // For p=13, q=11 and e=7, phi is 12*10=120 and d becomes 103, since 7*103=721=6*120+1. This
      // gives dP=103 mod 12=7 and dQ=103 mod 10=3.
      BigInteger phi = (bigs[3].subtract(BigInteger.ONE))
        .multiply(bigs[4].subtract(BigInteger.ONE));
      bigs[1] = bigs[2].modInverse(phi);
    } //  end of if (d unknown)

    // compute dP and dQ ?
    if (bigs[5]==null)
      bigs[5] = bigs[1].mod(bigs[3].subtract(BigInteger.ONE));
    if (bigs[6]==null)
      bigs[6] = bigs[1].mod(bigs[4].subtract(BigInteger.ONE));

    // copy back the components
    for (int i=0; i<8; i++) {
      // toByteArray adds a leading zero byte when the top bit is set, so the constructor's signed
      // parse keeps each value positive.
      components[i] = bigs[i].toByteArray();
    }
  } // end of fillMissingComponents(byte[][])

  private static final String[] decodedStrings;
  static {
    // Fills the four message prefixes at indexes 0 to 3. The state moves from -1 to 0, 1 and 2,
    // and each pass XORs every character with a mask that repeats every five positions.
    String[] strings = new String[4];
    int index = 0;
    String encoded = "";
    int state = -1;
    while (true) {
      char[] chars = encoded.toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos%5) {
          case 0:
            mask = 13;
            break;
          case 1:
            mask = 91;
            break;
          case 2:
            mask = 43;
            break;
          case 3:
            mask = 64;
            break;
          default:
            mask = 126;
            break;
        }
        chars[pos] = (char)(chars[pos]^mask);
      }
      String decoded = new String(chars).intern();
      strings[index] = decoded;
      switch (state) {
        case 0:
          index = 2;
          encoded = "";
          state = 1;
          continue;
        case 1:
          index = 3;
          encoded = "";
          state = 2;
          continue;
        case 2:
          break;
        default:
          index = 1;
          encoded = "";
          state = 0;
          continue;
      }
      break;
    }
    decodedStrings = strings;
  }

}
