package com.ibm.crypto.provider;

/**
 * Marks SPI classes of this provider (ciphers, key agreements, GCM parameters); it has no members.
 */
interface CipherMarker {
}
