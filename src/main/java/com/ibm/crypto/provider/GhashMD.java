/*
 * Computes the GCM hash GHASH as a MessageDigest: each 16-byte block is XORed into a running
 * state, which is then multiplied by the hash key H in GF(2^128). setupH must be called before any
 * full block is hashed. It stores H and builds a 256-entry table of H times every byte value,
 * which multiplyByH combines with the shared reductionTable to multiply one byte at a time.
 * engineUpdate buffers input into whole blocks, and engineDigest zero-pads any partial block,
 * returns the state and clears the data state while keeping H.
 */
package com.ibm.crypto.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

public final class GhashMD extends MessageDigestSpi {
    private static final byte REDUCTION = -31;
    private static final byte ONE_BIT = 64;
    private static final int BLOCK_LENGTH = 16;
    private static final int DIGEST_LENGTH = 16;
    /**
     * Entry n holds the first two bytes of byte n, placed at the start of a block, multiplied by
     * 0xE1. It folds the byte shifted past bit 127 back into the low end.
     */
    private static byte reductionTable[][];
    private byte state[];
    private byte block[];
    private byte buffer[];
    private int bufferLength;
    private long bitLength;
    private byte hashKey[];
    /**
     * hashKeyTable[b] is H times the 8-bit polynomial formed by the bits of b, with the most
     * significant bit as the lowest power.
     */
    private byte hashKeyTable[][];

    public GhashMD() {
        state = new byte[BLOCK_LENGTH];
        block = new byte[BLOCK_LENGTH];
        hashKey = new byte[BLOCK_LENGTH];
        resetState();
    }

    private void resetState() {
        // Only the data state is cleared; hashKey and hashKeyTable survive, so the same H serves
        // the next message.
        state = new byte[BLOCK_LENGTH];
        buffer = new byte[BLOCK_LENGTH];
        bitLength = 0L;
        bufferLength = 0;
    }

    protected int engineGetDigestLength() {
        return DIGEST_LENGTH;
    }

    protected byte[] engineDigest() {
        byte dig[] = new byte[DIGEST_LENGTH];
        try {
            engineDigest(dig, 0, DIGEST_LENGTH);
        } catch (DigestException ex) {
            ex.printStackTrace();
        }
        return dig;
    }

    protected int engineDigest(byte dig[], int off, int len)
            throws DigestException {
        if (len < DIGEST_LENGTH)
            throw new DigestException(strings[1]);
        if (dig.length - off < DIGEST_LENGTH) {
            throw new DigestException(
                    strings[0]);
        } else {
            // The buffer is zeroed after every full block and freshly allocated on reset. A
            // partial tail is therefore hashed as if padded with zeros to 16 bytes.
            if (bufferLength != 0)
                processBlock(buffer);
            System.arraycopy(state, 0, dig, off, DIGEST_LENGTH);
            resetState();
            return DIGEST_LENGTH;
        }
    }

    protected void engineReset() {
        resetState();
    }

    protected void engineUpdate(byte b) {
        byte tmp[] = { b };
        engineUpdate(tmp, 0, 1);
    }

    protected void engineUpdate(byte dat[], int off, int len) {
        int processed = 0;
        int required = BLOCK_LENGTH - bufferLength;
        int remaining = len;
        bitLength += 8 * len;
        // Example: with 4 bytes buffered and len 20, one pass takes 12 bytes to fill the block and
        // hashes it. The loop then stops because 8 < 16, and those 8 bytes stay buffered.
        for (; remaining >= required; ) {
            System.arraycopy(dat, processed + off, buffer, bufferLength,
                    required);
            processed += required;
            remaining -= required;
            processBlock(buffer);
            // Clearing here gives the zero padding that engineDigest relies on for a short final
            // block.
            for (int j = 0; j < BLOCK_LENGTH; j++)
                buffer[j] = 0;

            bufferLength = 0;
            required = BLOCK_LENGTH;
        }

        System.arraycopy(dat, processed + off, buffer, bufferLength,
                remaining);
        bufferLength += remaining;
        required = BLOCK_LENGTH - bufferLength;
    }

    private void processBlock(byte buff[]) {
        System.arraycopy(buff, 0, block, 0, BLOCK_LENGTH);
        for (int i = 0; i < block.length; i++)
            state[i] ^= block[i];

        state = multiplyByH(state);
    }

    public void setupH(byte h[]) {
        // The constructor already allocates a 16-byte hashKey, so exactly 16 bytes of h are
        // copied, and h must hold at least that many.
        if (hashKey == null)
            hashKey = new byte[h.length];
        System.arraycopy(h, 0, hashKey, 0, hashKey.length);
        precomputeTable();
    }

