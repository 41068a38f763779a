/*
 * Checks that CertChainBuilder, given an end certificate and a list of candidates, builds the
 * chain up to the self-signed certificate in that list and reports that certificate separately as
 * the trusted one.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

class CertChainBuilderTest {

    @Test
    void buildsUpToTheSelfSignedCertificateOfTheList() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/com/ibm/security/pkcs12/chain.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        X509Certificate server = (X509Certificate) store.getCertificate("server");
        X509Certificate ca = (X509Certificate) store.getCertificate("ca");

        CertChainBuilder builder = new CertChainBuilder();
        builder.build(server, List.of(server, ca));
        // The self-signed CA is not part of the returned chain; only the server certificate is.
        assertEquals(List.of(server), builder.getCertificates());
        assertEquals(ca, builder.getTrustedCertificate());

        // With no self-signed certificate among the candidates, building fails with
        // CertificateException.
        assertThrows(CertificateException.class, () -> new CertChainBuilder().build(server, List.of(server)));
    }
}
