package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class generates Diffie-Hellman parameters.
 *
 * @see DHKeyPairGenerator
 * @see AlgorithmParameterGeneratorSpi
 * @see DHParameterSpec
 */

public final class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {

    /**
     * Messages and algorithm names, kept masked and unmasked when the class loads.
     */
    private static final String[] strings;

    static {
        String[] masked = { "", "", "", "", "", "", "", "", "" };
        String[] unmasked = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 127;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            unmasked[n] = new String(chars).intern();
        }
        strings = unmasked;
    }

    private int primeSize;
    private int exponentSize;
    private SecureRandom random;

    public DHParameterGenerator() {
	primeSize = 1024;
   }

    /**
     * Initializes this parameter generator for a certain strength
     * and source of randomness.
     * @param primeSize the size in bits of the random prime to generate.
     * This value must be a multiple of 64, ranging from 256 to 2048 inclusive.
     * @param random the source of randomness.
     */
    protected void engineInit(int primeSize, SecureRandom random) {
        // Check the range (256, 2048) and must be a multiple of 64.
        if (primeSize < 256 || primeSize > 2048 || (primeSize % 64) != 0) {
            throw new InvalidParameterException(strings[8]);
        }
        this.primeSize = primeSize;
        this.random = random;
    }

    /**
     * Initializes this parameter generator with a set of algorithm-specified
     * parameter generation values.
     * @param params the set of algorithm-specified parameter generation values;
     * must be an instance of DHGenParameterSpec.
     * @param random the source of randomness.
     * @exception InvalidAlgorithmParameterException if the given parameter
     * generation values are inappropriate for this parameter generator.
     */
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {

	if (!(params instanceof DHGenParameterSpec)) {
	    throw new InvalidAlgorithmParameterException(strings[7]);
	}
        final DHGenParameterSpec dhP = (DHGenParameterSpec) params;
        primeSize = dhP.getPrimeSize();

        // Check the range (256, 2048) and must be a multiple of 64.
        if (primeSize < 256 || primeSize > 2048 || (primeSize % 64) != 0) {
            throw new InvalidAlgorithmParameterException(strings[5]);
        }
        exponentSize = dhP.getExponentSize();
        if (exponentSize <= 0) {
            throw new InvalidAlgorithmParameterException(strings[4]);
        }
        if (exponentSize >= primeSize) {
            throw new InvalidAlgorithmParameterException(strings[6]);
        }
        this.random = random;
    }

    /**
     * Generates the parameters.
     * @return the newly generated AlgorithmParameters object.
     */
    protected AlgorithmParameters engineGenerateParameters() {

        if (exponentSize == 0) {
            exponentSize = primeSize - 1;
        }

        if (random == null) {
            try {
                random = SecureRandom.getInstance(strings[0]);
            } catch (NoSuchAlgorithmException nsae) {
                random = new SecureRandom();
            }
        }

        try {
            AlgorithmParameterGenerator pg =
                AlgorithmParameterGenerator.getInstance
                    (strings[2], strings[3]);

            pg.init(primeSize, random);
            DSAParameterSpec dsaP =
                pg.generateParameters().getParameterSpec
                    (DSAParameterSpec.class);

            AlgorithmParameterSpec dhP;
            if (exponentSize > 0) {
                dhP = new DHParameterSpec(dsaP.getP(),
                                          dsaP.getG(), exponentSize);
            } else {
                dhP = new DHParameterSpec(dsaP.getP(), dsaP.getG());
            }

            AlgorithmParameters ap = AlgorithmParameters.getInstance
                (strings[1], strings[3]);
            ap.init(dhP);
            return ap;

        } catch (InvalidParameterSpecException e1) {
            throw new RuntimeException(e1.getMessage());
        } catch (NoSuchAlgorithmException e2) {
            throw new RuntimeException(e2.getMessage());
        } catch (NoSuchProviderException e3) {
            throw new RuntimeException(e3.getMessage());
        }
    }
}