    private void precomputeTable() {
        // Entry 128 has only the top bit set, the constant 1, so it is H itself. Each halving of
        // the index moves that bit one power of x higher, so entries 64 down to 1 are the previous
        // entry times x, which ONE_BIT selects.
        hashKeyTable = new byte[256][16];
        System.arraycopy(hashKey, 0, hashKeyTable[128], 0, 16);
        for (int i = 64; i > 0; i /= 2)
            hashKeyTable[i] = gfMultiply(hashKeyTable[2 * i], ONE_BIT);

        // The other entries follow by linearity. For i a power of two and j below i, entry i+j is
        // entry i XOR entry j; for example, entry 192 = entry 128 ^ entry 64 = H + H·x.
        for (int i = 2; i < hashKeyTable.length; i *= 2) {
            for (int j = 1; j < i; j++) {
                for (int k = 0; k < hashKeyTable[i + j].length; k++)
                    hashKeyTable[i + j][k] = (byte) ((hashKeyTable[i][k] ^ hashKeyTable[j][k]) & 255);

            }

        }

    }

    private byte[] multiplyByH(byte x[]) {
        byte z[] = new byte[16];
        // Applies Horner's rule over the bytes from last to second. It adds the table product for
        // byte i, then multiplies z by x^8 by moving every byte up one place. The byte pushed out
        // of z[15] is reduced through reductionTable into the first two bytes.
        for (int i = 15; i > 0; i--) {
            for (int j = 0; j < z.length; j++)
                z[j] ^= hashKeyTable[x[i] & 255][j];

            int y = z[15] & 255;
            for (int j = 15; j > 0; j--)
                z[j] = z[j - 1];

            // z[0] is assigned rather than XORed because after the shift the lowest byte must
            // start empty. The reduction term spans at most two bytes.
            z[0] = reductionTable[y][0];
            z[1] ^= reductionTable[y][1];
        }

        // Byte 0 is added last with no shift, since it carries the lowest powers.
        for (int i = 0; i < z.length; i++)
            z[i] ^= hashKeyTable[x[0] & 255][i];

        return z;
    }

    /**
     * Multiplies x, bit by bit, by the element whose first byte is hVal0 and whose other bytes are
     * zero. v starts as that element and is multiplied by x each round, and v is added into z
     * whenever bit i of x is set.
     */
    private static byte[] gfMultiply(byte x[], byte hVal0) {
        byte z[] = new byte[16];
        byte v[] = new byte[16];
        v[0] = hVal0;
        for (int i = 0; i < 128; i++) {
            if (getBit(x, i))
                for (int j = 0; j < z.length; j++)
                    z[j] ^= v[j];

            // The bit leaving position 127 stands for x^128, which is replaced by XORing 0xE1 into
            // byte 0.
            boolean b = getBit(v, 127);
            shiftRight(v);
            if (b)
                v[0] ^= REDUCTION;
        }

        return z;
    }

    /**
     * Bit 0 is the most significant bit of byte 0, matching GCM's bit order.
     */
    private static boolean getBit(byte in[], int index) {
        int npos = index / 8;
        int offset = index % 8;
        return ((in[npos] >>> 7 - offset) & 1) != 0;
    }

    /**
     * Shifts all 16 bytes right by one bit as one number, carrying each byte's low bit into the
     * next byte's high bit.
     */
    private static void shiftRight(byte b[]) {
        byte trailing = 0;
        for (int i = 0; i < b.length; i++) {
            byte nextTrailing = (byte) ((b[i] & 1) << 7);
            b[i] = (byte) ((b[i] & 255) >>> 1);
            b[i] |= trailing;
            trailing = nextTrailing;
        }

    }

    private static final String[] strings;

    static {
        // Fills a two-entry message table by XORing each literal's characters with keys that cycle
        // by position modulo 5, then builds reductionTable.
        String[] decoded = new String[2];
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
                        mask = 26;
                        break;

                    case 1:
                        mask = 4;
                        break;

                    case 2:
                        mask = 63;
                        break;

                    case 3:
                        mask = 89;
                        break;

                    default:
                        mask = 103;
                        break;
                }
                current[pos] = (char) (c ^ mask);
            }

            String value = (new String(work)).intern();
            int lastLength = k;
            switch (j) {
                case 0:
                    target[i] = value;
                    strings = decoded;
                    // reductionTable is built inside the static initializer, so it is ready before
                    // any instance can hash.
                    reductionTable = new byte[256][2];
                    for (int n = 0; n < 256; n++) {
                        byte seed[] = new byte[16];
                        seed[0] = (byte) n;
                        System.arraycopy(gfMultiply(seed, (byte) -31), 0,
                                reductionTable[n], 0, 2);
                    }

                    break;

                default:
                    target[i] = value;
                    target = decoded;
                    i = 1;
                    s = "";
                    j = 0;
                    continue;
            }
            break;
        } while (true);
    }

}
