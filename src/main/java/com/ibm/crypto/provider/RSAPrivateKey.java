package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * Class for RSA private keys defined in PKCS #1 so we can generate encoded
 * forms for importing and exporting
 * @see RSAPublicKey
 * @see RSAKeyFactory
 **/
final class RSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateKey, Serializable {

    static final long serialVersionUID = -5387735831354112582L;


    private BigInteger	modulus;
    private BigInteger	privateExponent;


    // Messages
    private static final String[] messages = {
	"",
	""
    };

    /**
     * Main constructor which constructs the necessary encoded forms.
     * @param modulus
     * @param privateExponent
     * @see java.math.BigInteger
     **/
    public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) throws InvalidKeyException {

	// set the algorithm OID for the subject key parent class
	this.algid		= new AlgIdRSA();
	this.modulus		= modulus;
	this.privateExponent	= privateExponent;

	// check the key size
	RSAKeyFactory.checkKeyLength(this.modulus.bitLength(), null);

	// generate encoded form of key
	try {
	    DerValue[] inner = {
		new DerValue(DerValue.tag_Integer, modulus.toByteArray()),
		new DerValue(DerValue.tag_Integer, privateExponent.toByteArray())
	    };
	    DerOutputStream der = new DerOutputStream();
	    der.putSequence(inner);
	    this.key = der.toByteArray();
	    encode();
	} catch (IOException eio) {
	    throw new InvalidKeyException(messages[1] + eio.getMessage());
	}
    }

    /**
     * Constructor that takes a PKCS#8 encoded RSAPrivateKey. No reference is
     * kept to the encodedBytes.
     * @param encodedBytes	The PKCS #8 encoding of the RSA private key
     * @exception InvalidKeyException
     **/
    public RSAPrivateKey(byte[] encodedBytes) throws InvalidKeyException {

	try {
	    decode(encodedBytes);
	} catch (IOException e) {
	    throw new InvalidKeyException(e.getMessage());
	}
    }

    /**
     * Get the modulus of the key
     * @return BigInteger
     * @see java.security.interfaces.RSAKey
     */
    @Override
    public BigInteger getModulus() {

	return modulus;
    }

    /**
     * Method used to return the private exponent
     * @return BigInteger
     * @see java.security.interfaces.RSAKey
     *
     */
    @Override
    public BigInteger getPrivateExponent() {

	return privateExponent;
    }

    /**
     * Method defined by PrivateKeyInfo class.
     * @exception java.io.IOException
     **/
    protected void parseKeyBits() throws IOException {

	try {
	    DerValue val = new DerValue(this.key);

	    // modulus
	    this.modulus = val.getData().getInteger();

	    // private exponent
	    this.privateExponent = val.getData().getInteger();

	    // no other data is allowed after the private exponent
	    if (val.getData().available() != 0)
		throw new IOException(messages[0]);
	} catch (Exception e) {
	    throw new IOException(e.getMessage());
	}
    }
}
