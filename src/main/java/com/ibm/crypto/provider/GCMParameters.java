/*
 * Holds the IV, the optional additional authenticated data (AAD) and the tag length of a GCM
 * parameter spec, and hands them back as a new spec on request. Only engineInit with a
 * GCMParameterSpec fills this state. The byte-array forms of engineInit and both forms of
 * engineGetEncoded always throw IOException, so these parameters cannot be read from or written to
 * an encoded form. Error messages come from the strings table that the static block builds.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class GCMParameters extends AlgorithmParametersSpi implements CipherMarker {
    private byte[] iv;
    private byte[] aad;
    /**
     * Tag length in bits. The value -1 means no spec has been supplied yet, and
     * engineGetParameterSpec then reports 128.
     */
    private int tLen = -1;

    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (!(paramSpec instanceof GCMParameterSpec)) {
            throw new InvalidParameterSpecException(
                    strings[2]);
        } else {
            // The IV is cloned, and the AAD is cloned below, so later changes to the caller's spec
            // arrays do not reach this object.
            iv = ((GCMParameterSpec) paramSpec).getIV()
                    .clone();
            byte specAad[] = ((GCMParameterSpec) paramSpec).getAAD();
            // A null AAD in the spec leaves the aad field as it was.
            if (specAad != null)
                aad = specAad.clone();
            tLen = ((GCMParameterSpec) paramSpec).getTLen();
            return;
        }
    }

    protected void engineInit(byte encoded[]) throws IOException {
        throw new IOException(strings[1]);
    }

    /**
     * The format is ignored, and the call goes to the encoded form, which always throws.
     */
    protected void engineInit(byte encoded[], String format) throws IOException {
        engineInit(encoded);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(@SuppressWarnings("rawtypes") Class specClass)
            throws InvalidParameterSpecException {
        if (GCMParameterSpec.class.isAssignableFrom(specClass)) {
            // Rebuilds a spec from the stored fields. For example, with tLen still -1 and an AAD
            // set, the result is a 128-bit spec that carries that AAD.
            if (aad != null) {
                if (tLen != -1) {
                    GCMParameterSpec spec = new GCMParameterSpec(tLen, iv);
                    spec.setAAD(aad);
                    return spec;
                } else {
                    GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                    spec.setAAD(aad);
                    return spec;
                }
            }
            if (tLen != -1) {
                return new GCMParameterSpec(tLen, iv);
            } else {
                return new GCMParameterSpec(128, iv);
            }
        } else {
            // A class that is not GCMParameterSpec or a subclass of it is rejected.
            throw new InvalidParameterSpecException(
                    strings[2]);
        }
    }

    protected byte[] engineGetEncoded() throws IOException {
        throw new IOException(strings[0]);
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    protected String engineToString() {
        return null;
    }

    /**
     * Returns a copy so the caller cannot change this object's stored AAD.
     */
    protected byte[] getAAD2() {
        return aad.clone();
    }

    private static final String strings[];

    static {
        // Fills a three-entry message table. Each pass XORs every character of a literal with a
        // key picked by its position modulo 5, then interns and stores the result.
        String decoded[] = new String[3];
        String target[] = decoded;
        int i = 0;
        String s = "";
        int j = -1;
        do {
            char chars[] = s.toCharArray();
            int k = chars.length;
            char work[] = chars;
            for (int l = 0; (k = k) > l; l++) {
                char current[] = work;
                int pos = l;
                char c = current[pos];
                int slot = l % 5;
                int mask;
                switch (slot) {
                    case 0:
                        mask = 69;
                        break;

                    case 1:
                        mask = 74;
                        break;

                    case 2:
                        mask = 27;
                        break;

                    case 3:
                        mask = 72;
                        break;

                    default:
                        mask = 78;
                        break;
                }
                current[pos] = (char) (c ^ mask);
            }

            String value = (new String(work)).intern();
            int lastLength = k;
            // j steps through -1, 0 and 1, placing results at indexes 0, 1 and 2. The last case
            // publishes the filled array to strings and leaves the loop.
            switch (j) {
                case 0:
                    target[i] = value;
                    target = decoded;
                    i = 2;
                    s = "";
                    j = 1;
                    continue;

                default:
                    target[i] = value;
                    target = decoded;
                    i = 1;
                    s = "";
                    j = 0;
                    continue;

                case 1:
                    target[i] = value;
                    strings = decoded;
                    break;
            }
            break;
        } while (true);
    }

}
