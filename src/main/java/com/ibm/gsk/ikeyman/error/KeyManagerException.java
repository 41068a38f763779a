/*
 * Pairs a message with a Reason; KeymanUtil.parseJvmArgs throws it with BAD_ARGUMENT, whose code
 * is 2, for the first argument it cannot use.
 */
package com.ibm.gsk.ikeyman.error;

/**
 * A failure of the key manager, with its reason.
 */
public class KeyManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Why the key manager failed; the error code is its exit status.
     */
    public enum Reason {
        BAD_ARGUMENT(2);

        private final int errorCode;

        Reason(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final Reason reason;

    public KeyManagerException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
