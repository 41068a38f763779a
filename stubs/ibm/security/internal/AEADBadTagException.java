package ibm.security.internal;

/**
 * Stand-in for the Java runtime's internal AEADBadTagException (not part of
 * this project): the JDK's own, under the name AESGCMCipher uses.
 */
public class AEADBadTagException extends javax.crypto.AEADBadTagException {

    private static final long serialVersionUID = 1L;

    public AEADBadTagException(String message) {
        super(message);
    }
}
