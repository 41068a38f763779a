/*
 * Collects the self-signed certificates of the list as trust anchors, selects the target by exact
 * certificate, and asks the PKIX builder for a path over a Collection store of the whole list. On
 * success it keeps the path's certificates and the anchor's certificate for the getters. Before
 * any successful build both are null, and a failed build leaves the values of an earlier one in
 * place.
 */
package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the certificate chain of a certificate from a list of certificates
 * with the JDK's PKIX CertPathBuilder (revocation not checked). The
 * self-signed certificates of the list are the trust anchors.
 */
final class CertChainBuilder {

    private List<? extends java.security.cert.Certificate> certificates;
    private X509Certificate trustedCertificate;

    /**
     * Builds the path from the target to a trust anchor.
     *
     * @throws CertificateException if no path is found
     */
    void build(X509Certificate target, List<?> certs)
            throws CertificateException, InvalidAlgorithmParameterException {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (Object cert : certs) {
            // Every element must be an X509Certificate; an element of any other type fails this
            // cast with ClassCastException.
            if (isSelfSigned((X509Certificate) cert)) {
                anchors.add(new TrustAnchor((X509Certificate) cert, null));
            }
        }
        // With no self-signed certificate there is nothing to anchor a path, so the builder is not
        // called at all.
        if (anchors.isEmpty()) {
            throw new CertificateException("No self-signed certificate to trust");
        }
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(target);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
        // No CRL or OCSP checking takes place, so a revoked certificate can still be part of the
        // returned path.
        params.setRevocationEnabled(false);
        try {
            // The store holds the whole list, anchors included, so intermediates are found only
            // among these certificates.
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            PKIXCertPathBuilderResult result =
                    (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
            certificates = result.getCertPath().getCertificates();
            trustedCertificate = result.getTrustAnchor().getTrustedCert();
        } catch (CertPathBuilderException e) {
            throw new CertificateException(e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    /** The certificates of the path, the target first, without the trust anchor. */
    List<? extends java.security.cert.Certificate> getCertificates() {
        return certificates;
    }

    X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }

    private static boolean isSelfSigned(X509Certificate cert) {
        // Matching subject and issuer is not enough: the signature must also verify with the
        // certificate's own key, and any failure to verify counts as not self-signed.
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(cert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
