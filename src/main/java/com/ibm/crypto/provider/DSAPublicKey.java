package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

// [***************************************************************************]
//  Class:         DSAPublicKey
//  Description:   DSA public key held in X.509 form, with the DSA
//                 parameters kept in the algorithm id.
//
// [***************************************************************************]

final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable

{
    static final long serialVersionUID = -2034453286688059956L;

    private BigInteger y;

    private static final String[] messages;

    static {
        String[] tmp = new String[3];
        int k = 0;
        String[] s = tmp;
        int i = -1;
        while (true) {
            String temp = "";
            char[] tcs = temp.toCharArray();
            for (int i1 = 0, l = tcs.length; i1 < l; ++i1)
                tcs[i1] ^= (i1 % 5 == 0) ? 0x6d : ((i1 % 5 == 1) ? 0x76 : ((i1 % 5 == 2) ? 0x71 : ((i1 % 5 == 3) ? 0x0e : 0x7a)));
            String str = new String(tcs).intern();
            switch (i) {
            case 0:
                s[k] = str;
                s = tmp;
                k = 2;
                i = 1;
                continue;
            case 1:
                s[k] = str;
                messages = tmp;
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
    }

    // [***************************************************************************
    //  Method:        DSAPublicKey ( y, p, q, g )
    //  Description:   Constructs a DSA public key.
    //  Parameters:    - BigInteger y:    The key bits, g^x.
    //                 -            p,q,g: The DSA parameters.
    //  Returns:       Nothing.
    // ***************************************************************************]

    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException
    {
        this.y = y;
        algid = new AlgIdDSA(p, q, g);
        try {
            key = new DerValue(DerValue.tag_Integer, y.toByteArray()).toByteArray();
            encode();
        } catch (IOException ioex) {
            throw new InvalidKeyException(messages[0] + ioex.getMessage());
        }
    }

    // [***************************************************************************
    //  Method:        DSAPublicKey(byte[] )
    //  Description:   Constructs a DSA public key from byte stream.
    //  Parameters:    - byte[]:          The encoded key.
    //  Returns:       Nothing.
    // ***************************************************************************]

    public DSAPublicKey(byte[] encodedKey) throws InvalidKeyException
    {
        decode(encodedKey);
    }

    // [***************************************************************************
    //  Method:        getY
    //  Description:   Get the key bits for the key.
    //  Returns:       BigInteger
    // ***************************************************************************]

    public BigInteger getY()
    {
        return y;
    }

    // [***************************************************************************
    //  Method:        getParams
    //  Description:   Get the DSA Parameters for this particular DSA
    //                 public key.  These are the "p", "q", and "g" values.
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
    //  Method:        parseKeyBits
    //  Description:   Parses the key bits from the key field of the existing X.509 key.
    //  Returns:       Nothing
    // ***************************************************************************]

    protected void parseKeyBits() throws InvalidKeyException {
        try {
            y = new DerInputStream(key).getInteger();
        } catch (IOException ioex) {
            throw new InvalidKeyException(messages[2] + ioex.getMessage());
        }
    }

    public String toString() {
        return messages[1] + y.toString() + "\n"; //NON-NLS //$NON-NLS-1$
    }
}
