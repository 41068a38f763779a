/*
 * Implements DES as a javax.crypto CipherSpi on top of a separate mode engine. A constructor or
 * engineSetMode picks ECB, CBC, CFB, OFB, PCBC, CTR or CTS and binds that engine to a shared
 * CipherState, and engineSetPadding chooses PKCS5 padding or none. engineInit clears any buffered
 * bytes and keys the engine, taking the IV from the parameters or from a random source.
 * engineUpdate processes whole units of blockSize bytes and buffers the rest, while engineDoFinal
 * processes what is left, adds or strips padding, and resets the state for the next operation.
 * Temporary arrays that hold plaintext are zero-filled in finally blocks.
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

public final class DESCipher
  extends CipherSpi
  implements CipherMarker
{
  /**
   * Holds input not yet processed. Sixteen bytes is enough for the largest remainder: with
   * holdback 9 and blockSize 8, at most 9 + 7 bytes stay behind after an update.
   */
  private byte[] buffer = null;
  /**
   * Unit that update emits in whole multiples of: 8 for the DES block modes, the feedback size in
   * bytes (1 to 8) for CFB and OFB, and 1 for CTR. engineGetBlockSize still reports 8.
   */
  private int blockSize = 0;
  /**
   * Number of valid bytes at the start of buffer.
   */
  private int bufferedCount = 0;
  /**
   * Bytes that update keeps back even when a whole unit is available. CTS sets it to 9; every
   * other path leaves it at 0.
   */
  private int holdback = 0;
  /**
   * Used only when blockSize is not 8. It counts the bytes still needed to reach the next 8-byte
   * boundary of the processed stream, in the range 1 to 8, where 8 means aligned. Example: it
   * starts at 8, an update of 3 bytes leaves 5, then 7 more bytes give 8 - (7 - 5) % 8 = 6.
   */
  private int padResidue = 8;
  /**
   * Null means no padding. The padding must be null or 8-byte PKCS5 for the length arithmetic in
   * this class to hold.
   */
  private Padding padding = null;
  private BlockCipher modeEngine = null;
  protected int modeId;
  /**
   * Set by engineInit. It is forced back to false in CTR mode, so CTR always runs the engine
   * forward.
   */
  private boolean decrypting = false;
  protected static final int ECB_MODE = 0;
  protected static final int CBC_MODE = 1;
  protected static final int CFB_MODE = 2;
  protected static final int OFB_MODE = 3;
  protected static final int PCBC_MODE = 4;
  protected static final int CTR_MODE = 5;
  private static final int CTS_MODE = 6;
  /**
   * Shared with the mode engine through setEngine or the CTSMode constructor. engineInit sets its
   * direction after keying.
   */
  protected CipherState modeState;
  private static final String[] messages;
  
  // Decodes the message table
  static
  {
    // The loop runs once per entry, 37 passes in all. The first pass enters the default case with
    // step -1 and fills index 0. Each later case stores the decoded text at the current index and
    // moves index and step on by one. Case 35 fills index 36 and leaves the loop.
    String[] strings = new String[37];
    int index = 0;
    String encoded = "";
    int step = -1;
    for (;;)
    {
      int current = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      // Each character is XORed with one of five keys, picked by its position modulo 5.
      for (int pos = 0; length > pos; pos++)
      {
        int key;
        switch (pos % 5)
        {
        case 0: 
          key = 125;
          break;
        case 1: 
          key = 18;
          break;
        case 2: 
          key = 84;
          break;
        case 3: 
          key = 110;
          break;
        default: 
          key = 88;
        }
        chars[pos] = (char)(chars[pos] ^ key);
      }
      String decoded = new String(chars).intern();
      switch (current)
      {
      case 0: 
        strings[index] = decoded;
        index = 2;
        encoded = "";
        step = 1;
        continue;
      case 1: 
        strings[index] = decoded;
        index = 3;
        encoded = "";
        step = 2;
        continue;
      case 2: 
        strings[index] = decoded;
        index = 4;
        encoded = "";
        step = 3;
        continue;
      case 3: 
        strings[index] = decoded;
        index = 5;
        encoded = "";
        step = 4;
        continue;
      case 4: 
        strings[index] = decoded;
        index = 6;
        encoded = "";
        step = 5;
        continue;
      case 5: 
        strings[index] = decoded;
        index = 7;
        encoded = "";
        step = 6;
        continue;
      case 6: 
        strings[index] = decoded;
        index = 8;
        encoded = "";
        step = 7;
        continue;
      case 7: 
        strings[index] = decoded;
        index = 9;
        encoded = "";
        step = 8;
        continue;
      case 8: 
        strings[index] = decoded;
        index = 10;
        encoded = "";
        step = 9;
        continue;
      case 9: 
        strings[index] = decoded;
        index = 11;
        encoded = "";
        step = 10;
        continue;
      case 10: 
        strings[index] = decoded;
        index = 12;
        encoded = "";
        step = 11;
        continue;
      case 11: 
        strings[index] = decoded;
        index = 13;
        encoded = "";
        step = 12;
        continue;
      case 12: 
        strings[index] = decoded;
        index = 14;
        encoded = "";
        step = 13;
        continue;
      case 13: 
        strings[index] = decoded;
        index = 15;
        encoded = "";
        step = 14;
        continue;
      case 14: 
        strings[index] = decoded;
        index = 16;
        encoded = "";
        step = 15;
        continue;
      case 15: 
        strings[index] = decoded;
        index = 17;
        encoded = "";
        step = 16;
        continue;
      case 16: 
        strings[index] = decoded;
        index = 18;
        encoded = "";
        step = 17;
        continue;
      case 17: 
        strings[index] = decoded;
        index = 19;
        encoded = "";
        step = 18;
        continue;
      case 18: 
        strings[index] = decoded;
        index = 20;
        encoded = "";
        step = 19;
        continue;
      case 19: 
        strings[index] = decoded;
        index = 21;
        encoded = "";
        step = 20;
        continue;
      case 20: 
        strings[index] = decoded;
        index = 22;
        encoded = "";
        step = 21;
        continue;
      case 21: 
        strings[index] = decoded;
        index = 23;
        encoded = "";
        step = 22;
        continue;
      case 22: 
        strings[index] = decoded;
        index = 24;
        encoded = "";
        step = 23;
        continue;
      case 23: 
        strings[index] = decoded;
        index = 25;
        encoded = "";
        step = 24;
        continue;
      case 24: 
        strings[index] = decoded;
        index = 26;
        encoded = "";
        step = 25;
        continue;
      case 25: 
        strings[index] = decoded;
        index = 27;
        encoded = "";
        step = 26;
        continue;
      case 26: 
        strings[index] = decoded;
        index = 28;
        encoded = "";
        step = 27;
        continue;
      case 27: 
        strings[index] = decoded;
        index = 29;
        encoded = "";
        step = 28;
        continue;
      case 28: 
        strings[index] = decoded;
        index = 30;
        encoded = "";
        step = 29;
        continue;
      case 29: 
        strings[index] = decoded;
        index = 31;
        encoded = "";
        step = 30;
        continue;
      case 30: 
        strings[index] = decoded;
        index = 32;
        encoded = "";
        step = 31;
        continue;
      case 31: 
        strings[index] = decoded;
        index = 33;
        encoded = "";
        step = 32;
        continue;
      case 32: 
        strings[index] = decoded;
        index = 34;
        encoded = "";
        step = 33;
        continue;
      case 33: 
        strings[index] = decoded;
        index = 35;
        encoded = "";
        step = 34;
        continue;
      case 34: 
        strings[index] = decoded;
        index = 36;
        encoded = "";
        step = 35;
        continue;
      case 35: 
        strings[index] = decoded;
        break;
      default: 
        strings[index] = decoded;
        index = 1;
        encoded = "";
        step = 0;
        continue;
      }
      break;
    }
    messages = strings;
  }
  
  /**
   * Default instance: ECB mode with 8-byte PKCS5 padding. The IBMJCE authorization check comes
   * first and throws SecurityException before any state is built. initState must run before the
   * engine is created, because setEngine receives modeState.
   */
  public DESCipher()
  {
    if (!IBMJCE.isClassAuthorized(getClass())) {
      throw new SecurityException(messages[15]);
    }
    try
    {
      initState();
      blockSize = 8;
      buffer = new byte[16];
      modeId = ECB_MODE;
      EcbMode ecbEngine = new EcbMode();
      ecbEngine.setEngine(modeState);
      modeEngine = ecbEngine;
      padding = new PKCS5Padding(8);
    }
    catch (NoSuchAlgorithmException e) {}
  }
  
  /**
   * A mode name that matches table entry 11 builds the ECB engine directly. Any other name goes
   * through engineSetMode. The mode is set before the padding so that engineSetPadding can see the
   * chosen mode id when it rejects padding for CTR or CTS.
   */
  public DESCipher(String mode, String paddingName)
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (!IBMJCE.isClassAuthorized(getClass())) {
      throw new SecurityException(messages[15]);
    }
    initState();
    blockSize = 8;
    buffer = new byte[16];
    if (mode.equalsIgnoreCase(messages[11]))
    {
      modeId = ECB_MODE;
      EcbMode ecbEngine = new EcbMode();
      ecbEngine.setEngine(modeState);
      modeEngine = ecbEngine;
    }
    else
    {
      engineSetMode(mode);
    }
    if (paddingName.equalsIgnoreCase(messages[27])) {
      padding = new PKCS5Padding(8);
    } else {
      engineSetPadding(paddingName);
    }
  }
  
  /**
   * Creates a new CipherState for the engines to share. It is protected so a subclass can supply
   * its own state.
   */
  protected void initState()
  {
    modeState = new CipherState();
  }
  
  /**
   * The name is upper-cased with Locale.ENGLISH so matching does not depend on the default locale.
   * The ECB name returns without change, so the current engine stays in place. CTS and CTR also
   * drop any padding; CTR emits single bytes and CTS holds back 9 bytes. CFB and OFB match only on
   * a prefix, and any digits after it give the feedback size. An unknown name throws
   * NoSuchAlgorithmException.
   */
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if (mode == null) {
      throw new NoSuchAlgorithmException(messages[13]);
    }
    String upperMode = mode.toUpperCase(Locale.ENGLISH);
    if (upperMode.equals(messages[11])) {
      return;
    }
    if (upperMode.equals(messages[12]))
    {
      modeId = CBC_MODE;
      CbcMode cbcEngine = new CbcMode();
      cbcEngine.setEngine(modeState);
      modeEngine = cbcEngine;
    }
    else if (upperMode.equals(messages[14]))
    {
      modeId = CTS_MODE;
      modeEngine = new CTSMode(modeState);
      holdback = 9;
      padding = null;
    }
    else if (upperMode.startsWith(messages[8]))
    {
      modeId = CFB_MODE;
      blockSize = parseFeedbackBits(mode, messages[8].length(), 8);
      CfbMode cfbEngine = new CfbMode(blockSize);
      cfbEngine.setEngine(modeState);
      modeEngine = cfbEngine;
    }
    else if (upperMode.startsWith(messages[7]))
    {
      modeId = OFB_MODE;
      blockSize = parseFeedbackBits(mode, messages[7].length(), 8);
      OfbMode ofbEngine = new OfbMode(blockSize);
      ofbEngine.setEngine(modeState);
      modeEngine = ofbEngine;
    }
    else if (upperMode.equals(messages[9]))
    {
      modeId = PCBC_MODE;
      PcbcMode pcbcEngine = new PcbcMode();
      pcbcEngine.setEngine(modeState);
      modeEngine = pcbcEngine;
    }
    else if (upperMode.equals(messages[5]))
    {
      modeId = CTR_MODE;
      CtrMode ctrEngine = new CtrMode();
      ctrEngine.setEngine(modeState);
      modeEngine = ctrEngine;
      blockSize = 1;
      padding = null;
    }
    else
    {
      throw new NoSuchAlgorithmException(messages[6] + mode + messages[10]);
    }
  }
  
  /**
   * Reads the bit count after offset and turns it into bytes. A suffix of 16 gives 2. A suffix of
   * 12 fails the multiple-of-8 test, 72 gives 9, which is above defaultSize, and 0 or a negative
   * number gives a size below 1; each of these throws. A non-numeric suffix throws with a
   * different message, and with no suffix the result is defaultSize.
   */
  private static int parseFeedbackBits(String mode, int offset, int defaultSize)
    throws NoSuchAlgorithmException
  {
    int size = defaultSize;
    if (mode.length() > offset)
    {
      int bits;
      try
      {
        bits = Integer.valueOf(mode.substring(offset));
        size = bits >> 3;
      }
      catch (NumberFormatException e)
      {
        throw new NoSuchAlgorithmException(messages[35] + mode + messages[29]);
      }
      if ((bits % 8 != 0) || (size > defaultSize) || (size < 1)) {
        throw new NoSuchAlgorithmException(messages[36] + mode);
      }
    }
    return size;
  }
  
  /**
   * Names are compared without regard to case. Entry 32 removes padding and entry 30 installs
   * PKCS5Padding. Entry 27 leaves the current padding as it is, except in CTR or CTS mode, where
   * it clears the padding and throws. Any other name throws NoSuchPaddingException.
   */
  protected void engineSetPadding(String paddingName)
    throws NoSuchPaddingException
  {
    if (paddingName == null) {
      throw new NoSuchPaddingException(messages[33]);
    }
    if (paddingName.equalsIgnoreCase(messages[32]))
    {
      padding = null;
    }
    else if (paddingName.equalsIgnoreCase(messages[30]))
    {
      padding = new PKCS5Padding(8);
    }
    else if (paddingName.equalsIgnoreCase(messages[27]))
    {
      if ((modeEngine != null) && ((modeId == CTR_MODE) || (modeId == CTS_MODE)))
      {
        padding = null;
        throw new NoSuchPaddingException((modeId == CTR_MODE ? messages[5] : messages[14]) + messages[31]);
      }
    }
    else {
      throw new NoSuchPaddingException(messages[34] + paddingName + messages[29]);
    }
  }
  
  /**
   * Always 8, the DES block length, even when update works in smaller CFB, OFB or CTR units.
   */
  protected int engineGetBlockSize()
  {
    return 8;
  }
  
  /**
   * The size is buffered bytes plus new input, plus padding only when encrypting with padding on.
   * During decryption the unpadded total is an upper bound, because removing padding only shrinks
   * the result. For units other than 8, padResidue gives the distance to the next 8-byte boundary.
   * With padResidue 8, a total of 5 gives 8 and a total of 10 gives 10 + 8 - 2 = 16. When the
   * total lands exactly on the boundary, a full extra block of 8 is added, which matches
   * engineDoFinal.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    int total = bufferedCount + inputLen;
    if (padding == null) {
      return total;
    }
    if (decrypting) {
      return total;
    }
    if (blockSize != 8)
    {
      if (total < padResidue) {
        return padResidue;
      }
      return total + 8 - (total - padResidue) % 8;
    }
    return total + padding.padLength(total);
  }
  
  /**
   * Every mode except ECB is expected to use an engine that is a FeedbackCipher; the cast throws
   * otherwise.
   */
  protected byte[] engineGetIV()
  {
    if (modeId == ECB_MODE) {
      return null;
    }
    return ((FeedbackCipher)modeEngine).getIV();
  }
  
  /**
   * Wraps the current IV in an AlgorithmParameters object, using the algorithm and provider names
   * from table entries 24 and 25. A failed lookup or init becomes an unchecked RuntimeException.
   * ECB, or an engine with no IV, returns null.
   */
  protected AlgorithmParameters engineGetParameters()
  {
    if (modeId == ECB_MODE) {
      return null;
    }
    byte[] iv = engineGetIV();
    if (iv == null) {
      return null;
    }
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    AlgorithmParameters params;
    try
    {
      params = AlgorithmParameters.getInstance(messages[24], messages[25]);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(messages[26]);
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(messages[26]);
    }
    try
    {
      params.init(ivSpec);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new RuntimeException(messages[23]);
    }
    return params;
  }
  
  /**
   * There is no parameter here to supply an IV, so decryption or unwrapping in any mode except ECB
   * is refused. Encryption draws a fresh random 8-byte IV, creating a SecureRandom when none is
   * given. Resetting bufferedCount and padResidue discards leftovers from any earlier operation.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
    {
      if (modeId != ECB_MODE) {
        throw new InvalidKeyException(messages[22]);
      }
      decrypting = true;
    }
    else
    {
      decrypting = false;
    }
    if (key == null) {
      throw new NullPointerException();
    }
    bufferedCount = 0;
    padResidue = 8;
    if (modeId == ECB_MODE)
    {
      modeEngine.init(key);
      modeState.setEncrypting(!decrypting);
      return;
    }
    if (modeId == CTR_MODE) {
      decrypting = false;
    }
    byte[] iv = new byte[8];
    if (random == null) {
      random = new SecureRandom();
    }
    random.nextBytes(iv);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    try
    {
      modeEngine.init(key, ivSpec);
      modeState.setEncrypting(!decrypting);
    }
    catch (InvalidAlgorithmParameterException e) {}
  }
  
  /**
   * Decryption in any mode except ECB needs a spec carrying the IV. CFB and OFB always set the
   * engine to encrypting, because both modes run the block cipher forward in either direction.
   * With no spec and no random source, the engine is keyed without an IV. With a random source
   * only, a new 8-byte IV is drawn. A spec that is not an IvParameterSpec is rejected.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
    {
      if ((modeId != ECB_MODE) && (paramSpec == null)) {
        throw new InvalidAlgorithmParameterException(messages[22]);
      }
      decrypting = true;
    }
    else
    {
      decrypting = false;
    }
    if (key == null) {
      throw new NullPointerException();
    }
    bufferedCount = 0;
    padResidue = 8;
    if (modeId == ECB_MODE)
    {
      modeEngine.init(key);
      modeState.setEncrypting(!decrypting);
      return;
    }
    if (modeId == CTR_MODE) {
      decrypting = false;
    }
    if (paramSpec != null)
    {
      if ((paramSpec instanceof IvParameterSpec))
      {
        modeEngine.init(key, (IvParameterSpec)paramSpec);
        if ((modeId == CFB_MODE) || (modeId == OFB_MODE)) {
          modeState.setEncrypting(true);
        } else {
          modeState.setEncrypting(!decrypting);
        }
      }
      else
      {
        throw new InvalidAlgorithmParameterException(messages[16]);
      }
    }
    else if (random == null)
    {
      modeEngine.init(key);
      if ((modeId == CFB_MODE) || (modeId == OFB_MODE)) {
        modeState.setEncrypting(true);
      } else {
        modeState.setEncrypting(!decrypting);
      }
    }
    else
    {
      byte[] iv = new byte[8];
      random.nextBytes(iv);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      modeEngine.init(key, ivSpec);
      if ((modeId == CFB_MODE) || (modeId == OFB_MODE)) {
        modeState.setEncrypting(true);
      } else {
        modeState.setEncrypting(!decrypting);
      }
    }
  }
  
  /**
   * Converts the parameters into an IvParameterSpec and delegates. Null params give a null spec,
   * so the rules of the spec-based overload apply unchanged.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    IvParameterSpec ivSpec = null;
    if (params != null) {
      try
      {
        ivSpec = params.getParameterSpec(IvParameterSpec.class);
      }
      catch (InvalidParameterSpecException e)
      {
        throw new InvalidAlgorithmParameterException(messages[16]);
      }
    }
    engineInit(opmode, key, ivSpec, random);
  }
  
  /**
   * The array is sized by engineGetOutputSize. That size is at least bufferedCount + inputLen,
   * which bounds what update can emit. Update can emit less, because it holds back partial units,
   * so the result is then copied to an exact-length array. During decryption the larger array held
   * plaintext, so it is zeroed.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    byte[] result = null;
    byte[] output = new byte[engineGetOutputSize(inputLen)];
    try
    {
      int written = engineUpdate(input, inputOffset, inputLen, output, 0);
      if (written == output.length)
      {
        result = output;
      }
      else
      {
        result = new byte[written];
        System.arraycopy(output, 0, result, 0, written);
        if (decrypting) {
          Arrays.fill(output, 0, written, (byte)0);
        }
      }
    }
    catch (ShortBufferException e) {}
    return result;
  }
  
  /**
   * toClear collects temporary arrays that hold plaintext; the finally block zero-fills them even
   * when an exception is thrown. It has room for the at most two arrays this method adds.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    byte[][] toClear = new byte[5][];
    int clearCount = 0;
    try
    {
      // When input and output share an array and the ranges overlap, the input is copied first so
      // that written output cannot overwrite bytes not yet read. Only the encryption copy is
      // plaintext, so only that copy is queued for clearing.
      if ((input == output) && ((inputOffset == outputOffset) || ((inputOffset < outputOffset) && (outputOffset < inputOffset + inputLen)) || ((inputOffset > outputOffset) && (inputOffset < outputOffset + engineGetOutputSize(inputLen)))))
      {
        byte[] inputCopy = new byte[inputLen];
        System.arraycopy(input, inputOffset, inputCopy, 0, inputLen);
        input = inputCopy;
        inputOffset = 0;
        if (!decrypting) {
          toClear[(clearCount++)] = inputCopy;
        }
      }
      // Example in CBC: 3 buffered bytes plus 10 new bytes give 13 available, so 8 bytes are
      // output and 5 stay buffered. For padded decryption the last 8 bytes are always kept back,
      // so engineDoFinal has the final block to unpad. With 16 bytes of input that gives 8 out and
      // 8 kept.
      int available = bufferedCount + inputLen - holdback;
      if ((padding != null) && (decrypting)) {
        available -= 8;
      }
      int outLen = available > 0 ? available - available % blockSize : 0;
      if ((output == null) || (output.length - outputOffset < outLen)) {
        throw new ShortBufferException(messages[20] + outLen + messages[21]);
      }
      if (outLen != 0)
      {
        byte[] chunk = new byte[outLen];
        // The chunk is taken from the buffer first, then from the input. With CTS, the buffer
        // alone can hold more than outLen; for example, 16 buffered bytes plus 1 new byte give
        // outLen 8, all of it from the buffer.
        int fromInput = outLen - bufferedCount;
        int fromBuffer = bufferedCount;
        if (fromInput < 0)
        {
          fromInput = 0;
          fromBuffer = outLen;
        }
        if (bufferedCount != 0) {
          System.arraycopy(buffer, 0, chunk, 0, fromBuffer);
        }
        if (fromInput > 0) {
          System.arraycopy(input, inputOffset, chunk, fromBuffer, fromInput);
        }
        if (!decrypting) {
          toClear[(clearCount++)] = chunk;
        }
        try
        {
          if (decrypting) {
            modeEngine.decrypt(chunk, 0, outLen, output, outputOffset);
          } else {
            modeEngine.encrypt(chunk, 0, outLen, output, outputOffset);
          }
        }
        catch (IllegalBlockSizeException e) {}
        // Advances padResidue by the bytes just emitted, so the padding for feedback sizes below 8
        // keeps the whole stream 8-byte aligned.
        if (blockSize != 8) {
          if (outLen < padResidue) {
            padResidue -= outLen;
          } else {
            padResidue = (8 - (outLen - padResidue) % 8);
          }
        }
        inputLen -= fromInput;
        inputOffset += fromInput;
        // The unused tail of the buffer is shifted to index 0 so that buffered bytes always start
        // at the front.
        bufferedCount -= fromBuffer;
        if (bufferedCount > 0) {
          System.arraycopy(buffer, fromBuffer, buffer, 0, bufferedCount);
        }
      }
      // The leftover input is appended after what is still buffered. By the holdback arithmetic,
      // this never goes past the 16-byte buffer.
      if (inputLen > 0) {
        System.arraycopy(input, inputOffset, buffer, bufferedCount, inputLen);
      }
      bufferedCount += inputLen;
      return outLen < 0 ? 0 : outLen;
    }
    finally
    {
      if (toClear != null) {
        for (int clearIndex = 0; clearIndex < clearCount; clearIndex++) {
          Arrays.fill(toClear[clearIndex], (byte)0);
        }
      }
    }
  }
  
  /**
   * Same pattern as the allocating update. For padded decryption the estimate includes the pad
   * bytes, so the result is usually trimmed. The larger array held plaintext, so it is zeroed.
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] result = null;
    byte[] output = new byte[engineGetOutputSize(inputLen)];
    try
    {
      int written = engineDoFinal(input, inputOffset, inputLen, output, 0);
      if (written < output.length)
      {
        result = new byte[written];
        if (written != 0)
        {
          System.arraycopy(output, 0, result, 0, written);
          if (decrypting) {
            Arrays.fill(output, 0, written, (byte)0);
          }
        }
      }
      else
      {
        result = output;
      }
    }
    catch (ShortBufferException e) {}
    return result;
  }
  
  /**
   * Finishes the operation. It processes the buffered bytes and the final input, adds padding when
   * encrypting, or verifies and strips it when decrypting. On success it clears the buffered state
   * and resets the feedback engine, so the same key can be used again.
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    byte[][] toClear = new byte[5][];
    int clearCount = 0;
    try
    {
      if ((input == output) && ((inputOffset == outputOffset) || ((inputOffset < outputOffset) && (outputOffset < inputOffset + inputLen)) || ((inputOffset > outputOffset) && (inputOffset < outputOffset + engineGetOutputSize(inputLen)))))
      {
        byte[] inputCopy = new byte[inputLen];
        System.arraycopy(input, inputOffset, inputCopy, 0, inputLen);
        input = inputCopy;
        inputOffset = 0;
        if (!decrypting) {
          toClear[(clearCount++)] = inputCopy;
        }
      }
      int total = bufferedCount + inputLen;
      int outLen = total;
      int padLen = 0;
      int left = padResidue; // padResidue after this input, kept apart until the call succeeds
      // For units other than 8, the padding length brings the whole stream to an 8-byte boundary.
      // With padResidue 8 and 3 final bytes, left and padLen are 5. A final total of exactly 8
      // gives a full 8-byte pad.
      if (blockSize != 8)
      {
        if (total < left) {
          left -= total;
        } else {
          left = (8 - (total - left) % 8);
        }
        padLen = left;
      }
      else if (padding != null)
      {
        padLen = padding.padLength(total);
      }
      // Padded decryption needs the stream to end on an 8-byte boundary, shown by left being 8.
      // With blockSize 8, padResidue is never changed, so this test never fires there.
      if ((left > 0) && (left != 8) && (padding != null) && (decrypting)) {
        throw new IllegalBlockSizeException(messages[4]);
      }
      if ((!decrypting) && (padding != null)) {
        outLen += padLen;
      }
      // For padded decryption the final length is not known until the padding is removed, so the
      // capacity check waits until after unpad.
      if ((output == null) || ((output.length - outputOffset < outLen) && ((!decrypting) || (padding == null)))) {
        throw new ShortBufferException(messages[3] + (output.length - outputOffset) + messages[2] + outLen + messages[1]);
      }
      byte[] unpadBuffer = null;
      int resultLen;
      // Unpadded operations and decryption process the bytes as they are. Padded decryption writes
      // into a scratch unpadBuffer, so the unchecked padding never reaches the caller's output.
      // That scratch holds plaintext and is cleared.
      if ((padding == null) || (decrypting))
      {
        byte[] target = output;
        int targetOffset = outputOffset;
        if (padding != null)
        {
          unpadBuffer = new byte[total];
          target = unpadBuffer;
          targetOffset = 0;
          if (decrypting) {
            toClear[(clearCount++)] = unpadBuffer;
          }
        }
        // With nothing buffered, the input is processed in place without building a joined copy.
        if (bufferedCount == 0)
        {
          resultLen = cryptBlocks(input, inputOffset, target, targetOffset, inputLen);
        }
        else
        {
          byte[] joined = new byte[total];
          System.arraycopy(buffer, 0, joined, 0, bufferedCount);
          if (inputLen != 0) {
            System.arraycopy(input, inputOffset, joined, bufferedCount, inputLen);
          }
          if (!decrypting) {
            toClear[(clearCount++)] = joined;
          }
          resultLen = cryptBlocks(joined, 0, target, targetOffset, total);
        }
      }
      else
      {
        // Padded encryption builds a single array of the data followed by padLen pad bytes, which
        // padWithLen fills starting at offset total.
        byte[] padded = new byte[outLen];
        if (bufferedCount != 0) {
          System.arraycopy(buffer, 0, padded, 0, bufferedCount);
        }
        if (inputLen != 0) {
          System.arraycopy(input, inputOffset, padded, bufferedCount, inputLen);
        }
        toClear[(clearCount++)] = padded;
        padding.padWithLen(padded, total, padLen);
        resultLen = cryptBlocks(padded, 0, output, outputOffset, outLen);
      }
      if ((decrypting) && (padding != null))
      {
        int unpaddedLen;
        // unpad reports a bad pad as a negative length, which becomes BadPaddingException. The
        // stripped length is then checked against the caller's output.
        if ((unpaddedLen = padding.unpad(unpadBuffer, 0, resultLen)) < 0) {
          throw new BadPaddingException(messages[0]);
        }
        resultLen = unpaddedLen;
        if (output.length - outputOffset < resultLen) {
          throw new ShortBufferException(messages[3] + (output.length - outputOffset) + messages[2] + resultLen + messages[1]);
        }
        for (int pos = 0; pos < resultLen; pos++) {
          output[(outputOffset + pos)] = unpadBuffer[pos];
        }
      }
      // The state is reset only after success, so an exception leaves the buffered bytes and
      // padResidue as they were.
      bufferedCount = 0;
      padResidue = 8;
      if (modeId != ECB_MODE) {
        ((FeedbackCipher)modeEngine).reset();
      }
      // After encryption the buffer held plaintext, so it is zeroed.
      if ((!decrypting) && (buffer != null)) {
        toClear[(clearCount++)] = buffer;
      }
      return resultLen;
    }
    finally
    {
      if (toClear != null) {
        for (int clearIndex = 0; clearIndex < clearCount; clearIndex++) {
          Arrays.fill(toClear[clearIndex], (byte)0);
        }
      }
    }
  }
  
  /**
   * Runs the engine's final encrypt or decrypt step over len bytes and returns len. For CFB, OFB,
   * CTR and CTS, any length is accepted; other modes need a multiple of blockSize, with a
   * different error message depending on whether padding is on. Null input or zero length does
   * nothing and returns 0.
   */
  private int cryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int len)
    throws IllegalBlockSizeException
  {
    if ((input == null) || (len == 0)) {
      return 0;
    }
    if ((modeId != CFB_MODE) && (modeId != OFB_MODE) && (modeId != CTR_MODE) && (modeId != CTS_MODE) && (len % blockSize != 0))
    {
      if (padding != null) {
        throw new IllegalBlockSizeException(messages[18] + blockSize + messages[19]);
      }
      throw new IllegalBlockSizeException(messages[17] + blockSize + messages[19]);
    }
    if (decrypting) {
      modeEngine.decryptFinal(input, inputOffset, len, output, outputOffset);
    } else {
      modeEngine.encryptFinal(input, inputOffset, len, output, outputOffset);
    }
    return len;
  }
  
  /**
   * Needs an 8-byte encoding and reports 56, the effective DES key length once the parity bit of
   * each byte is excluded.
   */
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    if (key.getEncoded().length != 8) {
      throw new InvalidKeyException();
    }
    return 56;
  }
  
  /**
   * Encrypts the key's encoded bytes in one single-part doFinal. A null or empty encoding is
   * rejected with InvalidKeyException.
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrapped = null;
    try
    {
      byte[] encoded = key.getEncoded();
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(messages[28]);
      }
      wrapped = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException e) {}
    return wrapped;
  }
  
  /**
   * Decrypts the wrapped bytes, then rebuilds a public, private or secret key through
   * ConstructKeys. Padding and length errors are reported as InvalidKeyException. Any other
   * keyType returns null.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] encoded = null;
    try
    {
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e)
    {
      throw new InvalidKeyException();
    }
    switch (keyType)
    {
    case Cipher.PUBLIC_KEY: 
      key = ConstructKeys.decodePublicKey(encoded, algorithm); break;
    case Cipher.PRIVATE_KEY: 
      key = ConstructKeys.decodePrivateKey(encoded, algorithm); break;
    case Cipher.SECRET_KEY: 
      key = ConstructKeys.createSecretKey(encoded, algorithm);
    }
    return key;
  }
}
