/*
 * Generates random 160-bit secret keys for the Seal cipher. A caller may first pass a random
 * source, or the size 160 plus a source; engineGenerateKey then fills keySizeBits/8 random bytes
 * and wraps them in a SealSecretKey. If no source was set, one is created on first use from an
 * algorithm named in the string table, falling back to the platform default. Parameter specs are
 * always rejected.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class SealKeyGenerator extends KeyGeneratorSpi {

    // keySize is in bits
    private int keySizeBits = 160;
    private java.security.SecureRandom random = null;

    public SealKeyGenerator() {
	/* if caller is unauthorized, throw a SecurityException() */
	if (!IBMJCE.isClassAuthorized(getClass())) {
	    throw new SecurityException(strings[3]);
	}
    }

    @Override
    protected void engineInit(java.security.SecureRandom random) {
	this.random = random;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params,
			      java.security.SecureRandom random)
	throws InvalidAlgorithmParameterException {
	throw new InvalidAlgorithmParameterException(strings[2]);
    }

    @Override
    protected void engineInit(int keySize, java.security.SecureRandom random) {
	// Only 160 is accepted, matching the 20 key bytes Seal's init demands; any other size throws
	// before the fields change.
	if (keySize != 160) {
	    throw new InvalidParameterException(strings[1]);
	}
	this.keySizeBits = keySize;
	engineInit(random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
	// The source created here is kept, so later keys reuse it.
	if (random == null) {
	    try {
		random = java.security.SecureRandom.getInstance(strings[0]);
	    } catch (NoSuchAlgorithmException e) {
		// Fall back to the default generator
		random = new java.security.SecureRandom();
	    }
	}
	// 160 / 8 gives a 20-byte key.
	byte[] key = new byte[keySizeBits / 8];
	random.nextBytes(key);
	SealSecretKey result = null;
	try {
	    result = new SealSecretKey(key);
	} catch (InvalidKeyException e) {
            // cannot happen
	}
	return result;
    }

    private final static String[] strings;

    static {
	// Each entry is stored XOR-masked with a repeating five-value key
	String[] masked = { "", "", "", "" };
	int[] mask = { 31, 36, 85, 72, 4 };
	strings = new String[masked.length];
	for (int n = 0; n < masked.length; n++) {
	    char[] chars = masked[n].toCharArray();
	    for (int m = 0; m < chars.length; m++) {
		chars[m] = (char) (chars[m] ^ mask[m % 5]);
	    }
	    strings[n] = new String(chars).intern();
	}
    }
}
