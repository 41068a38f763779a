package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {

    public PKCS5DerivedKeyFactory() {
        if (!IBMJCE.isClassAuthorized(getClass())) {
            throw new SecurityException(strings[1]);
        }
    }

    /**
     * Generates a <code>SecretKey</Code>
     * from the provided key specification
     * (<code>KeySpec</code>).  Only the
     * <code>PKCS5DerivedKeySpec</code> is
     * valid.
     *
     * @param keySpec the specification (<code>KeySpec</code>) of the
     * key to be processed
     *
     * @return the secret key
     *
     * @exception InvalidKeySpecException if the given key specification is
     * inappropriate for this secret-key factory to produce a secret key.
     */
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException {
        if ((keySpec != null) &&
        (keySpec instanceof PKCS5DerivedKeySpec)) {

            return new PKCS5DerivedKey((PKCS5DerivedKeySpec)keySpec);

        } else {
            throw new InvalidKeySpecException(strings[0]);
        }
    }

    /**
     * Returns a specification (<code>KeySpec</code>) of the
     * specified key object.
     *
     * @param key the key which is requested to provide its
     * specification
     *
     * @param keySpec the requested key specification
     *
     * @exception InvalidKeySpecException if the provided key
     * (<code>key</code>) is inappropriate or its
     * specification can not be returned as the requested key
     * specification (<code>keySpec</code>).
     */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
        throws InvalidKeySpecException {

      KeySpec ret;
      Class derivedKeySpec;
      try {
            // Check for key and correct structure.
          if (key == null
            || !(key instanceof SecretKey)
            || !key.getFormat().equalsIgnoreCase(strings[6])) {
            throw new InvalidKeySpecException(strings[3]);
          }
          derivedKeySpec = Class.forName(strings[7]);

          // Check for null keyspec; also test that it is assignable
          // to the loaded spec class.
          if (keySpec == null || !derivedKeySpec.isAssignableFrom(keySpec)) {
             throw new InvalidKeySpecException(strings[0]);
          }

          // create derive key spec
          byte[] keyBytes = key.getEncoded();

          DerInputStream in;
          try {
            in = new DerInputStream(keyBytes);
            // Skip the key itself.
            in.getOctetString();
          } catch(IOException ioe) {
            throw new InvalidKeySpecException(strings[5]);
          }

          byte[] passwordBytes;
          try {
            passwordBytes = in.getOctetString();
          } catch(IOException ioe) {
            throw new InvalidKeySpecException(strings[5]);
          }

          // Convert the UTF-8 password bytes to chars and dispose of bytes
          CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(passwordBytes));
          char password[] = Arrays.copyOf(chars.array(), chars.limit());
          Arrays.fill(chars.array(), ' ');

          byte[] localSaltCopy;
          try {
            localSaltCopy = in.getOctetString();
          } catch(IOException ioe) {
            throw new InvalidKeySpecException(strings[5]);
          }

          int iterations;
          try {
            iterations = in.getInteger().intValue();
          } catch(IOException ioe) {
            throw new InvalidKeySpecException(strings[5]);
          }

          int keyLengthBits;
          try {
            keyLengthBits = in.getInteger().intValue();
          } catch(IOException ioe) {
            throw new InvalidKeySpecException(strings[5]);
          }

          String localEncoFuncCopy;
          try {
            // Get the encryption function.
            localEncoFuncCopy = in.getDerValue().getPrintableString();
          } catch(IOException ioe) {
            throw new InvalidKeySpecException(strings[5]);
          }

          ret = new PKCS5DerivedKeySpec(password, localSaltCopy,
                      iterations,
                      keyLengthBits, localEncoFuncCopy);

          // Clear the password out.
          Arrays.fill(password, ' ');
          Arrays.fill(passwordBytes, (byte)0);
        }
      catch (ClassNotFoundException e) {
        throw new InvalidKeySpecException(strings[4] + e.getMessage());
      }
      return ret;
    }

    /**
     * Translates a <code>SecretKey</Code>
     * into the PKCS5 derived key format (<code>PKCS5DerivedKey</code>).
     * The method accepts any SecretKey implementation.
     *
     * @param key the key to be translated
     *
     *
     * @return the PKCS5DerivedKey key
     *
     * @exception InvalidKeyException if the given key is inappropriate
     * for this key factory.
     */
    @Override
    protected SecretKey engineTranslateKey(SecretKey key)
            throws InvalidKeyException {
        try {
            if (key == null) {
                throw new InvalidKeyException(strings[3]);
            }

            // Keys of this class need no translation.
            if (key instanceof PKCS5DerivedKey) {
                return (key);
            }

            return engineGenerateSecret((PKCS5DerivedKeySpec)
                engineGetKeySpec(key,PKCS5DerivedKeySpec.class));

        }  catch (InvalidKeySpecException e) {
                throw new InvalidKeyException(strings[2] + e.getMessage());
        }
    }


    private static final String[] strings;
    static {
        // Encoded strings, decoded with a repeating five-value XOR key.
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] s = new String[encoded.length];

        for (int i = 0; i < encoded.length; i++) {
            char[] x = encoded[i].toCharArray();
            for (int j = 0; j < x.length; j++) {
                switch (j % 5) {
                   case 0:
                        x[j] = (char) (x[j] ^ 0x16);
                        break;
                   case 1:
                        x[j] = (char) (x[j] ^ 0x0d);
                        break;
                   case 2:
                        x[j] = (char) (x[j] ^ 0x0d);
                        break;
                   case 3:
                        x[j] = (char) (x[j] ^ 0x48);
                        break;
                   default:
                        x[j] = (char) (x[j] ^ 0x43);
                        break;
                }
            }
            s[i] = new String(x).intern();
        }
        strings = s;

    }

}
