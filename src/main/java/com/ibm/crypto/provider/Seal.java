package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class Seal extends CipherSpi {

    // Block counter
    private int counter = 0;
    // Offset into the keystream buffer
    private int offset = 1024;
    // Keystream buffer
    private byte[] keystream = null;

    // SHA1 round constants from FIPS 180
    private final static int ROUND_K1 = 0x5A827999;
    private final static int ROUND_K2 = 0x6ED9EBA1;
    private final static int ROUND_K3 = 0x8F1BBCDC;
    private final static int ROUND_K4 = 0xCA62C1D6;

    // Selects a word-aligned byte offset into keyTableC
    private final static int MASK = 2044;

    // SHA1 working values taken from the key
    private int[] hashState = null;

    private int[] keyTableA = null;

    private int[] keyTableB = null;

    private int[] keyTableC = null;

    public Seal() {
	// if caller is unauthorized, throw a SecurityException()
	if (!IBMJCE.isClassAuthorized(getClass())) {
	    throw new SecurityException(strings[0]);
	}
    }

    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
	// Block cipher modes (ECB, CBC, CFB, OFB and PCBC) are not
	// applicable to stream ciphers
	if (mode != null) {
	    throw new NoSuchAlgorithmException(strings[5]);
	}
    }

    @Override
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
	// Stream ciphers do not require padding
	throw new NoSuchPaddingException(strings[9]);
    }

    @Override
    protected int engineGetBlockSize() {
	return 0;
    }

    @Override
    protected int engineGetOutputSize(int inLength) {
	return inLength;
    }

    @Override
    protected byte[] engineGetIV() {
	// Does not require an initialization vector
	return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
	return null;
    }

    @Override
    protected void engineInit(int opmode, Key key,
			      java.security.SecureRandom random) throws InvalidKeyException {
	// Block Counter
	this.counter = 0;
	// Keystream buffer offset
	this.offset = 1024;
	// Keystream buffer
	this.keystream = new byte[1024];

	if (key == null) {
	    throw new InvalidKeyException(strings[4]);
	}
	if (!key.getAlgorithm().equals(strings[1])) {
	    throw new InvalidKeyException(strings[3]);
	}

	// 160 bits or more key space: initialize SHA-1 round values from key.
	byte[] encoded = key.getEncoded();
	if (encoded.length < 20) {
	    throw new InvalidKeyException(strings[2]);
	}
	hashState = new int[20 / 4]; // SHA1's 32-bit words
	for (int i = 0; i < 20 / 4; i++) {
	    hashState[i] = loadIntLE(encoded, i * 4);
	}

	keyTableA = new int[512/2];
	keyTableB = new int[1024/4];
	keyTableC = new int[2048/4];

	// Initialize the keytables
	initTables(keyTableA, 0x666);
	initTables(keyTableB, 0x333);
	initTables(keyTableC, 0x000);
    }

    @Override
    protected void engineInit(int opmode, Key key,
			      AlgorithmParameterSpec paramSpec,
			      java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key,
			      AlgorithmParameters params,
			      java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] in, int inOffset, int inLength) {
	byte[] out = new byte[inLength];
	// exception cannot happen
	try {
	    engineUpdate(in, inOffset, inLength, out, 0);
	} catch (ShortBufferException sbe) {
	}
	return out;
    }

    @Override
    protected int engineUpdate(byte[] in, int inOffset, int len,
			       byte[] out, int outOffset) throws ShortBufferException {

        byte[] tmpIn = null;
	// Check output buffer capacity
	if (len > out.length - outOffset) {
	    throw new ShortBufferException(strings[8]);
	}
	// If input and output share a buffer and their regions overlap,
	// work from a copy of the input
	if (in == out
	    && (inOffset == outOffset
		|| inOffset < outOffset && outOffset < inOffset + len
		|| inOffset > outOffset && inOffset < outOffset + engineGetOutputSize(len))) {
	    tmpIn = new byte[len];
	    System.arraycopy(in, inOffset, tmpIn, 0, len);
	    // set inOffset to 0, so the following loop can use
	    // the new arrays
	    inOffset = 0;
	    in = tmpIn;
	}
	int mylen = len;
	int myoffset = inOffset;
	int mystart = outOffset;
	int mysize;
	while (mylen > 0) {
            // If the current keystream block is exhausted generate a new one
	    if (this.offset >= 1024) { // 1024 bytes
		this.offset = 0;
		this.counter = this.encryptBlock(this.keystream,this.counter);

	    }
	    // Take the minimum of what is left either in the local block or the in block
	    mysize = ((1024-this.offset) <= mylen) ? (1024-this.offset) : mylen;
	    // Prepare mylen for next block
	    mylen -= mysize;

            // Take string of bytes from the keystream block and xor (encrypt) them
	    // with the input (clear) text byte stream
	    for ( ; mysize-- > 0; ++myoffset) {
		out[mystart++] = (byte) (this.keystream[this.offset++] ^ in[myoffset]);
	    }
	}
	// Clean up and return length
	if (tmpIn != null) {
	    Arrays.fill(tmpIn, (byte)0);
	}
	return mystart - outOffset;
    }

    @Override
    protected byte[] engineDoFinal(byte[] in, int inOffset, int inLength)
	throws IllegalBlockSizeException,
	BadPaddingException
    {
	byte[] buffer = null;
	// exception cannot happen
	try {
	    buffer = new byte[inLength];
	    engineDoFinal(in, inOffset, inLength, buffer, 0);
	} catch (ShortBufferException sbe) {
	}
	return buffer;
    }

    @Override
    protected int engineDoFinal(byte[] in, int inOffset, int inLength,
				byte[] out,	int outOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {

        byte[] tmpIn = null;
	// Input is null?
	if (in == null) {
	    return 0;
	}
	// Check that buffer has enough room to hold output
	if (out.length - outOffset < inLength) {
	    throw new ShortBufferException(strings[7]);
	}
	// If input and output share a buffer and their regions overlap,
	// work from a copy of the input
	if (in == out
	    && (inOffset == outOffset
		|| inOffset < outOffset && outOffset < inOffset + inLength
		|| inOffset > outOffset && inOffset < outOffset + engineGetOutputSize(inLength))) {
	    tmpIn = new byte[inLength];
	    System.arraycopy(in, inOffset, tmpIn, 0, inLength);
	    // set inOffset to 0, so the following loop can use
	    // the new arrays
	    inOffset = 0;
	    in = tmpIn;
	}
	int mylen = inLength;
	int myoffset = inOffset;
	int mystart = outOffset;
	int mysize;
	while (mylen > 0) {
            // If the current keystream block is exhausted generate a new one
	    if (this.offset >= 1024) { // 1024 bytes
		this.offset = 0;
		this.counter = this.encryptBlock(this.keystream,this.counter);

	    }
	    // Take the minimum of what is left either in the local block or the in block
	    mysize = ((1024-this.offset) <= mylen) ? (1024-this.offset) : mylen;
	    // Prepare mylen for next block
	    mylen -= mysize;

            // Take string of bytes from the keystream block and xor (encrypt) them
	    // with the input (clear) text byte stream
	    for ( ; mysize-- > 0; ++myoffset) {
		out[mystart++] = (byte) (this.keystream[this.offset++] ^ in[myoffset]);
	    }
	}
	// Reset the counter and offset for the next usage
	this.counter = 0;
	this.offset = 1024;
	// Clean up and return length
	if (tmpIn != null) {
	    Arrays.fill(tmpIn, (byte)0);
	}
	return mystart - outOffset;
    }

    private final static int choose(int x, int y, int z) {
        // Each result bit is taken from y where x is set, else from z
	return x&y | ~x&z;
    }

    private final static int parity(int x, int y, int z) {
        // Each result bit is the modulo-2 sum of the corresponding bits in x, y, and z.
	return x^y^z;
    }

    private final static int majority(int x, int y, int z) {
        // Each result bit is the majority value of the corresponding bits in x, y, and z.
	return x&y|x&z|y&z;
    }

    private final static int rotateLeft(int bits, int value) {
        return (value << bits) | (value >>> (32 - bits));
    }

    private final static int rotateRight(int bits, int value) {
        return (value >>> bits) | (value << (32 - bits));
    }

    private final static void storeIntLE(int data, byte[] to, int toOffset) {
        to[toOffset]     = (byte)(data);
        to[toOffset + 1] = (byte)(data >> 8);
        to[toOffset + 2] = (byte)(data >> 16);
        to[toOffset + 3] = (byte)(data >> 24);
    }

    private final static int loadIntLE(byte[] from, int fromOffset) {
        return (from[fromOffset++] & 0xFF) +
            ((from[fromOffset++] & 0xFF) << 8) +
            ((from[fromOffset++] & 0xFF) << 16) +
            (from[fromOffset++] << 24);
    }

    private void initTables(int[] table, int seed) {
	// SHA-1 message schedule seeded with the table index
	int[] w = new int[80];
	int i;
	for(i = 0; i < table.length;) {
	    w[0] = seed++;   // Block
	    // setting the remainder of the message schedule to 0
	    for (int t = 1; t < 16; t++) {
		w[t] = 0;
	    }
	    // w[t] = ROTL1(w[t-3] XOR w[t-8] XOR w[t-14] XOR w[t-16]), t=16..79
	    for (int t = 16; t < 80; t++) {
		w[t] = rotateLeft(1, w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16]);
	    }
	    int a = hashState[0];
	    int b = hashState[1];
	    int c = hashState[2];
	    int d = hashState[3];
	    int e = hashState[4];
	    int temp;
	    int t;
	    for (t = 0; t < 20; t++) {
		temp = rotateLeft(5, a) + choose(b, c, d) + e + w[t] + ROUND_K1;
		e = d;
		d = c;
		c = rotateLeft(30, b);
		b = a;
		a = temp;
	    }
	    for (; t < 40; t++) {
		temp = rotateLeft(5, a) + parity(b, c, d) + e + w[t] + ROUND_K2;
		e = d;
		d = c;
		c = rotateLeft(30, b);
		b = a;
		a = temp;
	    }
	    for (; t < 60; t++) {
		temp = rotateLeft(5, a) + majority(b, c, d) + e + w[t] + ROUND_K3;
		e = d;
		d = c;
		c = rotateLeft(30, b);
		b = a;
		a = temp;
	    }
	    for (; t < 80; t++) {
		temp = rotateLeft(5, a) + parity(b, c, d) + e + w[t] + ROUND_K4;
		e = d;
		d = c;
		c = rotateLeft(30, b);
		b = a;
		a = temp;
	    }
	    // Add the working values into the table; stop once it is full
	    try {
		table[i++] += a;
		table[i++] += b;
		table[i++] += c;
		table[i++] += d;
		table[i++] += e;
	    } catch (IndexOutOfBoundsException ioob) {
		break;
	    }
	}
    }

    protected int encryptBlock(byte[] pad, int counter) {
	// Registers saved after the initial mixing rounds
        int n1 = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        // Upper part of the counter
        int counter1 = counter / 256;
        // Lower 8 bits of counter
        int counter2 = counter % 256;
        // Initialize the a4,b4,c4,d4 register values from Table A
        int a4 = keyTableA[counter2 + 0] ^ counter1;
        int b4 = keyTableA[counter2 + 1] ^ rotateRight(8, counter1);
        int c4 = keyTableA[counter2 + 2] ^ rotateRight(16, counter1);
        int d4 = keyTableA[counter2 + 3] ^ rotateRight(24, counter1);

        for (int j = 0; j < 4; j++) {
	    if (j == 2) {
		n1 = d4;
		n2 = b4;
		n3 = a4;
		n4 = c4;
	    } else {
		b4 += keyTableC[(a4 & MASK) / 4];
		a4 = rotateRight(9, a4);
		c4 += keyTableC[(b4 & MASK) / 4];
		b4 = rotateRight(9, b4);
		d4 += keyTableC[(c4 & MASK) / 4];
		c4 = rotateRight(9, c4);
		a4 += keyTableC[(d4 & MASK) / 4];
		d4 = rotateRight(9, d4);
	    }
	}

	// Offset into the output pad
	int k = 0;
        // Table B Index
        int ktb = 0;
	for (int round = 0; round < 32; round++) {
	    for (int half = 0; half < 2; half++) {
		int p = a4 & MASK;
		b4 += keyTableC[p / 4];
		a4 = rotateRight(9, a4);
		b4 ^= a4;
		int q = b4 & MASK;
		c4 ^= keyTableC[q / 4];
		b4 = rotateRight(9, b4);
		c4 += b4;
		p = (p + c4) & MASK;
		d4 += keyTableC[p / 4];
		c4 = rotateRight(9, c4);
		d4 ^= c4;
		q = (q + d4) & MASK;
		a4 ^= keyTableC[q / 4];
		d4 = rotateRight(9, d4);
		a4 += d4;
		p = (p + a4) & MASK;
		b4 ^= keyTableC[p / 4];
		a4 = rotateRight(9, a4);
		q = (q + b4) & MASK;
		c4 += keyTableC[q / 4];
		b4 = rotateRight(9, b4);
		p = (p + c4) & MASK;
		d4 ^= keyTableC[p / 4];
		c4 = rotateRight(9, c4);
		q = (q + d4) & MASK;
		a4 += keyTableC[q / 4];
		d4 = rotateRight(9, d4);

		// Store the masked registers as little-endian words into the output array
		storeIntLE((b4 + keyTableB[ktb++]), pad, (k));
		k = k + 4;
		storeIntLE((c4 ^ keyTableB[ktb++]), pad, (k));
		k = k + 4;
		storeIntLE((d4 + keyTableB[ktb++]), pad, (k));
		k = k + 4;
		storeIntLE((a4 ^ keyTableB[ktb++]), pad, (k));
		k = k + 4;

		if (half == 0) {
		    a4 = a4 + n1;
		    b4 = b4 + n2;
		    c4 = c4 ^ n1;
		    d4 = d4 ^ n2;
		} else {
		    a4 = a4 + n3;
		    b4 = b4 + n4;
		    c4 = c4 ^ n3;
		    d4 = d4 ^ n4;
		}
	    }
	}
	return counter + 4;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
	return key.getEncoded().length * 8;
    }

    @Override
    protected byte[] engineWrap(Key key)
	throws IllegalBlockSizeException,
	InvalidKeyException{
	byte[] result = null;
	try {
	    byte[] encoded = key.getEncoded();
	    if ((encoded == null) || (encoded.length == 0)) {
		throw new InvalidKeyException(strings[6]);
	    }
	    result = engineDoFinal(encoded, 0, encoded.length);
	} catch (BadPaddingException ie) {
	}
	return result;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException {
	byte[] encoded;
	Key result = null;
	try {
	    encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException e) {
            throw new InvalidKeyException();
	} catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
	}
	switch(wrappedKeyType) {
	    case Cipher.PUBLIC_KEY:
		result = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
		break;
	    case Cipher.PRIVATE_KEY:
		result = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
		break;
	    case Cipher.SECRET_KEY:
		result = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
		break;
	    default:
		break;
	}
	return result;
    }

    private final static String[] strings;

    static {
	// Each entry is stored XOR-masked with a repeating five-value key
	String[] masked = { "", "", "", "", "", "", "", "", "", "" };
	int[] mask = { 74, 107, 24, 121, 83 };
	strings = new String[masked.length];
	for (int n = 0; n < masked.length; n++) {
	    char[] chars = masked[n].toCharArray();
	    for (int m = 0; m < chars.length; m++) {
		chars[m] = (char) (chars[m] ^ mask[m % 5]);
	    }
	    strings[n] = new String(chars).intern();
	}
    }
}
