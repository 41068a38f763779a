package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * Class for RSA public keys defined in PKCS #1 so we can generate encoded forms
 * for importing and exporting
 * @see RSAPrivateKey
 * @see RSAKeyFactory
 **/
final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable {

    static final long serialVersionUID = -6195576206650062694L;


    private BigInteger modulus, publicExponent;


    // Messages
    private static final String[] messages = {
	"",
	"",
	"",
	""
    };

    /**
     * Main constructor which constructs the necessary encoded forms.
     * @param modulus
     * @param publicExponent
     * @exception InvalidKeyException
     * @see java.math.BigInteger
     **/
    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException {

	// set the algorithm OID for the subject key parent class
	this.algid		= new AlgIdRSA();

	// save the modulus and public exponent
	this.modulus		= modulus;
	this.publicExponent	= publicExponent;

	// check the key size and public exponent
	RSAKeyFactory.checkKeyLength(this.modulus.bitLength(), this.publicExponent);

	// generate encoded form of key
	try {
	    DerValue[] inner = {
		new DerValue(DerValue.tag_Integer, modulus.toByteArray()),
		new DerValue(DerValue.tag_Integer, publicExponent.toByteArray())
	    };
	    DerOutputStream der = new DerOutputStream();
	    der.putSequence(inner);
	    this.key = der.toByteArray();
	    encode();
	} catch (IOException e) {
	    throw new InvalidKeyException(messages[0] + e.getMessage());
	}
    }

    /**
     * Constructor that takes a binary encoding.
     * <blockquote>The encodedBytes will be decoded and any errors will be thrown.
     * No reference to the encodedBytes is kept.
     * @param encodedBytes
     * @exception InvalidKeyException
     **/
    public RSAPublicKey(byte[] encodedBytes) throws InvalidKeyException {

	decode(encodedBytes);
	RSAKeyFactory.checkKeyLength(modulus.bitLength(), publicExponent);
    }

    /**
     * Retrieves the modulus of the key
     * @return BigInteger
     * @see java.security.interfaces.RSAKey
     */
    @Override
    public BigInteger getModulus() {

	return modulus;
    }

    /**
     * Method used to return the public exponent of the key
     * @return BigInteger
     * @see java.security.interfaces.RSAKey
     */
    @Override
    public BigInteger getPublicExponent() {

	return publicExponent;
    }

    /**
     * Returns a readable string
     * @return String
     */
    @Override
    public String toString() {

	return messages[3] + modulus.toString() + '\n'
		+ messages[2] + publicExponent.toString() + '\n';
    }

    /**
     * Class method used to parse the key bits from the binary value
     * @exception java.security.InvalidKeyException
     **/
    protected void parseKeyBits() throws java.security.InvalidKeyException {

	try {
	    // decode the key
	    DerInputStream der = new DerInputStream(this.key);
	    DerValue[] inner   = der.getSequence(2);

	    // get the modulus
	    this.modulus = inner[0].getInteger();
	    // ensure it is positive
	    if (this.modulus.signum() < 0)
		this.modulus = new BigInteger(1, this.modulus.toByteArray());

	    // get the public exponent
	    this.publicExponent = inner[1].getInteger();
	} catch (Exception e) {
	    throw new java.security.InvalidKeyException(messages[1] + e.getMessage());
	}
    }
}
