package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * PKCS5DerivedKeySpec is a form of key specification which is used
 * when a key is derived from a password, such as with the PKCS#5
 * PBKDF1 and PBKDF2 mechanisms.
 */
public class PKCS5DerivedKeySpec implements KeySpec {

    private char[] password;
    private byte[] salt;
    private int iterationCount;
    private int keyLength;
    private String encryptionFunction;

   /**
     * Creates a new PKCS5DerivedKeySpec object.
     * The password is cloned.
     *
     * @param password the password
     * @param salt the salt
     * @param iterationCount the iteration count
     * @param keyLength the length of the key in bits.
     * @param digestFunctionAlg the underlying digest function
     *
     * @exception IllegalArgumentException if the iteration count is
     * less than one.
     * @exception IllegalArgumentException if the salt is missing or
     * its length is not valid for the digest function.
     * @exception IllegalArgumentException if the password or the
     * digest function is not provided.
     */
    public PKCS5DerivedKeySpec(char[] password,
                               byte[] salt,
                               int iterationCount,
                               int keyLength,
                               String digestFunctionAlg) {

        if (password == null || password.length == 0) {
          throw new IllegalArgumentException (strings[6]);
        }
        // Default array copy.
        this.password = password.clone();

        if (digestFunctionAlg == null
        || digestFunctionAlg.length() == 0) {
          throw new IllegalArgumentException (strings[10]);
        }
        this.encryptionFunction = new String(digestFunctionAlg);

        // Check is the salt is present.
        if (salt == null) {
          throw new IllegalArgumentException(strings[3]);
        }
        // Some functions require a salt of exactly 8 bytes,
        // all others a salt of at least 8 bytes.
        if (encryptionFunction.equals(strings[7]) ||
            encryptionFunction.equals(strings[4]) ||
            encryptionFunction.equals(strings[1])) {
            if (salt.length != 8) {
               throw new IllegalArgumentException(strings[8]);
            }
        } else {
          if (salt.length < 8) {
             throw new IllegalArgumentException(strings[5]);
          }
        }


        this.salt = salt;

        // Check the iteration count is > 0.
        if (iterationCount < 1) {
            throw new IllegalArgumentException (strings[0]);
        }
        this.iterationCount = iterationCount;

        if (keyLength > 16*8
        && (encryptionFunction.equals(strings[7]) ||
            encryptionFunction.equals(strings[4]))) {
          throw new IllegalArgumentException(strings[2] +
            keyLength + strings[9] +
            encryptionFunction + "");
        }

        if (keyLength > 20*8
        && encryptionFunction.equals(strings[1])) {
          throw new IllegalArgumentException(strings[2] +
            keyLength + strings[9] +
            encryptionFunction  + "");
        }
        // Convert to bytes
        this.keyLength = keyLength/8;

    }


    /**
     * Returns a copy of the <code>password</code>.
     * The caller should erase <code>password</code>
     * after generating the key.
     *
     * @return the password to be used in the generation of the key
     */
    public final synchronized char[] getPassword() {
          return password.clone();
     }



    /**
     * Returns a copy of the salt.
     * The salt is used in the generation of
     * some key types and handled by the underlying
     * algorithm.
     * @return the salt
     */
    public final byte[] getSalt() {
          return salt.clone();
     }

    /**
     * Returns the iteration count.
     *
     * @return the iteration count
     */
    public final int getIterationCount(){
        return iterationCount;
    }


    /**
     * Returns the length of the key required.
     *
     * @return the length in bytes of the key to be derived
     */
    public final int getKeyLength(){
        return keyLength;
    }


    /**
     * Returns the algorithm name.
     *
     * @return the algorithm name. Always returns null.
     */
    public final String getAlgorithm() {
        return null;
    }

    public final String getEncryptionFunction() {
        return new String(encryptionFunction);
    }


    /**
     * Finalize overrides Object.finalize().  Its purpose is to clear
     * the password to protect against
     * reuse problems.
     */
    @Override
    protected void finalize() {
        if (password != null) {
            Arrays.fill(password, ' ');
            password = null;
        }
    }


    private static final String[] strings;
    static {
        // Encoded strings, decoded with a repeating five-value XOR key.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        String[] s = new String[encoded.length];

        for (int i = 0; i < encoded.length; i++) {
            char[] x = encoded[i].toCharArray();
            for (int j = 0; j < x.length; j++) {
                switch (j % 5) {
                   case 0:
                        x[j] = (char) (x[j] ^ 0x1c);
                        break;
                   case 1:
                        x[j] = (char) (x[j] ^ 0x18);
                        break;
                   case 2:
                        x[j] = (char) (x[j] ^ 0x43);
                        break;
                   case 3:
                        x[j] = (char) (x[j] ^ 0x5b);
                        break;
                   default:
                        x[j] = (char) (x[j] ^ 0x1e);
                        break;
                }
            }
            s[i] = new String(x).intern();
        }
        strings = s;

    }

} // Class
