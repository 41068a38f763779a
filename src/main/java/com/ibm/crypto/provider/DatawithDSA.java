package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;

// [***************************************************************************
// DatawithDSA()
//
// Class for signing and verifying already computed data (at most the first
// 20 bytes are used) with DSA.   Implemented as a SignatureSpi through JCA.
//
// ***************************************************************************]

public class DatawithDSA extends SignatureSpi {

    // mode is one of the following

    private static final int MODE_NONE = 0;

    private static final int MODE_SIGN = 1;

    private static final int MODE_VERIFY = 2;

    private int mode = MODE_NONE;

    // The key values and DSA parameters

    private BigInteger publicY;

    private BigInteger privateX;

    private BigInteger prime;

    private BigInteger subprime;

    private BigInteger generator;

    private DSAParams params;

    // Buffer input data until last-moment
    // regardless of mode

    private static final int BUFFER_SIZE = 256;

    private int bufferLength = 0;

    private byte[] buffer = new byte[BUFFER_SIZE];

    private static final String[] modeNames;

    private static final String[] messages;

    static {
        String[] tmp = new String[10];
        String[] msgs = null;
        int k = 0;
        String[] s = tmp;
        int i = -1;
        while (true) {
            String temp = "";
            String str = decodeString(stringToChars(temp));
            switch (i) {
            case 0:
                s[k] = str;
                s = tmp;
                k = 2;
                i = 1;
                continue;
            case 1:
                s[k] = str;
                s = tmp;
                k = 3;
                i = 2;
                continue;
            case 2:
                s[k] = str;
                s = tmp;
                k = 4;
                i = 3;
                continue;
            case 3:
                s[k] = str;
                s = tmp;
                k = 5;
                i = 4;
                continue;
            case 4:
                s[k] = str;
                s = tmp;
                k = 6;
                i = 5;
                continue;
            case 5:
                s[k] = str;
                s = tmp;
                k = 7;
                i = 6;
                continue;
            case 6:
                s[k] = str;
                s = tmp;
                k = 8;
                i = 7;
                continue;
            case 7:
                s[k] = str;
                s = tmp;
                k = 9;
                i = 8;
                continue;
            case 8:
                s[k] = str;
                msgs = tmp;
                tmp = new String[3];
                s = tmp;
                k = 0;
                i = 9;
                continue;
            case 9:
                s[k] = str;
                s = tmp;
                k = 1;
                i = 10;
                continue;
            case 10:
                s[k] = str;
                s = tmp;
                k = 2;
                i = 11;
                continue;
            case 11:
                s[k] = str;
                modeNames = tmp;
                break;
            default:
                s[k] = str;
                s = tmp;
                k = 1;
                i = 0;
                continue;
            }
            break;
        }
        messages = msgs;
    }

    // [***************************************************************************
    //  Method:        engineGetParameter
    //  Description:   Not supported.
    //  Parameters:    String: name of parameter.
    //  Returns:       Never returns; always throws UnsupportedOperationException.
    // ***************************************************************************]

    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    // [***************************************************************************
    //  Method:        engineInitSign
    //  Description:
    //  Parameters:    PrivateKey:  key with which signature will be created.
    //  Returns:       No returns
    // ***************************************************************************]

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
    {
        if (!(privateKey instanceof java.security.interfaces.DSAPrivateKey)) {
            throw new InvalidKeyException(messages[3] + privateKey);
        }
        mode = MODE_SIGN;
        java.security.interfaces.DSAPrivateKey dsaPrivateKey = (java.security.interfaces.DSAPrivateKey) privateKey;
        this.privateX = dsaPrivateKey.getX();
        this.params = dsaPrivateKey.getParams();
        if (this.params == null) {
            throw new InvalidKeyException(messages[0]);
        }
        this.prime = this.params.getP();
        this.subprime = this.params.getQ();
        this.generator = this.params.getG();
        bufferLength = 0;
    }

