package com.ibm.crypto.provider;

import java.security.AccessController;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA Cipher supporting several padding schemes, including OAEP.
 */
public class RSACipher extends CipherSpi {

    private static final boolean ENABLED = true;
    private static final boolean RESTRICT_KEY_USAGE;
    private static final boolean SHA1_ONLY_MGF;
    private static final String SPARE_NAME;
    private static final String SPARE_ALIAS;
    private static final byte[] EMPTY_BYTES;
    private static final int MODE_ENCRYPT = 1;
    private static final int MODE_DECRYPT = 2;
    private static final int MODE_SIGN = 3;
    private static final int MODE_VERIFY = 4;
    private static final String PADDING_PLAIN;
    private static final String PADDING_DEFAULT;
    private static final String PADDING_OAEP;
    private static final String PADDING_PLAIN_CHECKED;
    private int currentMode;
    private String transformation;
    private RSAPadding padding;
    private OAEPParameterSpec oaepSpec = null;
    private byte[] buffer;
    private int index;
    private int outputSize;
    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;
    private String oaepDigest = RSACipher.STRINGS[1];
    private static final String[] STRINGS;

    static {
        int[] key = {77, 2, 71, 44, 92};
        SPARE_ALIAS = decode("", key);
        PADDING_DEFAULT = decode("", key);
        SPARE_NAME = decode("", key);
        PADDING_OAEP = decode("", key);
        PADDING_PLAIN_CHECKED = decode("", key);
        PADDING_PLAIN = decode("", key);
        STRINGS = new String[] {
            decode("", key), decode("", key), decode("", key), decode("", key), decode("", key),
            decode("", key), decode("", key), decode("", key), decode("", key), decode("", key),
            decode("", key), decode("", key), decode("", key), decode("", key), decode("", key),
            decode("", key), decode("", key), decode("", key), decode("", key), decode("", key),
            decode("", key), decode("", key), decode("", key), decode("", key), decode("", key),
            decode("", key), decode("", key), decode("", key), decode("", key), decode("", key),
            decode("", key), decode("", key), decode("", key), decode("", key), decode("", key),
            decode("", key), decode("", key), decode("", key), decode("", key)
        };
        RESTRICT_KEY_USAGE = ((Boolean) AccessController.doPrivileged(new PublicEncryptRestrictAction()))
                .booleanValue();
        SHA1_ONLY_MGF = ((Boolean) AccessController.doPrivileged(new Sha1OnlyMgfAction()))
                .booleanValue();
        EMPTY_BYTES = new byte[0];
    }

    /** XORs each character with the repeating key and interns the result. */
    private static String decode(String text, int[] key) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    public RSACipher() {
        this(PADDING_DEFAULT);
    }

    protected RSACipher(String padding) {
        transformation = padding;
        if (!IBMJCE.isClassAuthorized(getClass())) {
            throw new SecurityException(STRINGS[0]);
        }
    }

    /**
     * Sets mode. Only null, a blank and two mode names are accepted, all
     * others throw NoSuchAlgorithmException.
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode != null && !mode.equals(" ") && !mode.equalsIgnoreCase(STRINGS[14])
            && !mode.equalsIgnoreCase(STRINGS[12])) {

            throw new NoSuchAlgorithmException(STRINGS[13] + mode);
        }
    }

    /**
     * Sets padding scheme. Throws NoSuchPaddingException if scheme not
     * supported
     */
    @Override
    protected void engineSetPadding(String scheme) throws NoSuchPaddingException {
        if (scheme.equalsIgnoreCase(PADDING_PLAIN)) {
            transformation = PADDING_PLAIN;
        } else if (scheme.equalsIgnoreCase(PADDING_DEFAULT)) {
            transformation = PADDING_DEFAULT;
        } else if (scheme.equalsIgnoreCase(PADDING_PLAIN_CHECKED)) {
            transformation = PADDING_PLAIN_CHECKED;
        } else {
            // remaining schemes select OAEP; the digest name keeps its original case
            String lcscheme = scheme.toLowerCase(Locale.ENGLISH);
            if (lcscheme.equals(STRINGS[38])) {
                transformation = PADDING_OAEP;
            } else if (lcscheme.startsWith(STRINGS[38])) {
                transformation = PADDING_OAEP;
                oaepDigest = scheme.substring(11, scheme.length());
            } else if (lcscheme.startsWith(STRINGS[36])
                && lcscheme.endsWith(STRINGS[33])) {

                transformation = PADDING_OAEP;
                oaepDigest = scheme.substring(8, scheme.length() - 14);
            } else {
                // scheme not recognized
                throw new NoSuchPaddingException(STRINGS[34] + scheme
                + STRINGS[32]);
            }

            // check that some installed provider offers the digest
            boolean found = false;

            Provider[] providers = Security.getProviders();
            for (int i = 0; (i < providers.length) && (found == false) ; i++) {
                found = (providers[i].getService(STRINGS[37], oaepDigest) != null);
            }
            if (found == false) {
                throw new NoSuchPaddingException(STRINGS[35] + scheme);
            }
        }
    }

