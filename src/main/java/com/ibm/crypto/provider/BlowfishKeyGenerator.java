package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class generates a Blowfish key.
 *
 */
public final class BlowfishKeyGenerator extends KeyGeneratorSpi {
    private java.security.SecureRandom random = null;

    private int keySizeBytes = 16;

    /**
     * Constructor; refuses to run if the provider does not accept this class.
     */

    public BlowfishKeyGenerator() {
        if (!IBMJCE.isClassAuthorized(getClass())) {
            throw new SecurityException(strings[2]);
        }
    }

    /**
     * The initialization method. This method also sets the source of
     * randomness used.
     *
     * @param random SecureRandom object
     */
    protected void engineInit(java.security.SecureRandom random) {
        this.random = random;
    }

    /**
     * Initializes this key generator with the specified parameter set and
     * a user-provided source of randomness.
     *
     * <p>This method is not implemented and always throws an
     * <code>InvalidAlgorithmParameterException</code> exception.
     *
     * @param params the key generation parameters
     * @param random the source of randomness for this generator
     *
     * @exception InvalidAlgorithmParameterException always.
     */
    protected void engineInit(AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException(strings[4]);
    }


    protected void engineInit(int keysize, java.security.SecureRandom random)
    {
        /* keysize must be multiple of 8 and in range 32-448 */
        if (((keysize % 8) != 0) || (keysize < 32) || (keysize > 448))
            throw new InvalidParameterException(strings[3]);

        // Internal storage is in bytes, not bits
        keySizeBytes = keysize / 8;

        engineInit(random);
    }


    /**
     * Creates a random key.
     *
     * @return the newly generated key.
     */
    protected SecretKey engineGenerateKey() {
        byte[] keyBytes;

        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(strings[0]);
            } catch (NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }

        /* allocate array of key bytes */
        keyBytes = new byte[keySizeBytes];

        /* generate key bytes using random number generator */
        random.nextBytes(keyBytes);

        /* generate and return corresponding secret key */
        return new SecretKeySpec(keyBytes, strings[1]);
    }
    private static final String[] strings;

    
    static {
       String[] s = new String[5];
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
               mask = 101;
                 break;
            case 1:
               mask = 98;
                 break;
            case 2:
               mask = 105;
                 break;
            case 3:
               mask = 65;
                 break;
            default:
               mask = 20;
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
            i = 4;
            encoded = "";
              k = 3;
              continue;
         case 3:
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
