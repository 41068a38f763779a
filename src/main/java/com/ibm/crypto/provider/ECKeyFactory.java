/*
 * Converts between elliptic-curve key specifications and this provider's ECPrivateKey and
 * ECPublicKey objects. Private keys are built from PKCS#8 bytes, an ECPrivateKeySpec (S plus curve
 * parameters) or an RFC5915ECPrivateKeyEncodedKeySpec. Public keys come from X.509 bytes or an
 * ECPublicKeySpec, or are taken from a private key parsed from a private-key spec.
 * engineGetKeySpec goes the other way, choosing the output by testing the requested class against
 * classes loaded by name from the strings table. engineTranslateKey returns this provider's keys
 * unchanged and rebuilds other implementations by passing them through engineGetKeySpec and then
 * engineGeneratePrivate or engineGeneratePublic.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi {
	
	/*
	 *  (non-Javadoc)
	 * @see java.security.KeyFactorySpi#engineGeneratePrivate(java.security.spec.KeySpec)
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		// The spec types are tested in order, and a spec that matches none of them falls through
		// to the final throw.
		try {
			if (keySpec instanceof PKCS8EncodedKeySpec) {
				byte[] encodedKey = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
				return new ECPrivateKey(encodedKey);
			}
			if (keySpec instanceof ECPrivateKeySpec) {
				ECParameterSpec privateParams = ((ECPrivateKeySpec) keySpec)
						.getParams();
				BigInteger privateKey = ((ECPrivateKeySpec) keySpec).getS();
				return new ECPrivateKey(privateKey, privateParams);
			}
			if (keySpec instanceof RFC5915ECPrivateKeyEncodedKeySpec) {
				return new ECPrivateKey((RFC5915ECPrivateKeyEncodedKeySpec) keySpec);
			}
			// Reached for a null spec as well as for an unsupported type, because instanceof is
			// false for null.
			throw new InvalidKeySpecException(strings[0]);
		} catch (InvalidKeyException exception) {
			throw new InvalidKeySpecException(
					exception.getMessage());
		} catch (InvalidParameterSpecException exception) {
			throw new InvalidKeySpecException(
					exception.getMessage());
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see java.security.KeyFactorySpi#engineGeneratePublic(java.security.spec.KeySpec)
	 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		try {
			if (keySpec instanceof X509EncodedKeySpec) {
				byte[] encodedKey = ((X509EncodedKeySpec) keySpec).getEncoded();
				return new ECPublicKey(encodedKey);
			}
			if (keySpec instanceof ECPublicKeySpec) {
				ECParameterSpec publicParams = ((ECPublicKeySpec) keySpec)
						.getParams();
				ECPoint pubKey = ((ECPublicKeySpec) keySpec).getW();
				return new ECPublicKey(pubKey, publicParams);
			}
			// A PKCS#8 private-key spec is also accepted here: the private key is parsed and its
			// public key is returned, so a caller can recover the public half from a private
			// encoding.
			if (keySpec instanceof PKCS8EncodedKeySpec) {
				byte[] encodedKey = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
				ECPrivateKey ecPrivate = new ECPrivateKey(encodedKey);
				return ecPrivate.getPublicKey();
			}
			if (keySpec instanceof RFC5915ECPrivateKeyEncodedKeySpec) {
				ECPrivateKey ecPrivate = new ECPrivateKey((RFC5915ECPrivateKeyEncodedKeySpec) keySpec);
				return ecPrivate.getPublicKey();
			} else {
				throw new InvalidKeySpecException(strings[0]);
			}
		} catch (InvalidKeyException exception) {
			throw new InvalidKeySpecException(
					exception.getMessage());
		} catch (InvalidParameterSpecException exception) {
			throw new InvalidKeySpecException(
					exception.getMessage());
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see java.security.KeyFactorySpi#engineGetKeySpec(java.security.Key, java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	protected KeySpec engineGetKeySpec(Key key, Class keySpecClass)
			throws InvalidKeySpecException {
		try {
			// Private keys are checked first, and any key that is neither an EC private key nor an
			// EC public key ends at the final else.
			if (key instanceof java.security.interfaces.ECPrivateKey) {
				Class ecPrivateKeySpecClass = Class.forName(strings[10]);
				Class pkcs8EncodedKeySpecClass = Class.forName(strings[8]);
				Class rfc5915ECPrivateKeyKeySpecClass = Class.forName(strings[6]);

				// isAssignableFrom matches the requested class or any subclass of it, and the
				// first branch that matches wins; a broader request such as KeySpec itself matches
				// none of them and reaches the error.
				if (ecPrivateKeySpecClass.isAssignableFrom(keySpecClass)) {
					java.security.interfaces.ECPrivateKey ecPrivate = (java.security.interfaces.ECPrivateKey) key;
					return new ECPrivateKeySpec(ecPrivate.getS(), ecPrivate
							.getParams());
				} else if (pkcs8EncodedKeySpecClass.isAssignableFrom(keySpecClass)) {
					return new PKCS8EncodedKeySpec(key.getEncoded());
				} else if (rfc5915ECPrivateKeyKeySpecClass.isAssignableFrom(keySpecClass)) {
					// A key from this provider is encoded directly; any other ECPrivateKey
					// implementation is first re-parsed from its getEncoded bytes by the same
					// constructor that engineGeneratePrivate uses for PKCS#8 input.
					if (key instanceof ECPrivateKey)
						return new RFC5915ECPrivateKeyEncodedKeySpec(((ECPrivateKey) key).getEncoded(strings[11]));
					
					try {
						ECPrivateKey ecPrivate = new ECPrivateKey(key.getEncoded());
						return new RFC5915ECPrivateKeyEncodedKeySpec(ecPrivate.getEncoded(strings[11]));
					} catch (InvalidKeyException exception) {
						throw new InvalidKeySpecException(
								exception.getMessage());
					}
				} else {
					throw new InvalidKeySpecException(strings[4]);
				}
			} else if (key instanceof java.security.interfaces.ECPublicKey) {
				Class ecPublicKeySpecClass = Class.forName(strings[5]);
				Class x509EncodedKeySpecClass = Class.forName(strings[3]);

				if (ecPublicKeySpecClass.isAssignableFrom(keySpecClass)) {
					java.security.interfaces.ECPublicKey ecPublic = (java.security.interfaces.ECPublicKey) key;
					return new ECPublicKeySpec(ecPublic.getW(), ecPublic
							.getParams());
				} else if (x509EncodedKeySpecClass.isAssignableFrom(keySpecClass)) {
					return new X509EncodedKeySpec(key.getEncoded());
				} else {
					throw new InvalidKeySpecException(strings[4]);
				}
			} else {
				throw new InvalidKeySpecException(strings[7]);
			}
		} catch (ClassNotFoundException exception) {
			throw new InvalidKeySpecException(
					strings[9] + exception.getMessage());
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see java.security.KeyFactorySpi#engineTranslateKey(java.security.Key)
	 */
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		try {
			if (key instanceof java.security.interfaces.ECPrivateKey) {
				if (key instanceof ECPrivateKey) {
					return key;
				} else {
					// A key from another implementation is rebuilt from its S value and
					// parameters; the cast holds because an ECPrivateKeySpec request returns
					// exactly that type.
					return engineGeneratePrivate((ECPrivateKeySpec) engineGetKeySpec(key,
							ECPrivateKeySpec.class));
				}
			} else if (key instanceof java.security.interfaces.ECPublicKey) {
				if (key instanceof ECPublicKey) {
					return key;
				} else {
					return engineGeneratePublic((ECPublicKeySpec) engineGetKeySpec(key,
							ECPublicKeySpec.class));
				}
			} else {
				throw new InvalidKeyException(strings[1]);
			}
		} catch (InvalidKeySpecException exception) {
			throw new InvalidKeyException(strings[2] + exception.getMessage());
		}
	}

	/**
	 * Holds the messages and class names used above, filled once by the static block; each use
	 * depends on the fixed index.
	 */
	private static final String[] strings;

	static {
		String[] strs = new String[12];
		// Strings
		{
			{
				// Each pass XORs temp with a key that repeats every five characters, interns the
				// result and stores it in the slot chosen by step. Step starts at -1, so the first
				// result goes to slot 0, and steps 0 to 10 fill slots 1 to 11. Each continue skips
				// the trailing break, and only step 10 leaves the loop.
				String temp = "";
				int step = -1;
				while (true) {
					char[] chars = temp.toCharArray();
					for (int j = 0, len1 = chars.length; j < len1; j++) {
						int key;
						// Position j picks its key by j % 5; for example, j = 7 gives 2 and so the
						// key 37.
						switch (j % 5) {
							case 0:
								key = 122;
								break;
							case 1:
								key = 123;
								break;
							case 2:
								key = 37;
								break;
							case 3:
								key = 57;
								break;
							default:
								key = 75;
								break;
						}
						chars[j] = (char) (chars[j] ^ key);
					}
					temp = new String(chars).intern();
					switch (step) {
						case 0:
							strs[1] = temp;
							temp = "";
							step = 1;
							continue;
						case 1:
							strs[2] = temp;
							temp = "";
							step = 2;
							continue;
						case 2:
							strs[3] = temp;
							temp = "";
							step = 3;
							continue;
						case 3:
							strs[4] = temp;
							temp = "";
							step = 4;
							continue;
						case 4:
							strs[5] = temp;
							temp = "";
							step = 5;
							continue;
						case 5:
							strs[6] = temp;
							temp = "";
							step = 6;
							continue;
						case 6:
							strs[7] = temp;
							temp = "";
							step = 7;
							continue;
						case 7:
							strs[8] = temp;
							temp = "";
							step = 8;
							continue;
						case 8:
							strs[9] = temp;
							temp = "";
							step = 9;
							continue;
						case 9:
							strs[10] = temp;
							temp = "";
							step = 10;
							continue;
						case 10:
							strs[11] = temp;
							break;
						default:
							strs[0] = temp;
							temp = "";
							step = 0;
							continue;
					}
					break;
				}
			}
		}
		strings = strs;
	}
}
