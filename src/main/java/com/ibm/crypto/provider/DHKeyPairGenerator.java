package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class generates Diffie-Hellman key pairs,
 * optionally using the parameters in a DHParameterSpec.
 *
 * @see DHKeyFactory
 * @see DHParameterSpec
 * @see DHParameterGenerator
 * @see KeyPairGeneratorSpi
 */

public final class DHKeyPairGenerator extends KeyPairGeneratorSpi {

    /**
     * Messages and algorithm names, kept masked and unmasked when the class loads.
     */
    private static final String[] strings;

    static {
        String[] masked = { "", "", "", "", "", "" };
        String[] unmasked = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 20;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            unmasked[n] = new String(chars).intern();
        }
        strings = unmasked;
    }
    
    /**
     * The source of random bits used for key generation.
     */
    private SecureRandom random;

    /**
     * The size in bits of the modulus "p".
     * Defaulted to 1024.
     */
    private int keySize = 1024;

    /**
     * The size in bits of the (private) exponent "x".
     * Defaulted to half the keySize, but at least 384 bits and below the keySize.
     * May be overridden by DHParameterSpec value.
     */
    private int privateValueLength;
    
    /**
     * The parameters: p, g, and l.
     */
    private DHParameterSpec params;
    
    public DHKeyPairGenerator() {
    }
    
    /**
     * Sets the bit size of the modulus "p" to be used in generating key pairs.
     * @param keySize the bit size of the modulus "p".
     * The bit size of the modulus is allowed to be in the range 256 to
     * 2048 inclusive and to be a multiple of 64.
     * @param random the source of random bits used to initialize
     * the generator.
     */
    public void initialize(int keySize, SecureRandom random) {

        // Check the range (256, 2048) and must be a multiple of 64.
        if (keySize < 256 || keySize > 2048 || (keySize % 64) != 0) {
            throw new InvalidParameterException(strings[5]);
        }
        this.keySize = keySize;
        privateValueLength = 0;

        // Save the given source of random bits.
        this.random = random;
        // Clear any previously set p, g and/or l value.
        params = null;
    }

    /**
     * Sets the Diffie-Hellman parameters in the key generator.
     * @param params the parameters in a DHParameterSpec object.
     * @param random the source of random bits used to initialize
     * the generator.
     * @exception InvalidAlgorithmParameterException if params is not
     * of type DHParameterSpec, or if the size of the prime modulus
     * in bits is not in the range 256 to 2048 inclusive and/or
     * not a multiple of 64, or if the exponent size (l) is nonzero
     * and greater than the size of the prime modulus.
     */
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {

	if (!(params instanceof DHParameterSpec)) {
	    throw new InvalidAlgorithmParameterException
            (strings[4]);
	}
        this.params = (DHParameterSpec) params;

        // Check the range (256, 2048) and must be a multiple of 64.
        keySize = this.params.getP().bitLength(); 
        if (keySize < 256 || keySize > 2048 || (keySize % 64) != 0) {
            throw new InvalidAlgorithmParameterException(strings[2]);
        }
        privateValueLength = this.params.getL();
        
        // Save the given source of random bits.
        this.random = random;

        // A nonzero l value must not exceed the modulus size.
	if (privateValueLength != 0 && privateValueLength > keySize) {
            throw new InvalidAlgorithmParameterException(strings[3]);
	}
    }
    
    /**
     * Generates a key pair, using the values given to
     * <B>initialize(keySize, random)</B>, which does <B>not</B> supply
     * Diffie-Hellman parameters, or
     * <B>initialize(params, random)</B>, which <B>does</B> supply Diffie-Hellman
     * parameters and optional l value.
     * @return a KeyPair object that has a DHPublicKey and DHPrivateKey.
     */
    public KeyPair generateKeyPair() {

        // Create a source of random bits if none was given.
        if (random == null) {
            try {
                random = SecureRandom.getInstance(strings[1], strings[0]);
            } catch (NoSuchProviderException nspe) {
            } catch (NoSuchAlgorithmException nsae) {
            }
        }
        if (privateValueLength <= 0) {
            // Default to half the modulus bit length, but at least 384 bits,
            // and below the modulus size.
            privateValueLength = keySize >> 1;
            if (privateValueLength < 384) {
                privateValueLength = Math.min(384, keySize - 1);
            }
        }

        // Do we already have p,g?  If null, we need to make some.
        if (params == null) {

            // Use the built-in modulus p and generator g for the common sizes.
            switch (keySize) {
            case 512: 
                params = new DHParameterSpec
                    (DSAParameterGenerator.p512,
                    DSAParameterGenerator.g512);
                break;
            case 768:
                params = new DHParameterSpec
                    (DSAParameterGenerator.p768,
                    DSAParameterGenerator.g768);
                break;
            case 1024:
                params = new DHParameterSpec
                    (DSAParameterGenerator.p1024,
                    DSAParameterGenerator.g1024);
                break;
            case 2048:
                params = new DHParameterSpec
                    (DSAParameterGenerator.p2048,
                     DSAParameterGenerator.g2048);
                break;
            default: // Call our DHParameterGenerator to "make" DH parameters.
                try {
                    DHGenParameterSpec dhgps =
                        new DHGenParameterSpec(keySize, privateValueLength);
                    DHParameterGenerator dhpg = new DHParameterGenerator();
                    dhpg.engineInit(dhgps, random);
                    AlgorithmParameters ap = dhpg.engineGenerateParameters();
                    params = ap.getParameterSpec(DHParameterSpec.class);
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
                }
            }
        }

        // Get our prime and generator from the AlgorithmParameterSpec.
        BigInteger p = params.getP();
        BigInteger g = params.getG();

        // Generate a private value x.
        BigInteger p_minus_2 = p.subtract(BigInteger.TWO);
        BigInteger x;
        do {
            x = new BigInteger(privateValueLength, random);
        } while (x.compareTo(BigInteger.ONE) < 0 ||
                 x.compareTo(p_minus_2) > 0 ||
                 x.bitLength() != privateValueLength);

	// Compute the public value y = g^x mod p.
	BigInteger y = g.modPow(x, p);

        // Create a DHPublicKey and DHPrivateKey.
        final DHPublicKey publicKey;
        final DHPrivateKey privateKey;
        try {
            publicKey = new DHPublicKey(y, p, g, privateValueLength);
        } catch (InvalidKeyException ike) {
            throw new RuntimeException(ike.getMessage());
        }
        try {
            privateKey = new DHPrivateKey(x, p, g, privateValueLength);
        } catch (InvalidKeyException ike2) {
            throw new RuntimeException(ike2.getMessage());
        }

	// Return the key pair.
	return new KeyPair(publicKey, privateKey);
    }
}
