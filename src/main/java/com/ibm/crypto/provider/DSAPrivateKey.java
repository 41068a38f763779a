package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

// [***************************************************************************]
//   Class:         DSAPrivateKey
//   Description:   DSA private key held in PKCS #8 PrivateKeyInfo form,
//                  with the DSA parameters kept in the algorithm id.
//
// [***************************************************************************]

final class DSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.DSAPrivateKey, Serializable
{
    static final long serialVersionUID = 6681063074876594473L;

    private BigInteger x; // g^x is the public key

    private static final String errorPrefix;

    static {
        char[] cs = "".toCharArray();
        for (int i = 0, l = cs.length; i < l; ++i)
            cs[i] ^= (i % 5 == 0) ? 0x6b : ((i % 5 == 1) ? 0x6a : ((i % 5 == 2) ? 0x72 : ((i % 5 == 3) ? 0x2a : 0x0a)));
        errorPrefix = new String(cs).intern();
    }

    // [***************************************************************************
    //  Method:        public DSAPrivateKey ( x, p, q, g )
    //  Description:   Constructs a DSA private key using the key bits and DSA
    //                 parameters, which are encoded in the key information.
    //  Parameters:    - BigInteger x:    The DSA private key (g^x is the
    //                                    public key).
    //                 - BigInteger p,q,g: The DSA parameters.
    //  Returns:       Nothing.
    // ***************************************************************************]

    public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException
    {
        this.x = x;
        algid = new AlgIdDSA(p, q, g);
        try {
            key = new DerValue(DerValue.tag_Integer, x.toByteArray()).toByteArray();
            encode();
        } catch (IOException ioex) {
            throw new InvalidKeyException(errorPrefix + ioex.getMessage());
        }
    }

    // [***************************************************************************
    //  Method:        public DSAPrivateKey ( byte[] )
    //  Description:   Parse a DSA private key from byte array.
    //  Parameters:    - byte[]: The encoded key and parameters.
    //  Returns:       Nothing.
    // ***************************************************************************]

    public DSAPrivateKey(byte[] keyBytes) throws InvalidKeyException
    {
        try {
            decode(keyBytes);
        } catch (IOException ioex) {
            throw new InvalidKeyException(ioex.getMessage());
        }
    }

    // [***************************************************************************
    //  Method:        getParams
    //  Description:   Get the DSA Parameters for this particular DSA
    //                 private key.  These are the "p", "q", and "g" values.
    //  Returns:       java.security.interfaces.DSAParams
    // ***************************************************************************]

    public DSAParams getParams()
    {
        try {
            if (algid instanceof DSAParams)
                return (DSAParams) algid;
            else {
                AlgorithmParameters algParams = algid.getAlgParameters();
                if (algParams == null)
                    return null;
                else
                    return algParams.getParameterSpec(DSAParameterSpec.class);
            }
        } catch (InvalidParameterSpecException ex) {
            return null;
        }
    }

    // [***************************************************************************
    //  Method:        getX
    //  Description:   Get the secret value of the key.
    //  Returns:       BigInteger
    // ***************************************************************************]

    public BigInteger getX()
    {
        return x;
    }

    // [***************************************************************************
    //  Method:        parseKeyBits
    //  Description:   Parses the key bits from the key field of the existing key.
    //  Returns:       Nothing
    // ***************************************************************************]

    protected void parseKeyBits() throws IOException {
        DerInputStream in = new DerInputStream(key);
        try {
            x = in.getInteger();
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
    }
}
