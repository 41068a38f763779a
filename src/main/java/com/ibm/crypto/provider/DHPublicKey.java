/*
 * Holds a Diffie-Hellman public value y with its group parameters p and g and an optional
 * private-value length l, and converts between these numbers and a DER-encoded public key
 * structure. One constructor takes the numbers, wraps y as a DER INTEGER and builds the encoding
 * at once. The other parses an encoding, recovers p, g, l and y, and keeps a copy of the input
 * bytes. Error and label text is taken by index from a string table filled once when the class
 * loads.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.spec.DHParameterSpec;

class DHPublicKey implements PublicKey, javax.crypto.interfaces.DHPublicKey, Serializable {
   static final long serialVersionUID = 2607870640963059136L;
   private BigInteger y;
   /**
    * DER INTEGER encoding of y, which becomes the contents of the BIT STRING in the encoding; the
    * decoding constructor reads y back out of it through decodeY.
    */
   private byte[] key;
   /**
    * Cached full encoding, null until getEncoded first builds it.
    */
   private byte[] encodedKey;
   private BigInteger p;
   private BigInteger g;
   /**
    * Zero means no length was given: getEncoded then writes only p and g, and getParams builds the
    * two-argument spec.
    */
   private int l = 0;
   /**
    * Object identifier arcs written into the algorithm identifier by getEncoded; the decoding
    * constructor reads the identifier without comparing it to these.
    */
   private int[] DH_data = { 1, 2, 840, 113549, 1, 3, 1 };
   /**
    * Message and label text, filled by the static initializer and read by index.
    */
   private static final String[] strings;

   public DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException {
      // Delegates with l = 0, meaning no length.
      this(y, p, g, 0);
   }

   public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int l) throws InvalidKeyException {
      this.y = y;
      this.p = p;
      this.g = g;
      this.l = l;

      try {
         // BigInteger.toByteArray gives minimal two's-complement bytes, so a positive y whose top
         // bit is set gets a leading zero byte and the INTEGER stays positive.
         this.key = (new DerValue(DerValue.tag_Integer, this.y.toByteArray())).toByteArray();
         // Must follow the assignment of key, since getEncoded puts key into the BIT STRING;
         // encodedKey is still null here, so getEncoded builds and caches it and this stores the
         // returned copy.
         this.encodedKey = this.getEncoded();
      } catch (IOException e) {
         throw new InvalidKeyException(strings[10]);
      }
   }

   /**
    * Expects SEQUENCE { SEQUENCE { OID, SEQUENCE { p, g [, l] } }, BIT STRING } and rejects any
    * other tag or trailing data with InvalidKeyException.
    */
   public DHPublicKey(byte[] encoded) throws InvalidKeyException {
      ByteArrayInputStream in = new ByteArrayInputStream(encoded);

      try {
         DerValue keyInfo = new DerValue(in);
         if (keyInfo.getTag() != DerValue.tag_Sequence) {
            throw new InvalidKeyException(strings[4]);
         }

         DerValue algorithmId = keyInfo.getData().getDerValue();
         if (algorithmId.getTag() != DerValue.tag_Sequence) {
            throw new InvalidKeyException(strings[3]);
         }

         DerInputStream algorithmStream = algorithmId.toDerInputStream();
         // The identifier is read only to advance past it; the parameters must follow it.
         algorithmStream.getOID();
         if (algorithmStream.available() == 0) {
            throw new InvalidKeyException(strings[1]);
         }

         DerValue params = algorithmStream.getDerValue();
         // Tag 5 is ASN.1 NULL, so an algorithm identifier without DH parameters is refused.
         if (params.getTag() == 5) {
            throw new InvalidKeyException(strings[7]);
         }

         if (params.getTag() != DerValue.tag_Sequence) {
            throw new InvalidKeyException(strings[5]);
         }

         // Rewinds the parameter contents so p and g are read from the start, in that order.
         params.getData().reset();
         this.p = params.getData().getInteger();
         this.g = params.getData().getInteger();
         // A third INTEGER, if present, is taken as l; for example p, g, 512 gives l = 512.
         if (params.getData().available() != 0) {
            this.l = params.getData().getInteger().intValue();
         }

         if (params.getData().available() != 0) {
            throw new InvalidKeyException(strings[6]);
         }

         // The BIT STRING holds a DER INTEGER, which decodeY parses into y.
         this.key = keyInfo.getData().getBitString();
         this.decodeY();
         if (keyInfo.getData().available() != 0) {
            throw new InvalidKeyException(strings[2]);
         }

         // Cloned so later changes to the caller's array cannot alter the cached encoding.
         this.encodedKey = encoded.clone();
      } catch (NumberFormatException e) {
         throw new InvalidKeyException(strings[8]);
      } catch (IOException e) {
         throw new InvalidKeyException(e.toString());
      }
   }

   public String getFormat() {
      return strings[9];
   }

   public String getAlgorithm() {
      return strings[0];
   }

   /**
    * Synchronized so concurrent first calls build the cache once; each call returns a copy so
    * callers cannot change the cached bytes, and null if DER writing fails.
    */
   public synchronized byte[] getEncoded() {
      if (this.encodedKey == null) {
         try {
            DerOutputStream algorithmId = new DerOutputStream();
            algorithmId.putOID(new ObjectIdentifier(this.DH_data));
            DerOutputStream params = new DerOutputStream();
            params.putInteger(this.p);
            params.putInteger(this.g);
            // Omitting l when it is zero matches the decoder, which treats a missing third INTEGER
            // as l = 0.
            if (this.l != 0) {
               params.putInteger(BigInteger.valueOf(this.l));
            }

            algorithmId.putDerValue(new DerValue(DerValue.tag_Sequence, params.toByteArray()));
            DerOutputStream keyInfo = new DerOutputStream();
            keyInfo.write(DerValue.tag_Sequence, algorithmId);
            keyInfo.putBitString(this.key);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, keyInfo);
            this.encodedKey = out.toByteArray();
         } catch (IOException e) {
            return null;
         }
      }

      return this.encodedKey.clone();
   }

   public BigInteger getY() {
      return this.y;
   }

   public DHParameterSpec getParams() {
      // With l = 0 the two-argument spec is built, whose getL then reports 0.
      return this.l != 0 ? new DHParameterSpec(this.p, this.g, this.l) : new DHParameterSpec(this.p, this.g);
   }

   public String toString() {
      StringBuffer buffer = new StringBuffer(strings[13] + this.y.toString() + "\n" + strings[12] + this.p.toString() + "\n" + strings[14] + this.g.toString());
      if (this.l != 0) {
         buffer.append(strings[11] + this.l);
      }

      return buffer.toString();
   }

   private void decodeY() throws InvalidKeyException {
      try {
         DerInputStream in = new DerInputStream(this.key);
         this.y = in.getInteger();
      } catch (IOException e) {
         throw new InvalidKeyException(e.toString());
      }
   }

   public int hashCode() {
      // Built from y, p and g only, matching equals, which also ignores l.
      return Arrays.hashCode(new Object[]{this.y, this.p, this.g});
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof javax.crypto.interfaces.DHPublicKey)) {
         return false;
      } else {
         javax.crypto.interfaces.DHPublicKey otherKey = (javax.crypto.interfaces.DHPublicKey)other;
         DHParameterSpec params = otherKey.getParams();
         // Values are read through the other key's interface methods, so any DHPublicKey
         // implementation can match.
         if (this.y.compareTo(otherKey.getY()) == 0 && this.p.compareTo(params.getP()) == 0 && this.g.compareTo(params.getG()) == 0) {
            // For another implementation class the hash codes must also agree: one whose hashCode
            // differs from Arrays.hashCode of y, p and g is unequal even with the same numbers.
            return other instanceof DHPublicKey ? true : this.hashCode() == other.hashCode();
         } else {
            return false;
         }
      }
   }

   static {
      // decode the obfuscated message strings
      String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      // Each character is XORed with a mask that cycles every five positions (27, 12, 24, 83, 53),
      // so position 7 uses 24; each result is interned.
      String[] decoded = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
         char[] chars = encoded[index].toCharArray();
         for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
               case 0:
                  mask = 27;
                  break;
               case 1:
                  mask = 12;
                  break;
               case 2:
                  mask = 24;
                  break;
               case 3:
                  mask = 83;
                  break;
               default:
                  mask = 53;
                  break;
            }
            chars[pos] = (char)(chars[pos] ^ mask);
         }
         decoded[index] = new String(chars).intern();
      }
      strings = decoded;
   }
}
