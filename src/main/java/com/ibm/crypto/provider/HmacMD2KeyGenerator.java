/*
 * Generates random secret keys whose algorithm name comes from the strings table. Keys are 16
 * bytes by default, or as many bytes as a bit size given to engineInit needs. The constructor
 * requires IBMJCE to authorize this class. The random source is either the one passed to
 * engineInit or one created on the first key request and kept for later ones.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD2KeyGenerator
    extends KeyGeneratorSpi 
{
    private SecureRandom random = null;
    /**
     * Key length in bytes, not bits.
     */
    private int keySize = 16;

    public HmacMD2KeyGenerator() {
        if (!IBMJCE.isClassAuthorized(super.getClass()))
            throw new SecurityException((strings)[0]);
        else
            return;
    }

    protected void engineInit(SecureRandom random) {
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec,
            SecureRandom random) throws InvalidAlgorithmParameterException {
        // Parameter specs are never accepted.
        throw new InvalidAlgorithmParameterException(
                (strings)[3]);
    }

    protected void engineInit(int keysize, SecureRandom random) {
        // Rounds bits up to whole bytes: 128 gives 16, 100 gives 13 and 1 gives 1.
        keySize = (keysize + 7) / 8;
        engineInit(random);
    }

    protected SecretKey engineGenerateKey() {
        // With no source set, a SecureRandom of the algorithm named in the table is requested. If
        // that algorithm is unavailable, the default SecureRandom is used instead.
        if (random == null)
            try {
                random = SecureRandom.getInstance((strings)[1]);
            } catch (NoSuchAlgorithmException ex) {
                random = new SecureRandom();
            }
        byte key[] = new byte[keySize];
        random.nextBytes(key);
        return new SecretKeySpec(key, (strings)[2]);
    }

 private static final String strings[];

    static {
        // Fills a four-entry message table by XORing characters with keys that cycle by position
        // modulo 5 and interning each result.
        String decoded[] = new String[4];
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
                        mask = 21;
                        break;

                    case 1:
                        mask = 1;
                        break;

                    case 2:
                        mask = 118;
                        break;

                    case 3:
                        mask = 95;
                        break;

                    default:
                        mask = 23;
                        break;
                }
                current[pos] = (char) (c ^ mask);
            }

            String value = (new String(work)).intern();
            int lastLength = k;
            // j steps through -1, 0, 1 and 2, placing values at indexes 0 to 3. Case 2 publishes
            // the array.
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
                    strings = decoded;
                    break;
            }
            break;
        } while (true);
    }

}
