/*
 * Implements an ElGamal javax.crypto CipherSpi that encrypts with a DH public key and decrypts
 * with a DH private key, using the byte length of the prime p as the block size. Data passed to
 * engineUpdate and engineDoFinal is appended to a pending buffer. processChunks turns every
 * complete block into output, and finishBlock pads or unpads whatever remains. An encrypted
 * message starts with one keyBytes-long value A from the encryptor, followed by blocks that each
 * carry up to keyBytes-10 plaintext bytes behind a header of 0x00, 0x02, nonzero random bytes and
 * 0x00. Decryption reads that A first, hands it to the decryptor and strips the header from each
 * decrypted block; engineInit must run before any update, and engineDoFinal resets per-message
 * state so the key can serve another message.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

public final class ELGamalCipher extends CipherSpi
{
  /**
   * Set only in encrypt mode by engineInit; when both this and decryptor are null the cipher
   * counts as uninitialized, which update, doFinal and getOutputSize check.
   */
  private ElGamalEncryptor encryptor;
  /**
   * Set only when engineInit takes the non-encrypt branch with a DH private key.
   */
  private ElGamalDecryptor decryptor;
  /**
   * Compared only against Cipher.ENCRYPT_MODE; any other value selects the decrypt path.
   */
  private int opMode;
  /**
   * Source of padding bytes; if engineInit received null, processChunks or finishBlock looks one
   * up on first use.
   */
  private java.security.SecureRandom random;
  /**
   * Length of the byte array ByteArrays.toByteArray returns for p, checked to lie in 128 to 512
   * and be a multiple of 8; it is the block size and the length of A.
   */
  private int keyBytes;
  /**
   * Pending bytes not yet turned into output: a partial chunk of plaintext when encrypting, or
   * ciphertext up to and including the last block when decrypting. In encrypt mode superseded
   * copies are zeroed before being dropped.
   */
  private byte[] buffer;
  /**
   * Per-message value A: generated and emitted once at the start of encryption, or read from the
   * first keyBytes bytes of ciphertext and handed to the decryptor; cleared by engineInit and
   * engineDoFinal so a new message starts fresh.
   */
  private byte[] ephemeralA;
  private static Debug debug;
  private static String debugClassName;
  /**
   * Per-instance tracing switch, paired with the shared debug object; the constructor sets it
   * false.
   */
  private boolean debugEnabled;

  /**
   * Message and trace texts addressed by index; exception messages are assembled by concatenating
   * entries around variable values, for example strings[1] + keyBytes + strings[2].
   */
  private static final String[] strings;
  /**
   * Only NoPadding is ever stored, and the block header is applied without reading this field.
   */
  private int paddingMode;
  private static final int NoPadding=0;

  // Encoded message and trace strings, followed by the debug component and class names
  static
  {
    // Each entry comes from passing a literal through toXorChars and then xorToString; the Debug
    // component name and debugClassName are built the same way.
    String[] table = new String[34];
    table[0] = xorToString(toXorChars(""));
    table[1] = xorToString(toXorChars(""));
    table[2] = xorToString(toXorChars(""));
    table[3] = xorToString(toXorChars(""));
    table[4] = xorToString(toXorChars(""));
    table[5] = xorToString(toXorChars(""));
    table[6] = xorToString(toXorChars(""));
    table[7] = xorToString(toXorChars(""));
    table[8] = xorToString(toXorChars(""));
    table[9] = xorToString(toXorChars(""));
    table[10] = xorToString(toXorChars(""));
    table[11] = xorToString(toXorChars(""));
    table[12] = xorToString(toXorChars(""));
    table[13] = xorToString(toXorChars(""));
    table[14] = xorToString(toXorChars(""));
    table[15] = xorToString(toXorChars(""));
    table[16] = xorToString(toXorChars(""));
    table[17] = xorToString(toXorChars(""));
    table[18] = xorToString(toXorChars(""));
    table[19] = xorToString(toXorChars(""));
    table[20] = xorToString(toXorChars(""));
    table[21] = xorToString(toXorChars(""));
    table[22] = xorToString(toXorChars(""));
    table[23] = xorToString(toXorChars(""));
    table[24] = xorToString(toXorChars(""));
    table[25] = xorToString(toXorChars(""));
    table[26] = xorToString(toXorChars(""));
    table[27] = xorToString(toXorChars(""));
    table[28] = xorToString(toXorChars(""));
    table[29] = xorToString(toXorChars(""));
    table[30] = xorToString(toXorChars(""));
    table[31] = xorToString(toXorChars(""));
    table[32] = xorToString(toXorChars(""));
    table[33] = xorToString(toXorChars(""));
    strings = table;
    debug = Debug.getInstance(xorToString(toXorChars("")));
    debugClassName = xorToString(toXorChars(""));
  }

  /**
   * Starts uninitialized, with an empty buffer, zero keyBytes and neither encryptor nor decryptor,
   * so engineInit is required before processing.
   */
  public ELGamalCipher()
  {
    this.paddingMode = NoPadding;
    this.random = null;
    this.buffer = new byte[0];
    this.keyBytes = 0;
    this.ephemeralA = null;
    this.debugEnabled = false;
  }

  /**
   * Returns keyBytes, which stays 0 until engineInit accepts a key.
   */
  protected int engineGetBlockSize()
  {
    if (debug != null && this.debugEnabled)
    {
      debug.entry(16384L, debugClassName, strings[6]);
      debug.exit(16384L, debugClassName, strings[6], this.keyBytes);
    }
    return this.keyBytes;
  }

  /**
   * Estimates the output as two keyBytes blocks for A and the final block, plus one keyBytes block
   * per full keyBytes-10 chunk of pending plus new input.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    int out;
    if (debug != null && this.debugEnabled)
    {
      Object[] args = new Object[1];
      args[0] = new Integer(inputLen);
      debug.entry(16384L, debugClassName, strings[27], args);
    }
    if (this.encryptor == null && this.decryptor == null)
    {
      if (debug != null && this.debugEnabled)
      {
        debug.text(16384L, debugClassName, strings[27], strings[24]);
        debug.exit(16384L, debugClassName, strings[27]);
      }
      throw new IllegalStateException(strings[24]);
    }

    // With keyBytes 128 the chunk size is 118; for 300 pending plus new bytes, 300/118 = 2, so out
    // = 256 + 2*128 = 512, counting A, two full chunks and the final block at 128 each.
    if ((((inputLen + this.buffer.length) > (this.keyBytes - 10))))
    {
      out = this.keyBytes * 2 + ((inputLen + this.buffer.length) / (this.keyBytes - 10)) * this.keyBytes;
    }
    else
    {
      // At most one chunk is pending, so only A and a single final block are counted.
      out = this.keyBytes * 2;
    }

    if (debug != null && this.debugEnabled)
    {
      debug.exit(16384L, debugClassName, strings[27], out);
    }
    return out;
  }

  /**
   * This cipher has no IV; the method always throws with strings[33].
   */
  protected byte[] engineGetIV()
  {
    if (debug != null && this.debugEnabled)
    {
      debug.entry(16384L, debugClassName, strings[32]);
      debug.text(16384L, debugClassName, strings[32], strings[33]);
      debug.exit(16384L, debugClassName, strings[32]);
    }
    throw new RuntimeException(strings[33]);
  }

  /**
   * The cipher carries no algorithm parameters, so this always returns null.
   */
  protected java.security.AlgorithmParameters engineGetParameters()
  {
    if (debug != null && this.debugEnabled)
    {
      debug.entry(16384L, debugClassName, strings[28]);
      debug.exit(16384L, debugClassName, strings[28],(Object) null);
    }
    return null;
  }

  /**
   * Accepts null, an empty or single-space string, or the mode name in strings[29]; any other mode
   * raises NoSuchAlgorithmException.
   */
  protected void engineSetMode(String mode) throws java.security.NoSuchAlgorithmException
  {
    if (debug != null && this.debugEnabled)
    {
      Object[] args = new Object[1];
      args[0] = mode;
      debug.entry(16384L, debugClassName, strings[31], args);
    }
    if (mode != null && (mode.equals("") || mode.equals(" ") ||mode.equals(strings[29])))
    {
      if (debug != null && this.debugEnabled)
      {
        debug.exit(16384L, debugClassName, strings[31]);
      }
      return;
    }
    // A null mode reaches this point and returns normally.
    if (mode != null)
    {
      java.security.NoSuchAlgorithmException ee=new java.security.NoSuchAlgorithmException(strings[30] + mode + strings[8]);
      if (debug != null && this.debugEnabled)
      {
        debug.text(16384L, debugClassName, strings[31], strings[30] + mode + strings[8]);
        debug.exception(16384L, debugClassName, strings[31], ee);
        debug.exit(16384L, debugClassName, strings[31]);
      }
      throw ee;
    }
  }

  /**
   * Only the padding name in strings[7] is accepted, compared ignoring case, and it leaves
   * paddingMode at NoPadding.
   */
  protected void engineSetPadding(String padding) throws javax.crypto.NoSuchPaddingException
  {
    if (debug != null && this.debugEnabled)
    {
      Object[] args = new Object[1];
      args[0] = padding;
      debug.entry(16384L, debugClassName, strings[9], args);
      debug.exit(16384L, debugClassName, strings[9], padding);
    }
    if (padding.equalsIgnoreCase(strings[7]))
    {
      this.paddingMode = NoPadding;
      return;
    }
    javax.crypto.NoSuchPaddingException ee=new javax.crypto.NoSuchPaddingException(strings[10] + padding + strings[8]);
    if (debug != null && this.debugEnabled)
    {
      debug.text(16384L, debugClassName, strings[9], strings[10] + padding + strings[8]);
      debug.exception(16384L, debugClassName, strings[9], ee);
      debug.exit(16384L, debugClassName, strings[9]);
    }
    throw ee;
  }

  /**
   * Resets all per-message and key state, then builds an encryptor from a DHPublicKey or, for
   * every other opmode, a decryptor from a DHPrivateKey.
   */
  protected void engineInit(int opmode, java.security.Key key, java.security.SecureRandom random)
    throws java.security.InvalidKeyException
  {
    InvalidKeyException ee=null;
    if (debug != null && this.debugEnabled)
    {
      Object[] args = new Object[3];
      args[0] = new Integer(opmode);
      args[1] = key;
      args[2] = random;
      debug.entry(16384L, debugClassName, strings[3], args);
    }
    // A null key is rejected before any existing state is touched, so the previous initialization
    // stays usable.
    if (key == null)
    {

      ee=new InvalidKeyException(strings[0]);
      if (debug != null && this.debugEnabled)
      {
        debug.text(16384L, debugClassName, strings[3], strings[0]);
        debug.exit(16384L, debugClassName, strings[3]);
      }
      throw ee;
    }

    // State is cleared before the key type and size are checked, so a rejected key leaves
    // encryptor and decryptor null, and later calls fail with IllegalStateException.
    this.ephemeralA = null;
    this.encryptor = null;
    this.decryptor = null;

    // The old buffer holds plaintext only in encrypt mode, so it is zeroed here; opMode still
    // holds the previous mode at this point.
    if (this.opMode == Cipher.ENCRYPT_MODE && this.buffer != null) Arrays.fill(this.buffer, (byte)0);
    this.buffer = new byte[0];
    this.keyBytes = 0;

    // opMode is recorded before the key is validated, so after a failed init it already reflects
    // the requested mode.
    this.opMode = opmode;
    this.random = random;
    if (this.opMode == Cipher.ENCRYPT_MODE)
    {
      if((key instanceof javax.crypto.interfaces.DHPublicKey))
      {
        javax.crypto.interfaces.DHPublicKey k =
          (javax.crypto.interfaces.DHPublicKey)key;

        BigInteger p = k.getParams().getP();

        this.keyBytes = ByteArrays.toByteArray(p).length;

        // For example, 136 passes, while 130 fails because 130 % 8 = 2.
        if (this.keyBytes >= 128 && this.keyBytes <= 512 &&
          (this.keyBytes % 8) == 0) {
          // The encryptor receives y, p, g, the block size and the possibly null random.
          this.encryptor = new ElGamalEncryptor(k.getY(),
            p,
            k.getParams().getG(),
            this.keyBytes,
            this.random);
        } else {
          throw new InvalidKeyException(strings[1] + this.keyBytes + strings[2]);
        }
      }else
      {
        ee=new InvalidKeyException(strings[5]);
        if (debug != null && this.debugEnabled)
        {
          debug.text(16384L, debugClassName, strings[3], strings[5]);
          debug.exit(16384L, debugClassName, strings[3]);
        }
        throw ee;
      }

    }
    else
    {
      // Any opmode other than ENCRYPT_MODE, wrap and unwrap values included, requires a private
      // key.
      if((key instanceof javax.crypto.interfaces.DHPrivateKey))
      {
        javax.crypto.interfaces.DHPrivateKey k =
          (javax.crypto.interfaces.DHPrivateKey)key;

        BigInteger p = k.getParams().getP();

        this.keyBytes = ByteArrays.toByteArray(p).length;

        if (this.keyBytes >= 128 && this.keyBytes <= 512 &&
          (this.keyBytes % 8) == 0) {
            // Decryption needs only the private exponent x and p here; A is supplied later through
            // setA.
            this.decryptor = new ElGamalDecryptor(k.getX(),
              p);
        }
        else {
          throw new InvalidKeyException(strings[1] + this.keyBytes + strings[2]);
        }

      }else{
        ee=new InvalidKeyException(strings[4]);
        if (debug != null && this.debugEnabled)
        {
          debug.text(16384L, debugClassName, strings[3], strings[4]);
          debug.exit(16384L, debugClassName, strings[3]);
        }
        throw ee;
      }
    }
    if (debug != null && this.debugEnabled)
    {
      debug.exit(16384L, debugClassName, strings[3]);
    }
  }

  /**
   * Parameter specs are not supported, so this overload always throws, after tracing when that is
   * enabled.
   */
  protected void engineInit(int opmode, java.security.Key key, java.security.spec.AlgorithmParameterSpec spec, java.security.SecureRandom random)

  {
    RuntimeException ee=null;
    if (debug != null && this.debugEnabled)
    {
      Object[] args = new Object[4];
      args[0] = new Integer(opmode);
      args[1] = key;
      args[2] = spec;
      args[3] = random;

      debug.entry(16384L, debugClassName, strings[3], args);
      debug.text(16384L, debugClassName, strings[3], strings[19]);
      debug.exit(16384L, debugClassName, strings[3]);
    }
    ee=new RuntimeException(strings[19]);
    throw ee;
  }

  /**
   * AlgorithmParameters are not supported either, so this overload always throws with strings[26].
   */
  protected void engineInit(int opmode, java.security.Key key, java.security.AlgorithmParameters params, java.security.SecureRandom random)
    throws java.security.InvalidKeyException, InvalidAlgorithmParameterException

  {
    if (debug != null && this.debugEnabled)
    {
      Object[] args = new Object[4];
      args[0] = new Integer(opmode);
      args[1] = key;
      args[2] = params;
      args[3] = random;
      debug.entry(16384L, debugClassName, strings[3], args);
      debug.text(16384L, debugClassName, strings[3], strings[26]);
      debug.exit(16384L, debugClassName, strings[3]);
    }
    throw new RuntimeException(strings[26]);
  }

  /**
   * Takes the requested slice through ByteArrays.subArray and feeds it to processChunks. It
   * returns whatever complete blocks that produced, which may be an empty array.
   */
  protected byte[] engineUpdate(byte[] input, int offset, int len)
  {
    if (debug != null && this.debugEnabled)
    {
      Object[] args = new Object[3];
      args[0] = input;
      args[1] = new Integer(offset);
      args[2] = new Integer(len);
      debug.entry(16384L, debugClassName, strings[25], args);
    }
    if (this.encryptor == null && this.decryptor == null)
    {
      if (debug != null && this.debugEnabled)
      {
        debug.text(16384L, debugClassName, strings[25], strings[24]);
        debug.exit(16384L, debugClassName, strings[25]);
      }
      throw new IllegalStateException(strings[24]);
    }

    byte[] workingInput = ByteArrays.subArray(input, offset, len);
    byte[] workingOutput = processChunks(workingInput);

    if (debug != null && this.debugEnabled)
    {
      debug.exit(16384L, debugClassName, strings[25]);
    }

    // In encrypt mode the slice is plaintext, so a separate copy is wiped; the identity checks
    // keep the caller's array and the live buffer from being zeroed.
    if (this.opMode == Cipher.ENCRYPT_MODE &&
      workingInput != input && workingInput != this.buffer)
      Arrays.fill(workingInput, (byte)0);

    return workingOutput;
  }

  /**
   * Delegates to the array-returning engineUpdate and copies the result into output at o_offset.
   */
  protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int o_offset)
    throws javax.crypto.ShortBufferException
  {
    if (debug != null && this.debugEnabled)
    {
      Object[] args = new Object[5];
      args[0] = input;
      args[1] = new Integer(offset);
      args[2] = new Integer(len);
      args[3] = output;
      args[4] = new Integer(o_offset);
      debug.entry(16384L, debugClassName, strings[25], args);
    }
    byte[] the_output = engineUpdate(input,offset,len);

    if (the_output != null && the_output.length != 0)
    {
      // The input is already absorbed into the cipher state here, so bytes that do not fit are
      // discarded along with the exception.
      if (the_output.length > (output.length - o_offset))
      {
        if (debug != null && this.debugEnabled)
        {
          debug.text(16384L, debugClassName, strings[25], strings[22] + (output.length - o_offset) + strings[20] + the_output.length);
          debug.exit(16384L, debugClassName, strings[25]);
        }

        // Decrypt output is plaintext, so the temporary array is wiped both before this exception
        // and after the copy below.
        if (this.opMode == Cipher.DECRYPT_MODE)
          Arrays.fill(the_output, (byte)0);

        throw new javax.crypto.ShortBufferException(strings[22] + (output.length - o_offset) + strings[20] + the_output.length + strings[23]);

      }
      System.arraycopy(the_output, 0, output, o_offset, the_output.length);

      if (debug != null && this.debugEnabled)
      {
        debug.exit(16384L, debugClassName, strings[25], the_output.length);
      }

      if (this.opMode == Cipher.DECRYPT_MODE)
        Arrays.fill(the_output, (byte)0);

      return the_output.length;
    }
    else
    {
      // No complete block was available, so nothing is written.
      return 0;
    }
  }

  /**
   * Processes any remaining input as engineUpdate does, appends the final block from finishBlock,
   * then resets the message state.
   */
  protected byte[] engineDoFinal(byte[] input, int offset, int len)
    throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
  {
    byte[] the_output=null;
    if (debug != null && this.debugEnabled)
    {
      Object[] args = new Object[3];
      args[0] = input;
      args[1] = new Integer(offset);
      args[2] = new Integer(len);
      debug.entry(16384L, debugClassName, strings[21], args);
    }
    if (this.encryptor == null && this.decryptor == null)
    {
      if (debug != null && this.debugEnabled)
      {
        debug.text(16384L, debugClassName, strings[21], strings[24]);
        debug.exit(16384L, debugClassName, strings[21]);
      }
      throw new IllegalStateException(strings[24]);
    }

    // A null input skips the update step and only flushes the pending buffer.
    if (input != null)
    {
      byte[] part = engineUpdate(input, offset, len);
      byte[] rest = finishBlock();

      if (debug != null && this.debugEnabled)
      {
        debug.exit(16384L, debugClassName, strings[21]);
      }

      the_output = ByteArrays.concat(part, rest);

      // In decrypt mode both parts are plaintext; each is wiped unless concat returned that very
      // array as the result.
      if (this.opMode == Cipher.DECRYPT_MODE)
      {
        if (the_output != part) Arrays.fill(part, (byte)0);
        if (the_output != rest) Arrays.fill(rest, (byte)0);
      }
      else
        Arrays.fill(this.buffer, (byte)0);
    }
    else
    {
      byte[] rest = finishBlock();

      if (debug != null && this.debugEnabled)
      {
        debug.exit(16384L, debugClassName, strings[21]);
      }

      the_output = rest;

      if (this.opMode == Cipher.ENCRYPT_MODE)
        Arrays.fill(this.buffer, (byte)0);
    }

    // Clearing A and the buffer lets the next message start without engineInit; the encryptor or
    // decryptor stays in place.
    this.ephemeralA = null;
    this.buffer = new byte[0];

    return the_output;
  }

  /**
   * Works like the array-returning engineDoFinal but copies into output; the message is already
   * finished and reset by the time the space check can fail.
   */
  protected int engineDoFinal(byte[] input, int input_offset, int len, byte[] output, int output_offset)
    throws javax.crypto.IllegalBlockSizeException, javax.crypto.ShortBufferException, javax.crypto.BadPaddingException
  {
    if (debug != null && this.debugEnabled)
    {
      Object[] args = new Object[5];
      args[0] = input;
      args[1] = new Integer(input_offset);
      args[2] = new Integer(len);
      args[3] = output;
      args[4] = new Integer(output_offset);
      debug.entry(16384L, debugClassName, strings[21], args);
    }
    byte[] the_output = engineDoFinal(input, input_offset, len);

    if (the_output.length > (output.length - output_offset))
    {
      if (debug != null && this.debugEnabled)
      {
        debug.text(16384L, debugClassName, strings[21], strings[22] + (output.length - output_offset) + strings[20] + the_output.length);
        debug.exit(16384L, debugClassName, strings[21]);
      }

      if (this.opMode == Cipher.DECRYPT_MODE)
        Arrays.fill(the_output, (byte)0);

      throw new javax.crypto.ShortBufferException(strings[22] + (output.length - output_offset) + strings[20] + the_output.length + strings[23]);
    }
    System.arraycopy(the_output, 0, output, output_offset, the_output.length);

    if (debug != null && this.debugEnabled)
    {
      debug.exit(16384L, debugClassName, strings[21], the_output.length);
    }

    if (this.opMode == Cipher.DECRYPT_MODE)
      Arrays.fill(the_output, (byte)0);

    return the_output.length;
  }

  /**
   * Appends input to the buffer and emits every complete block. When encrypting, the first call of
   * a message also emits A; when decrypting, the first keyBytes bytes are consumed as A.
   */
  private byte[] processChunks(byte[] input)
  {
    if (debug != null && this.debugEnabled)
    {
      Object obj[] = new Object[1];
      obj[0]=input;
      debug.entry(16384L, debugClassName, strings[14], obj);
    }

    byte[] ret = new byte[0];
    byte[] dec = new byte[0];
    byte[] pad = new byte[0];
    byte[] r = new byte[1];
    r[0] = 0;
    try {
      // A random source is looked up lazily with the algorithm and provider named in strings[13]
      // and strings[12]; if that fails the exception is only traced and random keeps its old
      // value.
      if (this.random == null)
      {
        this.random = java.security.SecureRandom.getInstance(strings[13], strings[12]);
      }
    }
    catch (Exception ee)
    {
      if (debug != null && this.debugEnabled)
      {
        debug.exit(16384L, debugClassName, strings[14]);
        debug.exception(16384L, debugClassName, strings[14], ee);
      }
    }

    byte[] new_buff = ByteArrays.concat(this.buffer, input);
    if (this.opMode == Cipher.ENCRYPT_MODE)
    {
      // The superseded plaintext buffer is wiped when concat produced a new array.
      if (new_buff != this.buffer) Arrays.fill(this.buffer, (byte)0);
    }
    this.buffer = new_buff;

    if (this.opMode == Cipher.ENCRYPT_MODE)
    {
      if (this.ephemeralA == null)
      {
        this.ephemeralA = this.encryptor.calculateA();
        int t=0;
        // Regenerates A until its length is exactly keyBytes, because decryption reads A as the
        // first keyBytes bytes; t only counts retries for tracing.
        while (this.ephemeralA.length != this.keyBytes)
        {
          if (debug != null && this.debugEnabled)
          {
            debug.text(16384L, debugClassName, strings[14], strings[11] + t++);
          }
          this.ephemeralA = this.encryptor.calculateA();
        }
        ret = ByteArrays.concat(ret, this.ephemeralA);
      }
      if (debug != null && this.debugEnabled)
      {
        debug.text(16384L, debugClassName, strings[14], strings[15]);
      }
      // A block is emitted only while more than keyBytes-10 bytes are pending, so an exact chunk
      // stays buffered for finishBlock; with keyBytes 128, 118 pending bytes stay, and 119 give
      // one block and leave 1.
      while(this.buffer.length > (this.keyBytes - 10))
      {
        byte[] bufferSizeKey = new byte[this.keyBytes];
        int n = 0;
        int j = 0;

        // The header is 0x00, 0x02, seven nonzero random bytes at indexes 2 to 8 and a 0x00
        // separator at index 9, leaving keyBytes-10 data bytes.
        bufferSizeKey[n++]=0;
        bufferSizeKey[n++]=2;

        while(n < 9)
        {
          // Random bytes are redrawn until nonzero, because the decoder treats the first zero from
          // index 2 onward as the end of the header.
          do
          {
            this.random.nextBytes(r);
          }
          while(r[0] == 0);
          bufferSizeKey[n++]=r[0];
        }
        bufferSizeKey[n++]=0;

        while(n < this.keyBytes)
        {
          bufferSizeKey[n++]=this.buffer[j++];
        }

        ret=  ByteArrays.concat(ret, this.encryptor.encrypt(bufferSizeKey));

        byte[] new_buffer = ByteArrays.subArray(this.buffer, j, this.buffer.length - j);

        if (new_buffer != this.buffer) Arrays.fill(this.buffer, (byte)0);
        this.buffer = new_buffer;
      }
      if (debug != null && this.debugEnabled)
      {
        debug.exit(16384L, debugClassName, strings[14]);
      }
      return ret;
    }
    else
    {
      // The strict comparison keeps at least the last keyBytes bytes pending, so finishBlock
      // always decodes the final block.
      while (this.buffer.length > this.keyBytes)
      {
        // The first keyBytes bytes of ciphertext are A, which goes to the decryptor and yields no
        // output.
        if (this.ephemeralA == null)
        {
          this.ephemeralA =  ByteArrays.subArray(this.buffer, 0, this.keyBytes);
          this.decryptor.setA(this.ephemeralA);
          this.buffer = ByteArrays.subArray(this.buffer, this.keyBytes, this.buffer.length - this.keyBytes);
        }
        else
        {
          byte[] block =  ByteArrays.subArray(this.buffer, 0, this.keyBytes);
          byte[] decrypted = this.decryptor.decrypt(block);
          // Scans from index 2 for the zero separator and skips it; for a block built by
          // processChunks the zero sits at index 9, so plain starts at index 10.
          int n = 2;

          while((n < this.keyBytes) && (decrypted[n] != 0))
          {
            ++n;
          }
          n++;
          byte[] plain = ByteArrays.subArray(decrypted, n, this.keyBytes - n);
          byte[] new_dec = ByteArrays.concat(dec, plain);

          // Superseded plaintext arrays are wiped unless concat returned them as the new result.
          if (dec != new_dec) Arrays.fill(dec, (byte)0);
          if (plain  != new_dec) Arrays.fill(plain, (byte)0);

          dec= new_dec;
          this.buffer = ByteArrays.subArray(this.buffer, this.keyBytes, this.buffer.length - this.keyBytes);

          Arrays.fill(decrypted, (byte)0);
        }
      }
    }
    if (debug != null && this.debugEnabled)
    {
      debug.exit(16384L, debugClassName, strings[14]);
    }
    return dec;
  }

  /**
   * Produces the last output of a message: a padded final block when encrypting, or the unpadded
   * last block when decrypting.
   */
  private byte[] finishBlock()
    throws javax.crypto.IllegalBlockSizeException
  {
    if (debug != null && this.debugEnabled)
    {
      debug.entry(16384L, debugClassName, strings[16]);
    }
    try
    {
      if (this.random == null)
        this.random = java.security.SecureRandom.getInstance(strings[13], strings[12]);
    }
    catch (Exception ee)
    {
      if (debug != null && this.debugEnabled)
      {
        debug.exit(16384L, debugClassName, strings[16]);
        debug.exception(16384L, debugClassName, strings[16], ee);
      }
    }

    // With no A and nothing pending, no message was started, so the result is empty; once A
    // exists, encryption emits a final block even with no data pending.
    if (this.ephemeralA == null && this.buffer.length == 0)
    {
      if (debug != null && this.debugEnabled)
      {
        debug.text(16384L, debugClassName, strings[16], strings[17]);
        debug.exit(16384L, debugClassName, strings[16]);
      }
      return new byte[0];
    }
    byte[] r = new byte[1];
    r[0] = 0;

    byte[] padded = new byte[this.keyBytes];
    if (this.opMode == Cipher.ENCRYPT_MODE)
    {
      int n = 0;
      padded[n++]=0;
      padded[n++]=2;
      // Random bytes fill indexes up to keyBytes-buffer.length-2 so that the separator and every
      // pending byte fit exactly. For example, with keyBytes 128 and 5 pending bytes: random at 2
      // to 121, zero at 122, data at 123 to 127. processChunks leaves at most keyBytes-10 bytes,
      // so at least seven random bytes are written.
      while (n < ((this.keyBytes - this.buffer.length) - 1))
      {
        do
        {
          this.random.nextBytes(r);
        }
        while (r[0] == 0);
        padded[n++]=r[0];
      }
      padded[n++]=0;

      int m = 0;
      while(n < this.keyBytes)
      {
        padded[n++]=this.buffer[m++];
      }
      Arrays.fill(this.buffer, (byte)0);

      this.buffer = new byte[0];
      byte[] enc = this.encryptor.encrypt(padded);
      Arrays.fill(padded, (byte)0);

      if (debug != null && this.debugEnabled)
      {
        debug.exit(16384L, debugClassName, strings[16]);
      }
      return enc;
    }
    else
    {
      // If A has not been read yet, at least keyBytes bytes must be pending to supply it.
      if (this.ephemeralA == null)
      {
        if (this.buffer.length < this.keyBytes)
        {
          if (debug != null && this.debugEnabled)
          {
            debug.text(16384L, debugClassName, strings[16], strings[18]);
            debug.exit(16384L, debugClassName, strings[16]);
          }
          throw new RuntimeException(strings[18]);
        }
        this.ephemeralA = ByteArrays.subArray(this.buffer, 0, this.keyBytes);
        this.decryptor.setA(this.ephemeralA);
        this.buffer = ByteArrays.subArray(this.buffer, this.keyBytes, this.buffer.length - this.keyBytes);
      }
      // Whatever remains after A is decrypted as the last block, whatever its length.
      byte[] block = ByteArrays.subArray(this.buffer, 0, this.buffer.length);
      block = this.decryptor.decrypt(block);
      int n = 2;

      // A decrypted result of two bytes or fewer has no room for a header and is rejected.
      if (block.length <= n)
      {
        if (debug != null && this.debugEnabled)
        {
          debug.text(16384L, debugClassName, strings[16], strings[18]);
          debug.exit(16384L, debugClassName, strings[16]);
        }
        throw new RuntimeException(strings[18]);
      }
      while((n < this.keyBytes) && (block[n] != 0))
      {
        ++n;
      }
      n++;
      this.buffer = new byte[0];
      // An n beyond keyBytes means no zero separator was found from index 2 onward, so the block
      // is rejected.
      if (this.keyBytes < n)
      {
        if (debug != null && this.debugEnabled)
        {
          debug.text(16384L, debugClassName, strings[16], strings[18]);
          debug.exit(16384L, debugClassName, strings[16]);
        }
        throw new RuntimeException(strings[18]);
      }
      // Returns the bytes after the separator, and the decrypted block is wiped when a separate
      // array is returned.
      byte[] actual_data = ByteArrays.subArray(block, n, this.keyBytes - n);



      if (actual_data != block) Arrays.fill(block, (byte)0);

      if (debug != null && this.debugEnabled)
      {
        debug.exit(16384L, debugClassName, strings[16]);
      }
      return actual_data;
    }
  }

  /**
   * For arrays shorter than two chars, XORs the first char with 42; longer arrays are returned
   * unchanged.
   */
  private static char[] toXorChars(String s) {
     char[] chars = s.toCharArray();
     if (chars.length<2)  chars[0] ^= 42;
     return chars;
  }

  /**
   * XORs each char in place with one of five constants chosen by its index modulo 5, then returns
   * the interned string.
   */
  private static String xorToString(char[] chars) {
    char c;
    for (int i=0,len=chars.length; i<len; i++) {
      c = chars[i];
      switch (i%5) {
         case 0: c=(char)(c^61); break;
         case 1: c=(char)(c^36); break;
         case 2: c=(char)(c^57); break;
         case 3: c=(char)(c^35); break;
         default: c=(char)(c^42); break;
      }
      chars[i] = c;
    }
    return (new String(chars)).intern();
  }

}
