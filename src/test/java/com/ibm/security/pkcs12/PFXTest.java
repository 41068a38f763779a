/*
 * Checks PFX on a keytool-made PKCS#12 file (MAC, lookups by friendly name, key decryption), then
 * builds, protects and encodes a new PFX that both PFX and the JDK's PKCS12 KeyStore must read
 * back, and refuses bytes that are no PFX.
 */
package com.ibm.security.pkcs12;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

/** chain.p12, made by keytool: key entry "server" (signed by "Test CA") and trusted entry "ca". */
class PFXTest {

    /**
     * The password of chain.p12; it opens both the file's MAC and its shrouded key.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static byte[] fixture() throws IOException {
        try (InputStream in = PFXTest.class.getResourceAsStream("chain.p12")) {
            return in.readAllBytes();
        }
    }

    private static String subject(Certificate certificate) {
        return ((X509Certificate) certificate).getSubjectX500Principal().getName();
    }

    @Test
    void readsAKeytoolFile() throws Exception {
        PFX pfx = new PFX(fixture());
        assertTrue(pfx.verifyMac(PASSWORD));
        assertFalse(pfx.verifyMac("wrong".toCharArray()));
        assertEquals(3, pfx.getCertificates(PASSWORD).length);
        // keytool stores the private key only as a shrouded, encrypted key bag, so no plain key
        // bags turn up.
        assertEquals(0, pfx.getPrivateKeys(PASSWORD).length);
        Certificate[] server = pfx.getCertificatesByFriendlyName(PASSWORD, "server");
        assertEquals("CN=Test Server", subject(server[0]));
        EncryptedPrivateKeyInfo[] keys = pfx.getShroudedKeysByFriendlyName(PASSWORD, "server");
        assertEquals(1, keys.length);
        assertEquals(0, pfx.getShroudedKeysByFriendlyName(PASSWORD, "ca").length);
        assertTrue(keys[0].decrypt(PASSWORD).length > 0);
        assertThrows(GeneralSecurityException.class, () -> keys[0].decrypt("wrong".toCharArray()));
        // The local key id found is the one keytool wrote, text starting with "Time ".
        assertTrue(new String(pfx.getLocalKeyIdOfShroudedKey(keys[0], PASSWORD)).startsWith("Time "));
    }

    @Test
    void writesWhatTheJdkReadsBack() throws Exception {
        PFX source = new PFX(fixture());
        EncryptedPrivateKeyInfo key = source.getShroudedKeysByFriendlyName(PASSWORD, "server")[0];
        Certificate certificate = source.getCertificatesByFriendlyName(PASSWORD, "server")[0];
        // Giving the key and the certificate the same local key id is what pairs them into one
        // entry.
        byte[] id = "1".getBytes();
        PFX pfx = new PFX();
        pfx.addShroudedKey(key, "mine", id);
        pfx.addCertificate(certificate, "mine", id);
        // The key bag is reused while still encrypted under chain.p12's password, which is also
        // PASSWORD, so the JDK below can decrypt it with the store password.
        pfx.protect("PBEWithSHA1AndDESede", PASSWORD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pfx.encode(out);

        PFX read = new PFX(out.toByteArray());
        assertTrue(read.verifyMac(PASSWORD));
        assertArrayEquals(new String[] {"mine"}, read.getFriendlyNames(PASSWORD));
        assertArrayEquals(id, read.getLocalKeyIdOfShroudedKey(key, PASSWORD));
        KeyStore jdk = KeyStore.getInstance("PKCS12");
        jdk.load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
        assertEquals(certificate, jdk.getCertificateChain("mine")[0]);
        assertEquals("RSA", jdk.getKey("mine", PASSWORD).getAlgorithm());
    }

    @Test
    void refusesWhatIsNoPfx() {
        // 30 03 02 01 03 is a DER SEQUENCE holding only the INTEGER 3, a version with nothing
        // after it; 1 2 3 is not DER at all.
        assertThrows(IOException.class, () -> new PFX(new byte[] {0x30, 0x03, 0x02, 0x01, 0x03}));
        assertThrows(IOException.class, () -> new PFX(new byte[] {1, 2, 3}));
    }
}
