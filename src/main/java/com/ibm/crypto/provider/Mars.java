package com.ibm.crypto.provider;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class extends the CipherSpi class and supports the MARS
 * algorithm in several modes. It implements a lot of the
 * functionality with a BlockCipher subsystem, allowing feedback modes
 * to be implemented outside of the actual engine.
 */

final public class Mars extends javax.crypto.CipherSpi
implements CipherMarker
{

    // Length must always be a multiple of the blocksize except for padding
    private byte[] buffer			= null;	// preInit value
    private int blockSize			= 0;	// preInit value
	//Indicates how much of 'buffer' is occupied.
    private int bufferedLength		= 0;	// preInit value
	// Bytes held back from processing in update().
    private int lookAhead			= 0;	// preInit value
    private Padding padding			= null;//preInit value sentinel meaning NoPadding

    private BlockCipher modeCipher		= null;//the wrapped cipher
	//Indicates which mode we are using:
    private int modeId;								//preInit value
	//indicates if we are in decrypt mode instead of encrypt mode
    private boolean decrypting			= false;	//preInit value

    private final static int MODE_ECB	= 0;
    private final static int MODE_CBC	= 1;
    private final static int MODE_CFB	= 2;
    private final static int MODE_OFB	= 3;
    private final static int MODE_CTR	= 4;
    private final static int MODE_STREAM= 5;
    private final static int MODE_OTHER	= 6; // Unused at the present time

    private BlockCipher baseEngine;



    public Mars()
    {
        if (!IBMJCE.isClassAuthorized(getClass())) {
            throw new java.lang.SecurityException(strings[9]);
        }

        try {
            initEngine();
            blockSize = 16;
            buffer = new byte[32];
            modeId = MODE_ECB;
            EcbMode ecbMode = new EcbMode();
            ecbMode.setEngine(baseEngine);
            modeCipher = ecbMode;
        } catch (NoSuchAlgorithmException never) {
            // ignored
        }
    }


    public Mars(String mode, String padding)
    throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isClassAuthorized(getClass())) {
            throw new java.lang.SecurityException(strings[9]);
        }

        initEngine();
        blockSize = 16;
        buffer = new byte[32];
        if (mode.equalsIgnoreCase(strings[0])) {
            modeId = MODE_ECB;
            EcbMode ecbMode = new EcbMode();
            ecbMode.setEngine(baseEngine);
            modeCipher = ecbMode;
        } else {
            engineSetMode(mode);// sets mode, blockSize and modeCipher
        }
        engineSetPadding(padding);
    }


    final private void initEngine() throws NoSuchAlgorithmException {
        baseEngine = new MarsEngine();
    }


    public void engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
        String capitalizedMode;


        // Mode names are case insensitive, so only call toUpperCase once.
        if (mode == null) {
            throw new NoSuchAlgorithmException(strings[5]);
        }
        capitalizedMode = mode.toUpperCase(java.util.Locale.ENGLISH);

        if (capitalizedMode.equals(strings[0])) {
            return;// default mode
        } else if (capitalizedMode.equals(strings[3])) {
            modeId = MODE_CBC;
            CbcMode cbcMode = new CbcMode();
            cbcMode.setEngine(baseEngine);
            modeCipher = cbcMode;
        } else if (capitalizedMode.startsWith(strings[8])) {
            modeId = MODE_CFB;
            blockSize = parseBits(mode,strings[8].length(),16);
            // a feedback size may follow the mode name, if omitted assume 16 bytes.
            CfbMode cfbMode = new CfbMode(blockSize);
            cfbMode.setEngine(baseEngine);
            modeCipher = cfbMode;
        } else if (capitalizedMode.startsWith(strings[4])) {
            modeId = MODE_OFB;
            blockSize = parseBits(mode,strings[4].length(),16);
            // a feedback size may follow the mode name, if omitted assume 16 bytes.
            OfbMode ofbMode = new OfbMode(blockSize);
            ofbMode.setEngine(baseEngine);
            modeCipher = ofbMode;
        } else if (capitalizedMode.equals(strings[7])) {
            modeId = MODE_CTR;
            CtrMode ctrMode = new CtrMode();
            ctrMode.setEngine(baseEngine);
            modeCipher = ctrMode;
        } else if (capitalizedMode.equals(strings[1])) {
            modeId = MODE_STREAM;
            CtrMode streamMode = new CtrMode();
            streamMode.setEngine(baseEngine);
            modeCipher = streamMode;
            // Any length is processed directly, so don't use a buffer.
            blockSize = 1;
            padding = null;
        } else {
            throw new NoSuchAlgorithmException(strings[6] +
                    mode + strings[2]);
        }
    }

    // Parses an optional feedback size in bits that follows the mode name.
    private static int parseBits(String inputString, int offset, int maxBytes)
    throws NoSuchAlgorithmException {
        int toReturn = maxBytes;
        if (inputString.length() > offset) {  //there is additional info
            int bits;
            try {
                bits = Integer.valueOf(inputString.substring(offset));
                toReturn = bits >> 3;
            }
            catch (NumberFormatException e) {
                throw new NoSuchAlgorithmException(strings[17]+inputString+strings[19]);
            }//end of catch
            if ( bits % 8 != 0 || toReturn > maxBytes || toReturn < 1) {
                throw new NoSuchAlgorithmException(strings[18]+inputString);
            } //make sure it was correct.
        } //end of "has modifiers"
        return toReturn;
    }


    public void engineSetPadding(String padding)
    throws NoSuchPaddingException
    {
        if (!padding.equalsIgnoreCase(strings[15])) {
            throw new NoSuchPaddingException(strings[14]);
        }
    }

    protected int engineGetBlockSize()
    {
        return 16;
    }



    // Buffered bytes plus the new input.
    protected int engineGetOutputSize(int inputLen)
    {
        return (bufferedLength + inputLen);
    }


    protected byte[] engineGetIV()
    {
        if (modeId == MODE_ECB) {
            return null;
        }
        return ((FeedbackCipher)modeCipher).getIV();
    }


    protected java.security.AlgorithmParameters engineGetParameters()
    {
        if (modeId == MODE_ECB) {
            return null;
        }

        byte[] iv = engineGetIV();
        if (iv == null) {
            return null;
        }

        java.security.AlgorithmParameters r = null;
        IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
        try {
            r = java.security.AlgorithmParameters.getInstance(strings[11], strings[12]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[13]);
        } catch (java.security.NoSuchProviderException e) {
            throw new RuntimeException(strings[13]);
        }

        try {
            r.init(ivParamSpec);
        } catch (java.security.spec.InvalidParameterSpecException e) {
            throw new RuntimeException(strings[10]);
        }
        return r;
    }


    protected void engineInit(int opmode,
            java.security.Key key,
            java.security.SecureRandom random)
    throws java.security.InvalidKeyException
    {
        if ((opmode == Cipher.DECRYPT_MODE) ||
                (opmode == Cipher.UNWRAP_MODE)) {
            if(modeId != MODE_ECB) { // feedback modes need an IV to decrypt.
                throw new java.security.InvalidKeyException(strings[21]);
            }
            decrypting = true;// a field for internal state

        } else {
            decrypting = false;
        }
        if (key == null) {
            throw new java.security.InvalidKeyException(strings[22]);
        }
        bufferedLength = 0;
        // When not in ECB mode, we generate our own IV, based on either
        // the passed in SecureRandom, or a default SecureRandom if one
        // is not provided to us.


        if (modeId == MODE_ECB) {
            modeCipher.init(key);
        } else {
            if (modeId == MODE_STREAM) {
                decrypting = false;
            }

            byte[] iv = new byte[16];// IV must always be our block length

            if (random == null) {
                random = new java.security.SecureRandom();
            }
            random.nextBytes(iv);

            IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

            try {
                modeCipher.init(key,ivParamSpec);
            } catch (java.security.InvalidAlgorithmParameterException e) { /* ignored */ }
        }
    }


    protected void engineInit(int opmode,
            java.security.Key key,
            java.security.spec.AlgorithmParameterSpec params,
            java.security.SecureRandom random)
    throws java.security.InvalidKeyException,
    java.security.InvalidAlgorithmParameterException
    {
        if ((opmode == Cipher.DECRYPT_MODE) ||
                (opmode == Cipher.UNWRAP_MODE)) {
            if(modeId != MODE_ECB && params==null) { // feedback modes need an IV to decrypt.
                throw new java.security.InvalidAlgorithmParameterException(strings[21]);
            }
            decrypting = true;// a field for internal state
        } else {
            decrypting = false;
        }
        if (key == null) {
            throw new java.security.InvalidKeyException(strings[22]);
        }
        bufferedLength = 0;
        if (modeId == MODE_ECB) {
            modeCipher.init(key);
        } else {
            if (modeId == MODE_STREAM) {
                decrypting = false;
            }

            if (params != null) {
                if (!(params instanceof IvParameterSpec)) {
                    throw new java.security.InvalidAlgorithmParameterException(strings[16]);
                }
                modeCipher.init(key, (IvParameterSpec)params);
            } else {
                // Without a random source, initialise without an IV
                if (random == null) {
                    modeCipher.init(key);
                    return ;
                }

                // generate our own IV
                byte[] iv = new byte[16];   //must always be blocksize.

                random.nextBytes(iv);

                IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

                modeCipher.init(key,ivParamSpec);
            }
        }
    }


    protected void engineInit(int opmode,
            java.security.Key key,
            java.security.AlgorithmParameters params,
            java.security.SecureRandom random)
    throws java.security.InvalidKeyException,
    java.security.InvalidAlgorithmParameterException
    {
        IvParameterSpec ivParamSpec = null;

        if (params != null) {
            try {
                ivParamSpec=params.getParameterSpec(IvParameterSpec.class);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new java.security.InvalidAlgorithmParameterException(strings[16]);
            }
        }

        //Transfer to the init which takes the spec
        engineInit( opmode, key, ivParamSpec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength)
    {
        byte[] toReturn = null;

        try {
            byte[] outBuffer = new byte[engineGetOutputSize(inputLength)];
            int outLength = engineUpdate(input, inputOffset, inputLength, outBuffer, 0);
            if (outLength == outBuffer.length) {
                toReturn = outBuffer;
            } else {
                toReturn = new byte[outLength];
                System.arraycopy(outBuffer, 0, toReturn, 0, outLength);
                //Assuming the JCE programmer is using update is full
                //lengths then this zeroing will never occur
                if (decrypting) {
                    Arrays.fill(outBuffer, 0, outLength , (byte)0 ) ;
                }
            }

        } catch (ShortBufferException seems_impossible_here) {
            /* will not happen */
        }
        return toReturn;
    }


    protected int engineUpdate(byte[] input, int inputOffset, int inputLength,
            byte[] output, int outputOffset)
    throws ShortBufferException
    {
        //method is similar to doFinal but the API javadoc says doFinal is needed
        // if 'buffered data is required' and we don't currently have buffered
        //  data unless required for feedback mode.
        byte[][] holdIt = new byte[5][];
        int holdCount = 0;
        try {
            if (input == output) {//overlapping potential.
                if (inputOffset-outputOffset < 0 && inputOffset-outputOffset > -inputLength ||
                        inputOffset-outputOffset >= 0 && inputOffset-outputOffset < bufferedLength+engineGetBlockSize()
                   ) { //there is an overlap
                    byte[] inputCopy = new byte[inputLength];
                    System.arraycopy(input, inputOffset, inputCopy, 0, inputLength);
                    input = inputCopy;
                    inputOffset = 0;
                    if (!decrypting) {
                        holdIt[holdCount++] = inputCopy;
                    }
                }
            } // end overlapping buffers
            //first determine any look Ahead for update and go decrypt
            int lengthAfter= bufferedLength + inputLength - lookAhead;
            if (padding != null && decrypting) {
                lengthAfter -= 16;//Keep up to a full block in buffering
            }
            if (lengthAfter <= 0) {//No process to do, just copy to available buffer
                lengthAfter = 0;
            } else {//ensure we only process multiples of blocksize
                lengthAfter -= lengthAfter % blockSize;
            }

            if (output == null || output.length - outputOffset < lengthAfter) {
                throw new ShortBufferException(strings[27] + lengthAfter + strings[26]);
            }

            if (lengthAfter != 0) {// this condition is expression of a basic invariant.
                byte[] block = new byte[lengthAfter];

                int useFromIn =  lengthAfter - bufferedLength; // only positives count 
                int useFromBuf = bufferedLength;
                if (useFromIn <0) {
                    useFromIn = 0;
                    useFromBuf = lengthAfter;
                }
                if (bufferedLength != 0)
                    System.arraycopy(buffer, 0, block, 0, useFromBuf);
                if (useFromIn>0) {
                    System.arraycopy(input, inputOffset, block, useFromBuf, useFromIn);
                }
                if (!decrypting) {// We are encrypting so the input shouldn't be wiped.
                    holdIt[holdCount++] = block;
                }
                try {
                    if (decrypting) {
                        modeCipher.decrypt(block, 0, lengthAfter, output, outputOffset);
                    } else {
                        modeCipher.encrypt(block, 0, lengthAfter, output, outputOffset);
                    }
                } catch (IllegalBlockSizeException should_not_occur) {
                    /* The block length is managed by this subclass */
                }

                // Adjust buffer parameters
                inputLength -= useFromIn;
                inputOffset += useFromIn;
                outputOffset += lengthAfter;

                // Roll within the buffer those bytes that we wrote from buffer
                //  to output.
                bufferedLength -= useFromBuf;
                if (bufferedLength > 0) {
                    System.arraycopy(buffer, useFromBuf, buffer, 0, bufferedLength);
                }
            } // write to block, encrypt or decrypt.

            // Now buffer whatever data is left in input
            if (inputLength > 0) {
                System.arraycopy(input, inputOffset, buffer, bufferedLength, inputLength);
            }

            bufferedLength += inputLength;

            return lengthAfter<0?0:lengthAfter;
        } finally {
            if (holdIt != null) {
                for (int i=0; i<holdCount;i++) {
                    Arrays.fill(holdIt[i], (byte)0) ;
                }
            }
        }

    }


    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength)
    throws javax.crypto.IllegalBlockSizeException,
    javax.crypto.BadPaddingException
    {
        byte[] toReturn = null;

        try {

            byte[] outBuffer = new byte[engineGetOutputSize(inputLength)];

            int outLength = engineDoFinal(input, inputOffset, inputLength, outBuffer, 0);
            if (outLength < outBuffer.length) {
                toReturn = new byte[outLength];

                if (outLength != 0) {
                    System.arraycopy(outBuffer, 0, toReturn, 0, outLength);
                    //Change is request for wiping.
                    if (decrypting) {
                        Arrays.fill(outBuffer, 0, outLength , (byte)0 ) ;
                    }
                }
            } else {
                toReturn = outBuffer;
            }
        } catch (ShortBufferException seems_impossible_here) {
            /* will not happen */
        }

        return toReturn;
    }


    protected int engineDoFinal(byte[] input, int inputOffset, int inputLength,
            byte[] output, int outputOffset)
    throws javax.crypto.IllegalBlockSizeException,
    javax.crypto.ShortBufferException,
    javax.crypto.BadPaddingException
    {
        //Processes the buffered data and the remaining input, then resets
        // the mode for the next message.
        byte[][] holdIt = new byte[5][];
        int holdCount = 0;
        try {
            if (input == output) {//overlapping potential.
                if (inputOffset-outputOffset < 0 && inputOffset-outputOffset > -inputLength ||
                        inputOffset-outputOffset >= 0 && inputOffset-outputOffset < bufferedLength+engineGetBlockSize()
                   ) { //there is an overlap
                    byte[] inputCopy = new byte[inputLength];
                    System.arraycopy(input, inputOffset, inputCopy, 0, inputLength);
                    input = inputCopy;
                    inputOffset = 0;
                    if (!decrypting) {
                        holdIt[holdCount++] = inputCopy;
                    }
                }
            } // end overlapping buffers

            int workingLength = bufferedLength + inputLength;

            if (output == null || output.length - outputOffset < workingLength) {
                throw new ShortBufferException(strings[20]);
            }

            int written =  0; // The returned length from crypt.

            byte[] data = null; // The selected input pointer
            int dataOffset = 0; // The input offset pointer (for data)

            if (bufferedLength == 0) {
                //if there is no buffered data
                // then use standard buffer directly.
                data = input;
                dataOffset = inputOffset;
                written = crypt(data,dataOffset, output, outputOffset, inputLength);
            } else {//a working length has to be used.
                //Use Standard Buffer stream
                data = new byte[workingLength];
                System.arraycopy(buffer, 0, data, 0, bufferedLength);
                if (inputLength != 0) {
                    System.arraycopy(input, inputOffset, data, bufferedLength, inputLength);
                }
                if (!decrypting) //input buffer shouldn't be wiped
                {
                    holdIt[holdCount++] = data;
                }
                written = crypt(data, dataOffset, output, outputOffset, workingLength);
            }

            bufferedLength = 0;

            if (modeId != MODE_ECB) {
                ((FeedbackCipher)modeCipher).reset(); // get ready for the next one. 
            }

            //Wipe out the buffer just in case
            if (!decrypting && this.buffer!=null) {
                holdIt[holdCount++] = this.buffer;
            }
            return written;
        } finally {
            if (holdIt != null) {
                for (int i=0; i<holdCount;i++) {
                    Arrays.fill(holdIt[i], (byte)0) ;
                }
            }
        }
    }

    final private int crypt(byte[] data, int dataOffset, byte[] output, int outputOffset, int dataLength)
    throws IllegalBlockSizeException
    {
        if (data == null || dataLength == 0) {
            return 0;
        }
        // Only the block modes require whole blocks:
        if (modeId!=MODE_STREAM    && modeId!=MODE_OFB &&
                modeId!=MODE_CFB && modeId!=MODE_CTR &&
                (dataLength % blockSize != 0) &&
                modeId != MODE_OTHER) {
            throw new IllegalBlockSizeException(strings[24]+blockSize+strings[25]);
        }
        if (decrypting) {
            modeCipher.decryptFinal(data, dataOffset, dataLength, output, outputOffset);
        } else {
            modeCipher.encryptFinal(data, dataOffset, dataLength, output, outputOffset);
        }
        return dataLength;
    }

    protected int engineGetKeySize(java.security.Key key)
    throws java.security.InvalidKeyException
    {
        return key.getEncoded().length * 8;
    }

    protected java.security.Key engineUnwrap(byte[] wrappedKey,
            String wrappedKeyAlgorithm,
            int wrappedKeyType)
    throws java.security.InvalidKeyException,
    java.security.NoSuchAlgorithmException
    {
        byte[] rawKey = null; // the decrypted raw key
        try {
            rawKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new java.security.InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new java.security.InvalidKeyException();
        }
        Key toReturn= null;
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                toReturn = ConstructKeys.decodePublicKey(rawKey,wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                toReturn = ConstructKeys.decodePrivateKey(rawKey,wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                toReturn = ConstructKeys.createSecretKey(rawKey,wrappedKeyAlgorithm);
                break;
        }
        return toReturn;
    }


    protected byte[] engineWrap(java.security.Key key)
    throws javax.crypto.IllegalBlockSizeException,
    java.security.InvalidKeyException
    {
        byte[] toReturn = null;
        try {
            byte[] keyBytes = key.getEncoded();
            if (keyBytes == null || keyBytes.length == 0) {
                throw new java.security.InvalidKeyException(strings[23]);
            }
            toReturn = engineDoFinal(keyBytes, 0, keyBytes.length );
        } catch (BadPaddingException shouldn_not_occur) {/*no padding used*/
        }
        return toReturn;
    }

    /**
     * Loading state of the strings.
     */
    private static boolean stringsLoaded = false;


    static final private String[] strings;


    static {
        // initialize static strings
        //
        strings = new String[28];
        int sindex = 0;
        String s = "";
        int j, len;
        int k = -1;
        loading:
        while (true) {
            switch (k) {
                case -1: s = "";
                    k = 0;
                    break;
                case 0: s = "";
                    k = 1;
                    break;
                case 1: s = "";
                    k = 2;
                    break;
                case 2: s = "";
                    k = 3;
                    break;
                case 3: s = "";
                    k = 4;
                    break;
                case 4: s = "";
                    k = 5;
                    break;
                case 5: s = "";
                    k = 6;
                    break;
                case 6: s = "";
                    k = 7;
                    break;
                case 7: s = "";
                    k = 8;
                    break;
                case 8: s = "";
                    k = 9;
                    break;
                case 9: s = "";
                    k = 10;
                    break;
                case 10: s = "";
                    k = 11;
                    break;
                case 11: s = "";
                    k = 12;
                    break;
                case 12: s = "";
                    k = 13;
                    break;
                case 13: s = "";
                    k = 14;
                    break;
                case 14: s = "";
                    k = 15;
                    break;
                case 15: s = "";
                    k = 16;
                    break;
                case 16: s = "";
                    k = 17;
                    break;
                case 17: s = "";
                    k = 18;
                    break;
                case 18: s = "";
                    k = 19;
                    break;
                case 19: s = "";
                    k = 20;
                    break;
                case 20: s = "";
                    k = 21;
                    break;
                case 21: s = "";
                    k = 22;
                    break;
                case 22: s = "";
                    k = 23;
                    break;
                case 23: s = "";
                    k = 24;
                    break;
                case 24: s = "";
                    k = 25;
                    break;
                case 25: s = "";
                    k = 26;
                    break;
                case 26: s = "";
                    k = 27;
                    break;
                case 27:
                    stringsLoaded = false;
                    break loading;
            }
            len = s.length();
            char c[] = new char[len];
            for (j=0; j<len; j++) {
                switch (j%5) {
                    case 0: c[j] = (char)(s.charAt(j) ^ 0x52);
                        break;
                    case 1: c[j] = (char)(s.charAt(j) ^ 0x3E);
                        break;
                    case 2: c[j] = (char)(s.charAt(j) ^ 0x09);
                        break;
                    case 3: c[j] = (char)(s.charAt(j) ^ 0x46);
                        break;
                    default: c[j] = (char)(s.charAt(j) ^ 0x12);
                }
            }
            // It helps if strings are interned. Ensures uniqueness too.
            strings[sindex++] = new String(c).intern();
            s = "";
        }
    }


}
