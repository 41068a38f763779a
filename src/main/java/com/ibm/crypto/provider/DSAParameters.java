package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
* This class implements DSA parameters ( modulus, subModulus, and a base )
* 
*/

public class DSAParameters extends AlgorithmParametersSpi {
    /**
     * The parameters p, q and g.
     */
    protected BigInteger p = null;
    protected BigInteger q = null;
    protected BigInteger g = null;
    private static final String[] strings;
    static {
        final String[] myArray = new String[10];
        String oneBigString = "";
        int currentElement = -1;
        int i;
        while(true){
            char[] charArray = oneBigString.toCharArray();
            int j = charArray.length;
            for (i = 0; j > i; i++) {
                charArray[i] = (char)(charArray[i]^(
                    ((i % 5) == 0)? 96 :
                    (((i % 5) == 1)? 41 :
                    (((i % 5) == 2)? 47 :
                    (((i % 5) == 3)? 59 :
                    55)))));
            }
            String string = new String(charArray).intern();
            switch(currentElement){
                case 0:
                    myArray[1] = string;
                    oneBigString = "";
                    currentElement = 1;
                    continue;
                case 1:
                    myArray[2] = string;
                    oneBigString = "";
                    currentElement = 2;
                    continue;
                case 2:
                    myArray[3] = string;
                    oneBigString = "";
                    currentElement = 3;
                    continue;
                case 3:
                    myArray[4] = string;
                    oneBigString = "";
                    currentElement = 4;
                    continue;
                case 4:
                    myArray[5] = string;
                    oneBigString = "";
                    currentElement = 5;
                    continue;
                case 5:
                    myArray[6] = string;
                    oneBigString = "";
                    currentElement = 6;
                    continue;
                case 6:
                    myArray[7] = string;
                    oneBigString = "";
                    currentElement = 7;
                    continue;
                case 7:
                    myArray[8] = string;
                    oneBigString = "";
                    currentElement = 8;
                    continue;
                case 8:
                    myArray[9] = string;
                    break;
                default:
                    myArray[0] = string;
                    oneBigString = "";
                    currentElement = 0;
                    continue;
            }
            break;
        }
        strings = myArray;
    }



    // Constructor
    public DSAParameters() {
        super();
    }



    /**
     * Initializes this parameter object using the parameters
     * specified in <code>paramSpec</code>.
     *
     * @param paramSpec the parameter specification.
     *
     * @exception InvalidParameterSpecException if the given parameter
     * specification is inappropriate for the initialization of this parameter
     * object.
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof DSAParameterSpec))
            throw new InvalidParameterSpecException(strings[9]);

        this.p = ((DSAParameterSpec)paramSpec).getP();
        this.q = ((DSAParameterSpec)paramSpec).getQ();
        this.g = ((DSAParameterSpec)paramSpec).getG();
    } /* engineInit */



    /**
     * Imports the specified parameters and decodes them according to the
     * ASN.1 specification, and initializes this parameter object with the
     * parameters contained in the encoding.
     *
     * @param params the encoded parameters.
     *
     * @exception IOException on decoding errors.
     */
    protected void engineInit(byte[] params)
    throws IOException {
        /*
       * Parse the ASN.1 encoding into its fields
       */

        DerValue der = new DerValue(params);

        if(der.getTag() != DerValue.tag_Sequence)
            throw new IOException(strings[8]);

        der.getData().reset() ;
      	this.p = der.getData().getInteger(); // INTEGER - modulus p
      	this.q = der.getData().getInteger(); // INTEGER - subModulus q
      	this.g = der.getData().getInteger(); // INTEGER - base g

        if (der.getData().available() != 0)
            throw new IOException(strings[6] + der.getData().available() + strings[7]);

    } /* engineInit */



    /**
     * Imports the parameters from <code>params</code> and
     * decodes them according to the specified decoding schema.
     * If <code>format</code> is null, the
     * primary decoding schema is used.
     *
     * @param params the encoded parameters.
     * @param format the name of the decoding schema.
     *
     * @exception IOException on decoding errors.
     */
    protected void engineInit(byte[] params, String format)
    throws IOException
    {
        engineInit(params);
    } /* engineInit */



    /**
     * Returns a (transparent) specification of this parameter
     * object.
     * <code>paramSpec</code> identifies the specification class in which
     * the parameters should be returned.
     *
     * @param paramSpec the specification class in which
     * the parameters should be returned.
     *
     * @return the parameter specification.
     *
     * @exception InvalidParameterSpecException if the requested parameter
     * specification is inappropriate for this parameter object.
     */
    protected  AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException
    {
        try {
            if (Class.forName(strings[1]).isAssignableFrom(paramSpec)) {
                return new DSAParameterSpec(this.p, this.q, this.g);
            } else {
                throw new InvalidParameterSpecException(strings[0]);
            }

        }  catch( ClassNotFoundException ex) {
            throw new InvalidParameterSpecException(strings[2]+ ex.getMessage());
        }
    } /* engineGetParameterSpec */



    /**
     * Returns the parameters in their primary encoding format.
     * The primary encoding format for parameters
     * is ASN.1, if an ASN.1 specification for this type of parameters
     * exists.
     *
     * @return the parameters encoded using their primary encoding format.
     *
     * @exception IOException on encoding errors.
     */
    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream bytes    = new DerOutputStream();
        DerOutputStream derValue = new DerOutputStream();

        derValue.putInteger(this.p);
        derValue.putInteger(this.q);
        derValue.putInteger(this.g);
        bytes.write(DerValue.tag_Sequence, derValue);

        return bytes.toByteArray();

    } /* engineGetEncoded */



    /**
     * Returns the parameters encoded in the specified scheme.
     * If <code>format</code> is null, the
     * primary encoding format is used.  The primary encoding format for
     * parameters is ASN.1, if an ASN.1 specification for these parameters
     * exists.
     *
     * @param format the name of the encoding format.
     *
     * @return the parameters encoded using the specified encoding scheme.
     *
     * @exception IOException on encoding errors.
     */
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    } /* engineGetEncoded */



    /**
     * Returns a formatted string describing the parameters.
     *
     *
     * @return a formatted string describing the parameters.
     */
    protected String engineToString() {
        return strings[4] + this.p.toString() + strings[5] + this.q.toString()
      + strings[3] + this.g.toString() + "\n";
    } /* engineToString */
}
