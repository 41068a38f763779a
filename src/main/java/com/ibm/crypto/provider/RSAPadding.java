/*
 * Turns message bytes into a k-byte RSA input block and back, for the five padding kinds the
 * constants name. getInstance fixes the kind and k and, for OAEP, builds the label digest and the
 * MGF1 digest once; getMaxDataSize tells callers how much data pad accepts. pad checks the length
 * limit, and unpad checks that the block is exactly k bytes before choosing the branch. The MGF1
 * digest object is updated in place on every OAEP call, so concurrent calls on one instance share
 * its state.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA paddings for a modulus of k bytes:
 * 1 PKCS#1 v1.5 block type 1 (signatures), 2 PKCS#1 v1.5 block type 2
 * (encryption), 3 none (data as given), 4 OAEP, 5 none with a check: pad
 * brings the data to k bytes, unpad returns the number without its leading
 * zero bytes.
 */
final class RSAPadding {

    static final int PAD_BLOCKTYPE_1 = 1;
    static final int PAD_BLOCKTYPE_2 = 2;
    static final int PAD_NONE = 3;
    static final int PAD_OAEP = 4;
    static final int PAD_RAW_CHECKED = 5;

    /** PKCS#1 v1.5 needs at least 8 padding bytes, plus 00, type and 00. */
    private static final int PKCS1_OVERHEAD = 11;

    private final int type;
    private final int k;
    private final int maxDataSize;
    private final SecureRandom random;
    private MessageDigest md;
    private MessageDigest mgfMd;
    private byte[] lHash;

    private RSAPadding(int type, int k, SecureRandom random, OAEPParameterSpec spec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.type = type;
        this.k = k;
        // A null random falls back to JCAUtil.getSecureRandom(). Only block type 2 and OAEP ever
        // draw from it.
        this.random = (random != null) ? random : JCAUtil.getSecureRandom();
        switch (type) {
            case PAD_BLOCKTYPE_1:
            case PAD_BLOCKTYPE_2:
                // For k = 128 (a 1024-bit modulus) this allows 117 bytes of data.
                maxDataSize = k - PKCS1_OVERHEAD;
                break;
            case PAD_NONE:
            case PAD_RAW_CHECKED:
                maxDataSize = k;
                break;
            case PAD_OAEP:
                if (spec == null) {
                    // The JDK default uses SHA-1, MGF1 with SHA-1 and an empty label.
                    spec = OAEPParameterSpec.DEFAULT;
                }
                // Only MGF1 and an explicitly specified label are handled, and both casts below
                // rely on this check.
                if (!(spec.getMGFParameters() instanceof MGF1ParameterSpec)
                        || !(spec.getPSource() instanceof PSource.PSpecified)) {
                    throw new InvalidAlgorithmParameterException("Unsupported OAEP parameters");
                }
                try {
                    md = MessageDigest.getInstance(spec.getDigestAlgorithm());
                    mgfMd = MessageDigest.getInstance(
                            ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm());
                } catch (NoSuchAlgorithmException e) {
                    throw new InvalidAlgorithmParameterException(e);
                }
                lHash = md.digest(((PSource.PSpecified) spec.getPSource()).getValue());
                // The rest of the block holds the leading 00, the seed, lHash and at least the 01
                // marker. With SHA-1 (hLen 20) and k = 128, that leaves 128 - 2 - 40 = 86 bytes.
                maxDataSize = k - 2 - 2 * lHash.length;
                break;
            default:
                throw new InvalidAlgorithmParameterException("Unknown padding type " + type);
        }
        // A key too small for the overhead is refused at construction; for example, k = 11 under
        // PKCS#1 v1.5 leaves 0 bytes.
        if (maxDataSize <= 0) {
            throw new InvalidKeyException("Key is too short for this padding");
        }
    }

    static RSAPadding getInstance(int type, int k, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        return new RSAPadding(type, k, random, null);
    }

    static RSAPadding getInstance(int type, int k, SecureRandom random, OAEPParameterSpec spec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        return new RSAPadding(type, k, random, spec);
    }

    int getMaxDataSize() {
        return maxDataSize;
    }

    byte[] pad(byte[] data, int ofs, int len) throws BadPaddingException {
        // Rejecting long data before the switch keeps every branch inside the block; for
        // RAW_CHECKED it keeps k - len nonnegative.
        if (len > maxDataSize) {
            throw new BadPaddingException("Data must not be longer than " + maxDataSize + " bytes");
        }
        switch (type) {
            case PAD_NONE:
                return RSACore.convert(data, ofs, len);
            case PAD_RAW_CHECKED: {
                byte[] block = new byte[k];
                // The data is right-aligned behind zeros: 3 bytes with k = 8 give 00 00 00 00 00
                // d0 d1 d2.
                System.arraycopy(data, ofs, block, k - len, len);
                return block;
            }
            case PAD_OAEP:
                return padOAEP(data, ofs, len);
            default:
                return padPKCS1(data, ofs, len);
        }
    }

