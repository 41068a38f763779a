/*
 * Generates elliptic-curve key pairs over prime-field curves. The curve comes from a key size,
 * whose NIST-named constants are only built at generation time, from an explicit ECParameterSpec
 * over ECFieldFp, or from a name resolved by ECNamedCurve. generateKeyPair fills in any missing
 * SecureRandom and curve, then draws a private scalar below the curve order by rejection sampling.
 * It computes the public point with ECUtils.scalarMultiply and wraps both halves in a KeyPair. The
 * fields random, keySize and curveParams carry state from the initialize calls to generation.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

public final class ECKeyPairGenerator extends KeyPairGeneratorSpi {
	/**
	 * Stays null until an initialize call or the first generateKeyPair, which then picks a
	 * generator.
	 */
	java.security.SecureRandom random = null;
	/**
	 * Used only when curveParams is null, so generating without initialize uses the p256
	 * constants.
	 */
	private int keySize = 256;
	/**
	 * A null value means the curve is derived from keySize in setDefaultCurve.
	 */
	ECParameterSpec curveParams;

	/*
	 *  (non-Javadoc)
	 * @see java.security.KeyPairGeneratorSpi#initialize(int, java.security.SecureRandom)
	 */
	public void initialize(int keysize, java.security.SecureRandom random) {
		// Only 192, 224, 256, 384 and 521 pass; for example, 255 is inside the range but still
		// rejected.
		if (keysize < 192 || keysize > 521 || 
				(keysize != 192 && keysize != 224 && keysize != 256 && keysize != 384 && keysize != 521)) 
			throw new InvalidParameterException(strings[3]);
		
		keySize = keysize;
		this.random = random;
		// Cleared so that a curve set earlier by parameters does not override the newly chosen
		// size.
		curveParams = null;
	}

	/*
	 *  (non-Javadoc)
	 * @see java.security.KeyPairGeneratorSpi#initialize(java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	public void initialize(java.security.spec.AlgorithmParameterSpec params,
			java.security.SecureRandom random)
			throws java.security.InvalidAlgorithmParameterException {
		// Explicit parameters are accepted only over a prime field, so a binary-field spec falls
		// to the final else. keySize follows the field, e.g. a 384-bit prime gives 384.
		if (params instanceof ECParameterSpec && ((ECParameterSpec) params).getCurve().getField() instanceof ECFieldFp) {
			// any prime-field curve, as the named-curve path takes
			curveParams = (ECParameterSpec) params;
			this.random = random;
			keySize = curveParams.getCurve().getField().getFieldSize();
		} else if (params instanceof ECGenParameterSpec) {
			String curveName = ((ECGenParameterSpec) params).getName();
			curveParams = ECNamedCurve.getECParameterSpec(curveName);
			// An unknown name throws before any field changes, so the earlier configuration stays.
			if (curveParams == null)
				throw new InvalidAlgorithmParameterException(strings[2]);
			else {
				this.random = random;
				keySize = curveParams.getCurve().getField().getFieldSize();
			}
		} else
			throw new InvalidAlgorithmParameterException(strings[1]);
	}

	/*
	 *  (non-Javadoc)
	 * @see java.security.KeyPairGeneratorSpi#generateKeyPair()
	 */
	public KeyPair generateKeyPair() {
		if (random == null) {
			try {
				// Tries the algorithm named in the strings table first, and falls back to the
				// platform default if it is unavailable.
				random = java.security.SecureRandom.getInstance(strings[0]);
			} catch (NoSuchAlgorithmException exception) {
				random = new java.security.SecureRandom();
			}
		}
		if (curveParams == null) {
			setDefaultCurve();
		}
		// new BigInteger(bits, random) is uniform in [0, 2^bits - 1], and the loop redraws while d
		// >= order; compareTo returns -1 only when d < order.
		int bitLength = curveParams.getCurve().getField().getFieldSize();
		BigInteger d = (new BigInteger(bitLength, random)).abs();
		while ((d.compareTo(curveParams.getOrder())) != -1)
			d = (new BigInteger(bitLength, random)).abs();
		try {
			// The public point is d times the generator, and the private key is built holding that
			// public key so it can hand it back later.
			ECPublicKey pub = new ECPublicKey(ECUtils.scalarMultiply(d, curveParams
					.getGenerator(), curveParams.getCurve()), curveParams);
			ECPrivateKey priv = new ECPrivateKey(d, curveParams, pub);
			return new KeyPair(pub, priv);
		} catch (java.security.InvalidKeyException exception) {
			throw new ProviderException(exception.getMessage());
		} catch (InvalidParameterSpecException exception) {
			throw new ProviderException(exception.getMessage());
		}
	}

	private void setDefaultCurve() {
		switch (keySize) {
			case 192:
				ECFieldFp field192 = new ECFieldFp(NistCurveParams.p192Prime);
				// One shared coefficientA is reduced modulo each curve's prime to give that
				// curve's a; the cofactor passed is 1.
				EllipticCurve curve192 = new EllipticCurve(field192, NistCurveParams.coefficientA.mod(NistCurveParams.p192Prime),
						NistCurveParams.p192CoefficientB);
				curveParams = new ECParameterSpec(curve192, NistCurveParams.p192Generator, NistCurveParams.p192Order, 1);
				break;
			case 224:
				ECFieldFp field224 = new ECFieldFp(NistCurveParams.p224Prime);
				EllipticCurve curve224 = new EllipticCurve(field224, NistCurveParams.coefficientA.mod(NistCurveParams.p224Prime),
						NistCurveParams.p224CoefficientB);
				curveParams = new ECParameterSpec(curve224, NistCurveParams.p224Generator, NistCurveParams.p224Order, 1);
				break;
			case 256:
				ECFieldFp field256 = new ECFieldFp(NistCurveParams.p256Prime);
				EllipticCurve curve256 = new EllipticCurve(field256, NistCurveParams.coefficientA.mod(NistCurveParams.p256Prime),
						NistCurveParams.p256CoefficientB);
				curveParams = new ECParameterSpec(curve256, NistCurveParams.p256Generator, NistCurveParams.p256Order, 1);
				break;
			case 384:
				ECFieldFp field384 = new ECFieldFp(NistCurveParams.p384Prime);
				EllipticCurve curve384 = new EllipticCurve(field384, NistCurveParams.coefficientA.mod(NistCurveParams.p384Prime),
						NistCurveParams.p384CoefficientB);
				curveParams = new ECParameterSpec(curve384, NistCurveParams.p384Generator, NistCurveParams.p384Order, 1);
				break;
			case 521:
				ECFieldFp field521 = new ECFieldFp(NistCurveParams.p521Prime);
				EllipticCurve curve521 = new EllipticCurve(field521, NistCurveParams.coefficientA.mod(NistCurveParams.p521Prime),
						NistCurveParams.p521CoefficientB);
				curveParams = new ECParameterSpec(curve521, NistCurveParams.p521Generator, NistCurveParams.p521Order, 1);
				break;
			default:
				break;
		}
	}

	/**
	 * Holds the messages and the SecureRandom algorithm name, filled once by the static block.
	 */
	private static final String[] strings;

	static {
		String[] strs = new String[4];
		// Strings
		{
			{
				// Same scheme as in the key factory: each pass XORs temp with a five-character
				// repeating key and stores it by step. Step -1 fills slot 0, steps 0 to 2 fill
				// slots 1 to 3, and step 2 ends the loop.
				String temp = "";
				int step = -1;
				while (true) {
					char[] chars = temp.toCharArray();
					for (int j = 0, len1 = chars.length; j < len1; j++) {
						int key;
						switch (j % 5) {
							case 0:
								key = 83;
								break;
							case 1:
								key = 88;
								break;
							case 2:
								key = 126;
								break;
							case 3:
								key = 110;
								break;
							default:
								key = 107;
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
