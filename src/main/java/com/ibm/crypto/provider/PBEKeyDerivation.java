/*
 * Computes PKCS#12 derived bytes in rounds. Each round hashes the diversifier block D and then the
 * salt-and-password block I, rehashes the result iterationCount - 1 times and appends it to the
 * output. It then changes I, so the next round differs.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The PKCS#12 key derivation (RFC 7292, appendix B.2): key, IV or MAC key bytes
 * from a password, a salt and an iteration count, with the digest named.
 */
final class PBEKeyDerivation {

    private PBEKeyDerivation() {
    }

    /**
     * @param id 1 for key bytes, 2 for IV bytes, 3 for MAC key bytes
     * @param length the number of bytes wanted
     */
    static byte[] deriveKey(byte id, String digestAlgorithm, char[] password, byte[] salt,
            int iterationCount, int length) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
        int u = md.getDigestLength();
        // block size: 64 bytes for digests of up to 256 bits, 128 for SHA-384 and SHA-512
        int v = u > 32 ? 128 : 64;

        // the password as a BMPString with its two-byte terminator; none for an empty password
        byte[] pwd = new byte[password.length == 0 ? 0 : 2 * password.length + 2];
        for (int i = 0; i < password.length; i++) {
            // Each char becomes two bytes, high byte first; the terminator's two bytes stay zero
            // from the allocation.
            pwd[2 * i] = (byte) (password[i] >>> 8);
            pwd[2 * i + 1] = (byte) password[i];
        }
        // Salt and password are each repeated up to the next multiple of v; e.g. with SHA-1 (v =
        // 64), a 20-byte salt and the password "abc" (8 bytes with terminator) make in 64 + 64 =
        // 128 bytes.
        byte[] s = repeat(salt, v * ((salt.length + v - 1) / v));
        byte[] p = repeat(pwd, v * ((pwd.length + v - 1) / v));
        byte[] in = new byte[s.length + p.length];
        System.arraycopy(s, 0, in, 0, s.length);
        System.arraycopy(p, 0, in, s.length, p.length);
        byte[] d = new byte[v];
        Arrays.fill(d, id);

        byte[] out = new byte[length];
        byte[] one = { 1 };
        // Each pass yields u more bytes: SHA-1 with length 24 runs twice, keeping 20 bytes and
        // then 4.
        for (int done = 0; done < length; done += u) {
            md.update(d);
            byte[] a = md.digest(in);
            for (int r = 1; r < iterationCount; r++) {
                a = md.digest(a);
            }
            System.arraycopy(a, 0, out, done, Math.min(u, length - done));
            byte[] b = repeat(a, v);
            for (int j = 0; j < in.length; j += v) {
                // Each v-byte block of in is replaced with what ByteAdder.add gives for that
                // block, b and one, the standard's I_j + B + 1 step, so the next pass hashes a new
                // in.
                byte[] block = ByteAdder.add(v, Arrays.copyOfRange(in, j, j + v), b, one);
                System.arraycopy(block, 0, in, j, v);
            }
        }
        // Clears the password-derived buffers before returning; out is the only result handed
        // back.
        Arrays.fill(pwd, (byte) 0);
        Arrays.fill(p, (byte) 0);
        Arrays.fill(in, (byte) 0);
        return out;
    }

    private static byte[] repeat(byte[] bytes, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = bytes[i % bytes.length];
        }
        return out;
    }
}
