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

final public class BlowfishCipher extends CipherSpi implements CipherMarker
{  

  private byte[] buffer = null;
  private int blockSize = 0;
  private int bufferedLength = 0, lookahead = 0, padRemaining = 8;
  private Padding padding = null;
  private BlockCipher cipherMode = null;
  private int modeType;
  private boolean decrypting = false;

  private static final int noMode = 0;
  private static final int cbcMode = 1;
  private static final int cfbMode = 2;
  private static final int ofbMode = 3;
  private static final int pcbcMode = 4;
  private static final int ctrMode = 5;
  private static final int ctsMode = 6;

  private BlockCipher blockEngine;


  public BlowfishCipher()
  {
    if (!IBMJCE.isClassAuthorized(getClass())) 
	throw new SecurityException(strings[4]);

    try { 

      initEngine();
      blockSize = 8;
      buffer = new byte[16];
      modeType = noMode;
      EcbMode ecb = new EcbMode();
      ecb.setEngine(blockEngine);
      cipherMode = ecb;
      padding = new PKCS5Padding(8);
    }
    catch (NoSuchAlgorithmException e) {
    }
  }


  public BlowfishCipher(String mode, String padding) 
     throws NoSuchAlgorithmException, NoSuchPaddingException 
  {
    if (!IBMJCE.isClassAuthorized(getClass())) 
	throw new SecurityException(strings[4]);

    initEngine();
    blockSize = 8;
    buffer = new byte[16];
    if (mode.equalsIgnoreCase(strings[5])) {
      modeType = noMode;
      EcbMode ecb = new EcbMode();
      ecb.setEngine(blockEngine);
      cipherMode = ecb;
    }
    else engineSetMode(mode);

    if (padding.equalsIgnoreCase(strings[3])) 
	this.padding = new PKCS5Padding(8);
    else engineSetPadding(padding);
   }

    

  private void initEngine() 
  {
    blockEngine = new BlowfishEngine();
  }

  
  
  protected void engineSetMode(String mode) 
      throws NoSuchAlgorithmException 
  {

    if (mode == null)
      throw new NoSuchAlgorithmException(strings[25]);

    String upperMode = mode.toUpperCase(Locale.ENGLISH);

    if (upperMode.equals(strings[5])) 
        return;

    else if (upperMode.equals(strings[24])) 
    {
      modeType = cbcMode;
      CbcMode cbc = new CbcMode();
      cbc.setEngine(blockEngine);
      cipherMode = cbc;
    }
    else if (upperMode.equals(strings[17])) 
    {
      modeType = ctsMode;
      cipherMode = new CTSMode(blockEngine);
      lookahead = 9;
      padding = null;
    }
    else if (upperMode.startsWith(strings[22])) 
    {
      modeType = cfbMode;
      blockSize = parseBits(mode, strings[22].length(), 8);
      CfbMode cfb = new CfbMode(blockSize);
      cfb.setEngine(blockEngine);
      cipherMode = cfb;
    }
    else if (upperMode.startsWith(strings[21])) 
    {
      modeType = ofbMode;
      blockSize = parseBits(mode, strings[21].length(), 8);
      OfbMode ofb = new OfbMode(blockSize);
      ofb.setEngine(blockEngine);
      cipherMode = ofb;
    }
    else if (upperMode.equals(strings[23])) 
    {
      modeType = pcbcMode;
      PcbcMode pcbc = new PcbcMode();
      pcbc.setEngine(blockEngine);
      cipherMode = pcbc;
    }
    else if (upperMode.equals(strings[19])) 
    {
      modeType = ctrMode;
      CtrMode ctr = new CtrMode();
      ctr.setEngine(blockEngine);
      cipherMode = ctr;
      blockSize = 1;
      padding = null;
    }
    else 
        throw new NoSuchAlgorithmException(strings[20] + mode + strings[18]);
   }


