/*
 * Implements a JCE cipher service for a DES-based block cipher: all block work goes to a DESCore,
 * wrapped in a mode engine (ECB, CBC, CTS, CFB, OFB, PCBC or CTR) that engineSetMode chooses. Data
 * enters through engineUpdate, which keeps partial units in a small staging buffer and passes
 * whole units to the mode engine. engineDoFinal then adds or strips padding, finishes the mode and
 * resets the staged state so the object can take the next message. One of the engineInit overloads
 * must run first: it fixes the direction, clears the buffer counters and sets the core's encrypt
 * flag. Exception messages and names come from a table decoded once at class load, and temporary
 * copies of plaintext are zero-filled in finally blocks.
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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keeps one message's progress in buffer, bufferedBytes and padRemaining; every engineInit and
 * each successful engineDoFinal resets them.
 */
public final class DESedeCipher extends CipherSpi implements CipherMarker  {
	/**
	 * Sixteen bytes covers the largest carry-over: with a 9-byte CTS holdback, at most 7 leftover
	 * bytes sit beside it.
	 */
	private byte[] buffer = null;        // input staging area
	/**
	 * Unit for splitting update input: 8 for block modes, the parsed feedback byte count for
	 * CFB/OFB and 1 for CTR. engineGetBlockSize reports 8 regardless.
	 */
	private int blockSize = 0;           // internal block size
	private int bufferedBytes = 0;
	/**
	 * Bytes that stay in the buffer after each update so that engineDoFinal still has them. CTS
	 * sets 9.
	 */
	private int holdback = 0;            // # of bytes to hold back from buffer->engine xfer
	/**
	 * Used only when blockSize is not 8. It counts the bytes left to the next 8-byte boundary of
	 * the data processed so far, so a streaming mode can be padded to whole 8-byte blocks; for
	 * example, after 3 bytes in CFB with 1-byte feedback it is 5.
	 */
	private int padRemaining = 8;        // # of bytes remaining till end of pad, 8 means no pad
	private Padding padding = null; 
	private BlockCipher engine = null;
	protected int mode;
	/**
	 * Set by engineInit from the opmode, but forced to false for CTR, whose keystream is the same
	 * in both directions.
	 */
	private boolean decrypting = false;
	protected static final int MODE_ECB = 0;
	protected static final int MODE_CBC = 1;
	protected static final int MODE_CFB = 2;
	protected static final int MODE_OFB = 3;
	protected static final int MODE_PCBC = 4;
	protected static final int MODE_CTR = 5;
	private static final int MODE_CTS = 6;
	protected DESCore core;
	/**
	 * Exception texts and the mode, padding, algorithm and provider names compared against; filled
	 * by the static initializer.
	 */
	private static final String[] strings;
  
	/**
	 * Builds the default setup: ECB over a fresh core with PKCS5 padding. The authorization check
	 * runs before any state is built, so an unauthorized class never gets a usable cipher.
	 */
	public DESedeCipher() {
		super();
	    if (!IBMJCE.isClassAuthorized(DESedeCipher.class)) {
	        throw new SecurityException(strings[18]);
	    }
    	try {
			createCore();
		    blockSize = 8;
		    buffer = new byte[16];
		    mode = MODE_ECB;
		    EcbMode modeEngine = new EcbMode();
		    modeEngine.setEngine(core);
		    engine = modeEngine;
			padding = new PKCS5Padding(8);
		} catch (NoSuchAlgorithmException exception) {
		}
	}
  
	/**
	 * Matches the mode name against one table entry for ECB and sends every other name to
	 * engineSetMode. The padding is set after the mode, so engineSetPadding can refuse padding for
	 * CTR or CTS.
	 */
	public DESedeCipher(String mode, String padding)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
	    super();
	    