    /**
     * Get block size of cipher in bytes. Returns 0 since padding will not have
     * a regular block size
     */
    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    /**
     * Get size of the output buffer required given an input buffer of inputLen
     * bytes.
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        // RSA is entirely block orientated and any length of data
        // will be returned with the same length
        return outputSize;
    }

    /**
     * Returns null since RSA has no initialization vector
     */
    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    /**
     * Implementation of method from CipherSpi. Returns the OAEP parameters
     * when set, otherwise null.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (oaepSpec != null) {
            try {
                AlgorithmParameters algparms = AlgorithmParameters
                    .getInstance(PADDING_OAEP, STRINGS[31]);

                algparms.init(oaepSpec);

                return algparms;
            } catch (NoSuchAlgorithmException nsaex) {
                throw new RuntimeException(STRINGS[30]);
            } catch (InvalidParameterSpecException ipsex) {
                throw new RuntimeException(STRINGS[28]);
            } catch (NoSuchProviderException nspex) {
                throw new RuntimeException(STRINGS[29]);
            }
        }

        return null;
    }

    /**
     * Implementation of method from CipherSpi
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException {

        // call common method with inner common exception
        try {
            initCipher(opmode, key, random, null);
        } catch (InvalidAlgorithmParameterException e) {
            // for same exception signature, transform it into InvalidKeyException
            InvalidKeyException newe = new InvalidKeyException(STRINGS[2]);

            newe.initCause(e);
            throw newe;
        }

    }

    /**
     * Implementation of method from CipherSpi
     */
    @Override
    protected void engineInit(int opmode, Key key,
      AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

        // call common method
        initCipher(opmode, key, random, params);
    }

    /**
     * Implementation of method from CipherSpi
     */
    @Override
    protected void engineInit(int opmode, Key key,
      AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (params == null) {
            initCipher(opmode, key, random, null);
        }
        // otherwise the parameters must hold an OAEPParameterSpec
        else {
            try {
                OAEPParameterSpec p = params.getParameterSpec(OAEPParameterSpec.class);

                initCipher(opmode, key, random, p);
            } catch (InvalidParameterSpecException e) {
                // for same exception signature, transform it into
                // InvalidAlgorithmParameterException
                InvalidAlgorithmParameterException newe = new InvalidAlgorithmParameterException(STRINGS[6]);

                newe.initCause(e);
                throw newe;
            }
        }
    }

   /**
     * Common method called by all forms of engineInit with SecureRandom and
     * an optional AlgorithmParameterSpec
     * @param parameters
     */
    private void initCipher(int opmode, Key key, SecureRandom random,
      AlgorithmParameterSpec parameters)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (currentMode == MODE_ENCRYPT) {
            if (index > 0) {
                Arrays.fill(buffer, 0, Math.min(index, buffer.length), (byte)0);
            }
        }

        boolean doEncrypt;
        switch (opmode) {
            case Cipher.ENCRYPT_MODE:
                doEncrypt = true;
                break;
            case Cipher.DECRYPT_MODE:
                doEncrypt = false;
                break;
            case Cipher.WRAP_MODE:
                doEncrypt = true;
                break;
            case Cipher.UNWRAP_MODE:
                doEncrypt = false;
                break;
            default:
                throw new InvalidKeyException(STRINGS[19]
                                                    + opmode);
        }

        RSAKey rsaKey = RSAKeyFactory.toRSAKey(key);

        if (key instanceof RSAPublicKey) {
            // if public key and mode is decrypt then exception
            if (RESTRICT_KEY_USAGE && doEncrypt == false) {
                throw new InvalidKeyException(STRINGS[20]);
            }
            currentMode = (doEncrypt)? MODE_ENCRYPT : MODE_VERIFY;
            publicKey = (RSAPublicKey) key;
            privateKey = null;
        } else {
            // if private key and mode is encrypt then exception
            if (RESTRICT_KEY_USAGE && doEncrypt) {
                throw new InvalidKeyException(STRINGS[23]);
            }

            currentMode = (doEncrypt)? MODE_SIGN : MODE_DECRYPT;
            privateKey = (RSAPrivateKey) key;
            publicKey = null;
        }

        // used for padding object requests, get domain size in bytes
        int k = RSACore.getByteLength(rsaKey.getModulus());
        outputSize = k;
        index = 0;

