package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

public class SealKeySpec implements KeySpec {

    private byte[] keyBytes; // size is fixed 20 bytes (160 bits)

    /**
     * Creates a Seal key from the given byte array.
     *
     * @param key the byte array that constitutes the Seal key. Only the
     * first 20 bytes are used.
     *
     * @exception InvalidKeyException if <code>key</code> is null, empty or
     * shorter than 20 bytes.
     */
    public SealKeySpec(byte[] key) throws InvalidKeyException {
	this(key, 0);
    }

    public SealKeySpec(byte[] key, int offset) throws InvalidKeyException {
	if (key == null) {
	    throw new InvalidKeyException(strings[1]);
	}
	if (key.length == 0) {
	    throw new InvalidKeyException(strings[2]);
	}
	if ((key.length - offset) < 1) {
	    throw new InvalidKeyException(strings[3]);
	}
	// Key material size is fixed at 20 bytes
	if ((key.length - offset) < 20) {
	    throw new InvalidKeyException(strings[0]);
	}
	keyBytes = new byte[20];
	System.arraycopy(key, offset, keyBytes, 0, 20);
    }

    public byte[] getKey() {
	return keyBytes.clone();
    }

    /**
     * Cleans the internally stored key.
     */
    @Override
    protected void finalize() {
	if (keyBytes != null) {
	    Arrays.fill(keyBytes, (byte)0x00);
	    keyBytes = null;
	}
    }

    private final static String[] strings;

    static {
	// Each entry is stored XOR-masked with a repeating five-value key
	String[] masked = { "", "", "", "" };
	int[] mask = { 91, 85, 70, 85, 27 };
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
