/*
 * Holds a PKCS#8 PrivateKeyInfo as an algorithm id, the raw key bits and a cached DER encoding.
 * decode checks the version and layout, fills algid and key, lets a subclass read the key bits,
 * and only then caches the encoding; encode rebuilds the cache from algid and key without
 * attributes.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * A private key in PKCS #8 PrivateKeyInfo form:
 * SEQUENCE { INTEGER 0, AlgorithmIdentifier, OCTET STRING key, [0] attributes OPTIONAL }.
 * Subclasses set algid and key, then call encode(), or call decode(), which
 * calls their parseKeyBits().
 */
public class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    /** The key bits, the contents of the OCTET STRING. */
    protected byte[] key;
    /**
     * Cached DER encoding. It is set only by encode or by a decode that succeeds, and stays null
     * otherwise.
     */
    private byte[] encodedKey;

    protected PrivateKeyInfo() {
    }

    public PrivateKeyInfo(byte[] encoded) throws IOException {
        decode(encoded);
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        // Returns a clone so callers cannot alter the cached encoding; it is null until encode or
        // decode has succeeded.
        return encodedKey == null ? null : encodedKey.clone();
    }

    /** Builds the encoding from algid and key. */
    protected void encode() throws IOException {
        DerOutputStream info = new DerOutputStream();
        // Version 0 is written, the only version decode accepts. No attributes are written.
        info.putInteger(BigInteger.ZERO);
        algid.encode(info);
        info.putOctetString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, info);
        encodedKey = out.toByteArray();
    }

    /** Reads algid and key from an encoding, then the key bits. */
    protected void decode(byte[] encoded) throws IOException {
        DerValue info = new DerValue(encoded);
        if (info.getTag() != DerValue.tag_Sequence)
            throw new IOException("PrivateKeyInfo is no SEQUENCE");
        DerInputStream in = info.getData();
        BigInteger version = in.getInteger();
        if (version.signum() != 0)
            throw new IOException("PrivateKeyInfo version " + version + " is not 0");
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        // Whatever follows the key must be context-specific, class bits 10, such as the [0]
        // attributes; it is skipped unread. Any universal, application or private tag is rejected.
        while (in.available() != 0)
            if ((in.getDerValue().getTag() & 0xC0) != 0x80)
                throw new IOException("extra data in the PrivateKeyInfo");
        // A failing parseKeyBits leaves encodedKey unset, so a key that only partly decoded
        // reports no encoding.
        parseKeyBits();
        encodedKey = encoded.clone();
    }

    /** Reads the subclass's values from key. */
    protected void parseKeyBits() throws IOException {
    }
}
