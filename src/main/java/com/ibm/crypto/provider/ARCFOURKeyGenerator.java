/*
 * Generates ARCFOUR secret keys by passing every engine call to one ARCFOURKeyGenCore, which is
 * built in the constructor with a name from the string table. The seed-only and key-size init
 * variants forward to that core, the parameter spec variant always throws, and generateKey returns
 * whatever the core produces, so init state lives only in the core.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class ARCFOURKeyGenerator extends KeyGeneratorSpi {

    private ARCFOURKeyGenCore generator;

    /**
     * Refuses to build unless the provider's class check passes, and then creates the single core
     * used by every later call.
     */
    public ARCFOURKeyGenerator() {
        // check that this class passes the provider's security check
        if (!IBMJCE.isClassAuthorized(this.getClass()))
            throw new SecurityException(strings[0]);

        generator = new ARCFOURKeyGenCore(strings[1]);
    }

    // init the generator with a source of random
    protected void engineInit(SecureRandom sr) {
        generator.init(sr);
    }

    // method:  engineInit(AlgorithmParameterSpec, SecureRandom)
    // always throws an exception; no AlgorithmParameterSpec is supported
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom sr)
            throws InvalidAlgorithmParameterException
    { throw new InvalidAlgorithmParameterException(strings[2]);
    }

    // method:  engineInit(int, SecureRandom)
    protected void engineInit(int keysize, SecureRandom sr) {
        // Checking keysize and keeping the random source are both left to the core.
        generator.init(keysize, sr);
    }

    // method:  engineGenerateKey()
    protected SecretKey engineGenerateKey() {
        return generator.generateKey();
    }

    // decodes the string table
    static {
        // Each pass XORs the characters of s with one of five values by position modulo 5, interns
        // the result and fills slots 0 to 2 in turn before publishing strings.
        String as[] = new String[3];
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
                        k1 = 4;
                        break;

                    case 1:
                        k1 = 2;
                        break;

                    case 2:
                        k1 = 82;
                        break;

                    case 3:
                        k1 = 1;
                        break;

                    default:
                        k1 = 113;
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
                    strings = as;
                    break;
            }
            break;
        } while (true);
    }

    /**
     * Message and name table filled once by the static block.
     */
    private static final String strings[];

}
