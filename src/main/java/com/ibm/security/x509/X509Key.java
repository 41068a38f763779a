package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * A public key in X.509 SubjectPublicKeyInfo form:
 * SEQUENCE { AlgorithmIdentifier, BIT STRING key }. Subclasses set algid
 * and key, then call encode(), or call decode(), which calls their
 * parseKeyBits().
 */
public class X509Key implements PublicKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    /** The key bits, the contents of the BIT STRING. */
    protected byte[] key;
    private byte[] encodedKey;

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return encodedKey == null ? null : encodedKey.clone();
    }

    /** Builds the encoding from algid and key. */
    protected void encode() throws IOException {
        DerOutputStream info = new DerOutputStream();
        algid.encode(info);
        info.putBitString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, info);
        encodedKey = out.toByteArray();
    }

    /** Reads algid and key from an encoding, then the key bits. */
    protected void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue info = new DerValue(encoded);
            if (info.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException("SubjectPublicKeyInfo is no SEQUENCE");
            algid = AlgorithmId.parse(info.getData().getDerValue());
            key = info.getData().getBitString();
            if (info.getData().available() != 0)
                throw new InvalidKeyException("extra data in the SubjectPublicKeyInfo");
            parseKeyBits();
        } catch (IOException e) {
            throw new InvalidKeyException("invalid X.509 key: " + e.getMessage(), e);
        }
        encodedKey = encoded.clone();
    }

    /** Reads the subclass's values from key. */
    protected void parseKeyBits() throws IOException, InvalidKeyException {
    }
}
