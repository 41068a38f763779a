/*
 * Computes an HMAC with a 16-byte key block over a MessageDigest obtained by algorithm and
 * provider name from the strings table. engineInit turns the key into inner and outer pads.
 * Updates stream data into the digest after the inner pad, and engineDoFinal hashes the outer pad
 * with the inner result. innerPadPending records whether the inner pad still has to be fed, so the
 * pad is sent lazily on the first update, and the object is ready for a new message after each
 * final or reset. The constructor also requires IBMJCE to authorize this class.
 */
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

public final class HmacMD2 extends MacSpi implements Cloneable {
    private MessageDigest digest;

    private byte innerPad[];
    private byte outerPad[];
    /**
     * True while the digest does not yet hold the inner pad for the current message.
     */
    private boolean innerPadPending;
    private static final int BLOCK_LENGTH = 16;
    private static final int DIGEST_LENGTH = 16;

    public HmacMD2() {
        innerPadPending = true;
        try {
            // A missing algorithm or provider is rethrown as an unchecked RuntimeException with
            // the same message.
            digest = MessageDigest.getInstance((strings)[4],
                    (strings)[3]);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.getMessage());
        } catch (NoSuchProviderException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        innerPad = new byte[BLOCK_LENGTH];
        outerPad = new byte[BLOCK_LENGTH];
        // Construction fails with SecurityException when IBMJCE does not authorize this class,
        // even though the digest and pads are already set up.
        if (!IBMJCE.isClassAuthorized(getClass()))
            throw new SecurityException((strings)[2]);
        else
            return;
    }

    protected int engineGetMacLength() {
        return digest.getDigestLength();
    }

    protected void engineInit(Key key, AlgorithmParameterSpec paramspec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Only SecretKey instances with non-empty encoded bytes are accepted.
        if (key == null || !(key instanceof SecretKey))
            throw new InvalidKeyException((strings)[1]);
        byte rawKey[] = key.getEncoded();
        if (rawKey == null || rawKey.length == 0)
            throw new InvalidKeyException(
                    (strings)[0]);
        // drop the data and the inner pad state of an earlier key
        engineReset();
        // Keys longer than the 16-byte block are hashed first, and shorter ones are padded with
        // zero bytes. For example, a 10-byte key gets 6 zeros appended.
        if (rawKey.length > BLOCK_LENGTH)
            rawKey = digest.digest(rawKey);
        byte keyBytes[] = null;
        if (rawKey.length == BLOCK_LENGTH) {
            keyBytes = rawKey;
        } else {
            keyBytes = new byte[BLOCK_LENGTH];
            System.arraycopy(rawKey, 0, keyBytes, 0, rawKey.length);
            for (int i = rawKey.length; i < BLOCK_LENGTH; i++)
                keyBytes[i] = 0;

        }
        for (int i = 0; i < BLOCK_LENGTH; i++) {
            // 54 and 92 are the HMAC inner and outer pad bytes, 0x36 and 0x5c.
            innerPad[i] = (byte) (keyBytes[i] ^ 54);
            outerPad[i] = (byte) (keyBytes[i] ^ 92);
        }

        // wipe the raw key material
        for (int i = 0; i < rawKey.length; i++)
            rawKey[i] = 0;

        // When the key was padded, keyBytes is a separate array and is wiped too. Otherwise it is
        // rawKey, which was already cleared.
        if (keyBytes != rawKey) {
            for (int i = 0; i < keyBytes.length; i++)
                keyBytes[i] = 0;

        }
        keyBytes = null;
        rawKey = null;
    }

    protected void engineUpdate(byte input) {
        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }
        digest.update(input);
    }

    protected void engineUpdate(byte input[], int offset, int len) {
        if (innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }
        digest.update(input, offset, len);
    }

    /**
     * With no earlier update, the inner pad is fed here so an empty message still yields the hash
     * of the inner pad alone. Either way the flag ends true, so the next update starts a new
     * message.
     */
    protected byte[] engineDoFinal() {
        if (innerPadPending) {
            digest.update(innerPad);
        } else {
           innerPadPending = true;
        }
        // digest() resets the MessageDigest, so it can be reused at once for the outer hash of
        // outerPad followed by the inner result.
        byte b[] = digest.digest();
        digest.update(outerPad);
        return digest.digest(b);
    }

    protected void engineReset() {
        digest.reset();
        innerPadPending = true;
    }

    /**
     * The digest and both pads are copied so the clone and the original can carry on with separate
     * messages.
     */
    public Object clone() {
        HmacMD2 that = null;
        try {
            that = (HmacMD2) super.clone();
            that.digest = (MessageDigest) digest.clone();
            that.innerPad = innerPad.clone();
            that.outerPad = outerPad.clone();
            that.innerPadPending = innerPadPending;
        } catch (CloneNotSupportedException ex) {
        }
        return that;
    }


    private static final String strings[];

    static {
        // Fills a five-entry message table by XORing each literal's characters with keys picked by
        // position modulo 5 and interning the results.
        String decoded[] = new String[5];
        String target[] = decoded;
        int i = 0;
        String s = "";
        int j = -1;
        do {
            char chars[] = s.toCharArray();
            int k = chars.length;
            char work[] = chars;
            for (int l = 0; (k = k) > l; l++) {
                char current[] = work;
                int pos = l;
                char c = current[pos];
                int slot = l % 5;
                int mask;
                switch (slot) {
                    case 0:
                        mask = 118;
                        break;

                    case 1:
                        mask = 32;
                        break;

                    case 2:
                        mask = 38;
                        break;

                    case 3:
                        mask = 24;
                        break;

                    default:
                        mask = 106;
                        break;
                }
                current[pos] = (char) (c ^ mask);
            }

            String value = (new String(work)).intern();
            int lastLength = k;
            // j steps through -1, 0, 1, 2 and 3 to fill indexes 0 to 4 in order. The last case
            // publishes the array and exits.
            switch (j) {
                case 0:
                    target[i] = value;
                    target = decoded;
                    i = 2;
                    s = "";
                    j = 1;
                    continue;

                default:
                    target[i] = value;
                    target = decoded;
                    i = 1;
                    s = "";
                    j = 0;
                    continue;

                case 1:
                    target[i] = value;
                    target = decoded;
                    i = 3;
                    s = "";
                    j = 2;
                    continue;

                case 2:
                    target[i] = value;
                    target = decoded;
                    i = 4;
                    s = "";
                    j = 3;
                    continue;

                case 3:
                    target[i] = value;
                    strings = decoded;
                    break;
            }
            break;
        } while (true);
    }

}
