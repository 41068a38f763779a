/*
 * Performs raw, unpadded RSA modular exponentiation on byte arrays for public and private keys.
 * Each operation converts the input with bytesToValue, which rejects values not below the modulus,
 * then exponentiates and pads the result with toFixedBytes to the modulus byte length. Private-key
 * operations multiply the input by a blinding factor and the result by its unblinding counterpart.
 * The factor pairs come from BlindingEntry objects kept in a WeakHashMap keyed by modulus, and
 * every access to that map locks on it. Keys with CRT parameters take the crtRsa path, and other
 * private keys take a single full-exponent modPow.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.BadPaddingException;

public final class RSACore
{

    /**
     * Shared across threads and keys. Weak keys let an entry go once its modulus BigInteger is no
     * longer referenced elsewhere.
     */
    private static final Map<BigInteger, BlindingEntry> blindingCache = new WeakHashMap<BigInteger, BlindingEntry>();

    private RSACore()
    {
    }

    public static int getByteLength(BigInteger b)
    {
        // Rounds bits up to whole bytes: a 2048-bit modulus gives (2048+7)>>3 = 256, and a
        // 2049-bit one gives 257.
        int n = b.bitLength();
        return n + 7 >> 3;
    }

    public static int getByteLength(RSAKey key)
    {
        return getByteLength(key.getModulus());
    }

    public static byte[] convert(byte a[], int ofs, int len)
    {
        byte t[];
        // When the range covers the whole array, the caller's array itself is returned rather than
        // a copy, so later writes to either affect both.
        if(ofs == 0 && len == a.length)
            t = a;
        else
        {
            t = new byte[len];
            System.arraycopy(a, ofs, t, 0, len);
        }
        return t;
    }

    public static byte[] rsa(byte msg[], java.security.interfaces.RSAPublicKey key)
        throws BadPaddingException
    {
        return rawModPow(msg, key.getModulus(), key.getPublicExponent());
    }

    @Deprecated
    public static byte[] rsa(byte msg[], java.security.interfaces.RSAPrivateKey key)
        throws BadPaddingException
    {
        // Defaults doBlinding to true, which in crtRsa turns on the result check.
        return rsa(msg, key, true);
    }

    public static byte[] rsa(byte msg[], java.security.interfaces.RSAPrivateKey key, boolean doBlinding)
        throws BadPaddingException
    {
        // Keys without CRT parameters go to rawBlindedModPow, which does not take doBlinding.
        if(key instanceof java.security.interfaces.RSAPrivateCrtKey)
            return crtRsa(msg, (java.security.interfaces.RSAPrivateCrtKey)key, doBlinding);
        else
            return rawBlindedModPow(msg, key.getModulus(), key.getPrivateExponent());
    }

    private static byte[] rawModPow(byte msg[], BigInteger n, BigInteger exp)
        throws BadPaddingException
    {
        BigInteger m = bytesToValue(msg, n);
        BigInteger r = m.modPow(exp, n);
        return toFixedBytes(r, getByteLength(n));
    }

    private static byte[] rawBlindedModPow(byte msg[], BigInteger n, BigInteger exp)
        throws BadPaddingException
    {
        BigInteger m = bytesToValue(msg, n);
        // No public exponent is available on this path, so null is passed for e.
        BlindingFactors factors = getBlinding(null, exp, n);
        m = m.multiply(factors.blindingFactor).mod(n);
        m = m.modPow(exp, n);
        m = m.multiply(factors.unblindingFactor).mod(n);
        return toFixedBytes(m, getByteLength(n));
    }

    private static byte[] crtRsa(byte msg[], java.security.interfaces.RSAPrivateCrtKey key, boolean doBlinding)
        throws BadPaddingException
    {
        BigInteger n = key.getModulus();
        BigInteger m = bytesToValue(msg, n);
        BigInteger p = key.getPrimeP();
        BigInteger q = key.getPrimeQ();
        BigInteger pe = key.getPrimeExponentP();
        BigInteger qe = key.getPrimeExponentQ();
        BigInteger c = key.getCrtCoefficient();
        BigInteger e = key.getPublicExponent();
        // Blinding factors are applied on this path whatever doBlinding is; the flag only controls
        // the verification below.
        BlindingFactors factors = getBlinding(e, key.getPrivateExponent(), n);
        BigInteger mb = m.multiply(factors.blindingFactor).mod(n);
        BigInteger mp = mb.modPow(pe, p);
        BigInteger mq = mb.modPow(qe, q);
        // This is CRT recombination: h = (mp - mq) * c mod p, then r = h * q + mq gives mb^d mod
        // n. When the difference is negative, p is added once, and BigInteger.mod then yields mu
        // in [0, p).
        BigInteger h = mp.subtract(mq);
        if(h.signum() < 0)
            h = h.add(p);
        BigInteger mu = h.multiply(c).mod(p);
        BigInteger r = mu.multiply(q).add(mq);
        r = r.multiply(factors.unblindingFactor).mod(n);
        if(doBlinding)
        {
            // Raising the result to the public exponent must reproduce the original input m. A
            // mismatch throws BadPaddingException, so no unverified result is returned.
            BigInteger check = r.modPow(e, n);
            if(!m.equals(check))
                throw new BadPaddingException(strings[1]);
        }
        return toFixedBytes(r, getByteLength(n));
    }

    private static BigInteger bytesToValue(byte a[], BigInteger n)
        throws BadPaddingException
    {
        // Signum 1 reads the bytes as an unsigned big-endian number, so a leading 0xFF byte still
        // gives a positive value.
        BigInteger m = new BigInteger(1, a);
        if(m.compareTo(n) >= 0)
            throw new BadPaddingException(strings[0]);
        else
            return m;
    }

    private static byte[] toFixedBytes(BigInteger i, int size)
    {
        // toByteArray gives the minimal two's-complement form, which can be one sign byte longer
        // than size or shorter than it.
        byte enc[] = i.toByteArray();
        int n = enc.length;
        if(n == size)
            return enc;
        // With size 4, the value 0x80000000 encodes as the five bytes 00 80 00 00 00, so the
        // leading zero is dropped. The intermediate array is zero-filled after copying.
        if(n == size + 1 && enc[0] == 0)
        {
            byte newEnc[] = new byte[size];
            System.arraycopy(enc, 1, newEnc, 0, size);
            Arrays.fill(enc, (byte)0);
            return newEnc;
        }
        assert n < size;
        // With size 4, the value 1 encodes as one byte and is copied to the end of a zeroed array,
        // giving 00 00 00 01.
        byte fixedEnc[] = new byte[size];
        System.arraycopy(enc, 0, fixedEnc, size - n, n);
        Arrays.fill(enc, (byte)0);
        return fixedEnc;
    }

    private static BlindingFactors getBlinding(BigInteger e, BigInteger d, BigInteger n)
    {
        BlindingEntry entry = null;
        synchronized (blindingCache)
        {
            // Lookup and insert happen in separate locked sections, so two threads may both build
            // an entry. Only the first one stored is cached, and the other thread still uses its
            // own.
            entry = blindingCache.get(n);
        }
        if(entry == null)
        {
            entry = new BlindingEntry(e, d, n);
            synchronized (blindingCache)
            {
                BlindingEntry old = blindingCache.get(n);
                if(old == null)
                    blindingCache.put(n, entry);
            }
        }
        BlindingFactors factors = entry.getFactors(e, d, n);
        // A null from getFactors leads to a fresh entry, which replaces the cached one only if a
        // cached one still exists. The fresh entry is used for this call either way.
        if(factors == null)
        {
            BlindingEntry newEntry = new BlindingEntry(e, d, n);
            synchronized (blindingCache)
            {
                BlindingEntry old = blindingCache.get(n);
                if(old != null)
                    blindingCache.put(n, newEntry);
            }
            entry = newEntry;
            factors = entry.getFactors(e, d, n);
        }
        return factors;
    }

    /**
     * Messages for the two BadPaddingException cases, decoded once at class load.
     */
    private static final String strings[];

    // XOR-decodes the masked string table.
    static 
    {
        String encoded[] = { "", "" };
        strings = new String[encoded.length];
        for(int index = 0; index < encoded.length; index++)
        {
            char chars[] = encoded[index].toCharArray();
            // Each character is XORed with one of five masks, chosen by its position mod 5.
            for(int pos = 0; pos < chars.length; pos++)
                switch(pos % 5)
                {
                case 0:
                    chars[pos] ^= 0x4b;
                    break;

                case 1:
                    chars[pos] ^= 0x3a;
                    break;

                case 2:
                    chars[pos] ^= 0x17;
                    break;

                case 3:
                    chars[pos] ^= 0x67;
                    break;

                default:
                    chars[pos] ^= 0x58;
                    break;
                }
            strings[index] = (new String(chars)).intern();
        }
    }
}