    // [***************************************************************************
    //  Method:        engineInitVerify
    //  Description:
    //  Parameters:    PublicKey:  key passed in used for BigInteger math.
    //  Returns:       No returns
    // ***************************************************************************]

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        if (!(publicKey instanceof java.security.interfaces.DSAPublicKey)) {
            throw new InvalidKeyException(messages[1] + publicKey);
        }
        mode = MODE_VERIFY;
        java.security.interfaces.DSAPublicKey dsaPublicKey = (java.security.interfaces.DSAPublicKey) publicKey;
        this.publicY = dsaPublicKey.getY();
        this.params = dsaPublicKey.getParams();
        if (this.params == null) {
            throw new InvalidKeyException(messages[0]);
        }
        this.prime = this.params.getP();
        this.subprime = this.params.getQ();
        this.generator = this.params.getG();
        this.bufferLength = 0;
    }

    // [***************************************************************************
    //  Method:        engineSetParameter
    //  Description:   Not supported.
    //  Parameters:    String Name of parameter to set, Object its value.
    //  Returns:       Never returns; always throws UnsupportedOperationException.
    // ***************************************************************************]

    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    // [***************************************************************************
    //  Method:        modInverse
    //  Description:   Finds the multiplicative inverse of n mod m (i.e. n * n^-1
    //                 = 1 (mod m)) using the Extended Euclidean Algorithm.
    //  Parameters:    - BigInteger n: the number to find the inverse of,
    //                 - BigInteger m: the modulus.
    //  Returns:       The inverse of n mod m.
    // ***************************************************************************]

    private BigInteger modInverse(BigInteger n, BigInteger m) {
        BigInteger x = BigInteger.ONE;
        BigInteger y = BigInteger.ZERO;

        BigInteger rn = m;
        BigInteger rm = n;

        do {
            BigInteger quotient = rn.divide(rm);
            BigInteger oldrm = rm;
            rm = rn.subtract(quotient.multiply(oldrm));
            rn = oldrm;
            BigInteger oldx = x;
            BigInteger oldy = y;
            x = oldy.subtract(quotient.multiply(oldx));
            y = oldx;
        } while (rm.compareTo(BigInteger.ZERO) > 0);
        // Now rn = gcd(n, m) and y is the coefficient of n
        return y.mod(m);
    }

    // [***************************************************************************
    //  Method:        engineSign
    //  Description:   Signs the buffered data (at most its first 20 bytes) with
    //                 the private key, producing r and s.
    //  Returns:       Byte: array containing the DER sequence of r and s.
    // ***************************************************************************]

    protected byte[] engineSign() throws SignatureException
    {
        byte[] hash = null;
        if (bufferLength >= 20) {
            hash = new byte[20];
            System.arraycopy(buffer, 0, hash, 0, 20);
        } else {
            hash = new byte[bufferLength];
            System.arraycopy(buffer, 0, hash, 0, bufferLength);
        }
        bufferLength = 0;

        // Pick k, a random number between 1 and q
        SecureRandom random = new SecureRandom();

        BigInteger k;
        // r = g^k
        BigInteger r;
        // s = k^-1 * (hash(m) + x * r)
        BigInteger s;

        for (;;) {
            int bitLength = subprime.bitLength();
            k = new BigInteger(bitLength, random);
            if (k.compareTo(subprime) < 0 && k.compareTo(BigInteger.ONE) > 0) {
                break;
            }
        }

        // k^-1 mod q
        BigInteger kInverse = modInverse(k, subprime);
        // r = g^k mod p mod q
        BigInteger g_k = generator.modPow(k, prime);
        r = g_k.mod(subprime);

        s = new BigInteger(1, hash).add(privateX.multiply(r)).multiply(kInverse).mod(subprime);

        try {
            DerOutputStream out = new DerOutputStream(100);
            out.putInteger(r);
            out.putInteger(s);
            DerValue result_seq = new DerValue(DerValue.tag_Sequence, out.toByteArray());

            return result_seq.toByteArray();
        } catch (IOException ioex) {
            throw new SignatureException(messages[2]);
        }
    }

    // [***************************************************************************
    //  Method:        engineUpdate
    //  Description:   Appends one byte to the buffer, growing it when needed.
    //  Parameters:    byte to append.
    //  Returns:       No returns
    // ***************************************************************************]

    protected void engineUpdate(byte b) throws SignatureException
    {
        if (buffer.length <= bufferLength + 1) {
            byte[] newBuffer = new byte[bufferLength + BUFFER_SIZE];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
            buffer = newBuffer;
        }
        buffer[bufferLength] = b;
        bufferLength++;
    }

    // [***************************************************************************
    //  Method:        engineUpdate
    //  Description:   Appends a range of bytes to the buffer, growing it when needed.
    //  Parameters:    byte array, buffer start, buffer length.
    //  Returns:       No returns
    // ***************************************************************************]

    protected void engineUpdate(byte[] b, int offset, int length) throws SignatureException
    {
        if (buffer.length <= bufferLength + length) {
            byte[] newBuffer = new byte[bufferLength + length + BUFFER_SIZE];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
            buffer = newBuffer;
        }
        System.arraycopy(b, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    // [***************************************************************************
    //  Method:        engineVerify
    //  Description:   Verifies a signature against the buffered data.
    //  Parameters:    Byte: array with the DER encoded signature.
    //  Returns:       Boolean:  True if verified false if not able to verify.
    //  Method:        Decode the byte stream into r & s
    //                 Check for error in r and s encoding
    //                 Begin verification.
    // ***************************************************************************]

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
        int dataLength = bufferLength;
        bufferLength = 0; // the buffered data is used up, whatever the outcome
        BigInteger r;
        BigInteger s;
        try {
            DerInputStream sigin = new DerInputStream(sigBytes);
            DerValue[] inseq = sigin.getSequence(2);
            r = inseq[0].getInteger();
            s = inseq[1].getInteger();
        } catch (IOException ioex) {
            throw new SignatureException(messages[9] + ioex);
        }

        // r and s need to be within 0 < r or s < q

        if (r.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (s.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (r.compareTo(subprime) >= 0)
            return false;
        if (s.compareTo(subprime) >= 0)
            return false;

        byte[] hash = null;
        if (dataLength >= 20) {
            hash = new byte[20];
            System.arraycopy(buffer, 0, hash, 0, 20);
        } else if (dataLength == 0) { // must hash something
            return false;
        } else {
            hash = new byte[dataLength];
            System.arraycopy(buffer, 0, hash, 0, dataLength);
        }

        BigInteger M = new BigInteger(1, hash);

        // w = s^-1 mod q
        BigInteger w = s.modInverse(subprime);

        // u1 = Mw mod q
        BigInteger u1 = M.multiply(w).mod(subprime);

        // u2 = rw mod q
        BigInteger u2 = r.multiply(w).mod(subprime);

        // v = ((g^u1 * y^u2) mod p) mod q
        BigInteger g_u1 = generator.modPow(u1, prime);
        BigInteger y_u2 = publicY.modPow(u2, prime);

        BigInteger v = g_u1.multiply(y_u2).mod(prime).mod(subprime);

        return (v.compareTo(r) == 0);
    }

    public String toString() {
        StringBuffer returnedString = new StringBuffer(128);
        returnedString.append(messages[8]);
        returnedString.append(modeNames[mode]);
        returnedString.append(')');

        if (mode == MODE_NONE) {
            return returnedString.toString();
        }
        returnedString.append(messages[6]);

        returnedString.append(messages[5]);
        returnedString.append(this.prime.toString(16));
        returnedString.append(messages[6]);
        returnedString.append(messages[4]);
        returnedString.append(this.subprime.toString(16));
        returnedString.append(messages[6]);
        returnedString.append(messages[7]);
        returnedString.append(this.generator.toString(16));
        returnedString.append("\n"); //NON-NLS //$NON-NLS-1$

        return returnedString.toString();
    }

    // [***************************************************************************
    // Empty constructor for Signature.getInstance call.
    // ***************************************************************************]

    public DatawithDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
    }

    private static char[] stringToChars(String str) {
        char[] cc = str.toCharArray();
        if (cc.length < 2)
            cc[0] ^= 0x34;
        return cc;
    }

    private static String decodeString(char[] cc) {
        for (int i = 0, l = cc.length; i < l; ++i)
            cc[i] ^= (i % 5 == 0) ? 0x4b : ((i % 5 == 1) ? 0x2d : ((i % 5 == 2) ? 0x39 : ((i % 5 == 3) ? 0x2c : 0x34)));
        return new String(cc).intern();
    }
}
