/*
 * Generates HMAC keys as random bytes. Subclasses fix the algorithm name and the default byte
 * length. The init methods may change the length or the random source, and engineGenerateKey then
 * draws keySize bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The base of the HMAC key generators: random keys of any length, by default
 * as long as the digest block.
 */
abstract class HmacKeyGenerator extends KeyGeneratorSpi {

    private final String keyAlgorithm;
    private SecureRandom random;
    private int keySize;

    /**
     * @param keyAlgorithm the algorithm name the generated keys carry
     * @param defaultKeySize the key length in bytes used unless init asks for another
     */
    HmacKeyGenerator(String keyAlgorithm, int defaultKeySize) {
        this.keyAlgorithm = keyAlgorithm;
        this.keySize = defaultKeySize;
    }

    @Override
    protected void engineInit(SecureRandom random) {
        this.random = random;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Every parameter spec is refused, null included.
        throw new InvalidAlgorithmParameterException("HMAC key generation takes no parameters");
    }

    @Override
    protected void engineInit(int bitSize, SecureRandom random) {
        // Rounds bits up to whole bytes: for example, 100 bits gives (100 + 7) / 8 = 13 bytes.
        this.keySize = (bitSize + 7) / 8;
        // Stores the given random, so a null here leads to a fresh SecureRandom when a key is
        // generated.
        engineInit(random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (random == null) {
            // Created only when no init supplied a random, then kept for later keys.
            random = new SecureRandom();
        }
        byte[] rawKey = new byte[keySize];
        random.nextBytes(rawKey);
        return new SecretKeySpec(rawKey, keyAlgorithm);
    }
}