	    if (!IBMJCE.isClassAuthorized(DESedeCipher.class)) {
	        throw new SecurityException(strings[18]);
	    }
	    createCore();
	    blockSize = 8;
	    buffer = new byte[16];
	    if (mode.equalsIgnoreCase(strings[1])) {
	      this.mode = MODE_ECB;
	      EcbMode modeEngine = new EcbMode();
	      modeEngine.setEngine(core);
	      engine = modeEngine;
	    } else {
	      // may throw NoSuchAlgorithmException
	      engineSetMode(mode);
	    }
	    if (padding.equalsIgnoreCase(strings[17])) {
	      this.padding = new PKCS5Padding(8);
	    } else {
	      // may throw NoSuchPaddingException
	      engineSetPadding(padding);
	    }
	}


	/**
	 * Called by both constructors before any mode engine is built, because each mode engine is
	 * handed this core.
	 */
	protected void createCore() {
	    core = new DESCore(); 
	}


	/**
	 * Names are upper-cased with a fixed English locale, so matching does not follow the default
	 * locale's case rules. Each branch replaces the mode engine and keeps the current padding,
	 * except the CTS and CTR branches, which clear it.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if(mode == null) {
	        throw new NoSuchAlgorithmException(strings[9]);
	    }
	    String upperMode = mode.toUpperCase(Locale.ENGLISH);
	    if (upperMode.equals(strings[1])) {
	    	// nothing to change for ECB
	    } else if (upperMode.equals(strings[2])) {
	        this.mode = MODE_CBC;
	        CbcMode modeEngine = new CbcMode();
	        modeEngine.setEngine(core);
	        engine = modeEngine;
	    } else if (upperMode.equals(strings[3])) {
	        this.mode = MODE_CTS;
	        engine = new CTSMode(core);
	        // Holding back 9 bytes keeps more than one block in the buffer, so the last full block
	        // and any partial tail reach the final call together.
	        holdback = 9;
	        padding = null;
	    } else if (upperMode.startsWith(strings[8])) {
	        this.mode = MODE_CFB;
	        // The prefix is matched on the upper-cased name, but the suffix is parsed from the
	        // name as given.
	        blockSize = parseFeedbackBits(mode, strings[8].length(), 8);
	        CfbMode modeEngine = new CfbMode(blockSize);
	        modeEngine.setEngine(core);
	        engine = modeEngine;
	    } else if (upperMode.startsWith(strings[4])) {
	        this.mode = MODE_OFB;
	        blockSize = parseFeedbackBits(mode, strings[4].length(), 8);
	        OfbMode modeEngine = new OfbMode(blockSize);
	        modeEngine.setEngine(core);
	        engine = modeEngine;
	    } else if (upperMode.equals(strings[6])) {
	        this.mode = MODE_PCBC; 
	        PcbcMode modeEngine = new PcbcMode();
	        modeEngine.setEngine(core);
	        engine = modeEngine;
	    } else if (upperMode.equals(strings[5])) {
	        this.mode = MODE_CTR;
	        CtrMode modeEngine = new CtrMode();
	        modeEngine.setEngine(core);
	        engine = modeEngine;
	        // CTR turns any byte count into output, so update processes input one byte at a time
	        // with nothing left over.
	        blockSize = 1;
	        padding = null;
	    } else {
	        throw new NoSuchAlgorithmException(strings[7] + mode + strings[0]);
	    } 
	}

	/**
	 * Turns an optional suffix given in bits into a byte count between 1 and maxBytes. With no
	 * suffix the result is maxBytes. For example, "16" gives 16 >> 3 = 2 bytes; "12" fails the
	 * multiple-of-8 test; "72" gives 9, which is above 8 and is rejected.
	 */
	private static int parseFeedbackBits(String mode, int prefixLength, int maxBytes) 
		throws NoSuchAlgorithmException {
	    int feedbackBytes = maxBytes;
	    if (mode.length() > prefixLength) {
	        int feedbackBits;
	        try {
        
	            feedbackBits =
	                Integer.valueOf(mode.substring(prefixLength)).intValue();
	            feedbackBytes = feedbackBits >> 3;
	        } catch (NumberFormatException e) {
	            throw new NoSuchAlgorithmException(strings[33] + mode + strings[30]);
	        }
	        if ((feedbackBits % 8 != 0) || feedbackBytes > maxBytes || feedbackBytes < 1) {
	            throw new NoSuchAlgorithmException(strings[34] + mode);
	        }
	    }
	    return feedbackBytes;
	}



	/**
	 * Of the three names accepted, the first removes padding and the second installs
	 * PKCS5Padding(8). The third keeps the current padding object in any mode except CTR and CTS,
	 * where it clears the padding and throws.
	 */
	protected void engineSetPadding(String paddingType)
			throws NoSuchPaddingException {
		if(paddingType == null) {
	        throw new NoSuchPaddingException(strings[29]);
	    }
	    if (paddingType.equalsIgnoreCase(strings[28])) {
	        this.padding = null;
	    } else if (paddingType.equalsIgnoreCase(strings[32])) {
	        this.padding = new PKCS5Padding(8);
	    } else if (paddingType.equalsIgnoreCase(strings[17])) {
	        if ((engine != null) && ((this.mode == MODE_CTR) || (this.mode == MODE_CTS))) {
	            this.padding = null;
	      		String modeStr = this.mode == MODE_CTR ? strings[5] : strings[3];
	      		throw new NoSuchPaddingException(modeStr + strings[27]);// padding not allowed in this mode
	        }
	    } else {
	        throw new NoSuchPaddingException(strings[31] + paddingType + strings[30]);
	    }
	}

	protected int engineGetBlockSize() {
		return 8;
	}


	/**
	 * Gives an upper bound, not an exact size. When decrypting with padding, the size after
	 * stripping is unknown, so the raw input count is returned.
	 */
	protected int engineGetOutputSize(int inputLen) {
		int bytesGenerated = bufferedBytes + inputLen;
		if (padding == null) {
			return bytesGenerated;
		} else if (decrypting) {
			return bytesGenerated; // we do not know the final block with padding
		} else if (blockSize != 8) {
			// streaming modes
			if (bytesGenerated < padRemaining) { 	// still within first partial block
				// Example in CFB with 1-byte feedback and padRemaining 8: 3 bytes in gives 8,
				// because the pad fills the first block.
				return padRemaining;
			}
			// Rounds up to the next 8-byte boundary measured from padRemaining. With padRemaining
			// 8 and 10 bytes: 10 + 8 - (2 % 8) = 16.
			bytesGenerated += 8 - (bytesGenerated - padRemaining) % 8;
		} else {
			// block modes with padding
			bytesGenerated += padding.padLength(bytesGenerated);
		} 
		return bytesGenerated;
	}


	/**
	 * Every mode other than ECB is assumed to implement FeedbackCipher; this cast and the reset in
	 * engineDoFinal both depend on it.
	 */
	protected byte[] engineGetIV() {
	    if (mode == MODE_ECB) return null;
	    else return ((FeedbackCipher)engine).getIV();
	}


	/**
	 * This overload carries no IV. A feedback mode that decrypts would need the sender's IV, so
	 * decryption is only accepted for ECB.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	        if (mode != MODE_ECB) {
	            throw new InvalidKeyException(strings[11]);
	        }
	        decrypting = true;
	    } else {
	        decrypting = false;
	    }
	    if (key == null) {
	        throw new InvalidKeyException(strings[10]);
	    }
	    // Clearing the counters here drops any bytes left over from an unfinished earlier message.
	    bufferedBytes = 0;
	    padRemaining = 8;
	    if (mode == MODE_ECB) {
	        engine.init(key); 
	        core.setEncrypting(!decrypting);
	    } else {
	        if (mode == MODE_CTR) decrypting = false;
	        // For a feedback mode, a fresh 8-byte IV is drawn from the caller's SecureRandom, or
	        // from a new one when none is given; engineGetIV or engineGetParameters can read it
	        // back afterwards.
	        byte[] initVector = new byte[8];
	        SecureRandom aRandom = (random != null) ? random : new SecureRandom();
	        aRandom.nextBytes(initVector);
	        IvParameterSpec ivSpec = new IvParameterSpec(initVector);
	        try {
				engine.init(key,ivSpec);
		        core.setEncrypting(!decrypting);
			} catch (InvalidAlgorithmParameterException exception) {
			}
	    }

	}


	/**
	 * Decryption in a feedback mode needs explicit parameters; encryption can take a given IV, an
	 * IV drawn from random, or the mode engine's key-only init when both are null.
	 */
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			if (mode != MODE_ECB && params == null) {
				throw new InvalidAlgorithmParameterException(strings[11]);
			}
			decrypting = true;
		} else {
			decrypting = false;
		}
		if (key == null) {
			throw new InvalidKeyException(strings[10]);
		}
		bufferedBytes = 0;
		padRemaining = 8;
		if (mode == MODE_ECB) {
			engine.init(key);
			core.setEncrypting(!decrypting);
		} else {
			if (mode == MODE_CTR) decrypting = false;

			if (params != null) {
				if( params instanceof IvParameterSpec) {
					engine.init(key, (IvParameterSpec) params);
					// CFB and OFB only ever run the block cipher forward to make keystream, so the
					// core always encrypts, even when decrypting.
					if( mode ==  MODE_CFB || mode == MODE_OFB) {
						core.setEncrypting(true);
					} else {
						core.setEncrypting(!decrypting);
					}
				} else {
					// Any parameter type other than IvParameterSpec is rejected before the mode
					// engine is touched.
					throw new InvalidAlgorithmParameterException(strings[19]);
				}
			} else {
				if (random == null) {
					engine.init(key);
					if( mode ==  MODE_CFB || mode == MODE_OFB) {
						core.setEncrypting(true);
					} else {
						core.setEncrypting(!decrypting);
					}
				} else {
					byte[] initVector = new byte[8];
					random.nextBytes(initVector);
					IvParameterSpec ivSpec = new IvParameterSpec (initVector);
					engine.init(key, ivSpec);
					if( mode ==  MODE_CFB || mode == MODE_OFB) {
						core.setEncrypting(true);
					} else {
						core.setEncrypting(!decrypting);
					}
				}
			}
		}
	}


	/**
	 * Extracts an IvParameterSpec and hands it to the spec overload; null parameters stay null, so
	 * the same rules for a missing IV apply.
	 */
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		IvParameterSpec paramSpec = null;
		if (params != null) {
			try {
				paramSpec =
					params.getParameterSpec(IvParameterSpec.class);   
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[19]);
			}
		}
		engineInit(opmode, key, paramSpec, random);
	}



	/**
	 * Sizes the output with engineGetOutputSize, which can overestimate, then copies into an
	 * exact-length array. The oversized scratch array is zeroed when decrypting because it holds
	 * plaintext.
	 */
	protected byte[] engineUpdate(byte[] inputBytes, int inputOffset,
			int inputLen) {

		byte[] result = null;
		try {
			byte[] dest = new byte[engineGetOutputSize(inputLen)];
			int bytesGenerated = 
				engineUpdate(inputBytes, inputOffset, inputLen, dest, 0);
			if (bytesGenerated == dest.length) {
				return dest;
			} else {
				result = new byte[bytesGenerated];
				// guarantee that we will not return an array that is larger 
				//than what is needed
				System.arraycopy(dest, 0, result, 0, bytesGenerated);
				if (decrypting) Arrays.fill(dest, 0, bytesGenerated, (byte)0);
			}
		} catch (ShortBufferException e) {
			// cannot happen, length guaranteed correct
		}
		return result;
	}


	/**
	 * Processes as many whole units as the staged bytes plus the new input allow, minus the
	 * holdback. The rest goes to the buffer for the next call or engineDoFinal.
	 */
	protected int engineUpdate(byte[] inputBytes, int inputOffset,
			int inputLen, byte[] outputBytes, int outputOffset)
			throws ShortBufferException {	 
		// Collects up to five temporary arrays for zeroing in the finally block.
		byte[][] cacheList = new byte[5][];
		int cacheLength = 0;
		try {
			// copy the input first when it overlaps the output
			if ((inputBytes == outputBytes) && ((inputOffset == outputOffset) ||
					(inputOffset < outputOffset && outputOffset <inputOffset+inputLen) ||
					(inputOffset > outputOffset && inputOffset < outputOffset + 
							engineGetOutputSize(inputLen)))) {
				// If input and output share an array and overlap, writing output could overwrite
				// input not yet read, so the input is copied first.
				byte[] tmp = new byte[inputLen];
				System.arraycopy(inputBytes, inputOffset, tmp, 0, inputLen); 
				inputBytes = tmp;
				inputOffset = 0;
				if(!decrypting) cacheList[cacheLength++] = tmp;
			}
			int bytesAvailable = 
				(bufferedBytes + inputLen - holdback);
			if (padding != null && decrypting) {
				// Keeps the last block out of update while decrypting with padding, so that
				// engineDoFinal sees the padding and can strip it. Example: 16 bytes in, nothing
				// buffered, gives 8 processed and 8 held.
				bytesAvailable -= 8; // hold back an additional block
			}
			// Example: CBC encryption with 5 bytes buffered and 20 new bytes gives 25 available,
			// so 24 are processed and 1 input byte is buffered.
			int bytesToProcess = (bytesAvailable > 0) ?
				 bytesAvailable - bytesAvailable % blockSize : 0;
			if (outputBytes == null || 
				(outputBytes.length - outputOffset < bytesToProcess)) {
				throw new ShortBufferException(strings[21] + bytesToProcess
					+ strings[20]);
			}
			if (bytesToProcess != 0) {
				byte[] inBA = new byte[bytesToProcess];
				int fromInput = bytesToProcess - bufferedBytes;
				int bufferLen = bufferedBytes;
				// The buffer alone can cover the work. Example: decrypting with padding, 15 bytes
				// buffered and 1 new byte gives 8 processed, all taken from the buffer; the other
				// 7 move to the front at the shift below.
				if (fromInput < 0) {
					fromInput = 0;
					bufferLen = bytesToProcess;
				}
				if (bufferedBytes != 0) {
					System.arraycopy(buffer, 0, inBA, 0, bufferLen);
				}
				if (fromInput > 0) {
					System.arraycopy(inputBytes, inputOffset, inBA, bufferLen, fromInput);
				}
				if(!decrypting) cacheList[cacheLength++] = inBA;
				try {
					if (decrypting) {
						engine.decrypt(inBA, 0, bytesToProcess, outputBytes, outputOffset);
					} else {
						engine.encrypt(inBA, 0, bytesToProcess, outputBytes, outputOffset);
					}
				} catch (IllegalBlockSizeException e) {
				}
			if (blockSize != 8) {
				// streaming modes
				if (bytesToProcess < padRemaining) { 	// still within first partial block
					padRemaining -= bytesToProcess;
				} else {
					// Example with blockSize 2: padRemaining 8 and 10 bytes processed gives 8 - (2
					// % 8) = 6.
					padRemaining = 8 - (bytesToProcess - padRemaining) % 8;
				}
			}
			inputLen -= fromInput;
			inputOffset += fromInput;
			outputOffset += bytesToProcess;
			bufferedBytes -= bufferLen;
			if (bufferedBytes > 0) {
				System.arraycopy(buffer, bufferLen, buffer, 0, bufferedBytes);
			}
		}
		if (inputLen > 0) {
			System.arraycopy(inputBytes, inputOffset, buffer, bufferedBytes, inputLen);
		}
		bufferedBytes += inputLen;
		// bytesToProcess is never negative here, because it is clamped to 0 above.
		return (bytesToProcess < 0) ? 0 : bytesToProcess;
		} finally {
			// During encryption, the cached arrays hold plaintext copies, and they are wiped even
			// when an exception leaves the method.
			if (cacheList != null && cacheLength > 0) {
				for (int i = 0; i < cacheLength;i++)
				Arrays.fill(cacheList[i],(byte)0);
			}
		}
	}


	/**
	 * When decrypting with padding, the real length is only known after unpadding, so the result
	 * is trimmed to bytesGenerated. An empty result still gets a new zero-length array.
	 */
	protected byte[] engineDoFinal(byte[] inputBytes, int inputOffset,
			int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		byte[] result = null;
		try {
			byte[] dest = new byte[engineGetOutputSize(inputLen)];
			int bytesGenerated = 
				engineDoFinal(inputBytes, inputOffset, inputLen, dest, 0);
			if (bytesGenerated < dest.length) {
				result = new byte[bytesGenerated];
				if (bytesGenerated != 0) {
					System.arraycopy(dest, 0, result, 0, bytesGenerated);
					if (decrypting) Arrays.fill(dest, 0, bytesGenerated, (byte)0);
				}
			} else { // array is exactly large enough, no array copy
				result = dest;
			}
		} catch (ShortBufferException e) {
			// cannot happen, length guaranteed correct
		}
		return result;
	}


	/**
	 * Combines the buffered bytes with the final input. It pads before encryption or strips
	 * padding after decryption, then resets the per-message state and the mode engine.
	 */
	protected int engineDoFinal(byte[] inputBytes, int inputOffset,
			int inputLen, byte[] outputBytes, int outputOffset)
			throws IllegalBlockSizeException, ShortBufferException,	BadPaddingException {
		byte[][] cacheList = new byte[5][];
		int cacheLength = 0;
		try {
			if ((inputBytes == outputBytes) && ((inputOffset == outputOffset) ||
				(inputOffset < outputOffset && outputOffset <inputOffset+inputLen) ||
				(inputOffset > outputOffset && inputOffset < outputOffset + 
				engineGetOutputSize(inputLen)))) {
				byte[] tmp = new byte[inputLen];
				System.arraycopy(inputBytes, inputOffset, tmp, 0, inputLen); 
				//protect for overlaps
				inputBytes = tmp;
				inputOffset = 0;
				if(!decrypting) cacheList[cacheLength++] = tmp;
			}
			int bytesGenerated = bufferedBytes + inputLen;
			int numBytes = bytesGenerated; // number of bytes to generate
			int pad = 0;
			// For streaming modes, left becomes the distance to the next 8-byte boundary, and that
			// distance is the pad length. Example with padRemaining 8 and 13 bytes: left = 8 - 5 =
			// 3, so 16 bytes are produced.
			int left = padRemaining; // padRemaining after this input, kept apart until the call succeeds
			if (blockSize != 8) {
		        if (bytesGenerated < left) { // still within first partial block
		            left -= bytesGenerated;
		        } else { // bytes leftover assigned to first block
		            left = 8 - (bytesGenerated - left) % 8;
		        }
		        pad = left;
		    } else if (this.padding != null) {
		    	// block mode, pad when requested
		    	pad = padding.padLength(bytesGenerated);
		    } 
			// A padded message must end on an 8-byte boundary (left 8) before decryption. Block
			// modes never change padRemaining, so this test only affects streaming modes.
			if ((left > 0) && (left != 8) && (this.padding != null) && decrypting) {
				throw new IllegalBlockSizeException(strings[12]);
			} else if (!decrypting && this.padding != null) {
				numBytes += pad;
			}
			// The size check is skipped when decrypting with padding, since the stripped size is
			// not yet known; it is repeated after unpadding.
			if (outputBytes == null || ((outputBytes.length - outputOffset < numBytes) 
					&& !(this.decrypting && this.padding != null))) {
				throw new ShortBufferException(strings[15] + (outputBytes.length - outputOffset)
						+ strings[16] + numBytes + strings[14]);
			}
			int result = -1;
			byte[] inBuffer = null;
			if (padding == null || decrypting) {
				byte[] destBuffer = outputBytes;
				int destOff = outputOffset;
				if(padding != null) {
					// Decrypts into a scratch buffer so that only the unpadded bytes reach the
					// caller's array.
					destBuffer = new byte[bytesGenerated];
					destOff = 0;
					// decrypt into a temporary buffer so the padding can be stripped
					if(decrypting) cacheList[cacheLength++] = destBuffer;
				} 
				if (bufferedBytes == 0) {
					result = cryptBlocks(inputBytes, inputOffset, destBuffer, 
						destOff, inputLen);
				} else {
					byte[] tmpBA = new byte[bytesGenerated];
					System.arraycopy(buffer, 0, tmpBA, 0, bufferedBytes);
					if (inputLen != 0) {
						System.arraycopy(inputBytes, inputOffset, tmpBA, 
						bufferedBytes, inputLen);
					}
					if(!decrypting) cacheList[cacheLength++] = tmpBA;
					result = cryptBlocks(tmpBA, 0, destBuffer, destOff, bytesGenerated);
				}  
				inBuffer = destBuffer;
			} else { // (padding != null) && !decrypting  
				// Puts the buffered bytes, the input and the pad bytes in one array; padWithLen
				// writes pad bytes starting at offset bytesGenerated.
				inBuffer = new byte[numBytes];
				if (bufferedBytes != 0) {
			  		System.arraycopy(buffer, 0, inBuffer, 0, bufferedBytes);
				}
				if (inputLen !=0) {
				  	System.arraycopy(inputBytes, inputOffset, inBuffer, 
				  	bufferedBytes, inputLen);
				}
				cacheList[cacheLength++] = inBuffer;
				padding.padWithLen(inBuffer, bytesGenerated, pad);
				result = cryptBlocks(inBuffer, 0, outputBytes, outputOffset, numBytes);
			}
			if (this.decrypting && padding != null) {
				// unpad returns the length without the padding, or a negative value when the
				// padding is malformed.
				if ((result = padding.unpad(inBuffer,0,result)) < 0) {
					throw new BadPaddingException(strings[13]);
				}
				if (outputBytes.length - outputOffset < result) {
					throw new ShortBufferException(strings[15] + (outputBytes.length - outputOffset)
							+ strings[16] + result + strings[14]);
				}
				for(int i=0;i<result;i++) outputBytes[outputOffset + i] = inBuffer[i];
			}
			// Resetting here, and only after success, lets the same key and IV start a new
			// message; a failure above leaves the earlier counters in place.
			bufferedBytes = 0;
			padRemaining = 8;
			if(mode != MODE_ECB) ((FeedbackCipher)engine).reset(); 
			// When encrypting, the staging buffer held plaintext, so it joins the arrays wiped in
			// the finally block.
			if(!decrypting && buffer != null) cacheList[cacheLength++] = buffer;
			return result;
		} finally {
			if (cacheList != null && cacheLength > 0) {
				for (int i = 0; i < cacheLength;i++) {
					Arrays.fill(cacheList[i],(byte)0); // clean the temp copies
				}
			}
		}
	} 


	/**
	 * Finishes the mode over one contiguous range and returns inputLen. Null or empty input yields
	 * 0 without touching the engine. Only ECB, CBC and PCBC require a multiple of blockSize, which
	 * is 8 in those modes.
	 */
	private int cryptBlocks(byte[] inputBytes, int inputOffset,
							byte[] outputBytes, int outputOffset, int inputLen)
			throws IllegalBlockSizeException {
		if (inputBytes == null || inputLen == 0) {
			return 0;
		}
		if (mode != MODE_CFB && mode != MODE_OFB && mode != MODE_CTR && mode != MODE_CTS
			&& (inputLen % blockSize != 0)) {
			if(padding != null) {
				throw new IllegalBlockSizeException(strings[35] + blockSize +
					strings[36]);
			} else {
				throw new IllegalBlockSizeException(strings[37] + blockSize +
					strings[36]);
			}
		}
		if (decrypting) {
			engine.decryptFinal(inputBytes, inputOffset, inputLen, outputBytes, outputOffset);
		} else {
			engine.encryptFinal(inputBytes, inputOffset, inputLen, outputBytes, outputOffset);  
		}
		return inputLen;
	}


	/**
	 * Wraps the current IV in AlgorithmParameters from the named algorithm and provider. A lookup
	 * or init failure becomes an unchecked exception, because this method cannot throw checked
	 * ones.
	 */
	protected AlgorithmParameters engineGetParameters() {
	    if (mode == MODE_ECB) {
	        return null;
	    }
	    byte[] iv = engineGetIV();
	    if (iv == null) {
	        return null;
	    } else {
	        IvParameterSpec paramSpec = new IvParameterSpec(iv);
	        AlgorithmParameters params;
	        try {
	            params = AlgorithmParameters.getInstance(strings[26], strings[23]);
	        } catch (NoSuchAlgorithmException e) {
	              throw new RuntimeException(strings[24]);
	        } catch (NoSuchProviderException e) {
	            throw new RuntimeException(strings[24]);
	        }
	        try {
	            params.init(paramSpec);
	        } catch (InvalidParameterSpecException e) {
	            throw new RuntimeException(strings[25]);
	        }
	        return params;
	    }
	}
  
	/**
	 * Only a 24-byte encoding is accepted, and it is reported as 168 bits, which is three 56-bit
	 * DES keys.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if(key.getEncoded().length != 24) {
			throw new InvalidKeyException();
		} else {
			 return 168;
		}
	}
	
	
	/**
	 * Encrypts the key's encoded bytes in a single final call, so the cipher must already be
	 * initialized for wrapping. A missing or empty encoding is rejected.
	 */
	protected byte[] engineWrap(Key key) 
			throws IllegalBlockSizeException, InvalidKeyException {
	    byte[] result = null;
	    try { 
	        byte[] keyBytes = key.getEncoded();
	        if ((keyBytes == null) || (keyBytes.length == 0)) {
	            throw new InvalidKeyException(strings[22]);
	        }
	        result = engineDoFinal(keyBytes, 0, keyBytes.length);
	    } catch (BadPaddingException e) {
	        // can not happen
	    }
	    
	    return result;
	}


	/**
	 * Decrypts in a single final call, turns padding or length errors into InvalidKeyException,
	 * then rebuilds the key by type. A type other than the three handled returns null.
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, 
		int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
	    byte[] keyBytes;
	    try {
	        keyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	    } catch (BadPaddingException e) {
	        throw new InvalidKeyException();
	    } catch (IllegalBlockSizeException e) {
	       throw new InvalidKeyException();
	    }
	    Key result = null;
	    switch (wrappedKeyType) {
	    	case Cipher.SECRET_KEY:
	        	result = 
	        	ConstructKeys.createSecretKey(keyBytes, wrappedKeyAlgorithm);
	        	break;
	    	case Cipher.PUBLIC_KEY:
	        	result = 
	        	ConstructKeys.decodePublicKey(keyBytes, wrappedKeyAlgorithm);
	        	break;
	    	case Cipher.PRIVATE_KEY:
	        	result = 
	        	ConstructKeys.decodePrivateKey(keyBytes, wrappedKeyAlgorithm);
	        	break;
	    }
	    return result;
	}

	// XOR-decode the message table
	static {
		// Each entry is stored encoded and decoded once, in the static initializer, before any
		// constructor can use the table.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				// The XOR value cycles with period five: positions 0, 5, 10 and so on use the
				// first value, positions 1, 6, 11 the second, and so on.
				switch (pos % 5) {
					case 0:
						key = 77;
						break;
					case 1:
						key = 40;
						break;
					case 2:
						key = 24;
						break;
					case 3:
						key = 47;
						break;
					default:
						key = 88;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// Interning lets equal decoded strings share one instance.
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}

}
