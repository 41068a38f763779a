/*
 * Implements a password-based cipher service. The password key's encoded bytes are joined with an
 * 8-byte salt and hashed repeatedly, and the final digest supplies both an RC2 key and an IV for
 * an inner RC2 cipher that does all block work. Every init overload funnels into the
 * PBEParameterSpec variant, which stores the salt and iteration count so engineGetParameters can
 * report them later. Update, doFinal, size and IV calls are forwarded to the inner RC2 object. Key
 * wrapping and unwrapping run through doFinal, so the cipher must be initialized first.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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


public final class PBEWithSHA1AndRC2
extends CipherSpi {

	/**
	 * Number of hashing rounds in key derivation. It is 10 until a parameter spec supplies another
	 * value, and it is kept across later inits that pass no parameters.
	 */
	protected int iterationCount;
	/**
	 * Inner cipher created in the constructor; every data operation is delegated to it once
	 * engineInit has configured it.
	 */
	protected RC2 rc2Cipher;
    	/**
    	 * Salt from the most recent init. It stays null before then, which makes
    	 * engineGetParameters return null.
    	 */
    	protected byte[] salt;

    	/**
    	 * Message and name table shared by all instances and filled once by the static block; its
    	 * indexes are fixed by the code that reads them.
    	 */
    	private static final String[] encodedStrings;

    	// Decodes the string table by XOR-ing each character with a repeating five-value mask
    	static {
        String[] source = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[source.length];
        for (int n = 0; n < source.length; n++) {
            char[] chars = source[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    default:
                        mask = 72;
                        break;
                }
                // XOR with the same mask undoes itself, so applying this step twice gives back the
                // stored form.
                chars[j] = (char) (chars[j] ^ mask);
            }
            // Interning lets equal entries share one String instance.
            decoded[n] = new String(chars).intern();
        }
        encodedStrings = decoded;
    	}

    	public PBEWithSHA1AndRC2()
    		throws NoSuchAlgorithmException, NoSuchPaddingException {
            super();

        // Default round count, used when init on a fresh instance receives no parameter spec.
        iterationCount = 10;
        
        // Construction is refused unless the provider's authorization check accepts this class,
        // before any inner cipher is made.
        if (!IBMJCE.isClassAuthorized(getClass()))
			throw new SecurityException(encodedStrings[3]);
       
        // The mode and padding passed here are the same table entries that engineSetMode and
        // engineSetPadding accept, so those setters can only confirm them.
        rc2Cipher = new RC2(encodedStrings[2], encodedStrings[1]);
    	}

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
		// Null or a case-insensitive match is accepted and changes nothing; any other mode is
		// rejected.
		if (mode != null && !mode.equalsIgnoreCase(encodedStrings[2])) {
		    throw new NoSuchAlgorithmException(encodedStrings[17] + mode);
		}
    }


    protected void engineSetPadding(String padding)
	throws NoSuchPaddingException
    {
	// Same rule as engineSetMode: null or the inner cipher's padding name passes, anything else
	// fails.
	if (padding != null && !padding.equalsIgnoreCase(encodedStrings[1])) {
	    throw new NoSuchPaddingException(encodedStrings[15] + padding);
	}
    }

    protected int engineGetBlockSize()
    {
	return rc2Cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
	return rc2Cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
	return rc2Cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
    AlgorithmParameters pbe_params = null;
    PBEParameterSpec pbeSpec = null;

	// Before any successful init there is no salt, so no parameters are reported.
	if (salt == null) {
	    pbe_params = null;
	} else {
	    pbeSpec = new PBEParameterSpec(salt, iterationCount);

		try {
		    pbe_params = AlgorithmParameters.getInstance(encodedStrings[7],
			                                                   encodedStrings[5]);
		    pbe_params.init(pbeSpec);
		   
		} catch(NoSuchAlgorithmException e) {
		    throw new RuntimeException(encodedStrings[6]);
		} catch(InvalidParameterSpecException ex) {
		    throw new RuntimeException(pbeSpec.getClass()+ encodedStrings[4]);
		} catch(NoSuchProviderException pe) {
		    throw new RuntimeException(encodedStrings[8]);
		}
	}
	return pbe_params;
    }

    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
       throws InvalidKeyException
       {
	// Decryption and unwrapping need the salt and iteration count from parameters
	if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
		// This overload rejects these modes with a key exception, whereas the main init throws a
		// parameter exception for the same case.
		throw new InvalidKeyException(encodedStrings[14]);
	    }

	try {
		// A null spec makes the main init draw a fresh salt from random. The parameter exception
		// is not expected on this path and is rethrown unchecked.
		engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	    } 
		catch(InvalidAlgorithmParameterException ex) {
	     throw new RuntimeException(ex.getMessage());
	    }

	}

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			      java.security.SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

    RC2SecretKey rc2Key = null;
    MessageDigest digest = null;

    IvParameterSpec ivParameterSpec = null;

	if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
		throw new InvalidAlgorithmParameterException(encodedStrings[14]);
	}

    try {

        // The key's algorithm name, upper-cased, must begin with a fixed prefix from the table; a
        // null key fails the same way.
        if (key == null || !(key.getAlgorithm().toUpperCase().startsWith(encodedStrings[13]))) {
            throw new InvalidKeyException(encodedStrings[10]);
         }

	if (params == null) {
	   // Encryption without a spec gets a fresh 8-byte salt and leaves the iteration count
	   // unchanged.
	   salt = new byte[8];
	   random.nextBytes(salt);
	} else if (!(params instanceof PBEParameterSpec)) {
	    throw new InvalidAlgorithmParameterException(encodedStrings[11]);
	} else {
		    salt = ((PBEParameterSpec) params).getSalt();
		    // Only 8-byte salts are accepted, matching the generated length. The count is taken
		    // only after the salt passes this check.
		    if (salt.length != 8) {
			throw new InvalidAlgorithmParameterException(encodedStrings[12]);
		    }
		    else {
			iterationCount = ((PBEParameterSpec) params).getIterationCount();
		    }
	}	
		//Convert the password and salt to a secret key to use in the cipher
		//
	
	byte [] pass = key.getEncoded();
	// Example: a 5-byte encoded password gives a 13-byte buffer, with bytes 0-4 holding the
	// password and bytes 5-12 the salt.
	byte [] concat = new byte[pass.length+salt.length];

	System.arraycopy(pass, 0, concat, 0, pass.length);
	// Zeroes the array returned by getEncoded once its bytes are in concat.
	Arrays.fill(pass, (byte)0);//Clear of Password after using!

	System.arraycopy(salt, 0, concat, pass.length, salt.length);

	    //Hash the password and salt iterationCount times.
	    digest = MessageDigest.getInstance(encodedStrings[9], encodedStrings[5]);

	    byte[] derived = concat.clone();
	    // The first round hashes password plus salt, and each later round hashes the previous
	    // digest, so with the default of 10 the key comes from the tenth digest.
	    for (int i = 0; i < iterationCount; i++) {
		digest.update(derived);
		derived = digest.digest();
	    }

	    Arrays.fill(concat, (byte)0);//Clear of plainText when done w/ it

	// The whole final digest becomes the RC2 key material.
	rc2Key = new RC2SecretKey(derived);

	// Construct IvParameterSpec object out of the digest

	ivParameterSpec = new IvParameterSpec(derived, 8, 8); 
	// The IV is bytes 8 to 15 of that same digest, so the digest must be at least 16 bytes long.
	// The inner cipher is then initialized with this key and IV in the caller's mode.
	rc2Cipher.engineInit(opmode, rc2Key, ivParameterSpec, random);
	return;

	  } catch (NoSuchAlgorithmException ns) {
	    // A missing digest algorithm or provider is reported unchecked, because this method's
	    // signature does not declare those exceptions.
	    throw new RuntimeException(ns.getMessage());
	   } catch (NoSuchProviderException ns) {
	    throw new RuntimeException(ns.getMessage());
	   }

    }

    protected void engineInit(int opmode, Key key,
			       AlgorithmParameters params,
			       java.security.SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	PBEParameterSpec pbeSpec = null;
	
	// A null AlgorithmParameters passes a null spec on, so encryption gets a random salt and
	// decryption is rejected by the main init.
	if (params != null) {
	    try {
		pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
	    } catch(InvalidParameterSpecException ex) {
		throw new InvalidAlgorithmParameterException(encodedStrings[16]);
	    }
	}

	engineInit(opmode, key, pbeSpec, random);
    }


    protected byte[] engineUpdate(byte[] input, int inputOffset,int inputLen)
    {
	 return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
    }


    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			       byte[] output, int outputOffset)
	throws ShortBufferException
    {
	    return rc2Cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }


    protected byte[] engineDoFinal(byte[] input, int inputOffset,
				   int inputLen)
	throws IllegalBlockSizeException, BadPaddingException
    {
	return rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
    }


    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
				    byte[] output, int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {

	return rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
	   // The same size is reported for every key; the key argument is not examined.
	   return 128;
    } 

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

	byte[] results = null;
	try { 
		byte encoded[] = key.getEncoded();

		// A key with no encoding cannot be wrapped.
		if ((encoded == null) || (encoded.length == 0))
			throw new InvalidKeyException(encodedStrings[0]);

		
		// Wrapping is a single doFinal over the encoded key, so it uses the state from the last
		// init. A padding failure leaves results null.
		results = engineDoFinal(encoded, 0, encoded.length);
	} catch (BadPaddingException ex) {
		// Ignored; null is returned
	}

	return results;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {

	Key k = null;

	byte[] rawKey = null;
        try {
		// Decrypts the wrapped bytes in one doFinal; padding or block-size failures become
		// InvalidKeyException.
		rawKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException bpe) {
		throw new InvalidKeyException(); //unwrapping error
	}
	catch (IllegalBlockSizeException ibse) {
		throw new InvalidKeyException(); //unwrapping error
	}

	// The raw bytes are rebuilt as a key of the requested type. Any other type value falls through
	// to default, and null is returned.
	switch (wrappedKeyType) {
		case Cipher.PRIVATE_KEY:
			k = com.ibm.crypto.provider.ConstructKeys.decodePrivateKey(rawKey, wrappedKeyAlgorithm);
			break;

                case Cipher.PUBLIC_KEY:
                        k = com.ibm.crypto.provider.ConstructKeys.decodePublicKey(rawKey, wrappedKeyAlgorithm);
                        break;

                case Cipher.SECRET_KEY:
                        k = com.ibm.crypto.provider.ConstructKeys.createSecretKey(rawKey, wrappedKeyAlgorithm);
                        break;
		default:
	}

	return k;

    }
}