  // Parses an optional bit count after the mode name and returns it in bytes.
  private static int parseBits(String input, int offset, int max) 
      throws NoSuchAlgorithmException 
  {
    if (input.length() > offset) 
    {
      int feedbackBits;
      int feedbackSize;

      try {
        feedbackBits = Integer.valueOf(input.substring(offset)).intValue();
        feedbackSize = feedbackBits >> 3;
      }
      catch (NumberFormatException nfe) {
        throw new NoSuchAlgorithmException(strings[2] + input + strings[1]);
      }

      if (feedbackBits % 8 == 0 && feedbackSize <= max && feedbackSize >= 1) {
        return feedbackSize;
      }
      throw new NoSuchAlgorithmException(strings[0] + input);
    }
    return max;
  }


  protected void engineSetPadding(String padding) 
      throws NoSuchPaddingException 
  {
    if (padding == null)
      throw new NoSuchPaddingException(strings[29]);


    if (padding.equalsIgnoreCase(strings[28])) 
        { this.padding = null; return; }

    else if (padding.equalsIgnoreCase(strings[31])) 
        { this.padding = new PKCS5Padding(8); return; }

    else if (padding.equalsIgnoreCase(strings[3])) 
    {
      if (cipherMode == null) return;
      if (modeType == ctrMode || modeType == ctsMode) 
      {
        this.padding = null;
        throw new NoSuchPaddingException((modeType == ctrMode ? strings[19] : strings[17]) + strings[32]);
      }
      return;
    }
    else 
        throw new NoSuchPaddingException(strings[30] + padding + strings[1]);
  }


  protected int engineGetBlockSize() 
  {
    return 8;
  }



  protected int engineGetOutputSize(int inputLen) 
  {
    int val = bufferedLength + inputLen;

    if (padding == null) 
        return val;

    if (decrypting) 
        return val;

    if (blockSize != 8) 
    {
      if (val < padRemaining) 
          return padRemaining;

      return val + 8 - (val - padRemaining) % 8;
    }


    return val + padding.padLength(val);
  }



  protected byte[] engineGetIV() 
  {
    if (modeType == noMode) return null;
    return ((FeedbackCipher) cipherMode).getIV();
  }
 

  protected AlgorithmParameters engineGetParameters() 
  {
    if (modeType == noMode) 
        return null;

    byte[] ivVector = engineGetIV();
    if (ivVector == null) return null;

    IvParameterSpec ivSpec = new IvParameterSpec(ivVector);
    AlgorithmParameters parameters = null;

    try {
      parameters = AlgorithmParameters.getInstance(strings[11], strings[13]);
    } 
    catch (NoSuchAlgorithmException nsae) {
      throw new RuntimeException(strings[10]);
    } 
    catch (NoSuchProviderException nspe) {
      throw new RuntimeException(strings[10]);
    }
    try {
      parameters.init(ivSpec);
    } catch (InvalidParameterSpecException ipse) {
      throw new RuntimeException(strings[12]);
    }
    return parameters;
  }


  protected void engineInit(int opmode, Key key, SecureRandom random) 
      throws InvalidKeyException 
  {
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) 
    {
      if (modeType != noMode) { 
	throw new InvalidKeyException(strings[16]); 
      }
      this.decrypting = true;
    }
    else this.decrypting = false;

    if (key == null) 
	throw new InvalidKeyException(strings[15]);

    bufferedLength = 0;
    padRemaining = 8;

