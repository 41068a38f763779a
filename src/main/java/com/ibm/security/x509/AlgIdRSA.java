/*
 * Fixes the RSA identifier's parameters to the two-byte DER NULL encoding, so encode() always
 * writes them.
 */
package com.ibm.security.x509;

/** The AlgorithmIdentifier of RSA keys: rsaEncryption with NULL parameters. */
public class AlgIdRSA extends AlgorithmId {

    private static final long serialVersionUID = 1L;

    public AlgIdRSA() {
        super(RSA_OID, new byte[] { 0x05, 0x00 });
    }
}
