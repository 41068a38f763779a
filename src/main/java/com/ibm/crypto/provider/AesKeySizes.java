/*
 * Shares the AES byte lengths as an interface constant that implementers read directly.
 */
package com.ibm.crypto.provider;

/**
 * The AES key lengths in bytes, shortest first.
 */
interface AesKeySizes {

    int[] AES_KEYSIZES = { 16, 24, 32 };
}
