package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class PKCS5DerivedKey implements SecretKey {


    static final long serialVersionUID = 463050993315590179L;
    private String IBM_PROVIDER = strings[3];
    private byte[] key;
    private byte[] pwd;
    private byte[] salt;
    private int iCount;
    private int keyLen;
    // encryption function object for encoding
    private String encrFunction;
    // encryption function/algorithm for generating key
    private String algorithm;
    private Mac prf;

    public PKCS5DerivedKey(PKCS5DerivedKeySpec kspec) throws InvalidKeySpecException {

        char password[] = kspec.getPassword();
        ByteBuffer utf8 = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        pwd = Arrays.copyOf(utf8.array(), utf8.limit());
        Arrays.fill(utf8.array(), (byte) 0);

        // Clear the password out.
        Arrays.fill(password, ' ');

        salt = kspec.getSalt();
        iCount = kspec.getIterationCount();
        keyLen = kspec.getKeyLength();
        encrFunction = kspec.getEncryptionFunction();
        algorithm = kspec.getEncryptionFunction();

        if (encrFunction.equals(strings[1]) ||
            encrFunction.equals(strings[4]) ||
            encrFunction.equals(strings[2])) {
          key = derivePbkdf1();
        } else {
          // Hmac compatible hash functions
          key = derivePbkdf2();

        }

        if (key == null) {
          throw new InvalidKeySpecException(strings[0]);
        }

    }

    /*
     * Derive the bytes of the key from the password, using the PBKDF1
     * key derivation algorithm of PKCS#5.
     *
     * @return the derived key bytes, or null if no digest is available
     */
    private byte[] derivePbkdf1() {
      MessageDigest digester;
      int i;

      // 1. Concatenate P and S
      // pwds are chars, convert into bytes
      byte[] ps = new byte[pwd.length + salt.length];
      System.arraycopy(pwd, 0, ps, 0, pwd.length);
      System.arraycopy(salt, 0, ps, pwd.length,  salt.length);


      // Try the IBM provider first, then any provider
      try {
        digester = MessageDigest.getInstance(this.encrFunction, IBM_PROVIDER);
      } catch (Exception e) {
        try {
          digester = MessageDigest.getInstance(this.encrFunction);
        } catch (Exception e1) {
          return null;
        }
      }

      // 2 . Apply hash_1
      digester.update(ps);

      byte[] newHash = digester.digest();

      // 3. perform iterations of hash_i
      for (i = 1; i < this.iCount; i++) {

        // apply hash_i
        digester.update(newHash);
        newHash = digester.digest();
      }

      // Clear
      Arrays.fill(ps, (byte) 0x0);

      // 4. Derive the key from the first key length bytes of newHash
      byte[] derivedKey = new byte[this.keyLen];
      System.arraycopy(newHash, 0, derivedKey, 0, this.keyLen);


      return derivedKey;
    }

    /*
     * Derive the bytes of the key from the password, using the PBKDF2
     * key derivation algorithm of PKCS#5.
     *
     * @return the derived key bytes
     * @exception InvalidKeySpecException when the PRF cannot be found
     */
    private byte[] derivePbkdf2() throws InvalidKeySpecException {

        try {
            prf = Mac.getInstance(encrFunction);
        } catch (NoSuchAlgorithmException e) {
            InvalidKeySpecException ikse = new InvalidKeySpecException();
            ikse.initCause(e);
            throw ikse;
        }
        // 2. Length of the derivedKey
        byte[] derivedKey = new byte[keyLen];

        try {
            // 3. Derive number of blocks and lengths
            int blockSize = prf.getMacLength();
            int l = ( (keyLen + blockSize - 1)/blockSize ); //ceil
            int r = keyLen - (l-1)*blockSize;

            byte[] U_j = new byte[blockSize];
            byte[] T_i = new byte[blockSize];

            // Generate a new SecretKeySpec using the raw bytes for the PB
            // password string
            SecretKeySpec s_spec = new SecretKeySpec(pwd, prf.getAlgorithm());
            // Initialise HMAC using new keyspec
            prf.init(s_spec);

            byte[] blockIndex = new byte[4];

            // 4. Generate T_1 || T_2 . . . T_l<r>
            // for i = 1 . . . l do
            for (int i = 1; i <= l; i++) {

                //  create the concatenation of the int block to the
                //  salt for the initial
                //  hash of the HMAC
                prf.update(salt);
                // convert the integer i to a 4 octet string
                // and update the prf

                blockIndex[3] = (byte) (i & 0x0ff);
                blockIndex[2] = (byte) ((i >> 8) & 0x0ff);
                blockIndex[1] = (byte) ((i >> 16) & 0x0ff);
                blockIndex[0] = (byte) ((i >> 24) & 0x0ff);

                prf.update(blockIndex);
                prf.doFinal(U_j, 0);

                // U_1 copied in
                System.arraycopy(U_j, 0, T_i, 0, U_j.length);

                // Generation of T_i for final division
                for (int c = 2; c <= iCount; c++) {

                    // generate U_j from U_(j-1)
                    prf.update(U_j);
                    prf.doFinal(U_j, 0);

                    // xor U_j into T_i
                    for (int k = 0; k < U_j.length; k++) {
                        T_i[k] = (byte) (T_i[k] ^ U_j[k]);
                    }
                }

                // Concatenate - copy block T_i into derivedKey.

                // If this is the last block copy over the partial.
                if (i == l) {
                     System.arraycopy(T_i, 0, derivedKey, (i-1)*blockSize, r );
                } else {
                    // Copy full block in
                     System.arraycopy(T_i, 0, derivedKey, (i-1)*blockSize, blockSize );
                }
            } // end 4
            return derivedKey;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(strings[5]);
        }
    }


    /**
     * Finalize overrides Object.finalize().  Its purpose is to clear
     * the private key to protect against objects reuse problem.  It
     * can not be full protection.  It will make the objects security
     * content available for a shorter time.
     */
    @Override
    protected void finalize() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
        if (pwd != null) {
          Arrays.fill(pwd, (byte) 0);
          pwd = null;
        }
    }

    /**
       * Returns the DER encoding of this key: key, password, salt,
       * iteration count, key length and encryption function.
       *
       * @return the DER encoding of this key or null if it cannot be
       *         encoded
       */
    public synchronized byte[] getEncodedKey() {
        DerOutputStream seqBag = new DerOutputStream();
        try {
           seqBag.putOctetString(key);
           seqBag.putOctetString(pwd);
           seqBag.putOctetString(salt);
           seqBag.putInteger(BigInteger.valueOf(iCount));
           seqBag.putInteger(BigInteger.valueOf(keyLen));
           // Encode string as an printable string.
           seqBag.putPrintableString(encrFunction);
           }
        catch (IOException ioe) {
            return null;
        }
        return seqBag.toByteArray();
    }

    /**
     * Returns the algorithm name of this key.
     * @return always null.
     */
    @Override
    public String getAlgorithm() {
        return null;
    }

    public String getEncryptionFunction() {
        return new String(encrFunction);
    }


    /**
     *
     * Returns the key in its primary encoding format.
     * In this case it returns the key bytes.
     * @return the encoded key
     */
    @Override
    public synchronized byte[] getEncoded() {
        return key.clone();
    }

    /**
     * Returns the name of the encoding format for this secret key.
     * @return the name of the encoding format for this secret key
     */
    @Override
    public String getFormat() {
        return strings[6];
    }

    /**
     * Calculates a hash code for this object.
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        int code = 0;

        for (int i = 1; i < key.length; i++)
            code += key[i] * i;

        for (int i = 1; i < salt.length; i++)
            code += salt[i] * i;

        return code ^ iCount ^ keyLen ^ getEncryptionFunction().toLowerCase().hashCode();
    }

    /**
     * Tests for equality between the specified object and this key.
     * This first checks that the specified object implements the
     * <code>SecretKey</code> interface; then, if so, checks that the
     * encoded key contents match and, for another derived key, that the
     * salt, iteration count and function match too.
     * @param obj the object to be compared with this key
     * @return true if the specified object matches this key,
     * false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof SecretKey)) return false;
        if (obj instanceof PKCS5DerivedKey) {
            PKCS5DerivedKey that = (PKCS5DerivedKey) obj;
            if (!Arrays.equals(salt, that.salt) || iCount != that.iCount
                || !encrFunction.equalsIgnoreCase(that.encrFunction)) return false;
        }
        byte currentKey[] = ((SecretKey)obj).getEncoded();

        boolean eq = MessageDigest.isEqual(getEncoded(), currentKey);
        Arrays.fill(currentKey, (byte)0);
        return eq;
    }


    private static final String[] strings;
    static {
        // Encoded strings, decoded with a repeating five-value XOR key.
        String[] encoded = { "", "", "", "", "", "", "" };
        String[] s = new String[encoded.length];

        for (int i = 0; i < encoded.length; i++) {
            char[] x = encoded[i].toCharArray();
            for (int j = 0; j < x.length; j++) {
                switch (j % 5) {
                   case 0:
                        x[j] = (char) (x[j] ^ 0x02);
                        break;
                   case 1:
                        x[j] = (char) (x[j] ^ 0x64);
                        break;
                   case 2:
                        x[j] = (char) (x[j] ^ 0x0c);
                        break;
                   case 3:
                        x[j] = (char) (x[j] ^ 0x5c);
                        break;
                   default:
                        x[j] = (char) (x[j] ^ 0x4b);
                        break;
                }
            }
            s[i] = new String(x).intern();
        }
        strings = s;

    }
}
