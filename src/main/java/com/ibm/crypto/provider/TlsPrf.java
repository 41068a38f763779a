/*
 * Computes TLS PRF output of the requested length by XORing P_hash streams into a zeroed buffer.
 * The TLS 1.0/1.1 form runs P_MD5 and P_SHA-1 over the two halves of the secret into the same
 * buffer, while the TLS 1.2 form runs one P_hash. pHash builds the HMAC pads once per call, and
 * hmac reuses them for every block on one MessageDigest, which each digest call resets.
 */
package com.ibm.crypto.provider;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The TLS pseudo-random function: the TLS 1.0/1.1 form (P_MD5 xor P_SHA-1 over
 * the two halves of the secret) and the TLS 1.2 form (P_hash with the named
 * hash), plus the constants of the SSL 3.0 master secret derivation.
 */
final class TlsPrf {

    /** The salts "A", "BB", "CCC" of the SSL 3.0 master secret rounds. */
    static final byte[][] SSL3_PREFIXES = { { 0x41 }, { 0x42, 0x42 }, { 0x43, 0x43, 0x43 } };

    static final byte[] LABEL_MASTER_SECRET = "master secret".getBytes(StandardCharsets.US_ASCII);

    private TlsPrf() {
    }

    /** The TLS 1.0 and 1.1 PRF. */
    static byte[] prf(byte[] secret, byte[] label, byte[] seed, int length)
            throws NoSuchAlgorithmException, DigestException {
        byte[] labelSeed = ByteArrays.concat(label, seed);
        // Rounding up makes the halves overlap by one byte when the length is odd: a 5-byte secret
        // gives half = 3, so the halves are bytes 0..2 and 2..4.
        int half = (secret.length + 1) / 2;
        byte[] out = new byte[length];
        pHash(MessageDigest.getInstance("MD5"), 16, 64, Arrays.copyOfRange(secret, 0, half), labelSeed, out);
        // Both pHash calls XOR into the same zeroed buffer, so the result is P_MD5 xor P_SHA-1.
        pHash(MessageDigest.getInstance("SHA-1"), 20, 64,
                Arrays.copyOfRange(secret, secret.length - half, secret.length), labelSeed, out);
        return out;
    }

    /** The TLS 1.2 PRF over the named hash. */
    static byte[] prf(byte[] secret, byte[] label, byte[] seed, int length,
            String hashAlg, int hashLength, int blockSize) throws NoSuchAlgorithmException, DigestException {
        byte[] out = new byte[length];
        pHash(MessageDigest.getInstance(hashAlg), hashLength, blockSize, secret, ByteArrays.concat(label, seed), out);
        return out;
    }

    /** XORs P_hash(secret, labelSeed) into out. */
    private static void pHash(MessageDigest md, int hashLength, int blockSize, byte[] secret,
            byte[] labelSeed, byte[] out) throws DigestException {
        // As HMAC requires, a key longer than the block is first replaced by its digest; shorter
        // keys are zero-padded in the loop below.
        if (secret.length > blockSize) {
            secret = md.digest(secret);
        }
        byte[] ipad = new byte[blockSize];
        byte[] opad = new byte[blockSize];
        for (int i = 0; i < blockSize; i++) {
            byte k = i < secret.length ? secret[i] : 0;
            ipad[i] = (byte) (k ^ 0x36);
            opad[i] = (byte) (k ^ 0x5c);
        }
        byte[] a = labelSeed;
        // A starts as the label followed by the seed. Each round sets A to HMAC(A) and then emits
        // HMAC(A followed by label and seed). For example, 48 bytes with SHA-1 (20) take three
        // rounds, and the last round contributes 8 bytes.
        for (int off = 0; off < out.length; off += hashLength) {
            a = hmac(md, hashLength, ipad, opad, a);
            byte[] block = hmac(md, hashLength, ipad, opad, ByteArrays.concat(a, labelSeed));
            for (int j = 0; j < hashLength && off + j < out.length; j++) {
                out[off + j] ^= block[j];
            }
        }
    }

    private static byte[] hmac(MessageDigest md, int hashLength, byte[] ipad, byte[] opad, byte[] data)
            throws DigestException {
        byte[] inner = new byte[hashLength];
        md.update(ipad);
        md.update(data);
        // digest resets md, so the outer hash starts fresh on the same object.
        md.digest(inner, 0, hashLength);
        byte[] outer = new byte[hashLength];
        md.update(opad);
        md.update(inner);
        md.digest(outer, 0, hashLength);
        return outer;
    }
}
