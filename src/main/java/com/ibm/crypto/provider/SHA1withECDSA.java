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
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * A class to produce a signature using the SHA-1/ECDSA.
 *
 */
public class SHA1withECDSA extends SignatureSpi {
    /** initial state */
    private final static int STATE_UNINITIALIZED = 0;
    /** state: signature holds a private key, ready to generate signatures */
    private final static int STATE_SIGN = 1;
    /** state: signature holds a public key, ready to verify signatures */
    private final static int STATE_VERIFY = 2;
    /** current operating state variable */
    private int state = STATE_UNINITIALIZED;
    /** message digest used */
    private MessageDigest messageDigest = MessageDigest.getInstance(strings[4], strings[5]);
    /** Elliptic Curve Domain Parameters */
    private ECParameterSpec params;
    /** Elliptic Curve Domain Curve */
    private EllipticCurve curve;
    /** Elliptic Curve Domain Curve Generator */
    private ECPoint generator;
    /** Elliptic Curve Domain Curve Order */
    private BigInteger order;
    /** Elliptic Curve Domain Curve Cofactor */
    private int cofactor;
    /** the bit length of the field value */
    private int fieldSize;
    /** Key value for signing operations */
    private BigInteger privateScalar;
    /** Key value for verification operations */
    private ECPoint publicPoint;
    /** Fixed nonce set through engineSetParameter, used instead of a random one for the next signature */
    private BigInteger fixedNonce;

    /**
     * Constructs a <tt>SHA1withECDSA</tt> object using the MessageDigest
     * algorithm from a fixed provider.
     *
     **/
    public SHA1withECDSA () throws NoSuchAlgorithmException, NoSuchProviderException {

    }

    /**
     * Parameters cannot be read from this signature algorithm.
     *
     * @param param The parameter to be returned.
     *
     * @exception UnsupportedOperationException Always.
     *
     * @see #engineSetParameter(String param, Object value)
     **/
    @Override
    protected Object engineGetParameter(String param)
                         throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    /**
     * Initializes this object for signing.
     *
     * @param privateKey the Private key of the identity whose signature is
     *	    going to be generated.
     *
     * @exception InvalidKeyException if the key is not an EC private key
     * or has no parameters.
     **/
    @Override
    protected void engineInitSign(PrivateKey privateKey)
         throws InvalidKeyException {
        if (!(privateKey instanceof ECPrivateKey)) {
            throw new InvalidKeyException(strings[1] + privateKey);
        }

        state = STATE_SIGN;
        ECPrivateKey ECKey = (ECPrivateKey) privateKey;
        privateScalar = ECKey.getS();
        params = ECKey.getParams();
        if (params == null) {
            throw new InvalidKeyException(strings[0]);
        }
        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        messageDigest.reset();
    }

    /**
     * Initializes this object for verification.
     *
     * @param publicKey the Public key of the identity whose signature is
     *	    going to be verified.
     *
     * @exception InvalidKeyException if the key is not an EC public key
     * or has no parameters.
     **/
    @Override
    protected void engineInitVerify (PublicKey publicKey)
         throws InvalidKeyException {
        if (!(publicKey instanceof ECPublicKey)) {
            throw new InvalidKeyException(strings[6] + publicKey);
        }

        state = STATE_VERIFY;
        ECPublicKey ECKey = (ECPublicKey) publicKey;
        publicPoint = ECKey.getW();
        params = ECKey.getParams();
        if (params == null) {
            throw new InvalidKeyException(strings[0]);
        }
        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        messageDigest.reset();
    }

