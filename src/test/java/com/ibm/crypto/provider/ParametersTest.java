/*
 * Checks the provider's DSA, Blowfish and DESede AlgorithmParameters. A spec is encoded, the JDK's
 * parameters must read the encoding back, and the provider must re-read it to the identical bytes.
 * Malformed encodings must be refused with IOException.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class ParametersTest {

    private static final IBMJCE PROVIDER = new IBMJCE();

    @Test
    void dsaParametersEncodeAndReadBack() throws Exception {
        // Small values keep the DER short. Only encoding and decoding are checked, not whether the
        // numbers form real DSA parameters.
        DSAParameterSpec spec = new DSAParameterSpec(BigInteger.valueOf(283), BigInteger.valueOf(47), BigInteger.valueOf(60));
        AlgorithmParameters params = AlgorithmParameters.getInstance("DSA", PROVIDER);
        params.init(spec);
        byte[] encoded = params.getEncoded();

        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA", "SUN");
        // The JDK reading the bytes shows the encoding is standard DER and not only the provider's
        // own format.
        jdk.init(encoded);
        DSAParameterSpec read = jdk.getParameterSpec(DSAParameterSpec.class);
        assertEquals(Arrays.asList(spec.getP(), spec.getQ(), spec.getG()), Arrays.asList(read.getP(), read.getQ(), read.getG()));

        AlgorithmParameters again = AlgorithmParameters.getInstance("DSA", PROVIDER);
        again.init(encoded);
        // Decoding and encoding again must give exactly the same bytes.
        assertArrayEquals(encoded, again.getEncoded());
    }

    @Test
    void ivParametersEncodeAndReadBack() throws Exception {
        // The last byte has its high bit set, so the byte must survive being treated as a signed
        // value.
        byte[] iv = { 1, 2, 3, 4, 5, 6, 7, (byte) 0x88 };
        for (String algorithm : new String[] { "Blowfish", "DESede" }) {
            AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, PROVIDER);
            params.init(new IvParameterSpec(iv));
            byte[] encoded = params.getEncoded();

            AlgorithmParameters jdk = AlgorithmParameters.getInstance(algorithm, "SunJCE");
            jdk.init(encoded);
            // The algorithm name is the assertion message, which tells the two runs apart.
            assertArrayEquals(iv, jdk.getParameterSpec(IvParameterSpec.class).getIV(), algorithm);

            AlgorithmParameters again = AlgorithmParameters.getInstance(algorithm, PROVIDER);
            again.init(encoded);
            assertArrayEquals(encoded, again.getEncoded(), algorithm);
        }
    }

    @Test
    void refusesMalformedEncodings() throws Exception {
        Object[][] cases = {
            { "DSA", new byte[] { 0x04, 0x01, 0x00 } },                                      // no SEQUENCE
            { "DSA", new byte[] { 0x30, 0x0C, 2, 1, 1, 2, 1, 2, 2, 1, 3, 2, 1, 4 } },       // a fourth INTEGER
            { "Blowfish", new byte[] { 0x04, 0x07, 1, 2, 3, 4, 5, 6, 7 } },                  // 7-byte IV
            { "DESede", new byte[] { 0x04, 0x08, 1, 2, 3, 4, 5, 6, 7, 8, 0x05, 0x00 } },     // extra value
        };
        // Each case pairs an algorithm with bytes that init(byte[]) must refuse with IOException.
        for (Object[] c : cases) {
            AlgorithmParameters params = AlgorithmParameters.getInstance((String) c[0], PROVIDER);
            assertThrows(IOException.class, () -> params.init((byte[]) c[1]), (String) c[0]);
        }
    }
}
