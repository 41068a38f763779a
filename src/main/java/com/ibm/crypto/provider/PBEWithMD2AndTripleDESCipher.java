/*
 * Implements a password-based cipher that turns a password key, an 8-byte salt and an iteration
 * count into a 24-byte triple-DES key and an IV, then passes all block work to a wrapped
 * DESedeCipher. Each engineInit variant funnels into the AlgorithmParameterSpec overload, which
 * does the derivation and initializes the inner cipher; the update, final, wrap and unwrap methods
 * rely on that having happened. The salt and iterationCount fields hold the state that
 * engineGetParameters reports, so a caller encrypting with a generated salt must read the
 * parameters back to decrypt later. Mode and padding are fixed at construction.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndTripleDESCipher
    extends CipherSpi
{
    /**
     * Inner triple-DES cipher doing all block work; its mode and padding are set once in the
     * constructor and never changed afterwards.
     */
    protected DESedeCipher cipher;

    /**
     * Used when init supplies no parameters; a PBEParameterSpec overwrites it, and that value then
     * stays for later inits without parameters.
     */
    protected int iterationCount = 10;
    /**
     * Null until the first successful key derivation; 8 bytes long once set by engineInit.
     */
    protected byte[] salt;

    /**
     * Message texts referenced by index throughout the class, filled in by the static block.
     */
    private static final String[] strings;

    public PBEWithMD2AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Refuses construction unless the provider's authorization check accepts this class.
        if (!IBMJCE.isClassAuthorized(this.getClass())) {
            throw new SecurityException(strings[4]);
        }
        cipher = new DESedeCipher();
        cipher.engineSetMode(strings[2]);
        cipher.engineSetPadding(strings[3]);
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // Null and the one fixed mode are accepted and change nothing; any other name is rejected,
        // because the inner cipher keeps its constructor setting.
        if (mode != null && !mode.equalsIgnoreCase(strings[2])) {
            throw new NoSuchAlgorithmException(strings[1] + mode);
        }
    }

    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if (padding != null && !padding.equalsIgnoreCase(strings[3])) {
            throw new NoSuchPaddingException(strings[5] + padding);
        }
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters ap = null;

        if (salt == null) {
            return null;
        }
        // Reports the salt as held after derivation, including any rearrangement made in
        // engineInit.
        PBEParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
        try {
            ap = AlgorithmParameters.getInstance(strings[10],
                                                 strings[9]);
        } catch (NoSuchAlgorithmException e) {
            // We should NEVER receive this!
            throw new RuntimeException(strings[6]);
        } catch (NoSuchProviderException e) {
            // should NEVER happen
            throw new RuntimeException(strings[7]);
        }
        try {
            ap.init(ps);
        } catch (InvalidParameterSpecException e) {
            // should NEVER receive this!
            throw new RuntimeException(ps.getClass() + strings[8]);
        }
        return ap;
    }

    protected void engineInit(int opMode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // Decryption needs the salt and iteration count used at encryption, which this overload
        // has no way to receive.
        if (opMode == Cipher.DECRYPT_MODE || opMode == Cipher.UNWRAP_MODE) {
           throw new InvalidKeyException(strings[0]);
        }

        try {
           engineInit(opMode, key, (AlgorithmParameterSpec)null, random);
        } catch (InvalidAlgorithmParameterException e) {
            // never get here
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opMode, Key key,
                              AlgorithmParameterSpec params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if ((opMode == Cipher.DECRYPT_MODE || opMode == Cipher.UNWRAP_MODE) && params == null) {
            throw new InvalidAlgorithmParameterException(strings[0]);
        }
        try {
            if (key == null || !key.getAlgorithm().toUpperCase()
                                   .startsWith(strings[13]))
            {
                throw new InvalidKeyException(strings[12]);
            }
            byte[] pswd = key.getEncoded();

            // Encrypting or wrapping with no parameters draws a fresh random 8-byte salt and keeps
            // the current iterationCount.
            if (params == null) {
                salt = new byte[8];
                random.nextBytes(salt);
            } else if (params instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec)params).getSalt();
                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(
                                                              strings[11]);
                }
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(strings[15]);
            }

            MessageDigest md = MessageDigest.getInstance(strings[14], strings[9]);

            // If the first 4 bytes of the salt are equal to
            // the second 4 bytes of the salt, shuffle the
            // first half before the key expansion
            int indx = 0;
            // Counts matching byte pairs from the start and stops at the first mismatch, so indx
            // reaches 4 only when both 4-byte halves are equal.
            for(int ii=0 ; ii<4 && salt[ii] == salt[ii + 4]; ii++) {
                indx++;
            }

            if (indx == 4) {
                // Rearranges the first half in place: a salt starting a, b, c, d becomes d, a, b,
                // d. The change is made on the salt field itself.
                for(int ii=0; ii<2; ii++) {
                    byte holder = salt[ii];
                    salt[ii] = salt[3 - ii];
                    salt[2] = holder;
                }
            }

            byte[] key24 = null;
            IvParameterSpec ivParam = null;

            // Each salt half is hashed separately: start from its 4 bytes, then repeat
            // iterationCount times digest = hash(digest followed by password).
            for (int jj=0; jj<2; jj++) {
                byte[] digest = new byte[salt.length/2];
                System.arraycopy(salt, jj * (salt.length/2),
                                 digest, 0,
                                 digest.length);
                for (int ii=0; ii<iterationCount; ii++) {
                    md.update(digest);
                    md.update(pswd);
                    digest = md.digest();
                }
                // With a 16-byte digest, the first pass fills key bytes 0 to 15, and the second
                // pass supplies key bytes 16 to 23 from its first 8 bytes and the IV from its last
                // 8.
                if (jj == 0) {
                    key24 = new byte[24];
                    System.arraycopy(digest, 0, key24, 0, digest.length);
                } else {
                    System.arraycopy(digest, 0, key24, digest.length,
                                     (digest.length/2));
                    ivParam = new IvParameterSpec(digest,
                                                  digest.length/2,
                                                  digest.length/2);
                }
            }
            // Wipes the encoded password copy once the key material no longer needs it.
            Arrays.fill(pswd, (byte)0);

            DESedeKey cKey = new DESedeKey(key24);

            cipher.engineInit(opMode, cKey, ivParam, random);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opMode, Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec ps = null;

        // Null parameters pass through as a null spec, so the null-spec rules of the spec overload
        // apply, including the refusal to decrypt.
        if (params != null) {
            try {
                ps = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[16]);
            }
        }
        engineInit(opMode, key, ps, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset,
                                  int inputLen)
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen,
                                   output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException,
               BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen,
                                    output, outputOffset);
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        // Fixed regardless of the key passed: three DES keys of 56 effective bits each.
        return 168;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException 
    {
        byte[] ret = null;
        // Wrapping encrypts the key's encoded form in one final step of the cipher, so the cipher
        // must already be initialized for wrapping.
        byte[] encoded = key.getEncoded();
        if (encoded == null || encoded.length == 0)
            throw new InvalidKeyException(strings[17]);
        try {
            ret = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {};

        return ret;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException  
    {
        Key ret = null;
        byte[] unwrappedKeyRaw;

        try {
            // Padding or length errors while decrypting are turned into InvalidKeyException, so
            // callers see only a key error.
            unwrappedKeyRaw = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        switch(wrappedKeyType) {
        case Cipher.PUBLIC_KEY: 
            ret = ConstructKeys.decodePublicKey(unwrappedKeyRaw, wrappedKeyAlgorithm);
            break; 

        case Cipher.PRIVATE_KEY: 
            ret = ConstructKeys.decodePrivateKey(unwrappedKeyRaw, wrappedKeyAlgorithm);
            break; 

        case Cipher.SECRET_KEY:
            ret = ConstructKeys.createSecretKey(unwrappedKeyRaw, wrappedKeyAlgorithm);
            break; 

        // Any other key type leaves ret null, which is returned as is.
        default:
            break;
        }
        return ret;
    }

    // Decodes the XOR-masked message strings
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] s = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] c = encoded[n].toCharArray();
            for (int i = 0; i < c.length; i++) {
                c[i] = (char) (c[i] ^ (i % 5 == 0 ? 'm' : i % 5 == 1 ? '\031' : i % 5 == 2 ? '(' : i % 5 == 3 ? 'W' : 'E'));
            }
            // Interning lets equal messages share one instance; each entry's index is what the
            // methods above refer to.
            s[n] = new String(c).intern();
        }
        strings = s;
    }

}
