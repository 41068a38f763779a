/*
 * Produces and checks ECDSA signatures over the curve held by the key, hashing with a message
 * digest that the constructor finds by names taken from a string table built in the static block.
 * engineInitSign or engineInitVerify loads the private scalar or public point plus the curve,
 * generator, order and field size, and resets the digest that engineUpdate then feeds. Signing
 * finalizes that digest, chooses k (random, or a one-shot value set with engineSetParameter) and
 * encodes r and s as a DER sequence. Verifying decodes that sequence, rejects out-of-range values
 * and checks r against the x coordinate of u1*G + u2*Q from ECUtils.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/*
 * This class implements the ECDSA signature algorithm.
 */
public class SHA5withECDSA extends SignatureSpi
{

	// operational states
	private static final int
		MODE_NONE = 0,
		MODE_SIGN = 1,
		MODE_VERIFY = 2;

	/**
	 * Set by each init call to signing or verifying mode.
	 */
	private int state = MODE_NONE;

	// message digest algorithm
	private MessageDigest digest;

	// elliptic curve parameters
	private ECParameterSpec params;
	/**
	 * Filled from the key's domain parameters on every init; fieldSize, in bits, fixes both the
	 * random nonce width and the hash truncation length.
	 */
	private EllipticCurve curve;
	private ECPoint generator;
	private BigInteger order;
	private int cofactor;
	private int fieldSize;

	// elliptic curve keys
	private BigInteger privateScalar;
	/**
	 * Each init writes only one of these two; the other keeps its value from any earlier init.
	 */
	private ECPoint publicPoint;

	// fixed nonce, used for the next signature only
	private BigInteger fixedNonce;

	/**
	 * Both the digest name and the provider name are table entries; if either lookup fails, the
	 * declared checked exception propagates.
	 */
	public SHA5withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {

		digest = MessageDigest.getInstance(stringTable[2], stringTable[1]);

	}

