/*
 * Converts AES key material between key objects and key specifications for the JCA secret-key
 * factory interface. engineGenerateSecret accepts an AESKeySpec or SecretKeySpec and builds an
 * AESSecretKey. engineGetKeySpec checks a key's algorithm and format against entries of a static
 * string table and wraps the key's encoded bytes in an AESKeySpec. engineTranslateKey returns an
 * AESSecretKey unchanged and otherwise round-trips the key through the other two methods. Error
 * messages and comparison names come from the string table built in the static initializer.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AESKeyFactory extends SecretKeyFactorySpi
{

	public AESKeyFactory()
	{
		// Construction fails with SecurityException unless the class passes the provider's
		// authorization check.
		if (IBMJCE.isClassAuthorized(AESKeyFactory.class) == false) throw new SecurityException(strings[0]);
	}

	@Override
	protected SecretKey engineGenerateSecret(KeySpec keyspec)
		throws InvalidKeySpecException
	{
		AESSecretKey key = null;	
		//only AESKeySpec and SecretKeySpec are supported
		if ((keyspec == null) || !(keyspec instanceof AESKeySpec || keyspec instanceof SecretKeySpec))
		{
			throw new InvalidKeySpecException(strings[5]);
		} else {
			try {
				if (keyspec instanceof SecretKeySpec) {
					// A SecretKeySpec's raw bytes pass through AESKeySpec first, so that class's
					// key checks apply before the key is built.
					AESKeySpec aesSpec = new AESKeySpec(((SecretKeySpec)keyspec).getEncoded());
					key = new AESSecretKey(aesSpec.getKey());
				} else {
					key = new AESSecretKey((((AESKeySpec) keyspec).getKey()));
				}
			} catch (InvalidKeyException ike) {
				// Key validation failures are rethrown as spec failures, with the original message
				// appended.
				throw new InvalidKeySpecException(strings[8] + ike.getMessage());
			}					
		}

		/* Give 'em the key */
		return key;
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
		throws InvalidKeySpecException
	{
		
		try {
			if (key == null || !(key instanceof SecretKey) || !key.getAlgorithm().equalsIgnoreCase(strings[7]) || !key.getFormat().equalsIgnoreCase(strings[3])) {
				throw new InvalidKeySpecException(strings[2]);
			} else {
				// The accepted spec class is loaded by name from the table, and the requested
				// class must be that class or a subtype of it.
				Class<?> specClass = Class.forName(strings[1]);
				if (keySpecClass == null || !specClass.isAssignableFrom(keySpecClass)) {
					throw new InvalidKeySpecException(strings[5]);
				} else {
					return new AESKeySpec(key.getEncoded());
				}			
			}
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(strings[6]);
		} catch (ClassNotFoundException e) {
			throw new InvalidKeySpecException(strings[4] + e.getMessage());
		}
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey key)
		throws InvalidKeyException
	{
		try {
			if (key == null || !key.getAlgorithm().equalsIgnoreCase(strings[7]) || !key.getFormat().equalsIgnoreCase(strings[3])) {
				throw new InvalidKeyException(strings[2]);
			} else {
				if (key instanceof AESSecretKey) {
					return key;
				} else {
					// A key from another class that matches on algorithm and format is rebuilt by
					// extracting an AESKeySpec and generating a new AESSecretKey from it.
					return engineGenerateSecret(engineGetKeySpec(key, AESKeySpec.class));
				}
			}
		} catch (InvalidKeySpecException e) {
			// Any spec failure during translation is reported as InvalidKeyException.
			throw new InvalidKeyException(strings[9]);
		}
	}
	private static final String strings[];
	static {
		// encoded string table, decoded with a repeating five-value XOR key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		// Each character is XORed with the value picked by its index modulo five, so index 6 uses
		// the second value, and each result is interned.
		for (int i = 0; i < encoded.length; i++) {
			char[] s = encoded[i].toCharArray();
			for (int j = 0; j < s.length; j++) {
				char c = s[j];
				switch (j % 5) {
					case 0:
						c ^= 73;
						break;
					case 1:
						c ^= 110;
						break;
					case 2:
						c ^= 58;
						break;
					case 3:
						c ^= 4;
						break;
					default:
						c ^= 102;
						break;
				}
				s[j] = c;
			}
			strings[i] = new String(s).intern();
		}
	}

}
