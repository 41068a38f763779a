package com.ibm.crypto.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * 
 * This class implements the RSASSA-PSS signature scheme using the EMSA-PSS
 * encoding method with the MGF1 mask generation function.
 * 
 */

public class RSAPSSSignature extends SignatureSpi {
	// modulus length in bits
	double modBits = 0;

	// length of the encoded message in bytes
	private int emLen;

	// length of the encoded message in bits
	private double emBits;

	// message digest for the data
	private MessageDigest digest;

	// message digest for the mask generation function (MGF1)
	private MessageDigest mgfDigest;

	// whether or not the message digest has been reset
	private boolean digestReset;

	// padding to use
	private RSAPadding padding;

	// private key, if initialized for signing
	private RSAPrivateKey privateKey;

	// public key, if initialized for verifying
	private RSAPublicKey publicKey;

	// source of random data (salt value) for the signing operation
	protected SecureRandom random;

	// PSS parameters in use
	PSSParameterSpec paramSpec = PSSParameterSpec.DEFAULT;

	private static final String[] strings;

	// Construct a new RSASSA-PSS signature.
	RSAPSSSignature(PSSParameterSpec params) {
		try {
			engineSetParameter(params);
		} catch (InvalidAlgorithmParameterException e) {
			throw new ProviderException(e);
		}

	}

	public RSAPSSSignature() {
		this(new PSSParameterSpec(strings[19],strings[3], MGF1ParameterSpec.SHA1, 20, 1));

	}

	// initialize for verification with a public key
	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		RSAPublicKey rsaKey = (RSAPublicKey) RSAKeyFactory.toRSAKey(key);
		this.privateKey = null;
		this.publicKey = rsaKey;
		random = JCAUtil.getSecureRandom();

