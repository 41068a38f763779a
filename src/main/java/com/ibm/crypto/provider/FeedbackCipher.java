package com.ibm.crypto.provider;

/**
 * A mode that chains blocks from an initialisation vector.
 */
interface FeedbackCipher {

    /**
     * Returns a copy of the initialisation vector the mode was initialised with.
     */
    byte[] getIV();

    /**
     * Goes back to the initialisation vector, ready for the next message.
     */
    void reset();
}
