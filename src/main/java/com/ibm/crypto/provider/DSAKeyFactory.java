/*
 * Key factory for DSA that turns key specifications into this package's DSAPublicKey and
 * DSAPrivateKey objects and back. Component specs (x or y with p, q, g) go to the key constructors
 * taking numbers, while PKCS #8 and X.509 encoded specs go to the constructors taking bytes.
 * engineGetKeySpec reads the numbers or encoding out of any key implementing the standard DSA
 * interfaces. engineTranslateKey chains it with the generate methods to rebuild other
 * implementations' keys as this package's classes. Message text and the class names used for spec
 * matching come from a string table filled once at class load.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory extends KeyFactorySpi {
   /**
    * Filled by the static initializer; its entries serve as messages and as class names for
    * engineGetKeySpec.
    */
   private static final String[] strings;

   /**
    * Returns null, not an exception, when the component constructor throws anything, since the
    * inner catch takes every Exception before the outer handler; only the PKCS #8 path reaches
    * that handler.
    */
   protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      try {
         if (keySpec instanceof DSAPrivateKeySpec) {
            DSAPrivateKeySpec dsaSpec = (DSAPrivateKeySpec)keySpec;
            BigInteger p = dsaSpec.getP();
            BigInteger q = dsaSpec.getQ();
            BigInteger g = dsaSpec.getG();
            BigInteger x = dsaSpec.getX();

            try {
               return new DSAPrivateKey(x, p, q, g);
            } catch (Exception e) {
               return null;
            }
         } else if (keySpec instanceof PKCS8EncodedKeySpec) {
            byte[] encoded = ((PKCS8EncodedKeySpec)keySpec).getEncoded();
            return new DSAPrivateKey(encoded);
         } else {
            // Thrown directly, not wrapped, since InvalidKeySpecException is not an
            // InvalidKeyException.
            throw new InvalidKeySpecException(strings[1]);
         }
      } catch (InvalidKeyException e) {
         // The cause's text is appended to a prefix from the table.
         throw new InvalidKeySpecException(strings[0] + e);
      }
   }

   /**
    * Mirrors engineGeneratePrivate: DSAPublicKeySpec goes to the component constructor, whose
    * failures yield null, and X509EncodedKeySpec to the decoding constructor, whose
    * InvalidKeyException becomes an InvalidKeySpecException.
    */
   protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
      try {
         if (keySpec instanceof DSAPublicKeySpec) {
            DSAPublicKeySpec dsaSpec = (DSAPublicKeySpec)keySpec;
            BigInteger p = dsaSpec.getP();
            BigInteger q = dsaSpec.getQ();
            BigInteger g = dsaSpec.getG();
            BigInteger y = dsaSpec.getY();

            try {
               return new DSAPublicKey(y, p, q, g);
            } catch (Exception e) {
               return null;
            }
         } else if (keySpec instanceof X509EncodedKeySpec) {
            byte[] encoded = ((X509EncodedKeySpec)keySpec).getEncoded();
            return new DSAPublicKey(encoded);
         } else {
            throw new InvalidKeySpecException(strings[1]);
         }
      } catch (InvalidKeyException e) {
         throw new InvalidKeySpecException(strings[0] + e);
      }
   }

   /**
    * The requested class matches when it is the named spec class or a subclass of it, and the
    * component spec is tried before the encoded one. A key that is neither a DSA public nor a DSA
    * private key, null included, is refused.
    */
   protected KeySpec engineGetKeySpec(Key key, Class specClass) throws InvalidKeySpecException {
      try {
         DSAParams params;
         if (key instanceof java.security.interfaces.DSAPublicKey) {
            // Spec classes are looked up by name on every call; a failed lookup surfaces as
            // InvalidKeySpecException through the catch at the end.
            Class dsaSpecClass = Class.forName(strings[10]);
            Class encodedSpecClass = Class.forName(strings[7]);
            if (dsaSpecClass.isAssignableFrom(specClass)) {
               java.security.interfaces.DSAPublicKey publicKey = (java.security.interfaces.DSAPublicKey)key;
               params = publicKey.getParams();
               return new DSAPublicKeySpec(publicKey.getY(), params.getP(), params.getQ(), params.getG());
            } else if (encodedSpecClass.isAssignableFrom(specClass)) {
               // Wraps the key's own encoding as returned by getEncoded.
               return new X509EncodedKeySpec(key.getEncoded());
            } else {
               throw new InvalidKeySpecException(strings[9]);
            }
         } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
            Class dsaSpecClass = Class.forName(strings[6]);
            Class encodedSpecClass = Class.forName(strings[5]);
            if (dsaSpecClass.isAssignableFrom(specClass)) {
               java.security.interfaces.DSAPrivateKey privateKey = (java.security.interfaces.DSAPrivateKey)key;
               params = privateKey.getParams();
               return new DSAPrivateKeySpec(privateKey.getX(), params.getP(), params.getQ(), params.getG());
            } else if (encodedSpecClass.isAssignableFrom(specClass)) {
               return new PKCS8EncodedKeySpec(key.getEncoded());
            } else {
               throw new InvalidKeySpecException(strings[9]);
            }
         } else {
            throw new InvalidKeySpecException(strings[4]);
         }
      } catch (ClassNotFoundException e) {
         throw new InvalidKeySpecException(strings[8] + e.getMessage());
      }
   }

   /**
    * Keys already of this package's classes are returned as they are. Other DSA keys are copied
    * out as component specs and rebuilt, so the result comes from engineGeneratePublic or
    * engineGeneratePrivate and is null when their component constructor fails.
    */
   protected Key engineTranslateKey(Key key) throws InvalidKeyException {
      try {
         if (key instanceof java.security.interfaces.DSAPublicKey) {
            if (key instanceof DSAPublicKey) {
               return key;
            } else {
               DSAPublicKeySpec publicSpec = (DSAPublicKeySpec)this.engineGetKeySpec(key, DSAPublicKeySpec.class);
               return this.engineGeneratePublic(publicSpec);
            }
         } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
            if (key instanceof DSAPrivateKey) {
               return key;
            } else {
               DSAPrivateKeySpec privateSpec = (DSAPrivateKeySpec)this.engineGetKeySpec(key, DSAPrivateKeySpec.class);
               return this.engineGeneratePrivate(privateSpec);
            }
         } else {
            // Thrown outside the spec path, so it passes the catch below unchanged.
            throw new InvalidKeyException(strings[2]);
         }
      } catch (InvalidKeySpecException e) {
         // Spec failures from the round trip are turned back into InvalidKeyException for the
         // caller.
         throw new InvalidKeyException(strings[3] + e.getMessage());
      }
   }

   static {
      // decode the obfuscated message strings
      String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
      // Same scheme as in DHPublicKey but with masks 87, 97, 27, 23 and 120 by position modulo 5,
      // so position 5 wraps back to 87.
      String[] decoded = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
         char[] chars = encoded[index].toCharArray();
         for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
               case 0:
                  mask = 87;
                  break;
               case 1:
                  mask = 97;
                  break;
               case 2:
                  mask = 27;
                  break;
               case 3:
                  mask = 23;
                  break;
               default:
                  mask = 120;
                  break;
            }
            chars[pos] = (char)(chars[pos] ^ mask);
         }
         decoded[index] = new String(chars).intern();
      }
      strings = decoded;
   }
}