		modBits = rsaKey.getModulus().bitLength();
		emBits = modBits - 1;
		emLen = (int) Math.ceil(emBits / 8d);
		initPadding(rsaKey,random);
	}

	// initialize for signing using a randomly generated source of random numbers
	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		// make a default randomly generated source of random numbers
		random = JCAUtil.getSecureRandom(); 
		engineInitSign(key, random);
	}

	// initialize for signing with a given source of random number
	@Override
	protected void engineInitSign(PrivateKey key, SecureRandom random)
			throws InvalidKeyException {
		RSAPrivateKey rsaKey = (RSAPrivateKey) RSAKeyFactory.toRSAKey(key);

		modBits = rsaKey.getModulus().bitLength();
		emBits = modBits - 1;
		emLen = (int) Math.ceil(emBits / 8d);

		this.privateKey = rsaKey;
		this.publicKey = null;
		this.random = random;
		initPadding(rsaKey,random);
	}

	private void initPadding(RSAKey key,SecureRandom random) throws InvalidKeyException {
		int keyLen = RSACore.getByteLength(key);
		try {
			padding = RSAPadding.getInstance(RSAPadding.PAD_RAW_CHECKED, keyLen, random);
		} catch (InvalidAlgorithmParameterException iape) {
			throw new InvalidKeyException(iape.getMessage());
		}
		resetDigest();
	}

	private void resetDigest() {
		digest.reset();
		digestReset = true;
	}

	private byte[] finishDigest() {
		digestReset = true;
		return digest.digest();
	}

	// update the signature with the plaintext data provided
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		digest.update(b);
		digestReset = false;
	}

	// update the signature with the plaintext data provided
	@Override
	protected void engineUpdate(byte[] b, int off, int len)	throws SignatureException {
		digest.update(b, off, len);
		digestReset = false;
	}

	@Override
	protected void engineUpdate(ByteBuffer byteBuffer){
		digest.update(byteBuffer);
		digestReset = false;
	}

	// sign the data and return the signature
	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] hash = finishDigest();
		try {
			byte[] pad = encodeSignature(hash);
			return RSACore.rsa(pad, privateKey);
		} catch (GeneralSecurityException e) {
			throw new SignatureException(strings[6] ,e);
		}
	}

	// verify the data and return the result
	@Override
	protected boolean engineVerify(byte[] sigBytes)	throws SignatureException {
		if (sigBytes.length != RSACore.getByteLength(publicKey)) {
			throw new SignatureException(strings[15] + sigBytes.length
					+ strings[17] + RSACore.getByteLength(publicKey));
		}
		int blen = ((int) this.modBits + 7) / 8;
		if (sigBytes.length != blen) {
			throw new SignatureException(strings[15] + sigBytes.length
					+ strings[17] + RSACore.getByteLength(publicKey));
		}
		byte[] hash = finishDigest();
		try {
			byte[] rawSignature = RSACore.rsa(sigBytes, publicKey);
			byte[] pad = padding.unpad(rawSignature);
			if (pad.length > emLen){
				return false;
			}else if (pad.length < emLen) {
				byte[] newPad = new byte[emLen];
				System.arraycopy(pad, 0, newPad, emLen - pad.length,
						pad.length);
				pad = newPad;
			}
			return decodeSignature(pad, hash);
		} catch (BadPaddingException bpe) {
			// occurs if the wrong RSA public key was used
			// or if sigBytes is invalid
			return false;
		} catch (InvalidKeyException e) {
			// the MGF1 digest is not available
			throw new SignatureException(e);
		} catch (InvalidAlgorithmParameterException iape) {
			// the mask generation function is not supported
			throw new SignatureException(iape);
		} catch (IOException ioe) {
			throw new SignatureException(strings[16] , ioe);
		}
	}

	/** 
	 * The EM is formed as follows. Let M' = 0x 00 00 00 00 00 00 00 00 || mHash || salt ;
	 *  (M' is an octet string of length 8 ||hLen ||sLen with eight initial zero octets.)
	 *  		let H = Hash (M'), an octet string of
	 *  		length hLen; (Generate a random octet string salt of length sLen; if sLen =
	 *  		0, then salt is the empty string) (step (d)).
	 *  		Let DB = PS || 0x01 || salt; DB is an octet string of length emLen - hLen -
	 *  		1 ; (steps (e) and (f)) let dbMask = MGF (H, emLen - hLen - 1) ; (step (g))
	 *  		let maskedDB = DB \xor dbMask ; (step (h)) (h) Let EM = maskedDB || H || 0xbc.
	 */
	public byte[] encodeSignature(byte[] mHash) throws InvalidKeyException,	InvalidAlgorithmParameterException, BadPaddingException {

		if (emLen < mHash.length + paramSpec.getSaltLength() + 2) {
			// encoding error: the key is too short for the hash and salt
			throw new InvalidKeyException(strings[9]);
		}

		/** generate the salt */
		byte[] salt = new byte[paramSpec.getSaltLength()];
		random.nextBytes(salt);

		/** let MI' = eightZeros || mHash || salt ; */
		byte[] eightZeros = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] MI = new byte[eightZeros.length + mHash.length + salt.length];
		System.arraycopy(mHash, 0, MI, eightZeros.length, mHash.length);
		System.arraycopy(salt, 0, MI, eightZeros.length + mHash.length,
				salt.length);

		/**
		 * let H = Hash(M'), an octet string of length hLen.
		 * */
		digest.reset();
		digest.update(MI);
		byte[] H = digest.digest(); 

		// DB = PS || 0x01 || salt
		byte[] PS = new byte[emLen - H.length - salt.length - 2];
		for (int i = 0; i < PS.length; i++) {
			PS[i] = (byte) 0;
		}
		byte[] DB = new byte[emLen - H.length - 1];
		if (PS.length > 0){
		 System.arraycopy(PS, 0, DB, 0, PS.length);
		}
		int offset =PS.length;
		DB[offset++]=1;
		System.arraycopy(salt, 0, DB, offset, salt.length);

		byte[] dbMask = mgf1(H, PS.length + 1 + salt.length); 

		// let maskedDB = DB \xor dbMask
		int index = 0;
		byte[] maskedDB = new byte[PS.length + 1 + salt.length];
		for (byte b : dbMask) {
			maskedDB[index] = (byte) (b ^ DB[index]);
			index++;
		}

		// set the leftmost 8 * emLen - emBits bits of the leftmost
		// octet in maskedDB to zero
		int shift = (8 * emLen) - (int) emBits;
		if (shift > 0) {
			byte mask = (byte) (0xFF >>> shift);
			maskedDB[0] &= mask;
		}

		//let EM = maskedDB || H || 0xbc.
		
		byte[] em = new byte[emLen];
		System.arraycopy(maskedDB, 0, em, 0, maskedDB.length);
		System.arraycopy(H, 0, em, maskedDB.length, H.length);
		em[maskedDB.length + H.length] = (byte) 0xbc;

		return em;
	}

	/**
	 * Verifies an EMSA-PSS encoded message against a message hash.
	 * 
	 * @param EM
	 * @param mHash
	 * @return whether the encoded message is consistent with the hash
	 * @throws IOException
	 * @throws SignatureException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 * 
	 */
	public boolean decodeSignature(byte[] EM, byte[] mHash)
	throws IOException,   SignatureException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
		int x;
		// EM, i.e., the signature read from rawSignature is an Octet String of length emLen

		if (emLen < mHash.length + 2 + paramSpec.getSaltLength()) {
			throw new SignatureException(strings[5]);
		}
		if (EM[(emLen - 1)] != (byte) 0xBC) {
			throw new SignatureException(strings[5]);
		}
		// let maskedDB be the leftmost length emLen - mHash.length-1 octets in EM

		byte[] maskedDB = Arrays.copyOfRange(EM, 0, emLen - mHash.length - 1);

		// let H be the next hLen ( =mHash.length) octets

		byte[] H = Arrays.copyOfRange(EM, maskedDB.length, (emLen - 1));

		// verify that the leftmost 8 emLen - emBits bits of 
		//maskedDB are consistent with the zero octets.

		int shiftBits = 8 - ((8 * (emLen)) - (int) emBits);
		if (shiftBits > 0) {
			byte mask = (byte) (0xff << (shiftBits));
			if ((maskedDB[0] & mask) != 0) {
				throw new SignatureException(strings[4]);
			}
		}

		// let dbMask be the output of the mgf1 with input H and output length emLen-hLen-1

		byte[] dbMask = mgf1(H, emLen - H.length - 1); 

		// let DB is the remaining octets in maskedDB masked using dbMask

		byte[] DB = new byte[dbMask.length];
		x = 0;
		for (byte b : dbMask) {
			DB[x] = (byte) (b ^ maskedDB[x]);
			x++;
		}

		// set the leftmost 8 * emLen - emBits bits of the leftmost
		// octet in DB to zero
		int shift = (8 * emLen) - (int) emBits;
		if (shift > 0) {
			byte mask = (byte) (0xFF >>> shift);
			DB[0] &= mask;
		}

		// Verify that the left hand end of DB consists of zeros (PS)
		// followed by a 0x01 octet.
		int i = 0;
		int psLen = emLen - H.length
		- paramSpec.getSaltLength() - 2;
		if (psLen > 0) {
			for (i = 0; i < psLen; i++) {
				if (DB[i] != (byte) 0) {
					throw new SignatureException(strings[4]);
				}
			}
		}
		if (DB[psLen] != (byte) 1) {
			throw new SignatureException(strings[4]);
		}

		// let salt be the last sLen octets of DB
		byte[] salt = Arrays.copyOfRange(DB, psLen + 1, DB.length);

		// let M' = 0x 00 00 00 00 00 00 00 00 || mHash || salt ;
		byte[] eightZeros = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] MI = new byte[eightZeros.length + mHash.length + salt.length];
		System.arraycopy(eightZeros, 0, MI, 0, eightZeros.length);
		System.arraycopy(mHash, 0, MI, eightZeros.length, mHash.length);
		System.arraycopy(salt, 0, MI, eightZeros.length + mHash.length,
				salt.length);

		// let H' = Hash (M'), an octet string of length hLen
		digest.reset();
		digest.update(MI);

		return (MessageDigest.isEqual(H, digest.digest()));
	}

	// Unsupported engine setParameter method for algorithm parameters.
	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		throw new UnsupportedOperationException(strings[8]);
	}

	// Unsupported engine getParameter method for algorithm parameters.
	@Override
	@Deprecated
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		throw new UnsupportedOperationException(strings[7]);
		
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {

		if (!(params instanceof PSSParameterSpec)) {
			throw new InvalidAlgorithmParameterException();
		}
		this.paramSpec = (PSSParameterSpec) params;
		try {
			digest = MessageDigest.getInstance(paramSpec.getDigestAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException(e);

		}
		digestReset = true;
	}

	
	/**
	 * MGF1 mask generation function: the mask is the leading maskLen octets of
	 * Hash(seed || C(0)) || Hash(seed || C(1)) || ..., where C(counter) is the
	 * 4-octet big-endian encoding of the counter.
	 * @throws BadPaddingException 
	 * @throws InvalidKeyException 
	 * @throws InvalidAlgorithmParameterException 
	 */
	private byte[] mgf1(byte[] seed, int maskLen) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException {
		String digestName = paramSpec.getDigestAlgorithm();
		String mdnameMGF  = paramSpec.getMGFAlgorithm();
		if ( ! mdnameMGF.equalsIgnoreCase(strings[3])){
			throw new InvalidAlgorithmParameterException(strings[1] + mdnameMGF);
		}
		    
		String mdnameMGF1 = (paramSpec.getMGFParameters() == null) ? digestName : ((MGF1ParameterSpec)paramSpec.getMGFParameters()).getDigestAlgorithm();
			
		try {
				mgfDigest = MessageDigest.getInstance(mdnameMGF1);
		} catch (NoSuchAlgorithmException e) {
				throw new InvalidKeyException(strings[2] + digestName + strings[0], e);
		}

	
		byte[] mask = new byte[maskLen];

		int dgstOutLen = mgfDigest.getDigestLength();

		int outer = maskLen/dgstOutLen;
		if (maskLen % dgstOutLen > 0)
			outer++;

		byte[] C = new byte[4];	// 32 bit counter
		byte[] hash = new byte[dgstOutLen];

		for (int cnt=0; cnt<outer; cnt++){
			C[0] = (byte)(cnt >>> 24);
			C[1] = (byte)(cnt >>> 16);
			C[2] = (byte)(cnt >>> 8);
			C[3] = (byte)(cnt);

			mgfDigest .update(seed,0,seed.length);
			mgfDigest .update(C);

			try{
				mgfDigest .digest(hash,0,hash.length);
			} catch (DigestException e) {
				throw new BadPaddingException(e.toString());
			}
			for (int i=0; i < hash.length && (cnt*dgstOutLen + i) < maskLen; i++){
				mask[cnt*dgstOutLen + i] = hash[i];
			}
		}
		return(mask);
	}
	
	@Override
    protected AlgorithmParameters engineGetParameters()
	throws InvalidParameterException
	{
		if (paramSpec == null){
	    	return(null);
	    } 
	  AlgorithmParameters algParameters=null;
		try {
			algParameters = AlgorithmParameters.getInstance(strings[14],strings[10]);
			algParameters.init((paramSpec));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException(strings[11] + e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[12]);
		} catch (InvalidParameterSpecException e) {
			e.printStackTrace();
			throw new RuntimeException(strings[13] + e.getMessage());
		}
		 return (algParameters);
	}
	String toHex(byte[] msg){
		   String hexDigits = strings[18];
		   StringBuffer  hexString = new StringBuffer();
		   
		   
		   for (int i=0;i<msg.length;i++) { 
			    int h = msg[i]&0xff; 
			    hexString.append(hexDigits.charAt(h >> 4)); 
			    hexString.append(hexDigits.charAt(h & 15)); 
		   }
		   return(hexString.toString());
	}

	static {
		// the string table is stored XOR-masked and unmasked here
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 36;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 91;
					break;
				case 3:
					key = 11;
					break;
				default:
					key = 124;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			strings[n] = new String(chars).intern();
		}
	}
}
