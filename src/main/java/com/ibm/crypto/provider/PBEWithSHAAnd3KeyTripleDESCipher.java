/*
 * Implements a password-based Triple DES cipher that turns the bytes of a password key into a
 * 24-byte DESede key and an 8-byte IV. It then hands every encryption and decryption call to a
 * DESedeCipher it holds. Each engineInit overload funnels into the AlgorithmParameterSpec one,
 * which takes or makes the salt and iteration count and derives the key material before
 * initializing the delegate. The salt and count stored there are what engineGetParameters later
 * reports, so they only exist after a successful init. Wrap and unwrap reuse engineDoFinal on the
 * same delegate.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi {
	/**
	 * Starts at 10 from the constructor and is replaced only when a PBEParameterSpec is supplied
	 * at init.
	 */
	protected int iterationCount;
	/**
	 * Stays null until init, which is how engineGetParameters tells an uninitialized cipher apart.
	 */
	protected byte[] salt;
	/**
	 * Receives all block, output-size, IV, update and doFinal calls unchanged.
	 */
	protected DESedeCipher cipher;
	private static final String[] strings;

	static {
		// Each entry is run through decode once at class load, and the members below read them by
		// index.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int k = 0; k < encoded.length; k++) {
			strings[k] = decode(encoded[k]);
		}
	}

	// Reverses the repeating five-byte XOR applied to the stored strings.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 5) {
			case 0:
				mask = 25;
				break;
			case 1:
				mask = 67;
				break;
			case 2:
				mask = 113;
				break;
			case 3:
				mask = 100;
				break;
			default:
				mask = 74;
				break;
			}
			// The mask comes from k % 5, so character 7 takes the case-2 mask; XOR with the same
			// mask again gives back the input.
			chars[k] = (char) (chars[k] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Construction fails with SecurityException if the class authorization check rejects this
	 * class. Otherwise the delegate is fixed to the one mode and padding that engineSetMode and
	 * engineSetPadding accept.
	 */
	public PBEWithSHAAnd3KeyTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		iterationCount = 10;
		if (!IBMJCE.isClassAuthorized(getClass())) {
			throw new SecurityException(strings[13]);
		}
		else {
			cipher = new DESedeCipher();
			cipher.engineSetMode(strings[12]);
			cipher.engineSetPadding(strings[11]);
			return;
		}
	}

	/**
	 * Null or the already fixed mode name is a no-op; any other name throws.
	 */
	protected void engineSetMode(String s) throws NoSuchAlgorithmException {
		if (s == null || s.equalsIgnoreCase(strings[12])) {
			return;
		} else {
			throw new NoSuchAlgorithmException(strings[14] + s);
		}
	}

	protected void engineSetPadding(String s) throws NoSuchPaddingException {
		if (s == null || s.equalsIgnoreCase(strings[11])) {
			return;
		} else {
			throw new NoSuchPaddingException(strings[15] + s);
		}
	}

	protected int engineGetBlockSize() {
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int i) {
		return cipher.engineGetOutputSize(i);
	}

	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}

	/**
	 * Builds the parameters from the stored salt and iteration count, so a later getParameters
	 * call reproduces the same settings for decryption.
	 */
	protected AlgorithmParameters engineGetParameters() {
		if (salt == null)
			return null;
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance(strings[2], strings[0]);
			params.init(pbeSpec);
			return params;
		} catch (NoSuchAlgorithmException nosuchalgorithmexception) {
			throw new RuntimeException(strings[1]);
		} catch (InvalidParameterSpecException invalidparameterspecexception) {
			throw new RuntimeException(pbeSpec.getClass() + strings[4]);
		} catch (NoSuchProviderException nosuchproviderexception) {
			throw new RuntimeException(strings[3]);
		}
	}

	/**
	 * Decrypt and unwrap are refused here because this path makes a fresh random salt, which could
	 * not match the salt used to encrypt.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			throw new InvalidKeyException(strings[7]);
		}
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null) {
			throw new InvalidAlgorithmParameterException(strings[7]);
		}
		try {
			// The algorithm name is compared after upper-casing, so the prefix check ignores case.
			if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[6])) {
				throw new InvalidKeyException(strings[5]);
			}
			byte encodedKey[] = key.getEncoded();
			if (params == null) {
				// With no parameters, a 20-byte salt is drawn from the caller's SecureRandom and
				// the current iteration count is kept.
				salt = new byte[20];
				random.nextBytes(salt);
			} else if (params instanceof PBEParameterSpec) {
				salt = ((PBEParameterSpec) params).getSalt();
				iterationCount = ((PBEParameterSpec) params).getIterationCount();
			} else {
				throw new InvalidAlgorithmParameterException(strings[8]);
			}
			byte id = 1;
			int length = 24;
			String digestAlgorithm = strings[9];
			// Each key byte becomes a 7-bit char, so 0xC1 becomes 'A' (0x41).
			char password[] = new char[encodedKey.length];
			for (int j = 0; j < password.length; j++) {
				password[j] = (char) (encodedKey[j] & 0x7f);
			}
			// The encoded key copy is zeroed once the chars are built, and the password chars are
			// blanked after both derivations.
			Arrays.fill(encodedKey, (byte) 0);
			// Derivation id 1 with length 24 yields the three 8-byte DES keys. Id 2 with length 8
			// below yields one DES block of IV from the same password, salt and count.
			byte keyBytes[] = PBEKeyDerivation.deriveKey(id, digestAlgorithm, password, salt, iterationCount, length);
			DESedeKey desEdeKey = new DESedeKey(keyBytes);
			id = 2;
			length = 8;
			byte ivBytes[] = PBEKeyDerivation.deriveKey(id, digestAlgorithm, password, salt, iterationCount, length);
			Arrays.fill(password, ' ');
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes, 0, 8);
			cipher.engineInit(opmode, desEdeKey, ivSpec, random);
		} catch (NoSuchAlgorithmException nosuchalgorithmexception) {
			// Digest lookup failures surface as InvalidKeyException, the only checked type this
			// overload adds beyond parameter errors.
			throw new InvalidKeyException(nosuchalgorithmexception.toString());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		PBEParameterSpec pbeSpec = null;
		try {
			// A null AlgorithmParameters becomes a null spec, so encryption gets a random salt and
			// decryption is rejected by the spec overload.
			if (params != null)
				pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
		} catch (InvalidParameterSpecException invalidparameterspecexception) {
			throw new InvalidAlgorithmParameterException(strings[10]);
		}
		engineInit(opmode, key, pbeSpec, random);
	}

	protected byte[] engineUpdate(byte input[], int i, int j) {
		return cipher.engineUpdate(input, i, j);
	}

	protected int engineUpdate(byte input[], int i, int j, byte output[], int k) throws ShortBufferException {
		return cipher.engineUpdate(input, i, j, output, k);
	}

	protected byte[] engineDoFinal(byte input[], int i, int j) throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, i, j);
	}

	protected int engineDoFinal(byte input[], int i, int j, byte output[], int k) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, i, j, output, k);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Fixed at 168 bits, three 56-bit DES keys, whatever key is passed.
		return 168;
	}

	/**
	 * Encrypts the key's encoding in a single engineDoFinal, so it consumes the delegate's current
	 * state like any other final call.
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte wrapped[] = null;
		byte encodedKey[];
		try {
			encodedKey = key.getEncoded();
			if (encodedKey == null || encodedKey.length == 0) {
				throw new InvalidKeyException(strings[16]);
			}
			wrapped = engineDoFinal(encodedKey, 0, encodedKey.length);
		} catch (BadPaddingException e) {
			wrapped = null;
		}
		return wrapped;
	}

	/**
	 * Padding and block-size failures while decrypting both become InvalidKeyException. Key types
	 * other than secret, public or private return null.
	 */
	protected Key engineUnwrap(byte wrappedKey[], String s, int i) throws InvalidKeyException, NoSuchAlgorithmException {
		Key  key = null;
		byte encodedKey[];
		try {
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		switch (i) {
		case Cipher.SECRET_KEY:
			key = ConstructKeys.createSecretKey(encodedKey, s);
			break;

		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.decodePublicKey(encodedKey, s);
			break;

		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.decodePrivateKey(encodedKey, s);
			break;

		case 4:
		default:
			break;
		}
		return key;
	}
}
