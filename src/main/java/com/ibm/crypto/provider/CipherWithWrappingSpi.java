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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The implementation of Cipher with key wrapping.
 *
 */
public abstract class CipherWithWrappingSpi extends CipherSpi {
    /**
     * Wrap a key.
     *
     * @param keyToWrap the key to be wrapped.
     *
     * @return the wrapped key, or null if a padding error occurs.
     *
     * @exception IllegalBlockSizeException if this cipher is a block
     * cipher, no padding has been requested, and the length of the
     * encoding of the key to be wrapped is not a
     * multiple of the block size.
     *
     * @exception InvalidKeyException if the key has no encoding.
     */
    protected final byte[] engineWrap(Key keyToWrap)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] result = null;

        try {

            /* get the encoding of the key to be wrapped */
            byte[] rawKey = keyToWrap.getEncoded();

            /* check if the key has an encoding */
            if (rawKey == null || rawKey.length == 0) {

                /* the key cannot be wrapped */
                throw new InvalidKeyException(strings[0]);
            }
            result = engineDoFinal(rawKey, 0, rawKey.length);

        }
        catch (BadPaddingException e) {
            // ignored; null is returned
        }
        return result;
    }


    /**
     * Unwrap a previously wrapped key.
     *
     * @param wrappedKey the key to be unwrapped.
     *
     * @param algorithm the algorithm associated with the wrapped key.
     *
     * @param type the type of the wrapped key. This must be one of
     * <code>SECRET_KEY</code>, <code>PUBLIC_KEY</code>,
     * or <code>PRIVATE_KEY</code>.
     *
     * @return the unwrapped key, or null if the type is unknown or the
     * key could not be decoded.
     *
     * @exception NoSuchAlgorithmException if no installed providers
     * can create keys of type <code>type</code> for the wrapped
     * key.
     *
     * @exception InvalidKeyException if <code>wrappedKey</code> cannot
     * be decrypted.
     */
    protected final Key engineUnwrap(byte[] wrappedKey,
                                     String algorithm,
                                     int type)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;
        byte[] encoding = null;

        try {
            encoding = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        switch (type) {
        case Cipher.SECRET_KEY:
            key = createSecretKey(encoding, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = decodePrivateKey(encoding, algorithm);
            break;
        case Cipher.PUBLIC_KEY:
            key = decodePublicKey (encoding, algorithm);
            break;
        }
        return key;
    }


    /*
     * Create a Key object from an unwrapped, encoded,
     * public key.
     *
     * The return value is null if the encoding is invalid or the
     * preferred provider is not installed.
     */
    private final PublicKey decodePublicKey(byte[] encodedKey,
                                            String algorithm)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        PublicKey key = null;

        /* try to decode the public key first using the original provider */
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm,
                                                           strings[3]);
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
    private final PrivateKey decodePrivateKey(byte[] encodedKey,
                                              String algorithm)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        PrivateKey key = null;

        /* try to decode the private key first using the original provider */
        try {


            KeyFactory keyFactory = KeyFactory.getInstance(algorithm,
                                                           strings[3]);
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
    private final SecretKey createSecretKey(byte[] encodedKey,
                                            String algorithm) {
        return new SecretKeySpec(encodedKey, algorithm);
    }

    private static final String[] strings;

    
    static {
       String[] s = new String[4];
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
               mask = 13;
                 break;
            case 1:
               mask = 45;
                 break;
            case 2:
               mask = 40;
                 break;
            case 3:
               mask = 118;
                 break;
            default:
               mask = 76;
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
            i = 3;
            encoded = "";
              k = 2;
              continue;
         case 2:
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