        if (transformation == PADDING_PLAIN) {
            transformation = PADDING_PLAIN_CHECKED;
        }

        if (transformation == PADDING_PLAIN) {
            // if parameters passed then error, all rqrd parms already set.
            if (parameters != null) {
                throw new InvalidAlgorithmParameterException(STRINGS[16]);
            }

            padding = RSAPadding.getInstance(RSAPadding.PAD_NONE, k, random);
            buffer = new byte[k];

        } else if (transformation == PADDING_DEFAULT) {
            // if parameters passed then error, all rqrd parms already set.
            if (parameters != null) {
                throw new InvalidAlgorithmParameterException(STRINGS[16]);
            }

            // encrypt/decrypt use type 2, sign/verify use type 1
            int type = (currentMode <= MODE_DECRYPT) ? RSAPadding.PAD_BLOCKTYPE_2 : RSAPadding.PAD_BLOCKTYPE_1;

            padding = RSAPadding.getInstance(type, k, random);

            // if encrypt create correct size
            if (doEncrypt) {
                buffer = new byte[padding.getMaxDataSize()];
            } else {
                buffer = new byte[k];
            }

        } else if (transformation == PADDING_PLAIN_CHECKED) {
            // if parameters passed then error, all rqrd parms already set.
            if (parameters != null) {
                throw new InvalidAlgorithmParameterException(STRINGS[16]);
            }

            padding = RSAPadding.getInstance(RSAPadding.PAD_RAW_CHECKED, k, random);
            buffer = new byte[k];
        } else {
            // if signing, encoding format cannot be OAEP by definition
            if (currentMode == MODE_SIGN ||
                currentMode == MODE_VERIFY) {

                throw new InvalidKeyException(STRINGS[21]);
            }

            // locate OAEP parameters spec
            OAEPParameterSpec oaepParms = null;

            // if params then type check
            if (parameters != null) {
                if (parameters instanceof OAEPParameterSpec) {
                    oaepParms = (OAEPParameterSpec)parameters;
                } else {
                    // wrong AlgorithmParamters Spec type
                    throw new InvalidAlgorithmParameterException(STRINGS[17]);
                }
            }
            // assign important oaep data to Padding
            else {
                // default MGF1 digest, chosen from the OAEP digest name when allowed
                MGF1ParameterSpec mgf1 = MGF1ParameterSpec.SHA1; //default
                if (SHA1_ONLY_MGF == false) {
                    if (oaepDigest.equals(STRINGS[24])) {
                        mgf1 = MGF1ParameterSpec.SHA256;
                    } else if (oaepDigest.equals(STRINGS[22])) {
                        mgf1 = MGF1ParameterSpec.SHA384;
                    } else if (oaepDigest.equals(STRINGS[18])) {
                        mgf1 = MGF1ParameterSpec.SHA512;
                    }
                }

                oaepParms = new OAEPParameterSpec(oaepDigest, STRINGS[15], mgf1,
                                                PSource.PSpecified.DEFAULT);
            }

            padding = RSAPadding.getInstance(RSAPadding.PAD_OAEP, k, random, oaepParms);
            oaepSpec = oaepParms;

            if (doEncrypt) {
                buffer = new byte[padding.getMaxDataSize()];
            } else {
                buffer = new byte[k];
            }
        }
    }

    /** Add data to internal buffer. */
    private void bufferInput(byte[] in, int inOfs, int inLen) {
        if ((inLen == 0) || (in == null)) {
            return;
        }
        if (index + inLen > buffer.length) {
            index = buffer.length + 1;
            return;
        }
        System.arraycopy(in, inOfs, buffer, index, inLen);
        index += inLen;
    }

    /**
     * Runs the RSA operation of the current mode on the buffered data.
     */
    private byte[] doCrypt()
    throws BadPaddingException, IllegalBlockSizeException {

        if (index > buffer.length) {
            throw new IllegalBlockSizeException(STRINGS[3] + buffer.length
                                                + STRINGS[5]);
        }

        byte[] out;
        try {
            switch (currentMode) {
                case MODE_ENCRYPT: {
                    // encrypt operation
                    byte[] padded = padding.pad(buffer, 0, index);
                    out = RSACore.rsa(padded, publicKey);
                    // clear the padded copy, and the buffer if it is not the same array
                    Arrays.fill(padded, (byte) 0);
                    if (padded != buffer) {
                        Arrays.fill(buffer, (byte) 0);
                    }
                    return out;
                }

                case MODE_DECRYPT: {
                    // decrypt operation
                    byte[] decrypted = RSACore.rsa(RSACore.convert(buffer, 0, index), privateKey, false);
                    out = padding.unpad(decrypted);
                    if (out != decrypted) {
                        Arrays.fill(decrypted, (byte) 0);
                    }
                    break;
                }

                case MODE_SIGN: {
                    // sign operation
                    byte[] padded = padding.pad(buffer, 0, index);
                    out = RSACore.rsa(padded, privateKey, true);
                    return out;
                }

                case MODE_VERIFY: {
                    // verify operation
                    byte[] padded = RSACore.convert(buffer, 0, index);
                    padded = RSACore.rsa(padded, publicKey);
                    return padding.unpad(padded);
                }

                default:
                    throw new AssertionError(STRINGS[4]);
            }
            return out;
        } finally {
            index = 0;
        }
    }

    /**
     * Implementation of method from CipherSpi
     */
    @Override
    protected byte[] engineUpdate(byte[] in, int inOfs, int inLen) {

        // buffer input, but don't do doCrypt untill final as out +
        // bufferInput size must fit in out buffer
        bufferInput(in, inOfs, inLen);
        return EMPTY_BYTES;
    }

    /**
     * Implementation of method from CipherSpi
     */
    @Override
    protected int engineUpdate(byte[] in, int inOfs, int inLen, byte[] out,
                               int outOfs) {

        // buffer input, but don't do doCrypt untill final, as out +
        // bufferInput size must fit in out buffer
        bufferInput(in, inOfs, inLen);
        return 0;
    }

    /**
     * Implementation of method from CipherSpi
     */
    @Override
    protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen)
    throws BadPaddingException, IllegalBlockSizeException {
        // buffer last update input. doFinal returns array
        bufferInput(in, inOfs, inLen);

        return doCrypt();
    }

    /**
     * Implementation of method from CipherSpi
     */
    @Override
    protected int engineDoFinal(byte[] in, int inOfs, int inLen, byte[] out,
                                int outOfs) throws ShortBufferException,
    BadPaddingException, IllegalBlockSizeException {

        // save state for ShortBufferException, doCrypt creates result
        int savedIndex = index;
        bufferInput(in, inOfs, inLen);
        // encryption clears the buffered data, so its output of k bytes is checked first
        if (currentMode == MODE_ENCRYPT && index <= buffer.length
            && outputSize > (out.length - outOfs)) {
            index = savedIndex;
            throw new ShortBufferException(STRINGS[10]
            + (out.length - outOfs) + STRINGS[9]
            + outputSize + STRINGS[11]);
        }
        byte[] result = doCrypt();
        if (result.length > (out.length - outOfs)) {
            index = savedIndex;
            throw new ShortBufferException(STRINGS[10]
            + (out.length - outOfs) + STRINGS[9]
            + result.length + STRINGS[11]);
        }
        System.arraycopy(result, 0, out, outOfs, result.length);
        if (currentMode == MODE_DECRYPT) {
            Arrays.fill(result,(byte)0);
        }

        return result.length;
    }

    /**
     * Implementation of method from CipherSpi
     */
    @Override
    protected byte[] engineWrap(Key key) throws InvalidKeyException,
    IllegalBlockSizeException {

        byte[] encoded = key.getEncoded();
        if ((encoded == null) || (encoded.length == 0)) {
            throw new InvalidKeyException(STRINGS[27]);
        }
        if (encoded.length > buffer.length) {
            throw new InvalidKeyException(STRINGS[26]);
        }
        bufferInput(encoded, 0, encoded.length);
        try {
            return doCrypt();
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(STRINGS[25], e);
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
    throws InvalidKeyException, NoSuchAlgorithmException {

        if (wrappedKey.length > buffer.length) {
            throw new InvalidKeyException(STRINGS[8]);
        }
        bufferInput(wrappedKey, 0, wrappedKey.length);
        try {
            byte[] encoded = doCrypt();
            return ConstructKeys.decodeKey(encoded, algorithm, type);

        } catch (BadPaddingException e) {
            throw new InvalidKeyException(STRINGS[7], e);
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException(STRINGS[7], e);
        }
    }

    @Override
    protected int engineGetKeySize(Key rsaKey) throws InvalidKeyException {
        return RSAKeyFactory.toRSAKey(rsaKey).getModulus().bitLength();
    }


    /**
     * RSA Cipher with a fixed padding scheme.
     */
    public final static class RSAwithNoPad extends RSACipher {
        private static final String PADDING;

        static {
            PADDING = decode("", new int[] {81, 86, 18, 59, 7});
        }

        public RSAwithNoPad() {
            super(PADDING);
        }
    }

    /**
     * RSA Cipher with a fixed padding scheme, registered for SSL use.
     */
    public final static class RSAforSSL extends RSACipher {
        private static final String PADDING;

        static {
            PADDING = decode("", new int[] {111, 50, 124, 52, 52});
        }

        public RSAforSSL() {
            super(PADDING);
        }
    }
}