    /**
     * Sets a fixed nonce for signing. With an empty parameter name, a null
     * value clears the fixed nonce and a String value is parsed as a decimal
     * integer and used as the nonce of the next signature only.
     *
     * @param param The name of the parameter to be set.
     * @param value The value the parameter is set to.
     *
     * @exception UnsupportedOperationException for any other parameter or
     *  value, or if the value cannot be parsed.
     *
     * @see #engineGetParameter(String param)
     **/
    @Override
    protected void engineSetParameter(String param, Object value)
                         throws InvalidParameterException {
        if ("".equals(param)) {
            if (value == null) {
                fixedNonce = null;
                return;
            } else if (value instanceof String) {
                try {
                    fixedNonce = new BigInteger((String) value);
                    return;
                } catch (Exception e) {
                    throw new UnsupportedOperationException(e);
                }
            }
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the ECDSA signature.
     *
     * @return the ECDSA signature as a binary format.
     *
     * @exception SignatureException if the signature
     * operation fails.
     **/
    @Override
    protected byte[] engineSign() throws SignatureException {
        return (sign(new SecureRandom()));
    }


    /**
     * Returns the ECDSA signature.
     *
     * @param random the random number source for the signature.
     *
     * @return the ECDSA signature as a binary format.
     *
     * @exception SignatureException if the signature
     * operation fails.
     **/

    protected byte[] sign(SecureRandom random)
        throws SignatureException {

        byte[] digest = messageDigest.digest();
        BigInteger nonce;
        if (fixedNonce == null) {
            // select a random nonce where 1 < nonce < order.
            do {
                nonce = new BigInteger(fieldSize, random);
            } while (!(nonce.compareTo(order) < 0 && nonce.compareTo(BigInteger.ONE) > 0));
        } else {
            nonce = fixedNonce;
            fixedNonce = null;
            if (nonce.signum() <= 0 || nonce.compareTo(order) >= 0) {
                throw new SignatureException("nonce out of range");
            }
        }
        // Compute: r = x(nonce*G) mod order
        BigInteger r = (ECUtils.scalarMultiply(nonce, generator, curve)).getAffineX().mod(order);
        // Compute: s = nonce^-1 * (e + privateScalar*r) mod order
        BigInteger s;
        if ((digest.length << 3) > fieldSize && fieldSize != 128 && fieldSize != 112) {
            int length = (fieldSize + 7) >> 3;
            byte [] dig = new byte [length];                            // Truncate if the digest is longer than the field
            System.arraycopy( digest,0, dig,0, length );

            BigInteger e = new BigInteger(1, dig).shiftRight((length << 3) - fieldSize); // keep its leftmost fieldSize bits, as verification does
            s = (modInverse( nonce, order )).multiply((e.add(privateScalar.multiply (r)))).mod(order);
        } else {
            BigInteger e = new BigInteger(1, digest);                   // Take the whole digest otherwise
            s = (modInverse( nonce, order )).multiply((e.add(privateScalar.multiply (r)))).mod(order);
        }

        try {
            DerOutputStream out = new DerOutputStream(100);
            out.putInteger(r);
            out.putInteger(s);
            return (new DerValue(DerValue.tag_Sequence, out.toByteArray())).toByteArray();
         } catch (IOException ie) {
            throw new SignatureException(strings[3]);
         }
    }

    private BigInteger modInverse( BigInteger a, BigInteger p ) {
     BigInteger u1, u3;
     BigInteger q;
     BigInteger modulus = p;

             u1 = BigInteger.ZERO;
             u3 = BigInteger.ONE;
             do{
                      q = p.divide(a);
                      BigInteger t3 = a;
                      a = p.subtract( q.multiply(a) );
                      p = t3;
                      BigInteger t = u3;
                      u3 = u1.subtract( q.multiply(u3) );
                      u1 = t;

              }while( a.compareTo( BigInteger.ZERO ) > 0 );

      return u1.mod( modulus );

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
    protected void engineUpdate(byte[] inBytes, int offset, int length)
           throws SignatureException {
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
    protected boolean engineVerify(byte[] sigBytes)
          throws SignatureException {
        BigInteger r, s;
        DerValue[] sequence = null;
        byte[] digest = messageDigest.digest();
        try {
            DerInputStream signatureStream = new DerInputStream(sigBytes);
            sequence = signatureStream.getSequence(2);
            if (sequence.length < 2) {
                throw new IOException("not two integers");
            }
            r = sequence[0].getInteger ();
            s = sequence[1].getInteger ();
        } catch (IOException ie) {
            throw new SignatureException(strings[2]+ie);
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

         compareResult = r.compareTo(order);
         if (compareResult >= 0) {
            return (false);
         }

         compareResult = s.compareTo(order);
         if (compareResult >= 0) {
            return (false);
         }

        BigInteger v;

        //  Compute: u1 = hash*s^-1 (mod n)
        //  Compute: u2 = r*s^-1 (mod n)
        //  Compute: v = x(u1*G + u2*pubKey) (mod n)

        BigInteger e = new BigInteger(1, digest);

        if ((digest.length << 3) > fieldSize && fieldSize != 128 && fieldSize != 112) {
            e = e.shiftRight((digest.length << 3 )-fieldSize);

        }
        BigInteger u1 = (modInverse( s, order )).multiply( e).mod( order );
        BigInteger u2 = (modInverse( s, order )).multiply(r).mod(order);

        v = (ECUtils.add(ECUtils.scalarMultiply(u1, generator, curve),ECUtils.scalarMultiply(u2, publicPoint, curve),curve)).getAffineX().mod(order);        // reduce mod order

        return (v.compareTo(r) == 0);
    }

    private final static String[] strings;

    // Decodes the obfuscated string constants.
    static {
        {
            String[] s = new String[7];
            {
                char[] chars = "".toCharArray();
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {91, 113, 33, 113, 8})[i % 5];
                }
                s[0] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {91, 113, 33, 113, 8})[i % 5];
                }
                s[1] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {91, 113, 33, 113, 8})[i % 5];
                }
                s[2] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {91, 113, 33, 113, 8})[i % 5];
                }
                s[3] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {91, 113, 33, 113, 8})[i % 5];
                }
                s[4] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {91, 113, 33, 113, 8})[i % 5];
                }
                s[5] = new String(chars).intern();
            }
            {
                char[] chars = "".toCharArray();
                for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
                    chars[i] ^= (new int[] {91, 113, 33, 113, 8})[i % 5];
                }
                s[6] = new String(chars).intern();
            }
            strings = s;
        }

     }
}
