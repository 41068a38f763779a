package com.ibm.crypto.provider;

/**
 * Marks the cipher and key agreement classes of this provider; it has no members.
 */
interface CipherMarker {
}
