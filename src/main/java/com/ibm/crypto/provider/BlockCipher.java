/*
 * Defines the calls a Cipher implementation makes on a block cipher: init once with a key, and
 * with an IV where the mode takes one, then encrypt or decrypt for the middle of a message and the
 * Final variants for its last part. A mode overrides encryptFinal and decryptFinal when the last
 * part needs other handling, as CTSMode does; otherwise the final call is an ordinary call.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A block cipher: either a raw engine (AESKeyState, MarsEngine), which
 * transforms whole blocks on its own, or a mode (EcbMode, CbcMode, ...) driven
 * by such an engine.
 */
abstract class BlockCipher {

    /**
     * Returns the block size of the engine, in bytes.
     */
    abstract int getBlockSize();

    /**
     * Initialises with a key; a mode with an IV starts from an IV of zeros.
     */
    abstract void init(Key key) throws InvalidKeyException;

    /**
     * Initialises with a key and an IV; raw engines and ECB take no IV.
     */
    void init(Key key, IvParameterSpec iv)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // This default serves engines and ECB, refusing any IV; only modes that use an IV override
        // it.
        throw new InvalidAlgorithmParameterException("This mode takes no IV");
    }

    /**
     * Encrypts <code>len</code> bytes of <code>in</code> from <code>inOff</code> into
     * <code>out</code> from <code>outOff</code>; in and out may be the same array.
     */
    abstract void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    /**
     * Decrypts as encrypt encrypts.
     */
    abstract void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    /**
     * Encrypts the last part of a message.
     */
    void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // Plain modes treat the last part like any other, so the length rules of encrypt still
        // apply to it.
        encrypt(in, inOff, len, out, outOff);
    }

    /**
     * Decrypts the last part of a message.
     */
    void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // Likewise, the length rules of decrypt still apply to the last part.
        decrypt(in, inOff, len, out, outOff);
    }
}
