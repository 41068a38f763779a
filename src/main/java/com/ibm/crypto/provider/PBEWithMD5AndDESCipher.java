package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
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

/**
 * This class implements the password based encryption algorithm PBEWithMD5AndDES.
 */

public final class PBEWithMD5AndDESCipher extends CipherSpi {
    private static final String[] encodedStrings;

	// decodes the XOR-masked string table
	static {
		String[] strings = new String[18];
		String[] target = strings;
		int index = 0;
		String encoded = "";
		int state = -1;
		decode:
		do {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			for (int pos = 0; length > pos; pos++) {
				char ch = chars[pos];
				char c;

				switch (pos % 5) {
				case 0: {
					c = '_';
					break;
				}
				case 1: {
					c = '>';
					break;
				}
				case 2: {
					c = '\u0013';
					break;
				}
				case 3: {
					c = 'Y';
					break;
				}
				default: {
					c = ',';
				}
				}

				chars[pos] = (char) (ch ^ c);
			}
			String decoded = new String(chars).intern();

			switch (state) {
			case -1: {
				target[index] = decoded;
				target = strings;
				index = 1;
				state = 0;
				encoded = "";
				break;
			}
			case 0: {
				target[index] = decoded;
				target = strings;
				index = 2;
				state = 1;
				encoded = "";
				break;
			}
			case 1: {
				target[index] = decoded;
				target = strings;
				index = 3;
				state = 2;
				encoded = "";
				break;
			}
			case 2: {
				target[index] = decoded;
				target = strings;
				index = 4;
				state = 3;
				encoded = "";
				break;
			}
			case 3: {
				target[index] = decoded;
				target = strings;
				index = 5;
				state = 4;
				encoded = "";
				break;
			}
			case 4: {
				target[index] = decoded;
				target = strings;
				index = 6;
				state = 5;
				encoded = "";
				break;
			}
			case 5: {
				target[index] = decoded;
				target = strings;
				index = 7;
				state = 6;
				encoded = "";
				break;
			}
			case 6: {
				target[index] = decoded;
				target = strings;
				index = 8;
				state = 7;
				encoded = "";
				break;
			}
			case 7: {
				target[index] = decoded;
				target = strings;
				index = 9;
				state = 8;
				encoded = "";
				break;
			}
			case 8: {
				target[index] = decoded;
				target = strings;
				index = 10;
				state = 9;
				encoded = "";
				break;
			}
			case 9: {
				target[index] = decoded;
				target = strings;
				index = 11;
				state = 10;
				encoded = "";
				break;
			}
			case 10: {
				target[index] = decoded;
				target = strings;
				index = 12;
				state = 11;
				encoded = "";
				break;
			}
			case 11: {
				target[index] = decoded;
				target = strings;
				index = 13;
				state = 12;
				encoded = "";
				break;
			}
			case 12: {
				target[index] = decoded;
				target = strings;
				index = 14;
				state = 13;
				encoded = "";
				break;
			}
			case 13: {
				target[index] = decoded;
				target = strings;
				index = 15;
				state = 14;
				encoded = "";
				break;
			}
			case 14: {
				target[index] = decoded;
				target = strings;
				index = 16;
				state = 15;
				encoded = "";
				break;
			}
			case 15: {
				target[index] = decoded;
				target = strings;
				index = 17;
				state = 16;
				encoded = "";
				break;
			}
			case 16: {
				target[index] = decoded;
				encodedStrings = strings;
				break decode;
			}
			default: {
				target[index] = decoded;
				target = strings;
				index = 1;
				state = 0;
				encoded = "";
			}
			}
		} while (true);
	}

