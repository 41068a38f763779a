/*
 * Implements AES as a JCE CipherSpi that streams input through a two-block holding buffer and
 * passes only whole segments to a mode object: ECB, CBC, CFB, OFB, CTR, CTS or CBC2, all keyed
 * through one shared AESKeyState. A constructor or engineSetMode picks the mode object and segment
 * size, and engineSetPadding picks the padding object. One of the engineInit overloads must then
 * key the mode, fix the direction and clear the buffered count and residue. engineUpdate processes
 * as many aligned bytes as the buffered plus new input allows, keeping back bytes that
 * engineDoFinal still needs; engineDoFinal pads or unpads the remainder, resets feedback state for
 * reuse and zeroes the temporary plaintext copies it tracks. Error texts and algorithm names are
 * read by index from the STRINGS table built in the static initializer.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

final public class AESCipher
  extends CipherSpi
  implements AesKeySizes
{

  /**
   * Unprocessed input sits at offset 0 up to bufferedLen; both constructors size it at two AES
   * blocks (32 bytes), and engineUpdate shifts leftovers to the front after each pass.
   */
  private byte[] buffer = null;		// holds plaintext and ciphertext data

  /**
   * Segment size that engineUpdate and processBlocks align to: 16 by default, the parsed segment
   * size for CFB and OFB, and 1 for CBC2, so any length passes.
   */
  private int blockSize = 0;		// block size of the current mode
  private int bufferedLen = 0;		// number of bytes held in buffer
  /**
   * Stays 0 except in CTS mode, where engineSetMode sets it to 17 so engineUpdate keeps at least
   * one block plus one byte for the final call.
   */
  private int holdback = 0;		// For engineUpdate -- how many bytes to retain from input
  /**
   * Only consulted when blockSize is not 16: the number of bytes still needed to reach the next
   * 16-byte boundary of everything processed since init; init and doFinal reset it to 16.
   */
  private int residue = 16;	// for engineUpdate & engineDoFinal -- bytes left until the next full block

  private Padding padding = null;
  private BlockCipher cipher = null;	// the mode implementation
  /**
   * Holds one of the MODE_ constants; ECB takes the no-IV init path, skips the feedback reset and
   * is the only mode that may decrypt without parameters.
   */
  private int modeId;

  private boolean decrypting = false;	// true for decryption, false for encryption

  /**
   * Internal mode identifiers compared against modeId; their values matter only as distinct tags.
   */
  private static final int MODE_ECB=0;
  private static final int MODE_CBC=1;
  private static final int MODE_CFB=2;
  private static final int MODE_OFB=3;
  private static final int MODE_CTR=4;
  private static final int MODE_CBC2=5;
  private static final int MODE_CTS=6;

  /**
   * Shared by whichever mode object is current; each successful init calls reset on it after
   * keying the mode.
   */
  private AESKeyState keyState;

  /**
   * Default constructor.  ECB, PKCS5Padding
   */
  public AESCipher() {

    // The authorization check runs before any state is built, so an unauthorized class gets a
    // SecurityException and no usable object.
    if (!IBMJCE.isClassAuthorized(getClass()))
      throw new SecurityException(STRINGS[21]);

    // Default configuration is ECB with a 16-byte PKCS5Padding; the caught exception leaves the
    // fields set before the failure in place.
    try {
      createKeyState();
      blockSize = 16;
      buffer = new byte[16 * 2];
      modeId = MODE_ECB;
      EcbMode ecbMode = new EcbMode();
      ecbMode.setEngine(keyState);
      cipher = ecbMode;
      padding = new PKCS5Padding(16);

    } catch (NoSuchAlgorithmException badEcb) { }
  }


  /**
   * Constructs a AESCipher instance using the specified mode and padding.
   * @param mode -- requested cipher mode
   * @param padding -- requested padding type
   */
  public AESCipher (String mode, String padding)
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {

    if (!IBMJCE.isClassAuthorized(getClass()))
      throw new SecurityException(STRINGS[21]);

    // Create key state object
    createKeyState();

    // setup blockSize and cipher mode
    blockSize = 16;
    this.buffer = new byte[16 * 2];
    // A mode matching STRINGS[20] is built inline as ECB; every other name goes to engineSetMode,
    // which throws NoSuchAlgorithmException for unknown names.
    if (mode.equalsIgnoreCase(STRINGS[20])) {
      modeId = MODE_ECB;
      EcbMode ecbMode = new EcbMode();
      ecbMode.setEngine(keyState);
      cipher = ecbMode;
    } else {
      engineSetMode(mode);	// throws NoSuchAlgorithmException
    }

    // Get padding object
    if (padding.equalsIgnoreCase(STRINGS[12])) {
      this.padding = new PKCS5Padding(16);
    } else {
      engineSetPadding(padding);	// throws NoSuchPaddingException if padding is invalid
    }

    return;
  }

  // Create the key state object.
  private void createKeyState() {
    keyState = new AESKeyState();
  }

  /**
   * Set the cipher feedback mode for this cipher object.
   */
  @Override
  protected void engineSetMode(String mode)
  throws NoSuchAlgorithmException {
    if (mode==null) {
      throw new NoSuchAlgorithmException(STRINGS[30]);
    }
    // Upper-casing with Locale.ENGLISH makes the comparisons independent of the default locale,
    // where case mapping of some letters differs.
    String md = mode.toUpperCase(Locale.ENGLISH);
    // A match on STRINGS[20] returns at once, leaving cipher, modeId and blockSize exactly as they
    // are.
    if (md.equals(STRINGS[20])) {
      return;
    }
    if (md.equals(STRINGS[31])) {
        modeId = MODE_CBC;
        CbcMode cbcMode = new CbcMode();
        cbcMode.setEngine(keyState);
        cipher = cbcMode;
    } else if (md.equals(STRINGS[11])) {
        modeId = MODE_CTS;
        cipher = new CTSMode(keyState);
        // CTS keeps 17 bytes back during updates and takes no padding object.
        holdback = 16 + 1;
        padding = null;

    } else if (md.startsWith(STRINGS[29])) {
        modeId = MODE_CFB;
        blockSize = parseBits(mode, STRINGS[29].length(), 16);
        CfbMode cfbMode = new CfbMode(blockSize);
        cfbMode.setEngine(keyState);
        cipher = cfbMode;

    } else if (md.startsWith(STRINGS[26])) {
        modeId = MODE_OFB;
        blockSize = parseBits(mode, STRINGS[26].length(), 16);
        OfbMode ofbMode = new OfbMode(blockSize);
        ofbMode.setEngine(keyState);
        cipher = ofbMode;

    } else if (md.equals(STRINGS[28])) {
        modeId = MODE_CTR;
        CtrMode ctrMode = new CtrMode();
        ctrMode.setEngine(keyState);
        cipher = ctrMode;

    } else if (md.equals(STRINGS[17])) {
      modeId = MODE_CBC2;
      CtrMode cbcMode2 = new CtrMode();
      cbcMode2.setEngine(keyState);
      cipher = cbcMode2;
      // Setting blockSize to 1 and clearing padding lets any input length pass the alignment
      // checks in engineUpdate and processBlocks.
      blockSize = 1;
      padding = null;

    } else {
      throw new NoSuchAlgorithmException(STRINGS[27]
                                         +mode+STRINGS[32]);
    }
  }

  /**
   * Converts an optional numeric bit suffix to bytes; with no suffix it returns max. For a suffix
   * of 64, value is 64 and bits 8; a suffix of 12 fails because 12 % 8 is 4, and 256 fails because
   * 32 exceeds 16.
   */
  private static int parseBits(String fullAlgName, int start, int max) throws NoSuchAlgorithmException
  {
    int bits = max;

    if (fullAlgName.length() > start) {
      int value;
      try {
        value = Integer.valueOf(fullAlgName.substring(start));
        bits = value >> 3;
      } catch (NumberFormatException nfe) {
        throw new NoSuchAlgorithmException(STRINGS[38] + fullAlgName + STRINGS[9]);
      }
      // Accepts only whole bytes between 1 and max inclusive; a non-numeric suffix has already
      // thrown above.
      if ((value % 8) != 0 || bits > max || bits < 1)
        throw new NoSuchAlgorithmException(STRINGS[37] + fullAlgName);
    }

    return bits;
  }

  /**
   * Set the padding mechanism for this cipher object.
   */
  @Override
  protected void engineSetPadding(String padding)
  throws NoSuchPaddingException {
    // STRINGS[14] clears padding and STRINGS[13] installs a BlockSizePadding of 16; any other name
    // throws NoSuchPaddingException.
    if (padding == null) {
      throw new NoSuchPaddingException(STRINGS[15]);
    }else if (padding.equalsIgnoreCase(STRINGS[14])) {
      this.padding = null;
    }else if (padding.equalsIgnoreCase(STRINGS[13])) {
      this.padding = new BlockSizePadding(16);
    }else if (padding.equalsIgnoreCase(STRINGS[12])) {
      // Matching STRINGS[12] keeps the current padding object, except in CBC2 or CTS mode, where
      // padding is cleared and the request is refused.
      if (cipher != null && (modeId == MODE_CBC2 || modeId == MODE_CTS)) {
        this.padding = null;
        throw new NoSuchPaddingException((modeId == MODE_CBC2 ? STRINGS[17] : STRINGS[11]) +
                                         STRINGS[10]);
      }
    } else {
      throw new NoSuchPaddingException(STRINGS[16]+padding
                                       +STRINGS[9]);
    }
  }

  /**
   * Always reports 16, even when CFB or OFB run with a smaller segment size.
   */
  @Override
  protected int engineGetBlockSize() {
    return 16;
  }

  /**
   * Calculate the largest number of bytes this cipher will produce for
   * the buffered bytes plus <code>inLen</code> new input bytes, including
   * padding when encrypting.
   */
  @Override
  protected int engineGetOutputSize(int inLen) {
    // With no padding, or when decrypting, the bound is simply buffered plus new bytes, since
    // decryption can only shrink data.
    int len = bufferedLen + inLen;
    if (padding == null) {
      return len;
    } else if (decrypting) {
      return len;
    } else if (blockSize != 16) {
        // Sub-block segments round up to the next 16-byte boundary measured from residue. With
        // residue 16 and len 5 the result is 16; with len 20 it is 20 + 16 - (4 % 16) = 32.
        if (len < residue) return residue;
        return len + 16 - (len - residue) % 16;
    } else {
      // Full-block modes ask the padding object how many bytes it would append to len.
      int padLength = padding.padLength(len);
      return (len + padLength);
    }
  }

  /**
   * Get the initialisation vector.
   */
  @Override
  protected byte[] engineGetIV() {
    // ECB has no IV; every other mode object is a FeedbackCipher that reports its current IV.
    if (modeId == MODE_ECB) {
      return null;
    }
    return ((FeedbackCipher)cipher).getIV();
  }

  /**
   * Get the parameters for this algorithm.
   */
  @Override
  protected AlgorithmParameters engineGetParameters() {
    AlgorithmParameters aps = null;
    if (modeId == MODE_ECB) {
      return null;
    }
    // Get the IV
    byte[] iv = engineGetIV();
    // With no IV there is nothing to encode, so the caller gets null parameters.
    if (iv == null) {
      return null;
    }
    IvParameterSpec addParamSpec = new IvParameterSpec(iv);
    // Represent IvParameterSpec as AlgorithmParameters object
    try {
      // Algorithm and provider names come from the STRINGS table; lookup or encoding failures
      // become unchecked RuntimeExceptions because this method cannot throw checked ones.
      aps = AlgorithmParameters.getInstance(STRINGS[23], STRINGS[22]);
    } catch (NoSuchAlgorithmException badjdk) {
      throw new RuntimeException(STRINGS[24]);
    } catch (NoSuchProviderException badjdk) {
      throw new RuntimeException(STRINGS[24]);
    }
    try {
      aps.init(addParamSpec);
    } catch (InvalidParameterSpecException shouldnthappen) {
      throw new RuntimeException(STRINGS[25]);
    }
    return aps;
  }


  /**
   * Initialise the cipher.  Valid operation modes are "encrypt", "decrypt",
   * "wrap" and "unwrap".  The random object is used as a source of bytes
   * when generating the initial value in feedback modes.
   */
  @Override
  protected void engineInit(int mode, Key key, java.security.SecureRandom random)
  throws InvalidKeyException {
    // Test operation mode and set encrypting boolean
    if (mode != Cipher.DECRYPT_MODE && mode != Cipher.UNWRAP_MODE) {
      // Anything other than decrypt or unwrap counts as encryption; non-ECB decryption is refused
      // here since this overload has no way to receive the IV the ciphertext needs.
      decrypting = false;
    } else {
      if (modeId == MODE_ECB) {
        decrypting = true;
      } else {
        throw new InvalidKeyException(STRINGS[19]);
      }
    }
    if (key == null) {
      throw new InvalidKeyException(STRINGS[18]);
    }
    // Clearing the buffered count and residue discards leftovers from an earlier, unfinished
    // operation.
    bufferedLen = 0;
    residue = 16;

    // ECB is keyed without an IV and returns before any IV is generated.
    if (modeId == MODE_ECB) {
      cipher.init(key);
      keyState.reset();
      return;
    }
    if (modeId == MODE_CBC2) {
      decrypting = false;	// CBC2 only encrypts
    }

    // A fresh 16-byte IV is drawn from the given source, or from a new SecureRandom when none is
    // given; callers read it back through engineGetIV or engineGetParameters.
    byte[] iv = new byte[16];
    (random == null ? new java.security.SecureRandom() : random).nextBytes(iv);
    IvParameterSpec initVec = new IvParameterSpec(iv);

    try {
      cipher.init(key, initVec);
      keyState.reset();
    } catch (InvalidAlgorithmParameterException shouldnt) { }
    return;

  }

  /**
   * Intialise this cipher.
   * @param the operation to be performed, one of the following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE
   * @param the key
   * @param the additional parameters (the IV)
   * @param the source of randomness.
   */
  @Override
  protected void engineInit(int mode, Key key, AlgorithmParameterSpec aps,
                            java.security.SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {

    if (mode != Cipher.DECRYPT_MODE && mode != Cipher.UNWRAP_MODE) {
      decrypting = false;
    }else{
      // Decryption is allowed in ECB, or in other modes only when parameters carry the IV.
      if (modeId == MODE_ECB || aps != null) {
        decrypting = true;
      }else{
        throw new InvalidAlgorithmParameterException(STRINGS[19]);
      }
    }
    if (key == null) {
      throw new InvalidKeyException(STRINGS[18]);
    }
    bufferedLen = 0;
    residue = 16;

    // Get the IV if provided
    if (modeId == MODE_ECB) {
      cipher.init(key);	// no IV in ECB mode
      keyState.reset();
      return;

    }
    if (modeId == MODE_CBC2) {
      decrypting = false;	// CBC2 only encrypts
    }

    // Three ways to key a feedback mode: the caller's IvParameterSpec, the key alone when no
    // random source is given, or an IV drawn from the given random source.
    if (aps != null) {
      // Only IvParameterSpec is accepted; any other spec type is rejected before the mode is
      // touched.
      if (!(aps instanceof IvParameterSpec)) {
        throw new InvalidAlgorithmParameterException(STRINGS[8]);
      }
      cipher.init(key, (IvParameterSpec) aps);
      keyState.reset();

    } else if (random == null) {
      cipher.init(key);
      keyState.reset();
    } else {
      byte[] iv = new byte[16];
      random.nextBytes(iv);
      IvParameterSpec initVec = new IvParameterSpec(iv);
      cipher.init(key, initVec);
      keyState.reset();
    }
    return;
  }

  /**
   * Intialise this cipher.
   * @param the operation to be performed, one of the following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE
   * @param the key
   * @param the additional parameters (the IV)
   * @param the source of randomness.
   */
  @Override
  protected void engineInit(int mode, Key key, AlgorithmParameters aps,
                            java.security.SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Convert AlgorithmParameters into AlgorithmParameterSpec
    IvParameterSpec initVec = null;
    // Extracts an IvParameterSpec from the parameters and delegates, so all checks live in the
    // spec overload; null parameters pass through as a null spec.
    if (aps != null) {
     try {
      initVec = aps.getParameterSpec(IvParameterSpec.class);
     } catch (InvalidParameterSpecException e) {
      throw new InvalidAlgorithmParameterException(STRINGS[8]);
     }
    }

    engineInit(mode, key, initVec, random);
  }


  /**
   * Cipher update operation with whole buffer as input parameter.  Any
   * returned data is placed into a newly allocated buffer.
   * Assumes it is okay for engineGetOutputSize(len) to return a value
   * anywhere between len and len+blockSize-1 (inclusive).
   */
  @Override
  protected byte[] engineUpdate(byte[] in, int off, int len) {
    int size;
    byte[] outBuffer = null;
    try {
      // Sizes a scratch array from engineGetOutputSize and trims it afterwards; the update itself
      // never writes more than that bound.
      size = engineGetOutputSize(len);
      byte[] b = new byte[size];
      int outLen = engineUpdate(in, off, len, b, 0);
      if (outLen == b.length) {
        outBuffer = b;
      } else {
        outBuffer = new byte[outLen];
        System.arraycopy(b, 0, outBuffer, 0, outLen);
        // When decrypting, the oversized scratch array holds plaintext, so its used part is zeroed
        // before being dropped.
        if (decrypting) {
          Arrays.fill(b, 0, outLen, (byte)0x00);	// zero plain text in memory
        }
      }
    } catch (ShortBufferException shouldnthappen) { }
    return outBuffer;
  }


  /**
   * Cipher update operation with specified buffer as input parameter.  Any
   * returned data is placed into the given buffer.
   */
  @Override
  protected int engineUpdate(byte[] input,
    int inOff,
    int len,
    byte[] output,
    int outOff)
    throws ShortBufferException {

    // Collects up to five arrays holding plaintext; the finally block zeroes the first cnt of them
    // on every exit path, including exceptions.
    byte[][] workBuffers = new byte[5][];
    int cnt = 0;

    try {
      /* Check if input and output buffers overlap. If so, copy input */
      if(input == output &&
         (inOff == outOff ||
           (inOff < outOff && outOff < inOff+len) ||
          (inOff > outOff && inOff < outOff + engineGetOutputSize(len)))){

        // The output region would overwrite input not yet read, so the input is copied first; the
        // copy is tracked for zeroing only when encrypting, when it holds plaintext.
        byte[] b = new byte[len];
        System.arraycopy(input, inOff, b, 0, len);
        input = b;
        inOff = 0;
        if (!decrypting)
        workBuffers[cnt++] = b;
      }

      // Example: buffered 5, new 30, no holdback gives totalLen 35 and realLen 32 with blockSize
      // 16; decrypting with padding subtracts 16, leaving 19 and realLen 16, so the last block
      // waits for unpadding.
      int realLen, totalLen = bufferedLen + len - holdback;
      if (padding != null && decrypting)
        totalLen -= 16;
      realLen = (totalLen > 0 ? totalLen - totalLen % blockSize : 0);

      // The output must hold every byte this call will produce; a null output is also reported as
      // too short.
      if (output == null || output.length-outOff < realLen) {
        throw new ShortBufferException(
                                       STRINGS[35] + realLen
                                       + STRINGS[36]);
      } else if (realLen != 0) {
        byte[] block = new byte[realLen];
        // Bytes drawn from the new input to fill block after the buffered bytes; negative when the
        // buffer alone holds more than realLen.
        int inputCopied = realLen - bufferedLen;  // includes negative values, See below
        int bufferCopied = bufferedLen;

        /* If totalLen > bufferedLen then inputCopied > bufferedLen input
         * is the next block and the beginning of buffer must be copied
         * into block, else...
         *
         * If totalLen < bufferedLen then inputCopied < bufferedLen and
         * buffer does not contain the next block, the first block of
         * buffer contains the entire block which must also be copied
         * to the new block.
         */
        if (inputCopied < 0) {  /* bufferCopied > realLen */
          // Example: decrypting with padding, buffered 20 and new 12 give realLen 16 and
          // inputCopied -4, so only the first 16 buffered bytes are processed and 4 remain
          // buffered.
          inputCopied = 0;
          bufferCopied = realLen;
        }
        if (bufferedLen != 0)
          System.arraycopy(buffer, 0, block, 0, bufferCopied);
        if (inputCopied > 0)
          System.arraycopy(input, inOff, block, bufferCopied, inputCopied);
        if (!decrypting) {        // encrypting -- zero plain text in memory
          workBuffers[cnt++] = block;
        }
        try {
          if (decrypting) {
            cipher.decrypt(block, 0, realLen, output, outOff);
          } else {
            cipher.encrypt(block, 0, realLen, output, outOff);
          }
        } catch (IllegalBlockSizeException shouldthappen) {
          ;
        }
        // For sub-block segments residue tracks the 16-byte boundary. With residue 16 and realLen
        // 5 it becomes 11; then realLen 20 gives 16 - (9 % 16) = 7.
        if (blockSize != 16) {
          if (realLen < residue) residue -= realLen;
          else residue = 16 - (realLen - residue) % 16;
        }
        // Moves the input, output and buffer positions past the bytes just consumed; remaining
        // buffered bytes are shifted to the front.
        len -= inputCopied;
        inOff += inputCopied;
        outOff += realLen;
        bufferedLen -= bufferCopied;
        if(bufferedLen > 0)
          System.arraycopy(buffer, bufferCopied, buffer, 0, bufferedLen);
      }


      // Whatever input was not processed is appended behind the buffered bytes for the next call.
      if (len > 0) {
        System.arraycopy(input, inOff, buffer, bufferedLen, len);
      }
      bufferedLen += len;
      // realLen is never negative here, since it is computed as 0 or more; the result is the
      // number of bytes written to output.
      return (realLen < 0 ? 0 : realLen);
    } finally {
      if (workBuffers != null) {
        for (int i = 0; i < cnt; i++) {
          Arrays.fill(workBuffers[i], (byte)0x00);  // zero data in memory
        }
      }
    }
  }



  /**
   * finish encryption or decryption operation
   */
  @Override
  protected byte[] engineDoFinal(byte[] in, int off, int len)
  throws IllegalBlockSizeException, BadPaddingException {
    int size;
    byte[] outBuffer = null;

    try {
      // For decryption with padding the bound over-counts, and the result is trimmed to the
      // unpadded length below.
      size = engineGetOutputSize(len);
      byte[] b = new byte[size];
      int finalLen = engineDoFinal(in, off, len, b, 0);

      if (finalLen < b.length) {
        outBuffer = new byte[finalLen];
        if (finalLen != 0) {
          System.arraycopy(b, 0, outBuffer, 0, finalLen);
          // The scratch array held plaintext, so its used part is zeroed once copied out.
          if (decrypting) {
            Arrays.fill(b, 0, finalLen, (byte)0x00);	// zero plain text in memory
          }
        }
      } else
        outBuffer = b;
    } catch (ShortBufferException shouldthappen) { }
    return outBuffer;
  }


  /**
   * Cipher final operation
   */
  @Override
  protected int engineDoFinal(byte[] input,
    int inOff,
    int inLen,
    byte[] output,
    int outOff)
    throws ShortBufferException,
    IllegalBlockSizeException,
    BadPaddingException {

    int totalLen;

    byte[][] workBuffers = new byte[5][];
    int cnt = 0;

    try {
      /* Check if input and output buffers overlap. If so, copy input */
      if(input == output &&
         (inOff == outOff ||
           (inOff < outOff && outOff < inOff+inLen) ||
          (inOff > outOff && inOff < outOff + engineGetOutputSize(inLen)))){

        byte[] b = new byte[inLen];
        System.arraycopy(input, inOff, b, 0, inLen);
        input = b;
        inOff = 0;
        if (!decrypting)
	  workBuffers[cnt++] = b;
      }

      // Total bytes to finish: everything buffered by earlier updates plus the final input.
      totalLen = bufferedLen + inLen;	// bytes in "buffer" plus new input

      int padLength = 0;
      int left = residue;	// residue after this input, kept apart until the call succeeds
      // For sub-block segments the pad extends the stream to the next 16-byte boundary: with
      // residue 16 and totalLen 5, left becomes 11 and padLength 11, giving 16 bytes in all.
      if (blockSize != 16) {
        if (totalLen < left) left -= totalLen;
        else left = 16 - (totalLen - left) % 16;
        padLength = left;
      } else if (padding != null) {
        padLength = padding.padLength(totalLen);
      }

      // Decryption with padding requires the stream to end on a 16-byte boundary; a partial
      // segment means the ciphertext length is wrong.
      if (left > 0 && left != 16 && padding != null && decrypting) {
        throw new IllegalBlockSizeException(STRINGS[4]);
      }

      // The largest number of bytes this cipher could produce including padding
      int finalLen = totalLen + (decrypting == false && padding != null ? padLength : 0);
      // Because of operator precedence the size check applies to encryption or to unpadded
      // decryption; padded decryption waits until the unpadded length is known and is checked
      // again below.
      if (output == null || output.length-outOff < finalLen && (decrypting == false || padding == null)) {
        throw new ShortBufferException(STRINGS[5]
                                       + (output.length-outOff) + STRINGS[3]
                                       + finalLen + STRINGS[7]);
      }

      byte[] tmp = null;
      // Encrypting with padding: buffered and new bytes are joined in one array, padded in place
      // and processed in a single final call.
      if (padding != null && decrypting == false) {
        byte[] data = new byte[totalLen + padLength];	// buffer for final block + padding
        if (bufferedLen != 0)
		    System.arraycopy(buffer, 0, data, 0, bufferedLen);
        if (inLen != 0)
          System.arraycopy(input, inOff, data, bufferedLen, inLen);
	workBuffers[cnt++] = data;
        // Writes padLength pad bytes starting at offset totalLen of data.
        padding.padWithLen(data, totalLen, padLength);
        totalLen = processBlocks(data, 0, output, outOff, finalLen);

      } else {
        // Decryption with padding writes into a scratch array first, since the output length is
        // only known after unpadding; otherwise output is written directly.
        int tmpOff = outOff;
        if (padding != null) {
          tmp = new byte[totalLen];
          if (decrypting == true) {
	    workBuffers[cnt++] = tmp;
	  }
          tmpOff = 0;

        } else
          tmp = output;
        // With nothing buffered the input is processed in place, avoiding a joined copy.
        if (bufferedLen == 0) {
          totalLen = processBlocks(input, inOff, tmp, tmpOff, inLen);
        } else {
          byte[] data = new byte[totalLen];	// buffered bytes plus new input
          System.arraycopy(buffer, 0, data, 0, bufferedLen);
          if (inLen != 0)
            System.arraycopy(input, inOff, data, bufferedLen, inLen);
          if (decrypting == false) {
	    workBuffers[cnt++] = data;
	  }
          totalLen = processBlocks(data, 0, tmp, tmpOff, totalLen);
        }
        // unpad returns the plaintext length, or a negative value when the padding bytes are
        // invalid.
        if (decrypting == true && padding != null) {
          int outLen;
          outLen = padding.unpad(tmp, 0, totalLen);
          if (outLen < 0) throw new BadPaddingException(STRINGS[6]);
          totalLen = outLen;
          if (output.length-outOff < totalLen) {
            throw new ShortBufferException(STRINGS[5]
                                           + (output.length-outOff) + STRINGS[3]
                                           + totalLen + STRINGS[7]);
          }
          // Copies only the unpadded plaintext; tmp itself is zeroed in the finally block.
          for (int i = 0; i < totalLen; i++) {
            output[outOff+i] = tmp[i];
          }
        }
      }
      // Resetting the buffer count, residue and feedback state leaves the object ready for another
      // operation with the same key and IV setup.
      bufferedLen = 0;
      residue = 16;
      if (modeId != MODE_ECB)
        ((FeedbackCipher)cipher).reset();

      // When encrypting, the holding buffer contained plaintext, so it is zeroed along with the
      // other tracked arrays.
      if (decrypting == false && buffer != null) {
	workBuffers[cnt++] = buffer;
      }

      return totalLen;

    } finally {
      if (workBuffers != null) {
        for (int i = 0; i < cnt; i++) {
          Arrays.fill(workBuffers[i], (byte)0x00);	// zero plain text & ptext + padding in memory
        }
      }
    }
  }


  /**
   * Process blocks for a truly blocked algorithm.
   * Modes other than CFB, OFB, CTR, CBC2 and CTS need block-aligned input.
   * @return number of ciphered or clear bytes, or 0
   */
  private int processBlocks(byte[] in, int inOff, byte[] out, int outOff, int inLen) throws IllegalBlockSizeException {

    // Returns 0 for null or empty input without calling the mode object.
    if (in == null || inLen == 0) return 0;
    // Only ECB and CBC demand input that is a multiple of blockSize; the error text differs by
    // whether padding was configured.
    if (modeId != MODE_OFB && modeId != MODE_CFB && modeId != MODE_CTR
        && modeId != MODE_CBC2 && modeId != MODE_CTS && inLen % blockSize != 0) {
      if (padding != null)
        throw new IllegalBlockSizeException(STRINGS[34] + blockSize + STRINGS[0]);
      throw new IllegalBlockSizeException(STRINGS[33] + blockSize + STRINGS[0]);
    }

    // Final calls let the mode object complete its stream, such as the last blocks in CTS.
    if (decrypting) {
      cipher.decryptFinal(in, inOff, inLen, out, outOff);
    } else {
      cipher.encryptFinal(in, inOff, inLen, out, outOff);
    }

    return inLen;
  }

  /**
   * Wrap a key
   */
  @Override
  protected byte[] engineWrap(Key key)
  throws IllegalBlockSizeException, InvalidKeyException {
    // Wrapping is a full final encryption of the key's encoding; keys without an encoding, or with
    // an empty one, are refused.
    byte[] encKey = null;
    try {
      encKey = key.getEncoded();
      if (encKey == null || encKey.length == 0)
        throw new InvalidKeyException(STRINGS[2]);

      return engineDoFinal(encKey, 0, encKey.length);
    } catch (BadPaddingException shouldntHappen) { }
    return null;
  }


  /**
   * Unwrap a previously wrapped key
   */

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
  throws InvalidKeyException, NoSuchAlgorithmException {
    Key key = null;

    byte[] encKey;
    try {
      // Decrypts the wrapped bytes in one final call; padding and length failures both surface as
      // InvalidKeyException.
      encKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException badpad) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException badlen) {
      throw new InvalidKeyException();
    }

    // Rebuilds the key by its declared type; an unrecognised type leaves key null.
    switch (wrappedKeyType) {
    case Cipher.PUBLIC_KEY:
      key = ConstructKeys.decodePublicKey(encKey, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      key = ConstructKeys.decodePrivateKey(encKey, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY:
      key = ConstructKeys.createSecretKey(encKey, wrappedKeyAlgorithm);
      break;
    default:
      break;
    }
    return key;
  }

  /**
   * get the key size (in bits)
   */
  @Override
  protected int engineGetKeySize(Key key)
  throws InvalidKeyException {
    // Size is the encoded length in bits, so a 32-byte key reports 256; lengths AESKeyState
    // rejects throw InvalidKeyException.
    byte [] encodedKey = key.getEncoded();
    if (!AESKeyState.isValidKeyLength(encodedKey.length))
        throw new InvalidKeyException(STRINGS[1]
                          +encodedKey.length+STRINGS[0]);
    return (encodedKey.length*8);
  }

/**
 * Message texts and algorithm names used throughout this class, filled once by the static block
 * below.
 */
private static final String[] STRINGS;
static {
  // Builds the 39-entry table: each pass transforms decodeString, stores it at decodeIndex, then
  // sets the next index and state until the last entry is stored.
  String[] decodedStrings = new String[39];
  String[] decodeTarget = decodedStrings;
  int decodeIndex = 0;
  String decodeString = "";
  int decodeState = -1;
  while (true) {
    int decodeNum = decodeState;
    char[] decodeChars = decodeString.toCharArray();
    int decodeLen = decodeChars.length;
    // Each character is XORed with a key chosen by its position modulo 5, so the key sequence
    // repeats every five characters.
    for (int decodeI = 0; decodeLen > decodeI; decodeI++) {
      int decodeKey;
      switch (decodeI % 5) {
        case 0:
          decodeKey = 27;
          break;
        case 1:
          decodeKey = 6;
          break;
        case 2:
          decodeKey = 7;
          break;
        case 3:
          decodeKey = 9;
          break;
        default:
          decodeKey = 59;
          break;
      }
      decodeChars[decodeI] = (char) (decodeChars[decodeI] ^ decodeKey);
    }
    decodeString = new String(decodeChars).intern();
    // The initial state -1 takes the default branch and fills index 0; state n fills index n + 1
    // and moves to state n + 1.
    switch (decodeNum) {
      case 0:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 2;
        decodeString = "";
        decodeState = 1;
        continue;
      case 1:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 3;
        decodeString = "";
        decodeState = 2;
        continue;
      case 2:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 4;
        decodeString = "";
        decodeState = 3;
        continue;
      case 3:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 5;
        decodeString = "";
        decodeState = 4;
        continue;
      case 4:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 6;
        decodeString = "";
        decodeState = 5;
        continue;
      case 5:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 7;
        decodeString = "";
        decodeState = 6;
        continue;
      case 6:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 8;
        decodeString = "";
        decodeState = 7;
        continue;
      case 7:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 9;
        decodeString = "";
        decodeState = 8;
        continue;
      case 8:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 10;
        decodeString = "";
        decodeState = 9;
        continue;
      case 9:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 11;
        decodeString = "";
        decodeState = 10;
        continue;
      case 10:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 12;
        decodeString = "";
        decodeState = 11;
        continue;
      case 11:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 13;
        decodeString = "";
        decodeState = 12;
        continue;
      case 12:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 14;
        decodeString = "";
        decodeState = 13;
        continue;
      case 13:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 15;
        decodeString = "";
        decodeState = 14;
        continue;
      case 14:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 16;
        decodeString = "";
        decodeState = 15;
        continue;
      case 15:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 17;
        decodeString = "";
        decodeState = 16;
        continue;
      case 16:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 18;
        decodeString = "";
        decodeState = 17;
        continue;
      case 17:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 19;
        decodeString = "";
        decodeState = 18;
        continue;
      case 18:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 20;
        decodeString = "";
        decodeState = 19;
        continue;
      case 19:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 21;
        decodeString = "";
        decodeState = 20;
        continue;
      case 20:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 22;
        decodeString = "";
        decodeState = 21;
        continue;
      case 21:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 23;
        decodeString = "";
        decodeState = 22;
        continue;
      case 22:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 24;
        decodeString = "";
        decodeState = 23;
        continue;
      case 23:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 25;
        decodeString = "";
        decodeState = 24;
        continue;
      case 24:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 26;
        decodeString = "";
        decodeState = 25;
        continue;
      case 25:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 27;
        decodeString = "";
        decodeState = 26;
        continue;
      case 26:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 28;
        decodeString = "";
        decodeState = 27;
        continue;
      case 27:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 29;
        decodeString = "";
        decodeState = 28;
        continue;
      case 28:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 30;
        decodeString = "";
        decodeState = 29;
        continue;
      case 29:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 31;
        decodeString = "";
        decodeState = 30;
        continue;
      case 30:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 32;
        decodeString = "";
        decodeState = 31;
        continue;
      case 31:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 33;
        decodeString = "";
        decodeState = 32;
        continue;
      case 32:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 34;
        decodeString = "";
        decodeState = 33;
        continue;
      case 33:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 35;
        decodeString = "";
        decodeState = 34;
        continue;
      case 34:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 36;
        decodeString = "";
        decodeState = 35;
        continue;
      case 35:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 37;
        decodeString = "";
        decodeState = 36;
        continue;
      case 36:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 38;
        decodeString = "";
        decodeState = 37;
        continue;
      // State 37 fills the last index, 38, publishes the finished array as STRINGS and leaves the
      // switch.
      case 37:
        decodeTarget[decodeIndex] = decodeString;
        STRINGS = decodedStrings;
        break;
      default:
        decodeTarget[decodeIndex] = decodeString;
        decodeTarget = decodedStrings;
        decodeIndex = 1;
        decodeString = "";
        decodeState = 0;
        continue;
    }
    // Reached only after state 37, since every other branch continues the loop; this ends the
    // initializer.
    break;
  }
}
}