    byte[] unpad(byte[] padded) throws BadPaddingException {
        if (padded.length != k) {
            throw new BadPaddingException("Padded data must be " + k + " bytes");
        }
        switch (type) {
            case PAD_NONE:
                return padded;
            case PAD_RAW_CHECKED: {
                int i = 0;
                // Every leading zero is stripped, so data that began with zero bytes comes back
                // shorter, and an all-zero block gives an empty array.
                while (i < padded.length && padded[i] == 0) {
                    i++;
                }
                return Arrays.copyOfRange(padded, i, padded.length);
            }
            case PAD_OAEP:
                return unpadOAEP(padded);
            default:
                return unpadPKCS1(padded);
        }
    }

    /** 00 | type | padding bytes (FF, or random nonzero) | 00 | data */
    private byte[] padPKCS1(byte[] data, int ofs, int len) {
        byte[] block = new byte[k];
        // block[0] stays 0 from array creation, and block[end] stays 0 as the separator because
        // the loop stops before it.
        block[1] = (byte) type;
        // With k = 128 and len = 117, end is 10, so indices 2..9 receive exactly the 8 padding
        // bytes PKCS#1 requires.
        int end = k - len - 1;
        for (int i = 2; i < end; i++) {
            if (type == PAD_BLOCKTYPE_1) {
                block[i] = (byte) 0xff;
            } else {
                byte b;
                // Zero bytes are redrawn because unpadPKCS1 would take any zero in the padding as
                // the separator.
                do {
                    b = (byte) random.nextInt(256);
                } while (b == 0);
                block[i] = b;
            }
        }
        System.arraycopy(data, ofs, block, k - len, len);
        return block;
    }

    private byte[] unpadPKCS1(byte[] block) throws BadPaddingException {
        if (block[0] != 0 || block[1] != (byte) type) {
            throw new BadPaddingException("Wrong block type");
        }
        int i = 2;
        while (i < k && block[i] != 0) {
            if (type == PAD_BLOCKTYPE_1 && block[i] != (byte) 0xff) {
                throw new BadPaddingException("Wrong padding byte");
            }
            i++;
        }
        // i == k means no 00 separator was found; i < 10 means fewer than 8 padding bytes sat at
        // indices 2..9.
        if (i == k || i < PKCS1_OVERHEAD - 1) {
            throw new BadPaddingException("Padding too short");
        }
        return Arrays.copyOfRange(block, i + 1, k);
    }

    /** 00 | maskedSeed | maskedDB, DB = lHash | 00..00 | 01 | data */
    private byte[] padOAEP(byte[] data, int ofs, int len) {
        int hLen = lHash.length;
        byte[] block = new byte[k];
        byte[] seed = new byte[hLen];
        random.nextBytes(seed);
        // The unmasked block is laid out first: the seed at 1..hLen, lHash right after it, then
        // zeros, then 01 just before the data.
        System.arraycopy(seed, 0, block, 1, hLen);
        System.arraycopy(lHash, 0, block, 1 + hLen, hLen);
        // At maximum length the 01 lands right after lHash with no zero bytes between them: for k
        // = 128 and SHA-1, k - 86 - 1 = 41 = 1 + 2 * 20.
        block[k - len - 1] = 1;
        System.arraycopy(data, ofs, block, k - len, len);
        // First DB is masked with MGF1 of the seed, then the seed with MGF1 of the masked DB;
        // unpadOAEP undoes these two steps in reverse order, so the order must stay.
        mgf1(block, 1, hLen, block, 1 + hLen, k - 1 - hLen);
        mgf1(block, 1 + hLen, k - 1 - hLen, block, 1, hLen);
        return block;
    }

    private byte[] unpadOAEP(byte[] block) throws BadPaddingException {
        int hLen = lHash.length;
        byte[] em = block.clone();
        // The seed is recovered first from the still-masked DB, and that seed then unmasks DB,
        // reversing padOAEP.
        mgf1(em, 1 + hLen, k - 1 - hLen, em, 1, hLen);
        mgf1(em, 1, hLen, em, 1 + hLen, k - 1 - hLen);
        // The non-short-circuit | evaluates both tests every time, and the result is acted on only
        // together with the 01 search below.
        boolean bad = em[0] != 0
                | !MessageDigest.isEqual(lHash, Arrays.copyOfRange(em, 1 + hLen, 1 + 2 * hLen));
        int i = 1 + 2 * hLen;
        while (i < k && em[i] == 0) {
            i++;
        }
        if (bad || i == k || em[i] != 1) {
            throw new BadPaddingException("Decryption error");
        }
        return Arrays.copyOfRange(em, i + 1, k);
    }

    /** XORs MGF1(seed) into out[outOfs .. outOfs + outLen). */
    private void mgf1(byte[] seed, int seedOfs, int seedLen, byte[] out, int outOfs, int outLen) {
        int done = 0;
        // The counter is appended as 4 big-endian bytes and runs 0, 1, 2 and on. For outLen 107
        // with a 20-byte hash, six digests (120 bytes) are made, and only 7 bytes of the last one
        // are used.
        for (int counter = 0; done < outLen; counter++) {
            mgfMd.update(seed, seedOfs, seedLen);
            mgfMd.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16),
                (byte) (counter >>> 8), (byte) counter});
            byte[] hash = mgfMd.digest();
            for (int i = 0; i < hash.length && done < outLen; i++) {
                // Using XOR rather than assignment lets the same routine both mask and unmask in
                // place.
                out[outOfs + done++] ^= hash[i];
            }
        }
    }
}