    protected DESCipher cipher;
    protected byte[] salt;
    protected int iterationCount = 10;

/**
 * Constructs a new instance of PBEWithMD5AndDESCipher.
 *
 * @exception  NoSuchAlgorithmException  If there is a problem locating
 * support for the underlying algorithm implementation.
 */
public PBEWithMD5AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException 
{ 
	if(!IBMJCE.isClassAuthorized(this.getClass()))
		throw new SecurityException(encodedStrings[3]);

    cipher = new DESCipher(encodedStrings[2], encodedStrings[4]);
}


/**
 * Sets the mode. Only the single supported mode is permitted.
 */
 protected 
  void engineSetMode(String mode) throws NoSuchAlgorithmException 
{
    if (mode != null && !mode.equalsIgnoreCase(encodedStrings[2]))
	throw new NoSuchAlgorithmException(encodedStrings[1] + mode);
}

                         
/** 
 * Sets the padding type. Only the single supported padding type 
 * is permitted.
 */ 
 protected 
 void engineSetPadding(String paddingName) throws NoSuchPaddingException 
{
    if (paddingName != null &&
    !paddingName.equalsIgnoreCase(encodedStrings[4]))
	throw new NoSuchPaddingException(encodedStrings[17] + paddingName);
}


/**
 * Returns the block size in bytes.
 */
 protected 
 int engineGetBlockSize() 
{
    return cipher.engineGetBlockSize();
}


/**
 * Returns the number of bytes in the output.
 */
 protected 
 int engineGetOutputSize(int inputLen) 
{
    return cipher.engineGetOutputSize(inputLen);
}


/**
 * Returns the IV of the underlying DES cipher.
 */
 protected 
 byte[] engineGetIV() 
{
    return cipher.engineGetIV();
}


/**
 * Returns the PBE parameters (salt and iteration count) used to
 * initialize this object, or null if no salt has been set.
 */
 protected 
 AlgorithmParameters engineGetParameters() 
{
    AlgorithmParameters result = null;
    if (salt == null) {
         return null;
    }

    PBEParameterSpec aps = 
    	new PBEParameterSpec(salt, iterationCount);

    try { 
    	result = AlgorithmParameters.getInstance(encodedStrings[9], encodedStrings[10]);
        result.init(aps);
    } catch (NoSuchAlgorithmException nsae) {
        throw new RuntimeException(encodedStrings[6]);
    } catch (InvalidParameterSpecException ipse) {
        throw new RuntimeException(
            aps.getClass()+encodedStrings[8]);
    } catch (NoSuchProviderException nspe) {
        throw new RuntimeException(encodedStrings[7]);
    }
    return result;

}


/**
 * Initializes this cipher with a key and a source of randomness.
 * A fresh random salt is generated.
 *
 * @param opmode The operation mode. DECRYPT_MODE and UNWRAP_MODE are
 *   not supported without parameters.
 * @param key  The key specification.
 * @param random  Used to generate the salt.
 *
 * @exception  InvalidKeyException  If the mode is DECRYPT_MODE or
 * UNWRAP_MODE, or the key is not accepted.
 */
 protected 
 void engineInit(int opmode, Key key, SecureRandom random) 
 throws InvalidKeyException 
{
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	throw new InvalidKeyException(encodedStrings[12]);
    }
    try {
        engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    } catch (InvalidAlgorithmParameterException iape) {
        throw new RuntimeException(iape.getMessage());
    }
}


