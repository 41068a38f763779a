/*
 * Implements a password-based cipher engine that turns a password key, a salt and an iteration
 * count into a 5-byte RC2 key and an 8-byte IV, then hands both to an inner RC2 object that does
 * all the encryption. The engineInit overload that takes an AlgorithmParameterSpec does this work,
 * and the other two init forms route to it. Update, final, block-size and IV calls delegate to the
 * inner cipher, so init must run first. The salt and iterationCount fields are shared state: init
 * sets them and engineGetParameters reads them back. Wrap and unwrap both run through
 * engineDoFinal.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd40BitRC2
extends CipherSpi
{
	/**
	 * Filled once by the static block and read by fixed index, so entries must keep their
	 * positions.
	 */
	private static final String[] strings;
	/**
	 * Length of the salt generated when init receives no parameters.
	 */
	private static final int SALT_LENGTH = 20;
	protected RC2 cipher;
	protected byte[] salt;
	/**
	 * The default of 10 applies only when no PBEParameterSpec is given; a spec overwrites it.
	 */
	protected int iterationCount = 10;

	/**
	 * Fills the 18-slot table in order, using step as a state counter. Step starts at -1, so the
	 * default branch stores the first entry at index 0 and sets step to 0. Case k then stores at
	 * index k+1, so case 16 writes index 17 and leaves the loop.
	 */
	static 
	{
		String[] table = new String[18];
		int index = 0;
		int step = -1;
		String target[] = table;
		String encoded = "";
		do
		{
			char chars[] = encoded.toCharArray();
			// Each entry is XOR-decoded with a repeating five-character key.
			for(int j = 0; j < chars.length; j++)
				chars[j] ^= "[W\b5Y".charAt(j % "[W\b5Y".length());
			String decoded = (new String(chars)).intern();
			switch(step)
			{
			case 0: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 2;
				step = 1;
				continue;
			case 1: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 3;
				step = 2;
				continue;
			case 2: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 4;
				step = 3;
				continue;
			case 3: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 5;
				step = 4;
				continue;
			case 4: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 6;
				step = 5;
				continue;
			case 5: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 7;
				step = 6;
				continue;
			case 6: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 8;
				step = 7;
				continue;
			case 7: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 9;
				step = 8;
				continue;
			case 8: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 10;
				step = 9;
				continue;
			case 9: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 11;
				step = 10;
				continue;
			case 10: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 12;
				step = 11;
				continue;
			case 11: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 13;
				step = 12;
				continue;
			case 12: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 14;
				step = 13;
				continue;
			case 13: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 15;
				step = 14;
				continue;
			case 14: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 16;
				step = 15;
				continue;
			case 15: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 17;
				step = 16;
				continue;
			case 16: 
				target[index++] = decoded;
				break;
			default: 
				target[index++] = decoded;
				target = table;
				encoded = "";
				index = 1;
				step = 0;
				continue;
			}
			break;
		} while(true);
		// The table is assigned to the static field only after every slot has been filled.
		strings = table;
	}

	public PBEWithSHAAnd40BitRC2() 
	throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		// Construction fails with a SecurityException unless the provider's class-authorization
		// check accepts this class.
		if(!IBMJCE.isClassAuthorized(getClass()))
			throw new SecurityException(strings[5]);
		// The inner cipher is built with the table's mode and padding names at entries 4 and 1,
		// the same names engineSetMode and engineSetPadding accept.
		cipher = new RC2(strings[4], strings[1]);
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// Null or the single supported mode name, compared case-insensitively, is a no-op; any
		// other name is rejected with that name appended to the message.
		if(mode == null || mode.equalsIgnoreCase(strings[4]))
			return;
		else
			throw new NoSuchAlgorithmException(strings[3] + mode);
	}

	protected void engineSetPadding(String padding) 
	throws NoSuchPaddingException
	{
		// Null or the single supported padding name is accepted; anything else throws with the
		// given name appended.
		if(padding == null || padding.equalsIgnoreCase(strings[1]))
			return;
		else
			throw new NoSuchPaddingException(strings[0] + padding);
	}

	protected int engineGetBlockSize() 
	{
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) 
	{
		return cipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV() 
	{
		return cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters() 
	{
		// Before any init the salt is null, so there are no parameters to report yet.
		if(salt == null)
			return null;
		// Exports the current salt and iteration count so that a decrypting party can pass the
		// same values back to init.
		javax.crypto.spec.PBEParameterSpec pBEParameterSpec = new PBEParameterSpec(salt, iterationCount);
		try
		{
			AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance(strings[9], strings[7]);
			algorithmParameters.init(pBEParameterSpec);
			return algorithmParameters;
		}
		catch(NoSuchAlgorithmException e) { throw new RuntimeException(strings[8]); }
		catch(InvalidParameterSpecException e) { throw new RuntimeException(pBEParameterSpec.getClass() + strings[11]); }
		catch(NoSuchProviderException e) { throw new RuntimeException(strings[10]); }
	}

	protected void engineInit(int opmode, Key theKey, SecureRandom random)
	throws InvalidKeyException
	{
		// Decryption cannot invent its own salt, so this no-parameter form refuses decrypt and
		// unwrap modes. Encrypt and wrap continue with null params and get a fresh random salt.
		if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(strings[2]);
		try
		{
			engineInit(opmode, theKey, (AlgorithmParameterSpec)null, random);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			// This overload's signature cannot throw InvalidAlgorithmParameterException, so the
			// exception is rethrown unchecked with the same message.
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(
			int opmode, 
			Key theKey, 
			AlgorithmParameterSpec params, 
			SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Decrypt and unwrap need the salt and count used when encrypting, so a null spec is
		// rejected for those modes.
		if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
			throw new InvalidAlgorithmParameterException(strings[2]);
		try
		{
			// The key must be non-null, and its upper-cased algorithm name must begin with table
			// entry 16; otherwise init fails with InvalidKeyException.
			if(theKey == null || !theKey.getAlgorithm().toUpperCase().startsWith(strings[16]))
				throw new InvalidKeyException(strings[13]);
			if(params == null)
			{
				// On the encrypt path with no spec, a 20-byte salt is drawn from the caller's
				// SecureRandom and the default count of 10 is kept, so random must not be null
				// here.
				salt = new byte[SALT_LENGTH];
				random.nextBytes(salt);
			}
			else
			{
				// Make sure params is of the correct class.
				if(!(params instanceof PBEParameterSpec))
					throw new InvalidAlgorithmParameterException(strings[14]);
				salt = ((PBEParameterSpec)params).getSalt();

				// Salt must be at least eight bytes.
				if(salt.length < 8)
					throw new InvalidAlgorithmParameterException(strings[15]);
				iterationCount = ((PBEParameterSpec)params).getIterationCount();
			}

			// Get key bytes.
			byte[] keyBytes = theKey.getEncoded();

			// Convert keyBytes to a char array, keeping the low seven bits of each byte.
			char[] charKeyBytes = new char[keyBytes.length];
			// Masking keeps only the low seven bits of each byte; for example, byte 0xC1 becomes
			// char 0x41.
			for(int i = 0; i < charKeyBytes.length; i++)
				charKeyBytes[i] = (char)(0x7f & keyBytes[i]);

			// The encoded key copy is zeroed as soon as its chars have been taken.
			java.util.Arrays.fill(keyBytes, (byte)0);
			byte purpose = 1;
			String keyDerivationAlgorithm = strings[12];

			// Purpose 1 with a length of 5 asks the derivation for key material: 5 bytes make the
			// 40-bit key that engineGetKeySize reports.
			byte[] derivedKeyBytes = PBEKeyDerivation.deriveKey(
					purpose,
					keyDerivationAlgorithm,
					charKeyBytes,
					salt,
					iterationCount,
					5);

			RC2SecretKey sk = new RC2SecretKey(derivedKeyBytes);

			// Derive the initialization vector.
			purpose = 2;

			// The same password, salt and count with purpose 2 yield the 8-byte IV, so the
			// password chars must still be intact here and are cleared only after this call.
			byte[] iv = PBEKeyDerivation.deriveKey(
					purpose,
					keyDerivationAlgorithm,
					charKeyBytes,
					salt,
					iterationCount,
					8);

			// Clear the password chars.
			java.util.Arrays.fill(charKeyBytes, ' ');

			// The effective key size is set to 40 bits, matching the 5 derived bytes (5 × 8 = 40).
			RC2ParameterSpec spec = new RC2ParameterSpec(40, iv);
			// The inner cipher receives the derived key and IV, and random is passed through
			// unchanged.
			cipher.engineInit(opmode, sk, spec, random);
		}
		catch(NoSuchAlgorithmException e)
		{
			// A missing derivation algorithm surfaces as InvalidKeyException carrying the original
			// exception's text.
			throw new InvalidKeyException(e.toString());
		}
	}

	protected void engineInit(
			int opmode, 
			Key theKey, 
			AlgorithmParameters params, 
			SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		PBEParameterSpec spec = null;
		try
		{
			// Null parameters stay null so that the spec overload applies its own handling: a
			// random salt for encrypt and rejection for decrypt.
			spec = (params != null) ? params.getParameterSpec(PBEParameterSpec.class) : null;
		}
		catch(InvalidParameterSpecException e)
		{
			// Parameters that cannot produce a PBEParameterSpec are reported as an invalid
			// algorithm parameter.
			throw new InvalidAlgorithmParameterException(strings[6]);
		}
		engineInit(opmode, theKey, spec, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		// All data operations need a prior init, because only the inner cipher holds the derived
		// key and IV.
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(
			byte[] input, 
			int inputOffset, 
			int inputLen, 
			byte[] output, 
			int outputOffset)
	throws ShortBufferException
	{
		return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(
			byte[] input, 
			int inputOffset, 
			int inputLen,
			byte[] output, 
			int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	protected int engineGetKeySize(Key key) 
	throws InvalidKeyException
	{
		// Returns 40 for any key argument, the bit length of the derived RC2 key.
		return 40;
	}

	protected byte[] engineWrap(Key key) 
	throws IllegalBlockSizeException, InvalidKeyException
	{
		byte[] result = null;
		try
		{
			// The wrapped result is the key's encoded form, encrypted in a single engineDoFinal
			// call.
			byte[] keyBytes = key.getEncoded();
			if(keyBytes == null || keyBytes.length == 0)
				throw new InvalidKeyException(strings[17]);
			result = engineDoFinal(keyBytes, 0, keyBytes.length);
		}
		catch(BadPaddingException ignored) {}
		return result;
	}

	protected Key engineUnwrap(
			byte[] wrappedKey, 
			String wrappedKeyAlgorithm, 
			int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException
	{
		Key result = null;
		byte[] encodedKey = null;
		try 
		{
			// The whole wrapped array is decrypted in one call; padding and block-size errors
			// become InvalidKeyException with no detail.
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		}
		catch(BadPaddingException e)
		{
			throw new InvalidKeyException();
		}
		catch(IllegalBlockSizeException e)
		{
			throw new InvalidKeyException();
		}
		// The decrypted bytes are rebuilt as a public, private or secret key according to
		// wrappedKeyType, with wrappedKeyAlgorithm as the algorithm name.
		switch(wrappedKeyType)
		{
			case Cipher.PUBLIC_KEY:
				result = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
				break;
			case Cipher.PRIVATE_KEY:
				result = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
				break;
			case Cipher.SECRET_KEY:
				result = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlgorithm);
				break;
			default:
			break;
		}
		return result;
	}
}