	/**
	 * No parameters can be read, so every call throws.
	 */
	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{

		throw new UnsupportedOperationException();

	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException
	{

		// The check precedes every assignment, so passing a non-EC key leaves prior state as it
		// was; the message ends with the key's toString.
		if (!(key instanceof ECPrivateKey))
			throw new InvalidKeyException(stringTable[6] + key);

		state = MODE_SIGN;

		// retrieve parameters
		ECPrivateKey kval = (ECPrivateKey)key;

		privateScalar = kval.getS();

		// Missing domain parameters are rejected after state and privateScalar were already
		// assigned.
		params = kval.getParams();
		if(params == null)
			throw new InvalidKeyException(stringTable[4]);

		curve = params.getCurve();
		generator = params.getGenerator();
		order = params.getOrder();
		cofactor = params.getCofactor();

		// field size in bits
		fieldSize = curve.getField().getFieldSize();

		// initialize digest
		digest.reset();

	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{

		if (!(key instanceof ECPublicKey))
			throw new InvalidKeyException(stringTable[5] + key);

		state = MODE_VERIFY;

		// retrieve parameters
		ECPublicKey kval = (ECPublicKey)key;

		publicPoint = kval.getW();

		params = kval.getParams();
		if(params == null)
			throw new InvalidKeyException(stringTable[4]);

		curve = params.getCurve();
		generator = params.getGenerator();
		order = params.getOrder();
		cofactor = params.getCofactor();

		// field size in bits
		fieldSize = curve.getField().getFieldSize();

		// initialize digest
		digest.reset();

	}

	/**
	 * Only the name compared below is accepted: null clears any pending fixed nonce, and a String
	 * is parsed in base ten, so "987" yields 987 as k for the next signature alone. Other names,
	 * other value types and unparsable strings all raise UnsupportedOperationException.
	 */
	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{

		if("".equals(param)) {

			if(value == null) {
				fixedNonce = null;
				return;
			}

			if(value instanceof String) {

				try {
					fixedNonce = new BigInteger((String)value);
					return;
				}
				catch(Exception ex) {
					throw new UnsupportedOperationException(ex);
				}

			}

		}

		throw new UnsupportedOperationException();

	}

	/**
	 * Each call builds a new SecureRandom and delegates to signWithRandom.
	 */
	@Override
	protected byte[] engineSign() throws SignatureException
	{

		return signWithRandom(new SecureRandom());

	}

	/**
	 * digest() both returns and resets the hash, so every signature covers just the bytes fed
	 * since init or the last signature; srand matters only when no fixed nonce is waiting.
	 */
	protected byte[] signWithRandom(SecureRandom srand) throws SignatureException
	{

		// finalize the digest
		byte[] hash = digest.digest();

		BigInteger k, r;

		if(fixedNonce == null) {

			// find a valid nonce
			do {

				// Takes a uniform fieldSize-bit value and retries until 1 < k < order, so 0, 1 and
				// values at or above the order are thrown away.
				k = new BigInteger(fieldSize, srand);

			} while(!(k.compareTo(order) < 0 && k.compareTo(BigInteger.ONE) > 0));

		}
		else {
			// Clearing happens before the range check, so a rejected fixed nonce is still consumed
			// and the following signature draws a random k.
			k = fixedNonce;
			fixedNonce = null;
			if(k.signum() <= 0 || k.compareTo(order) >= 0)
				throw new SignatureException("nonce out of range");
		}

		r = ECUtils.scalarMultiply(k, generator, curve).getAffineX().mod(order);

		// consider only leftmost bits of the hash
		if((hash.length << 3) > fieldSize) {
			// When the hash has more bits than the field, only its leftmost fieldSize/8 bytes
			// stay: 64 bytes against a 384-bit field become the first 48, while a 521-bit field
			// leaves a 64-byte hash whole because 512 is not over 521.
			byte[] truncated = new byte[fieldSize >> 3];

			System.arraycopy(hash, 0, truncated, 0, truncated.length);

			hash = truncated;
		}

		// Signum 1 treats the bytes as an unsigned big-endian value, so e is never negative.
		BigInteger e = new BigInteger(1, hash);

		// s = k^-1 * (e + r*d) mod n
		BigInteger s = inverseMod(k, order).multiply(e.add(r.multiply(privateScalar))).mod(order);

		// construct ASN.1 sequence
		try {

			// r then s are encoded as DER INTEGERs inside one SEQUENCE, matching what engineVerify
			// reads.
			DerOutputStream out = new DerOutputStream(100);

			// r, s
			out.putInteger(r);
			out.putInteger(s);

			return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();

		} catch(IOException ex) {
			throw new SignatureException(stringTable[0]);
		}

	}

	@Override
	protected void engineUpdate(byte data) throws SignatureException
	{

		digest.update(data);

	}

	@Override
	protected void engineUpdate(byte[] data, int off, int len) throws SignatureException
	{

		digest.update(data, off, len);

	}

	/**
	 * Parse failures throw SignatureException, while range or point mismatches return false;
	 * because the digest is finalized before parsing, the buffered message is used up in every
	 * case.
	 */
	@Override
	protected boolean engineVerify(byte[] signature) throws SignatureException
	{

		// parse signature ASN.1 sequence
		BigInteger r, s;

		// finalize the digest
		byte[] hash = digest.digest();

		try {

			DerInputStream in = new DerInputStream(signature);

			// Under two elements is malformed; anything past the second is not read.
			DerValue dval[] = in.getSequence(2);
			if(dval.length < 2)
				throw new IOException("not two integers");

			r = dval[0].getInteger();
			s = dval[1].getInteger();

		} catch(IOException ex) {
			throw new SignatureException(stringTable[3] + ex);
		}

		// check ranges
		if(r.compareTo(BigInteger.ZERO) <= 0)
			return false;
		// With the r check above, r and s must fall in [1, order-1], which also keeps a zero away
		// from inverseMod.
		if(s.compareTo(BigInteger.ZERO) <= 0)
			return false;
		if(r.compareTo(order) >= 0)
			return false;
		if(s.compareTo(order) >= 0)
			return false;

		// consider only leftmost bits of the hash
		if((hash.length << 3) > fieldSize) {
			// Truncates exactly as signing does, so signer and verifier obtain the same e.
			byte[] truncated = new byte[fieldSize >> 3];

			System.arraycopy(hash, 0, truncated, 0, truncated.length);

			hash = truncated;
		}

		BigInteger e = new BigInteger(1, hash);

		// u1 = e*s^-1 mod n, u2 = r*s^-1 mod n
		BigInteger u1 = e.multiply(inverseMod(s, order)).mod(order);
		BigInteger u2 = r.multiply(inverseMod(s, order)).mod(order);

		// (x,y) = u1*G + u2*Q; return (r == x mod n)
		return r.compareTo(ECUtils.add(ECUtils.scalarMultiply(u1, generator, curve), ECUtils.scalarMultiply(u2, publicPoint, curve), curve)
				.getAffineX().mod(order)) == 0;

	}

	/*
	 * Helper method to compute the modular inverse of x.
	 */
	private BigInteger inverseMod(BigInteger x, BigInteger n)
	{

		// Extended Euclid keeping only the coefficient of x: for x = 4, n = 7 the remainders run
		// 7, 4, 3, 1, 0 and the coefficients 0, 1, -1, 2, -7, ending with ti = 2. It yields an
		// inverse only for nonzero x coprime with n.
		BigInteger ri = n, rj = x;
		BigInteger ti = BigInteger.ZERO, tj = BigInteger.ONE;

		// extended Euclidean algorithm
		do {
			BigInteger q = ri.divide(rj);
			BigInteger tt;

			tt = rj;
			rj = ri.subtract(q.multiply(rj));
			ri = tt;

			tt = tj;
			tj = ti.subtract(q.multiply(tj));
			ti = tt;

		} while(rj.compareTo(BigInteger.ZERO) > 0);

		// ti may be negative, so it is reduced into [0, n); in the example 2 mod 7 = 2, and 4*2 =
		// 8 ≡ 1 (mod 7).
		return ti.mod(n);

	}

	/**
	 * Seven strings serving as digest lookup names and exception message prefixes, set once by the
	 * static block below.
	 */
	private static final String[] stringTable;

	static {

		// Every pass XORs the characters with a key picked by position mod 5, interns the string
		// and writes it to the next slot while j advances from -1 to 5 with i.
		String[] stringTable1 = new String[7];
		int i = 0, j = -1;
		decode:
		while(true) {
			String s = "";
			char[] chars = s.toCharArray();
			int n = chars.length;
			for(int k = 0; n > k; ++k) {
				char c = chars[k];
				switch(k % 5) {
				case 0:
					c = (char)(c ^ 113);
					break;
				case 1:
					c = (char)(c ^ 3);
					break;
				case 2:
					c = (char)(c ^ 85);
					break;
				case 3:
					c = (char)(c ^ 94);
					break;
				default:
					c = (char)(c ^ 35);
				}
				chars[k] = c;
			}

			s = new String(chars).intern();

			// Cases -1 through 4 write slots 0 to 5; the default branch, taken at j = 5, writes
			// slot 6 and exits the loop.
			switch(j) {
			case -1:
				stringTable1[i] = s;
				j = 0;
				i = 1;
				break;
			case 0:
				stringTable1[i] = s;
				j = 1;
				i = 2;
				break;
			case 1:
				stringTable1[i] = s;
				j = 2;
				i = 3;
				break;
			case 2:
				stringTable1[i] = s;
				j = 3;
				i = 4;
				break;
			case 3:
				stringTable1[i] = s;
				j = 4;
				i = 5;
				break;
			case 4:
				stringTable1[i] = s;
				j = 5;
				i = 6;
				break;
			default:
				stringTable1[i] = s;
				break decode;
			}
		}
		// Assigned only once all seven entries are in place.
		stringTable = stringTable1;
	}

}