    if (modeType == noMode) {
      cipherMode.init(key);
    }
    else 
    {
      if (modeType == ctrMode) {
        decrypting = false;
      }
      byte[] ivVector = new byte[8];
      random = random == null ? new SecureRandom() : random;
      random.nextBytes(ivVector);
      IvParameterSpec ips = new IvParameterSpec(ivVector);
      try {
        cipherMode.init(key, ips);
      }
      catch (InvalidAlgorithmParameterException iape) {}
    }
   }


  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) 
      throws InvalidKeyException, InvalidAlgorithmParameterException 
  {
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) 
    {
      if ((modeType == noMode) || (params != null)) 
      {
        this.decrypting = true;
      }
      else 
	  throw new InvalidAlgorithmParameterException(strings[16]);

     }
     else 
         this.decrypting = false;

    if (key == null) 
        throw new InvalidKeyException(strings[15]);

    bufferedLength = 0;
    padRemaining = 8;


    if (modeType == noMode) 
    {
      cipherMode.init(key);
      return;
    }
    
    if (modeType == ctrMode) 
        decrypting = false;

    if (params != null) 
    {
      if ((params instanceof IvParameterSpec)) 
      {
        IvParameterSpec algParamSpec = (IvParameterSpec) params;
        cipherMode.init(key, algParamSpec);
      } 
      else 
	  throw new InvalidAlgorithmParameterException(strings[14]);
    }
    else if (random == null) 
    {
      cipherMode.init(key);
    } 
    else 
    {
      byte[] ivVector = new byte[8];
      random.nextBytes(ivVector);
      IvParameterSpec ips = new IvParameterSpec(ivVector);
      cipherMode.init(key, ips);
    }
   }


  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) 
      throws InvalidKeyException, InvalidAlgorithmParameterException 
  {
    IvParameterSpec paramSpec = null;
    if (params != null) 
    {
      try {
        paramSpec = params.getParameterSpec(IvParameterSpec.class);
      }
      catch (InvalidParameterSpecException ipse) {
        throw new InvalidAlgorithmParameterException(strings[14]);
      }
    }
    engineInit(opmode, key, paramSpec, random);
  }


  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) 
  {
    byte[] output = null;
    try {
      byte[] tempOutput = new byte[engineGetOutputSize(inputLen)];
      int bytesWritten = engineUpdate(input, inputOffset, inputLen, tempOutput, 0);
      if (bytesWritten == tempOutput.length) {
        output = tempOutput;
      } else {
        output = new byte[bytesWritten];
        System.arraycopy(tempOutput, 0, output, 0, bytesWritten);
        if (decrypting) {
          Arrays.fill(tempOutput, 0, bytesWritten, (byte) 0);
        }
      }
    }
    catch (ShortBufferException e) {}
    return output;
  }


  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, 
			     byte[] output, int outputOffset)  
	throws ShortBufferException 
  {
    int blockLen = 0;
    byte[][] sensitive = new byte[5][];
    int i = 0;

    try {
      // Work on a copy of the input when it overlaps the output region.
      if ((input == output) && 
          (inputOffset - outputOffset < 0 && 
                inputOffset - outputOffset > -inputLen || 
                inputOffset >= outputOffset 
                && inputOffset - outputOffset < bufferedLength 
                + engineGetBlockSize())) 
      {
        byte[] inputSaved = new byte[inputLen];
        System.arraycopy(input, inputOffset, inputSaved, 0, inputLen);
        input = inputSaved;
        inputOffset = 0;
        if (!decrypting) sensitive[(i++)] = inputSaved;
      }
      blockLen = bufferedLength + inputLen - lookahead;
      if ((padding != null) && (decrypting)) {
        blockLen -= 8;
      }
      blockLen = blockLen > 0 ? blockLen - blockLen % blockSize : 0;
      if ((output == null) || (output.length - outputOffset < blockLen)) 
      {
        throw new ShortBufferException(strings[27] + blockLen + strings[26]);
      }
      if (blockLen != 0) 
      {
        byte[] blockInput = new byte[blockLen];
        int inOffs = blockLen - bufferedLength;
        int bufLen = bufferedLength;
        if (inOffs < 0) 
        {
          inOffs = 0;
          bufLen = blockLen;
        }
        if (bufferedLength != 0) {
          System.arraycopy(buffer, 0, blockInput, 0, bufLen);
        }
        if (inOffs > 0) {
          System.arraycopy(input, inputOffset, blockInput, bufLen, inOffs);
        }
        if (!decrypting) sensitive[(i++)] = blockInput;
        try 
        {
          if (decrypting) {
            cipherMode.decrypt(blockInput, 0, blockLen, output, outputOffset);
          } else {
            cipherMode.encrypt(blockInput, 0, blockLen, output, outputOffset);
          }
        }
        catch (IllegalBlockSizeException ibse) {}
        if (blockSize != 8) {
          if (blockLen < padRemaining) 
          {
            padRemaining -= blockLen;
          } else {
            padRemaining = (8 - (blockLen - padRemaining) % 8);
          }
        }
        inputLen -= inOffs;
        inputOffset += inOffs;
        outputOffset += blockLen;
        bufferedLength -= bufLen;
        if (bufferedLength > 0) {
          System.arraycopy(buffer, bufLen, buffer, 0, bufferedLength);
        }
       }
       if (inputLen > 0) {
         System.arraycopy(input, inputOffset, buffer, bufferedLength, inputLen);
       }
       bufferedLength += inputLen;
       if (blockLen < 0) return 0;
       return blockLen;

    } finally {
        if (sensitive != null) 
           for (int j = 0; j < i; j++) 
		Arrays.fill(sensitive[j], (byte) 0);

    }
  }

 
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) 
      throws IllegalBlockSizeException, BadPaddingException 
  {
    byte[] output = null;
    try 
    {
      byte[] tempOutput = new byte[engineGetOutputSize(inputLen)];
      int bytesWritten = engineDoFinal(input, inputOffset, inputLen, tempOutput, 0);
      if (bytesWritten < tempOutput.length) 
      {
        output = new byte[bytesWritten];
        if (bytesWritten != 0) 
        {
          System.arraycopy(tempOutput, 0, output, 0, bytesWritten);
          if (decrypting) {
            Arrays.fill(tempOutput, 0, bytesWritten, (byte) 0);
          }
        }
      }
      else {
        output = tempOutput;
      }
    }
    catch (ShortBufferException e) {}
    return output;
  }


  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, 
			      byte[] output, int outputOffset) 
      throws IllegalBlockSizeException, ShortBufferException, 
                                         BadPaddingException
  {
    byte[][] sensitive = new byte[5][];
    int i = 0;
    int bytesWritten = 0;

    try {
      // Work on a copy of the input when it overlaps the output region.
      if ((input == output) && 
          (inputOffset - outputOffset < 0 && 
                inputOffset - outputOffset > -inputLen || 
                inputOffset >= outputOffset 
                && inputOffset - outputOffset < bufferedLength 
                + engineGetBlockSize())) 
      {
        byte[] inputSaved = new byte[inputLen];
        System.arraycopy(input, inputOffset, inputSaved, 0, inputLen);
        input = inputSaved;
        inputOffset = 0;
        if (!decrypting) sensitive[(i++)] = inputSaved;
      }
      int val = bufferedLength + inputLen;
      int len = val;
      int result = 0;
      int left = padRemaining; // padRemaining after this input, kept apart until the call succeeds

      if (blockSize != 8) 
      {
        if (val < left) {
          left -= val;
        } else {
          left = (8 - (val - left) % 8);
        }
        result = left;
      } 
      else if (padding != null) {
        result = padding.padLength(val);
      }
    

      if ((left > 0) && (left != 8) && (padding != null) && 
          (decrypting)) {
        throw new IllegalBlockSizeException(strings[33]);
      }
      if ((!decrypting) && (padding != null)) 
          len += result;

      if ((output == null) || ((output.length - outputOffset < len) && 
          ((!decrypting) || (padding == null)))) {
        throw new ShortBufferException(strings[36] + (output.length - outputOffset) + strings[37] + len + strings[35]);
      }

      byte[] blockInput = null;
      byte[] trailerInput = null;

      if ((padding != null) && (!decrypting))
      {
        blockInput = new byte[len];

        if (bufferedLength != 0) {
          System.arraycopy(buffer, 0, blockInput, 0, bufferedLength);
        }
        if (inputLen != 0) {
          System.arraycopy(input, inputOffset, blockInput, bufferedLength, inputLen);
        }
        sensitive[(i++)] = blockInput;
        padding.padWithLen(blockInput, val, result);

        bytesWritten = processBlocks(blockInput, 0, output, outputOffset, len);
      }
      else
      {
        byte[] finalInput = output;
        int finalOff = outputOffset;

        if (padding != null) 
        {
          trailerInput = new byte[val];
          finalInput = trailerInput;
          finalOff = 0;
          if (decrypting) sensitive[(i++)] = trailerInput;
        }
        if (bufferedLength == 0) {
          bytesWritten = processBlocks(input, inputOffset, finalInput, finalOff, inputLen);
        } else {
          blockInput = new byte[val];
          System.arraycopy(buffer, 0, blockInput, 0, bufferedLength);
          if (inputLen != 0) {
            System.arraycopy(input, inputOffset, blockInput, bufferedLength, inputLen);
          }
          if (!decrypting) sensitive[(i++)] = blockInput;
          bytesWritten = processBlocks(blockInput, 0, finalInput, finalOff, val);
        }
      }

      if ((decrypting) && (padding != null)) 
      {
        int newResult = padding.unpad(trailerInput, 0, bytesWritten);
        if (newResult < 0)
          throw new BadPaddingException(strings[34]);

        bytesWritten = newResult;
        if (output.length - outputOffset < bytesWritten) {
          throw new ShortBufferException(strings[36] + (output.length - outputOffset) + strings[37] + bytesWritten + strings[35]);
        }

        for (int j = 0; j < bytesWritten; j++) {
          output[(outputOffset + j)] = trailerInput[j];
        }
      }
      bufferedLength = 0;
      padRemaining = 8;
      if (modeType != noMode) {
        ((FeedbackCipher) cipherMode).reset();
      }
      if ((!decrypting) && (buffer != null)) {
        sensitive[(i++)] = buffer;
      }
      return bytesWritten;
    } finally {
      if (sensitive != null) {
        for (int j = 0; j < i; j++) {
          Arrays.fill(sensitive[j], (byte) 0);
        }
      }
    }
    
  }

  
  private int processBlocks(byte[] input, int inOff, byte[] output, int outOff, int len) throws IllegalBlockSizeException {
    if ((input == null) || (len == 0)) {
      return 0;
    }
    if ((modeType != cfbMode) && (modeType != ofbMode) && 
        (modeType != ctrMode) && (modeType != ctsMode) && 
        (len % blockSize != 0)) {
      if (padding != null) {
        throw new IllegalBlockSizeException(strings[9] + blockSize + strings[7]);
      }

      throw new IllegalBlockSizeException(strings[8] + blockSize + strings[7]);
    }

    if (decrypting) {
      cipherMode.decryptFinal(input, inOff, len, output, outOff);
    } else {
      cipherMode.encryptFinal(input, inOff, len, output, outOff);
    }
    return len;
  }

  
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return key.getEncoded().length * 8;
  }

  
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] encodedKey = null;
    byte[] wrappedKey = null;
    try {
        encodedKey = key.getEncoded();

        if ((encodedKey == null) || (encodedKey.length == 0)) {
           throw new InvalidKeyException(strings[6]);
        }

        wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
    }
    catch (BadPaddingException e) {}
    return wrappedKey;
  }

  
  protected Key engineUnwrap(byte[] wrapped, String algorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    Key unwrappedKey = null;
    byte[] result = null;
    try {
      result = engineDoFinal(wrapped, 0, wrapped.length);
    } catch (BadPaddingException pe) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException ence) {
      throw new InvalidKeyException();
    }

    switch (wrappedKeyType) {
    case Cipher.SECRET_KEY:
      unwrappedKey = ConstructKeys.createSecretKey(result, algorithm);
      break;
    case Cipher.PRIVATE_KEY:
      unwrappedKey = ConstructKeys.decodePrivateKey(result, algorithm);
      break;
    case Cipher.PUBLIC_KEY:
      unwrappedKey = ConstructKeys.decodePublicKey(result, algorithm);
      break;
    }
    return unwrappedKey;
  }
  
  static final private String[] strings = new String[38]; 
  // Decodes the message strings, XOR-ing each character with a repeating five-value key.
  static
  {
    String[] foo = strings; int n = 0; String s = ""; int action = -1;
    for(;;) {   String decrypted; char[] chars = s.toCharArray();
      for( int i = 0, imax = chars.length;   i < imax;   i++ ) {
        chars[i] ^= ("F\u000f[1|" .charAt(i % 5));} decrypted = (new String(chars)).intern();
      switch (action) {
        case 0: foo[n++] = decrypted;foo=strings;n=2; s=""; action=1; continue;
 case 1: foo[n++] = decrypted;foo=strings;n=3; s=""; action=2; continue;
 case 2: foo[n++] = decrypted;foo=strings;n=4; s=""; action=3; continue;
 case 3: foo[n++] = decrypted;foo=strings;n=5; s=""; action=4; continue;
 case 4: foo[n++] = decrypted;foo=strings;n=6; s=""; action=5; continue;
 case 5: foo[n++] = decrypted;foo=strings;n=7; s=""; action=6; continue;
 case 6: foo[n++] = decrypted;foo=strings;n=8; s=""; action=7; continue;
 case 7: foo[n++] = decrypted;foo=strings;n=9; s=""; action=8; continue;
 case 8: foo[n++] = decrypted;foo=strings;n=10; s=""; action=9; continue;
 case 9: foo[n++] = decrypted;foo=strings;n=11; s=""; action=10; continue;
 case 10: foo[n++] = decrypted;foo=strings;n=12; s=""; action=11; continue;
 case 11: foo[n++] = decrypted;foo=strings;n=13; s=""; action=12; continue;
 case 12: foo[n++] = decrypted;foo=strings;n=14; s=""; action=13; continue;
 case 13: foo[n++] = decrypted;foo=strings;n=15; s=""; action=14; continue;
 case 14: foo[n++] = decrypted;foo=strings;n=16; s=""; action=15; continue;
 case 15: foo[n++] = decrypted;foo=strings;n=17; s=""; action=16; continue;
 case 16: foo[n++] = decrypted;foo=strings;n=18; s=""; action=17; continue;
 case 17: foo[n++] = decrypted;foo=strings;n=19; s=""; action=18; continue;
 case 18: foo[n++] = decrypted;foo=strings;n=20; s=""; action=19; continue;
 case 19: foo[n++] = decrypted;foo=strings;n=21; s=""; action=20; continue;
 case 20: foo[n++] = decrypted;foo=strings;n=22; s=""; action=21; continue;
 case 21: foo[n++] = decrypted;foo=strings;n=23; s=""; action=22; continue;
 case 22: foo[n++] = decrypted;foo=strings;n=24; s=""; action=23; continue;
 case 23: foo[n++] = decrypted;foo=strings;n=25; s=""; action=24; continue;
 case 24: foo[n++] = decrypted;foo=strings;n=26; s=""; action=25; continue;
 case 25: foo[n++] = decrypted;foo=strings;n=27; s=""; action=26; continue;
 case 26: foo[n++] = decrypted;foo=strings;n=28; s=""; action=27; continue;
 case 27: foo[n++] = decrypted;foo=strings;n=29; s=""; action=28; continue;
 case 28: foo[n++] = decrypted;foo=strings;n=30; s=""; action=29; continue;
 case 29: foo[n++] = decrypted;foo=strings;n=31; s=""; action=30; continue;
 case 30: foo[n++] = decrypted;foo=strings;n=32; s=""; action=31; continue;
 case 31: foo[n++] = decrypted;foo=strings;n=33; s=""; action=32; continue;
 case 32: foo[n++] = decrypted;foo=strings;n=34; s=""; action=33; continue;
 case 33: foo[n++] = decrypted;foo=strings;n=35; s=""; action=34; continue;
 case 34: foo[n++] = decrypted;foo=strings;n=36; s=""; action=35; continue;
 case 35: foo[n++] = decrypted;foo=strings;n=37; s=""; action=36; continue;
 case 36: foo[n++] = decrypted; break;
   default: foo[n++] = decrypted;foo=strings;n=1; s=""; action=0; continue;  }
     break;
   }

  }

}