/**
 * Initializes this cipher with a key and a set of parameters.
 *
 * @param opmode The operation mode. DECRYPT_MODE and UNWRAP_MODE
 *   require parameters.
 * @param key  The password based secret key.
 * @param params  The parameters. These must be a PBEParameterSpec
 *   with an 8-byte salt, or null to generate a random salt.
 * @param random  The SecureRandom used to generate a salt when none is given.
 *
 * @exception  InvalidAlgorithmParameterException  If the parameters 
 * are missing where required, are not a PBEParameterSpec, or the salt
 * is not 8 bytes long.
 * @exception  InvalidKeyException  If the key is not accepted.
 */
 protected 
 void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
				SecureRandom random) 
 	throws InvalidKeyException, InvalidAlgorithmParameterException
{

    if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
        && params == null)
           throw new InvalidAlgorithmParameterException(encodedStrings[12]);

    try { 
        if ((key == null) || 
			(!(key.getAlgorithm().toUpperCase()).startsWith(encodedStrings[11])))
            throw new InvalidKeyException(encodedStrings[16]);


        // check/adopt the salt
        if (params == null) {
            salt = new byte[8];
            random.nextBytes(salt);
        } else if (params instanceof PBEParameterSpec) {
            salt = ((PBEParameterSpec) params).getSalt();
            if (salt.length != 8) {
	        throw new InvalidAlgorithmParameterException(encodedStrings[15]);
            } 
	    iterationCount = ((PBEParameterSpec) params).getIterationCount();
        } else {
	    throw new InvalidAlgorithmParameterException(encodedStrings[14]);
        } 

        byte digest[];
        // get password as byte[] and append the salt
	byte password[] = key.getEncoded();
	byte saltedPassword[] = new byte[password.length+salt.length];
        System.arraycopy(password, 0, saltedPassword, 0, password.length);
	Arrays.fill(password, (byte) 0);
        System.arraycopy(salt, 0, saltedPassword, password.length, salt.length);

        // hash it iterationCount times with the salt
        MessageDigest md = MessageDigest.getInstance(encodedStrings[13], encodedStrings[10]);
        digest = saltedPassword.clone();
        for (int i = 0; i < iterationCount; i++) {
            md.update(digest);
	    digest = md.digest();
        } 
	Arrays.fill(saltedPassword, (byte) 0);

        Key derivedKey;	// worked out key
        IvParameterSpec ivps;	// worked out IV

        // the key is built from the digest
        derivedKey = new DESKey(digest);

	// the IV is the last 8 bytes of the 16-byte digest
        ivps = new IvParameterSpec(digest, 8, 8);


        cipher.engineInit(opmode, derivedKey, ivps, random);

    } catch (NoSuchAlgorithmException nsae) {
	throw new RuntimeException(nsae.getMessage());
    } catch (NoSuchProviderException nspe) {
	throw new RuntimeException(nspe.getMessage());
    } 
}


/**
 * Initializes this cipher with a key and a set of algorithm parameters.
 *
 * @param opmode The operation mode.
 * @param key  The password based secret key.
 * @param params  The parameters. These must hold a PBEParameterSpec.
 * @param random  The SecureRandom used to generate a salt when none is given.
 *
 * @exception  InvalidAlgorithmParameterException  If the params do not
 * hold a PBEParameterSpec, or if thrown by engineInit.
 * @exception  InvalidKeyException  If thrown by engineInit.
 */
 protected 
 void engineInit(int opmode, Key key, AlgorithmParameters params,
				SecureRandom random) 
 	throws InvalidKeyException, InvalidAlgorithmParameterException
{
    PBEParameterSpec paramSpec = null;
    if (params != null) {
    	try { 
    		paramSpec = 
			params.getParameterSpec(PBEParameterSpec.class);
    	} catch (InvalidParameterSpecException ipse) {
            throw new InvalidAlgorithmParameterException(encodedStrings[0]);
    	}
    }

    engineInit(opmode, key, paramSpec, random);
}


/**
 * Updates the encryption operation.
 *
 * @param in  The input buffer.
 * @param inOffset  The beginning of the theData in the input buffer.
 * @param inLen  The length of the theData in the input buffer.
 *
 * Returns the encrypted or decrypted result.
 */
 protected 
 byte[] engineUpdate(byte[] in, int inOffset, int inLen) 
{
    return cipher.engineUpdate(in, inOffset, inLen);
}


/**
 * Updates the encryption operation.
 *
 * @param in  The input buffer.
 * @param inOffset The beginning of the theData in the input buffer.
 * @param inLen  The length of the theData in the input buffer.
 * @param out  The output buffer.
 * @param outOffset  The beginning of the output buffer.
 *
 * @return The number of bytes stored in the output buffer.
 *
 * @exception  ShortBufferException If the output buffer is too small.
 */
 protected 
 int engineUpdate(byte[] in, int inOffset, int inLen, byte[] out, 
		  int outOffset) throws ShortBufferException 
{
    return cipher.engineUpdate(in, inOffset, inLen, out, outOffset);
}   


