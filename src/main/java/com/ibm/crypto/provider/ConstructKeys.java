package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Internal object for constructing Keys from encoded
 * information.
 */

final class ConstructKeys {
    /*
     * Create a Key object from an unwrapped, encoded,
     * public key.
     *
     * The return value is null if the encoding is invalid or the
     * preferred provider is not installed.
     */
    static final PublicKey decodePublicKey(byte[] encodedKey,
                                           String algorithm)
	throws InvalidKeyException, NoSuchAlgorithmException
    {
	PublicKey key = null;

	/* try to decode the public key first using the original provider */
	try {
	    
	    KeyFactory keyFactory = KeyFactory.getInstance(algorithm,
                                                           strings[0]);
	    key = keyFactory.generatePublic(new X509EncodedKeySpec
					    (encodedKey));
            return key;
        }
        catch (NoSuchAlgorithmException nsae) {
            try {
                KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
                key = keyFactory.generatePublic(new X509EncodedKeySpec
                                                (encodedKey));
                return key;
            }
            catch (NoSuchAlgorithmException e) {

                // If we get here, then we didn't find it.
                throw new NoSuchAlgorithmException(strings[1] +
                                  algorithm + strings[2]);
            }
            catch (InvalidKeySpecException e) {
                // invalid encoding; null is returned
            }
        }
        catch (InvalidKeySpecException kse) {
            // invalid encoding; null is returned
        } catch (NoSuchProviderException e) {
            // provider not installed; null is returned
        }
        return key;
    }


    /*
     * Create a Key object from an unwrapped, encoded, private key.
     *
     * The return value is null if the encoding is invalid or the
     * preferred provider is not installed.
     */
    static final PrivateKey decodePrivateKey(byte[] encodedKey,
                                             String algorithm)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        PrivateKey key = null;

        /* try to decode the private key first using the original provider */
        try {

            KeyFactory keyFactory = KeyFactory.getInstance(algorithm,
                                                           strings[0]);
            key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec
                                                                      (encodedKey));
            return key;
        }
        catch (NoSuchAlgorithmException nsae) {
            try {
                KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
                key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec
                                                                      (encodedKey));
                return key;
            }
            catch (NoSuchAlgorithmException e) {

                // If we get here, then we didn't find it.
                throw new NoSuchAlgorithmException(strings[1] +
                                  algorithm + strings[2]);
            }
            catch (InvalidKeySpecException e) {
                // invalid encoding; null is returned
            }
        }
        catch (InvalidKeySpecException kse) {
            // invalid encoding; null is returned
        } catch (NoSuchProviderException e) {
            // provider not installed; null is returned
        }
        return key;
    }


    /*
     * Creates a SecretKey object after an unwrapped, encoded, secret key.
     */
    static final SecretKey createSecretKey(byte[] encodedKey,
                                           String algorithm) {
	return new SecretKeySpec(encodedKey, algorithm);
    }


    /*
     * Create a Key object of the given type from an unwrapped, encoded key.
     *
     * The return value is null if the type is unknown or the key
     * could not be decoded.
     */
    static final Key decodeKey(byte[] encodedKey,
			       String algorithm,
			       int type)
	throws InvalidKeyException, NoSuchAlgorithmException
    {
	Key key = null;

	switch (type) {

	case Cipher.SECRET_KEY:
	    key = createSecretKey(encodedKey, algorithm);
	    break;

	case Cipher.PRIVATE_KEY:
	    key = decodePrivateKey(encodedKey, algorithm);
	    break;

	case Cipher.PUBLIC_KEY:
	    key = decodePublicKey(encodedKey, algorithm);
	    break;
	}

	return key;
    }
    private static final String[] strings;

    
    static {
       String[] s = new String[3];
      String encoded = "";
      
     
      int i = 0;
      int k = -1;
      for (;;)
      {
         char[] c = encoded.toCharArray();
         int l = c.length;
         for (int pos = 0; l > pos; pos++)
         {
            char ch = c[pos];
            int mask = 0;
            switch (pos % 5)
            {
            case 0:
               mask = 104;
                 break;
            case 1:
               mask = 90;
                 break;
            case 2:
               mask = 70;
                 break;
            case 3:
               mask = 77;
                 break;
            default:
               mask = 95;
            }
            c[pos] = ((char) (ch ^ mask));
         }
         String decoded = new String(c).intern();
         switch (k)
         {
         case 0:
            s[i] = decoded;
            i = 2;
            encoded = "";
              k = 1;
              continue;
         case 1:
            s[i] = decoded;
            strings = s;
              break;
         default:
            s[i] = decoded;
            i = 1;
            encoded = "";
              k = 0;
              continue;
         }
         break;
      }
 
    }
}
