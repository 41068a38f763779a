/*
 * Holds the raw bytes of an ARCFOUR secret key and returns them through the SecretKey interface.
 * One constructor copies the bytes from an offset onward and checks that they number 1 to 256. The
 * other stores the given array as it is, with only a null check. getEncoded hands out a clone, and
 * finalize zeroes the stored bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class ARCFOURSecretKey implements SecretKey {

    /**
     * Copies raw from offset to its end; for example 20 bytes at offset 4 give a 16-byte key,
     * while fewer than 1 byte or more than 256 bytes throw.
     */
    public ARCFOURSecretKey(byte[] raw, int offset) throws InvalidKeyException {
        if (raw == null || raw.length - offset < 1)
            throw new InvalidKeyException(strings[3]);
        if (raw.length - offset > 256)
            throw new InvalidKeyException(strings[4]);
        key = new byte[raw.length - offset];
        System.arraycopy(raw, offset, key, 0, key.length);
    }

    /**
     * Keeps the given array itself rather than a copy, and applies no length limits.
     */
    public ARCFOURSecretKey(byte[] raw) throws InvalidKeyException {
        if (raw == null)
            throw new InvalidKeyException(strings[2]);
        key = raw;
    }

    // methods specified by the java.security.Key interface

    public String getAlgorithm() {
        // Returns a new String copy of the table entry on each call.
        return new String(strings[1]);
    }

    public String getFormat() {
        return new String(strings[0]);
    }

    public byte[] getEncoded() {
        // A clone is returned, so a caller cannot change the stored key bytes.
        return key.clone();
    }

    /**
     * Zeroes the key bytes before dropping the reference, so the key is cleared when the object is
     * finalized.
     */
    protected void finalize() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }

    private byte[] key;
    /**
     * Fixed serialization identifier for this key class.
     */
    static final long serialVersionUID = -5823718662294584643L;

    // decodes the string table
    static {
        // Same table decoding as the other classes, with its own five XOR values; it fills slots 0
        // to 4 in order and then publishes strings.
        String as[] = new String[5];
        String as1[] = as;
        int i = 0;
        String s = "";
        int j = -1;
        do {
            char ac[] = s.toCharArray();
            int k;
            int j1 = k = ac.length;
            for (int l = 0; j1 > l; l++) {
                char c = ac[l];
                int k1;
                switch (l % 5) {
                    case 0:
                        k1 = 15;
                        break;

                    case 1:
                        k1 = 9;
                        break;

                    case 2:
                        k1 = 110;
                        break;

                    case 3:
                        k1 = 22;
                        break;

                    default:
                        k1 = 57;
                        break;
                }
                ac[l] = (char) (c ^ k1);
            }

            String s1 = (new String(ac)).intern();
            as1[i] = s1;
            switch (j) {
                default:
                    as1 = as;
                    i = 1;
                    j = 0;
                    s = "";
                    continue;

                case 0:
                    as1 = as;
                    i = 2;
                    j = 1;
                    s = "";
                    continue;

                case 1:
                    as1 = as;
                    i = 3;
                    j = 2;
                    s = "";
                    continue;

                case 2:
                    as1 = as;
                    i = 4;
                    j = 3;
                    s = "";
                    continue;

                case 3:
                    strings = as;
                    break;
            }
            break;
        } while (true);
    }

    private static final String strings[];
}