/**
 * Completes the encryption operation.
 *
 * @param input  The input buffer.
 * @param inOffset The beginning of the theData in the input buffer.
 * @param inLen  The length of the theData in the input buffer.
 * 
 * @return Returns the encrypted or decrypted result.
 *
 * @exception  IllegalBlockSizeException  If the input buffer is the wrong 
 * size.
 * @exception  BadPaddingException  If the input has not been successfully
 * padded.
 */
 protected 
 byte[] engineDoFinal(byte[] input, int inOffset, int inLen) 
 throws IllegalBlockSizeException, BadPaddingException 
{
    return cipher.engineDoFinal(input, inOffset, inLen);
}


/**
 * Completes the encryption operation.
 *
 * @param input  The input buffer.
 * @param inOffset  The beginning of the theData in the input buffer.
 * @param inLen  The length of the theData in the input buffer.
 * @param out  The output buffer.
 * @param outOffset  The beginning of the output buffer.
 * 
 * @return Returns the length of the output.
 *
 * @exception  ShortBufferException  If the output buffer is too small.
 * @exception  IllegalBlockSizeException  If the input buffer is the wrong 
 * size.
 * @exception  BadPaddingException  If the input has not been successfully
 * padded.
 */
 protected 
 int engineDoFinal(byte[] input, int inOffset, int inLen, byte[] out, 
		       int outOffset) 
 	throws ShortBufferException, IllegalBlockSizeException, 
		BadPaddingException 
{
    return cipher.engineDoFinal(input, inOffset, inLen, out, outOffset);
}

/**
 * Returns the key size of the given key object in number of bits.
 * For DES, the key size is 56 bits.
 * (The parity bits are stripped before the encryption operation,so they
 * do not count in this number.)
 *
 * @exception  InvalidKeyException  Never thrown.
 */
 protected 
 int engineGetKeySize(Key key) throws InvalidKeyException 
{
    return 56;
}

/**
 * Wraps a key by encrypting its encoded form.
 *
 * @exception InvalidKeyException  Thrown if sKey is empty or nothing.
 * @exception IllegalBlockSizeException  If the input buffer is the wrong 
 * size.
 *
 * Returns the wrapped key, or null if a padding error occurs.
 */
 protected 
 byte[] engineWrap(Key sKey) 
 throws IllegalBlockSizeException, InvalidKeyException 
{
    byte[] encoding = null;
    byte[] wrappedKey = null;
    try {
        encoding = sKey.getEncoded();
        if ((encoding == null) || (encoding.length == 0)){
	    throw new InvalidKeyException(encodedStrings[5]);
        } 
        wrappedKey = engineDoFinal(encoding, 0, encoding.length);

    } catch (BadPaddingException bpe) {
        //Note, could also raise InvalidKeyException instead
    }
    return wrappedKey;
}

/**
 * Unwraps a key by decrypting it and rebuilding a key of the given type.
 *
 * @param wrappedKey  The input wrapped key material.
 * @param algName  The algorithm name of the wrapped key.
 * @param wrappedKeyType  The type of key: public, private or secret.
 *
 * @return Returns the unwrapped key, or null for an unknown key type.
 */
 protected 
 Key engineUnwrap(byte[] wrappedKey, String algName, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
{
    Key key = null;
    byte[] encoding = null;

    try{
        encoding = engineDoFinal( wrappedKey, 0, wrappedKey.length); 
    } catch (BadPaddingException bpe) {      
	throw new InvalidKeyException();
    } catch (IllegalBlockSizeException ibse) {
	throw new InvalidKeyException();
    }
    
    switch (wrappedKeyType){
    case Cipher.PUBLIC_KEY:                        
        key = ConstructKeys.decodePublicKey(encoding, algName); 
        break;
    case Cipher.PRIVATE_KEY:                       
        key = ConstructKeys.decodePrivateKey(encoding, algName);             
        break;
    case Cipher.SECRET_KEY:
        key = ConstructKeys.createSecretKey(encoding, algName);
        break;
    default:
        break;
    }

    return key;
}

} // class PBEWithMD5AndDESCipher
