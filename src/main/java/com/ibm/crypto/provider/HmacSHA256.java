package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * This class defines the Keyed-Hashing for Message Authentication algorithm.
 */
public final class HmacSHA256 extends MacSpi implements Cloneable {

    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;
    final private static int blockLength = 64;
    private boolean pendingInnerPad = true;
    private static final String[] strings;

    static {
        int state = -1;
        String encoded = "";
        String[] decoded = new String[5];
        int index = 0;
        while (true) {
            int current = state;
            char[] cs = encoded.toCharArray();
            for (int pos = 0; pos < cs.length; pos++) {
                char c = cs[pos];
                int keyIndex = (pos % 5);
                char plain
                        = (char) (c ^ (keyIndex == 0 ? 101
                        : (keyIndex == 1 ? 123
                        : (keyIndex == 2 ? 94
                        : (keyIndex == 3 ? 8 : 70)))));
                cs[pos] = plain;
            }
            String string = new String(cs);
            string = string.intern();
            switch (current) {
                case 0:
                    decoded[index] = string;
                    encoded = "";
                    index++;
                    state = 1;
                    continue;
                case 1:
                    decoded[index] = string;
                    encoded = "";
                    index++;
                    state = 2;
                    continue;
                case 2:
                    decoded[index] = string;
                    encoded = "";
                    index++;
                    state = 3;
                    continue;
                case 3:
                    decoded[index] = string;
                    break;
                default:
                    decoded[index] = string;
                    encoded = "";
                    index++;
                    state = 0;
                    continue;
            }
            break;
        }
        strings = decoded;
    }

    /**
     * Standard constructor, creates a new HmacSHA256 instance.
     */
    public HmacSHA256() throws NoSuchAlgorithmException {
        try {
            digest = MessageDigest.getInstance(strings[4], strings[2]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }

        innerPad = new byte[blockLength];
        outerPad = new byte[blockLength];
        if (!IBMJCE.isClassAuthorized(this.getClass()))
            throw new SecurityException(strings[3]);
    }

    /**
     * Returns the length of the MAC in bytes.
     *
     * @return the MAC length in bytes
     */
    @Override
    protected int engineGetMacLength() {
        return digest.getDigestLength();
    }

    /**
     * Initializes the HmacSHA256 with a HMAC key.
     *
     * @param key the key to be used for computing the HMAC
     * @exception InvalidKeyException if key is invalid
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (key == null || !(key instanceof SecretKey)) {
            throw new InvalidKeyException(strings[0]);
        }

        byte[] rawkey = key.getEncoded();
        if (rawkey == null || rawkey.length == 0) {
            throw new InvalidKeyException(strings[1]);
        }

        byte[] keyBytes = null;

        /* Drop the data and the inner pad state of an earlier key. */
        engineReset();

        if (rawkey.length > blockLength) {
            /* If the key is too long, hash it. */
            rawkey = digest.digest(rawkey);
        }

        if (rawkey.length == blockLength) {
            keyBytes = rawkey;
        } else {
            /* zero-pad the key. */
            keyBytes = new byte[blockLength];
            System.arraycopy(rawkey, 0, keyBytes, 0, rawkey.length);
            for (int i = rawkey.length; i < blockLength; i++) {
                keyBytes[i] = 0;
            }
        }

        /* Generate the pads */
        for (int i = 0; i < blockLength; i++) {
            innerPad[i] = (byte) (keyBytes[i] ^ (byte) 0x36);
            outerPad[i] = (byte) (keyBytes[i] ^ (byte) 0x5c);
        }

        /* Wipe out the local copies of the raw key */
        for (int i = 0; i < rawkey.length; i++) {
            rawkey[i] = (byte) 0;
        }
        if (keyBytes != rawkey) {
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) 0;
            }
        }
        rawkey = keyBytes = null;
    }

    /**
     * Updates the HmacSHA256 with the specified byte.
     *
     * @param input the input byte to be entered.
     */
    @Override
    protected void engineUpdate(byte input) {
        if (pendingInnerPad) {
            digest.update(innerPad);
            pendingInnerPad = false;
        }
        digest.update(input);
    }

    /**
     * Updates the HmacSHA256 with the specified array of bytes.
     *
     * @param input the array of bytes to be entered.
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        if (pendingInnerPad) {
            digest.update(innerPad);
            pendingInnerPad = false;
        }
        digest.update(input, offset, len);
    }

    /**
     * Completes the HmacSHA256 computation.
     *
     * @return the HmacSHA256 result
     */
    @Override
    protected byte[] engineDoFinal() {

        byte[] tmpDigest;

        /*
         * If no data has been entered, the inner pad has not been hashed yet.
         */
        if (pendingInnerPad) {
            digest.update(innerPad);
        } else {
            pendingInnerPad = true;
        }

        tmpDigest = digest.digest();
        digest.update(outerPad);
        return digest.digest(tmpDigest);
    }

    /**
     * Resets the HmacSHA256 for further use.
     */
    @Override
    protected void engineReset() {
        digest.reset();
        pendingInnerPad = true;
    }

    /**
     * Returns a copy of this HmacSHA256.
     */
    @Override
    public Object clone() {
        HmacSHA256 that = null;
        try {
            that = (HmacSHA256) super.clone();
            that.digest = (MessageDigest) this.digest.clone();
            that.innerPad = innerPad.clone();
            that.outerPad = outerPad.clone();

            that.pendingInnerPad = this.pendingInnerPad;
        } catch (CloneNotSupportedException e) {
        }
        return that;
    }
}
