package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/**
 * A class to produce a signature using the Digital Signature Algorithm (DSA).
 *
 **/
public class SHA1withDSA extends SignatureSpi {

    protected MessageDigest messageDigest;
    /** initial state */
    private static final int STATE_UNINITIALIZED = 0;
    /** state: signature holds a private key, ready to generate signatures */
    private static final int STATE_SIGN = 1;
    /** state: signature holds a public key, ready to verify signatures */
    private static final int STATE_VERIFY = 2;
    /** algorithm name of the MD algorithm to be used */
    protected static String digestAlgorithm;
    /**
     * Constructs a <tt>SHA1withDSA</tt> object using the default MessageDigest
     * algorithm from a fixed provider.
     *
     **/
    public SHA1withDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        messageDigest = MessageDigest.getInstance(digestAlgorithm, strings[9]);
    }

    /**
     * Constructs a DSA object using a supplied MessageDigest algorithm.
     * @param name the name of the MessageDigest algorithm to be used if the
     *	     MessageDigest algorithm should be different than the default
     *	     algorithm. The <tt>name</tt> is a standard Java Security name (such
     *	     as "SHA", "MD5", and so on).
     *
     * @exception NoSuchAlgorithmException if the MessageDigest algorithm is not
     *	    available in the provider
     * @exception NoSuchProviderException if the requested security provider is
     *	    not available in the environment.
     *
     **/
    protected SHA1withDSA (String name) throws NoSuchAlgorithmException, NoSuchProviderException {
        messageDigest = MessageDigest.getInstance(name, strings[9]);
    }
    /**
     * Parameters are not supported by this signature algorithm.
     *
     * @param param The parameter to be returned.
     *
     * @exception UnsupportedOperationException Always.
     *
     * @see #engineSetParameter(String param, Object value)
     **/
    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    /** DSA private value */
    private BigInteger privateValue;
    /** DSA public value */
    private BigInteger publicValue;
    /** DSA prime value */
    private BigInteger p;
    /** DSA order */
    private BigInteger q;
    /** DSA generator values */
    private BigInteger g;
    /** byte length of DSA order */
    private int qByteLength;
    /** DSA params object */
    private DSAParams params;
    /** current operating state variable */
    private int state = STATE_UNINITIALIZED;

    /**
     * Initializes this object for signing.
     *
     * @param privateKey the Private key of the identity whose signature is
     *      going to be generated.
     *
     * @exception InvalidKeyException if the key is not a DSA private key
     * or has no parameters.
     **/
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof DSAPrivateKey)) {
            throw new InvalidKeyException(strings[1] + privateKey);
        }

        state = STATE_SIGN;
        DSAPrivateKey dsaKey = (DSAPrivateKey) privateKey;
        privateValue = dsaKey.getX();
        params = dsaKey.getParams();
        if (params == null) {
            throw new InvalidKeyException(strings[2]);
        }

        p = params.getP();
        q = params.getQ();
        g = params.getG();
        qByteLength = new Double(Math.ceil(q.bitLength() / 8.0F)).intValue();

        messageDigest.reset();
    }

    /**
     * Initializes this object for verification.
     *
     * @param publicKey the Public key of the identity whose signature is
     *	    going to be verified.
     *
     * @exception InvalidKeyException if the key is not a DSA public key
     * or has no parameters.
     **/
    @Override
    protected void engineInitVerify (PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof DSAPublicKey)) {
            throw new InvalidKeyException(strings[10] + publicKey);
        }

        state = STATE_VERIFY;
        DSAPublicKey dsaKey = (DSAPublicKey) publicKey;
        publicValue = dsaKey.getY();
        params = dsaKey.getParams();
        if (params == null) {
            throw new InvalidKeyException(strings[2]);
        }

        p = params.getP();
        q = params.getQ();
        g = params.getG();
        qByteLength = new Double(Math.ceil(q.bitLength() / 8.0F)).intValue();

        messageDigest.reset();
    }

    /**
     * Parameters are not supported by this signature algorithm.
     *
     * @param param The name of the parameter to be set.
     * @param value The value the parameter is set to.
     *
     * @exception UnsupportedOperationException Always.
     *
     * @see #engineGetParameter(String param)
     **/
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    /**
     * Computes the modular inverse of a BigInteger.
     * @param a the value to invert
     * @param b the modulus
     * @return the inverse of <tt>a</tt> modulo <tt>b</tt>
     * <br><tt>(a * inverse(a, b)) % b == 1</tt>
     *
     **/
    private BigInteger modInverse (BigInteger a, BigInteger b) {
        BigInteger modulus = b;
        BigInteger u = BigInteger.ZERO;
        BigInteger v = BigInteger.ONE;
        BigInteger quotient;
        BigInteger scratch;
        int compareResult;

        do {
            quotient = b.divide(a);
            scratch = a;

            a = b.subtract(quotient.multiply(scratch));
            b = scratch;

            scratch = v;
            v = u.subtract(quotient.multiply(scratch));
            u = scratch;

            compareResult = a.compareTo(BigInteger.ZERO);
        } while (compareResult > 0);

        return u.mod(modulus);
    }

    /**
     * Returns the DSA signature.
     *
     * @return the DSA signature as a binary format.
     *
     * @exception SignatureException if the signature
     * operation fails.
     **/
    @Override
    protected byte[] engineSign() throws SignatureException {
        return (sign(new SecureRandom ()));
    }

    /**
     * Returns the DSA signature.
     *
     * @param random the random number source for the signature.
     *
     * @return the DSA signature as a binary format.
     *
     * @exception SignatureException if the signature
     * operation fails.
     **/
    protected byte[] sign(SecureRandom random) throws SignatureException {
        BigInteger r = null, s = null;
        byte[] digest;

        digest = messageDigest.digest();

        if ( qByteLength < digest.length ) {
            byte[] truncDigest = new byte[qByteLength];
            System.arraycopy(digest, 0, truncDigest, 0, truncDigest.length);
            digest = truncDigest;
        }

        { boolean notOkay = true;
            int attempt = 0;
            // pick a random value where 1 < randomNum < q
            do {
                int qbitLength = q.bitLength();
                BigInteger randomNum = new BigInteger(qbitLength, random);
                notOkay = (randomNum.compareTo(q) >= 0 || randomNum.compareTo(BigInteger.ONE) <= 0);
                if (!notOkay) {
                    BigInteger randomInverse = modInverse(randomNum, q);
                    BigInteger intermediateCalc = g.modPow(randomNum,p);
                    r = intermediateCalc.mod(q);
                    intermediateCalc = (new BigInteger(1, digest)).add(privateValue.multiply(r));
                    s = randomInverse.multiply(intermediateCalc);
                    s = s.mod(q);
                }
            } while (notOkay);
        }

        try {
            DerOutputStream out = new DerOutputStream(100);
            out.putInteger(r);
            out.putInteger(s);

            return (new DerValue(DerValue.tag_Sequence, out.toByteArray())).toByteArray();
        } catch (IOException ie) {
            throw new SignatureException(strings[0]);
        }
    }

    /**
     * Updates the data to be signed or verified
     * using the specified byte.
     *
     * @param inByte the byte to use for the update.
     **/
    @Override
    protected void engineUpdate(byte inByte) throws SignatureException {
        messageDigest.update(inByte);
    }

    /**
     * Updates the data to be signed or verified
     * using the specified array of bytes, starting
     * at the specified offset.
     *
     * @param inBytes the array of bytes to use for the update.
     * @param offset the byte offset to start from in the array of bytes.
     * @param length the number of bytes to use, starting at
     * offset.
     **/
    @Override
    protected void engineUpdate(byte[] inBytes, int offset, int length) throws SignatureException {
        messageDigest.update(inBytes, offset, length);
    }

    /**
     * Verifies the passed-in signature.
     *
     * @param sigBytes the signature bytes to be verified.
     *
     * @return true if the signature was verified, false
     * if not.
     *
     * @exception SignatureException if the passed in data
     * cannot be decoded as a signature.
     **/
    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        BigInteger r, s, w, u1, v, u2;
        byte[] digest = messageDigest.digest(); // the data is used up, whatever the outcome
        { DerValue[] sequence = null;
            try {
                DerInputStream signatureStream = new DerInputStream(sigBytes);
                sequence = signatureStream.getSequence(2);
                r = sequence[0].getInteger();
                s = sequence[1].getInteger();
            } catch (IOException ie) {
                throw new SignatureException(strings[3]+ie);
            }
        }

        int compareResult;

        compareResult = r.compareTo(BigInteger.ZERO);
        if (compareResult <= 0) {
            return (false);
        }

        compareResult = s.compareTo(BigInteger.ZERO);
        if (compareResult <= 0) {
            return (false);
        }

        compareResult = r.compareTo(q);
        if (compareResult >= 0) {
            return (false);
        }

        compareResult = s.compareTo(q);
        if (compareResult >= 0) {
            return (false);
        }

        if ( qByteLength < digest.length ) {
            byte[] truncDigest = new byte[qByteLength];
            System.arraycopy(digest, 0, truncDigest, 0, truncDigest.length);
            digest = truncDigest;
        }

        w = s.modInverse(q);

        u1 = ((new BigInteger(1, digest)).multiply(w));
        u1 = u1.mod(q);

        u2 = (r.multiply(w));
        u2 = u2.mod(q);

        v = g.modPow(u1, p).multiply(publicValue.modPow(u2, p)).mod(p).mod(q);

        return (v.compareTo(r) == 0);
    }


    /**
     * Returns a string representation of this Signature object and its
     * internal state.
     *
     * @return a string representation of the Digital Signature Standard
     * object.
     **/
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer(128);
        result.append(strings[5]);
        result.append(stateNames[state]);
        result.append(')');

        if (state == STATE_UNINITIALIZED) {
            return (result.toString());
        } else {
            // not invoking super.toString()
            result.append(strings[7]);
            result.append(strings[6]);
            result.append(p.toString(16));
            result.append(strings[7]);
            result.append(strings[4]);
            result.append(q.toString(16));
            result.append(strings[7]);
            result.append(strings[8]);
            result.append(g.toString(16));
            result.append("\n");

            return (result.toString());
        }
    }

    private static final String[] strings;

    private static final String[] stateNames;

    // Decodes the obfuscated string constants.
    static {
        {
            String[] s = new String[11];
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[0] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[1] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[2] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[3] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[4] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[5] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[6] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[7] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[8] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[9] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[10] = new String(chars).intern();
            }
            strings = s;
        }
        {
            char[] chars = "".toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 59;
            }
            for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
            }
            digestAlgorithm = new String(chars).intern();
        }
        {
            String[] s = new String[3];
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[0] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[1] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 59;
                }
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {93, 97, 110, 10, 59})[i % 5];
                }
                s[2] = new String(chars).intern();
            }
            stateNames = s;
        }
    }
}
