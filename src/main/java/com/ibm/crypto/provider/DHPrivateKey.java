/*
 * Holds x with its group p and g and an optional private-value length l, plus a DER encoding made
 * once: either written by the parameter constructor or copied from the bytes the other constructor
 * parsed. The getters only read this state, and nothing changes after construction.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman private key, PKCS#8 encoded: SEQUENCE of version 0, SEQUENCE
 * { dhKeyAgreement (PKCS #3), SEQUENCE { p, g [, l] } } and an OCTET STRING holding
 * INTEGER x.
 */
final class DHPrivateKey implements PrivateKey, javax.crypto.interfaces.DHPrivateKey {

   private static final long serialVersionUID = 1L;

   /** dhKeyAgreement, PKCS #3. */
   private static final int[] DH_KEY_AGREEMENT_OID = { 1, 2, 840, 113549, 1, 3, 1 };

   private BigInteger x;
   private BigInteger p;
   private BigInteger g;
   /**
    * Zero means no length was given, and l is then left out of both the encoding and the
    * DHParameterSpec.
    */
   private int l;
   private byte[] encodedKey;

   DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException {
      this(x, p, g, 0);
   }

   DHPrivateKey(BigInteger x, BigInteger p, BigInteger g, int l) throws InvalidKeyException {
      this.x = x;
      this.p = p;
      this.g = g;
      this.l = l;
      try {
         DerOutputStream params = new DerOutputStream();
         params.putInteger(p);
         params.putInteger(g);
         // Writes l only when it is nonzero, which matches the parser: it reads a third integer
         // only if bytes remain.
         if (l != 0) {
            params.putInteger(BigInteger.valueOf(l));
         }
         DerOutputStream algorithmId = new DerOutputStream();
         algorithmId.putOID(new ObjectIdentifier(DH_KEY_AGREEMENT_OID));
         // Nests p and g in a SEQUENCE after the OID to form the AlgorithmIdentifier.
         algorithmId.write(DerValue.tag_Sequence, params);
         DerOutputStream key = new DerOutputStream();
         key.putInteger(x);
         DerOutputStream keyInfo = new DerOutputStream();
         keyInfo.putInteger(BigInteger.ZERO);
         keyInfo.write(DerValue.tag_Sequence, algorithmId);
         // The private value is itself DER: x is written as an INTEGER, and those bytes become the
         // OCTET STRING content.
         keyInfo.putOctetString(key.toByteArray());
         DerOutputStream out = new DerOutputStream();
         out.write(DerValue.tag_Sequence, keyInfo);
         encodedKey = out.toByteArray();
      } catch (IOException e) {
         throw new InvalidKeyException(e.toString());
      }
   }

   DHPrivateKey(byte[] encoded) throws InvalidKeyException {
      try {
         DerValue keyInfo = new DerValue(encoded);
         if (keyInfo.getTag() != DerValue.tag_Sequence) {
            throw new InvalidKeyException("not a PKCS#8 key");
         }
         // Reads past the version; its value is not used.
         keyInfo.getData().getInteger();
         DerInputStream algorithmId = keyInfo.getData().getDerValue().toDerInputStream();
         // The algorithm OID is read only to move past it; its value is not compared.
         algorithmId.getOID();
         DerValue params = algorithmId.getDerValue();
         if (params.getTag() != DerValue.tag_Sequence) {
            throw new InvalidKeyException("no DH parameters");
         }
         p = params.getData().getInteger();
         g = params.getData().getInteger();
         // Reads l only if more data follows g in the parameters; otherwise l stays 0.
         if (params.getData().available() != 0) {
            l = params.getData().getInteger().intValue();
         }
         // Parses the OCTET STRING content as DER to take the INTEGER x.
         x = new DerInputStream(keyInfo.getData().getOctetString()).getInteger();
         // Copies the input, so later changes by the caller do not alter what getEncoded returns.
         encodedKey = encoded.clone();
      } catch (IOException e) {
         throw new InvalidKeyException(e.toString());
      }
   }

   public BigInteger getX() {
      return x;
   }

   public DHParameterSpec getParams() {
      // Uses the two-argument DHParameterSpec when l is 0, matching how the encoding leaves it
      // out.
      return l != 0 ? new DHParameterSpec(p, g, l) : new DHParameterSpec(p, g);
   }

   public String getAlgorithm() {
      return "DH";
   }

   public String getFormat() {
      return "PKCS#8";
   }

   public byte[] getEncoded() {
      return encodedKey.clone();
   }
}
