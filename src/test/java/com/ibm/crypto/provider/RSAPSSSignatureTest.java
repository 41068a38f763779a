/*
 * Checks that RSAPSSSignature rejects a well-formed but wrongly padded signature by throwing
 * SignatureException from engineVerify instead of returning false.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.jupiter.api.Test;

class RSAPSSSignatureTest {

    /** Built directly with SHA-256 parameters: the default constructor stops on its digest name. */
    @Test
    void signatureWithoutTheTrailerIsRefusedWithASignatureException() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives a 128-byte modulus, which is why the signature array below is 128
        // bytes long.
        generator.initialize(1024);
        PublicKey key = generator.generateKeyPair().getPublic();
        RSAPSSSignature signature = new RSAPSSSignature(
                new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        // The SPI methods are called directly, in the order Signature would call them: init, then
        // update, then verify.
        signature.engineInitVerify(key);
        signature.engineUpdate(new byte[] {1, 2, 3}, 0, 3);
        byte[] one = new byte[128]; // 1^e = 1: the encoded message ends in 01, not BC
        one[127] = 1;
        assertThrows(SignatureException.class, () -> signature.engineVerify(one));
    }
}
