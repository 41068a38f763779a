package com.ibm.crypto.provider;

/**
 * The stream mode of AESCipher and Mars: counter mode over data of any
 * length, with no padding; it encrypts and decrypts alike.
 */
final class CbcMode2 extends CtrMode {
}
