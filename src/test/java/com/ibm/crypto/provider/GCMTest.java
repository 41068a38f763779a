/*
 * Covers two separate paths. In the first, a GCM parameter spec goes through AlgorithmParameters
 * and comes back. In the second, GCMEngine is driven by hand and must reproduce SunJCE's
 * ciphertext and tag for one key and AAD, for two IV lengths, and then decrypt them and reject a
 * tampered copy.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ibm.security.internal.AEADBadTagException;
import ibm.security.internal.spec.GCMParameterSpec;

import java.security.AlgorithmParameters;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** GCMParameters through the provider; GCMEngine against the JDK's AES/GCM/NoPadding. */
class GCMTest {

    /**
     * A Random seeded with a fixed value gives the same bytes on every run, so each input can be
     * rebuilt from its length and seed.
     */
    private static byte[] bytes(int len, int seed) {
        byte[] b = new byte[len];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void parametersGiveBackTagLengthIvAndAad() throws Exception {
        // The tag length is given in bits, here 96, i.e. 12 bytes.
        GCMParameterSpec spec = new GCMParameterSpec(96, bytes(12, 1));
        spec.setAAD(bytes(5, 2));
        AlgorithmParameters params = AlgorithmParameters.getInstance("GCM", new IBMJCE());
        params.init(spec);
        GCMParameterSpec back = params.getParameterSpec(GCMParameterSpec.class);
        assertEquals(96, back.getTLen());
        assertArrayEquals(spec.getIV(), back.getIV());
        assertArrayEquals(spec.getAAD(), back.getAAD());
    }

    @Test
    void engineGivesTheJdksCiphertextAndTag() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(32, 3), "AES");
        byte[] aad = bytes(20, 4);
        byte[] data = bytes(37, 5);
        // GCM uses a 12-byte IV directly as the counter start and runs any other length, here 16,
        // through GHASH first, so the two lengths exercise both paths.
        for (int ivLen : new int[] {12, 16}) {
            byte[] iv = bytes(ivLen, ivLen);
            Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            // With a 120-bit tag SunJCE returns the 37 ciphertext bytes followed by a 15-byte tag,
            // so expected is 52 bytes long.
            jdk.init(Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.GCMParameterSpec(120, iv));
            jdk.updateAAD(aad);
            byte[] expected = jdk.doFinal(data);

            GCMEngine engine = new GCMEngine();
            engine.init(key, new GCMParameterSpec(120, iv));
            engine.updateAad(aad);
            byte[] out = new byte[expected.length];
            // The engine writes ciphertext and tag into one 52-byte array, since out must equal
            // SunJCE's whole output.
            engine.encrypt(data, 0, data.length, out, 0);
            assertArrayEquals(expected, out);

            byte[] plain = new byte[data.length];
            // Handing the tag the encryption produced back to the engine makes it the value
            // decryption checks. The AAD is fed again before each decrypt pass.
            engine.setTag(engine.getTag());
            engine.updateAad(aad);
            // The whole 52 bytes, tag included, are passed in, and only the 37 plaintext bytes are
            // written.
            engine.decrypt(out, 0, out.length, plain, 0);
            assertArrayEquals(data, plain);
            // Flipping one ciphertext bit must make the tag check fail on the next decrypt.
            out[3] ^= 1;
            engine.updateAad(aad);
            assertThrows(AEADBadTagException.class, () -> engine.decrypt(out, 0, out.length, plain, 0));
        }
    }
}
