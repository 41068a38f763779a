package ibm.security.internal.spec;

/**
 * Stand-in for the Java runtime's internal GCMParameterSpec (not part of this
 * project): the JDK's tag length and IV, plus the additional authenticated
 * data that AESGCMCipher and GCMParameters carry with them.
 */
public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    private byte[] aad;

    public GCMParameterSpec(int tLen, byte[] iv) {
        super(tLen, iv);
    }

    /**
     * Returns a copy of the additional authenticated data, or null if none was set.
     */
    public byte[] getAAD() {
        return aad == null ? null : aad.clone();
    }

    public void setAAD(byte[] aad) {
        this.aad = aad == null ? null : aad.clone();
    }
}
