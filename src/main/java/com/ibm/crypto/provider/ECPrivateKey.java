/*
 * Keeps the scalar, the curve and the public key together with one stored RFC 5915 encoding, the
 * key bits. The parameter constructors write those bits, and the byte constructors parse them
 * through decode, which also derives the public key when the bits lack one. getEncoded returns the
 * bits wrapped in a freshly built PKCS#8 SEQUENCE.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

/**
 * An EC private key on a named prime curve with its public key. Its key bits are the
 * ECPrivateKey structure of RFC 5915, SEQUENCE { 1, OCTET STRING private value,
 * [0] the curve's OID, [1] BIT STRING public point }; getEncoded() wraps them in PKCS#8.
 */
final class ECPrivateKey implements java.security.interfaces.ECPrivateKey {

    private static final long serialVersionUID = 1L;

    private static final String PKCS8 = "PKCS#8";
    /**
     * The context-specific constructed tags [0] and [1] of the RFC 5915 structure.
     */
    private static final byte TAG_PARAMETERS = (byte) 0xA0;
    private static final byte TAG_PUBLIC_KEY = (byte) 0xA1;

    private BigInteger s;
    private ECParameterSpec params;
    private ECPublicKey publicKey;
    /**
     * Always the RFC 5915 SEQUENCE itself, never the PKCS#8 wrapper, which getEncoded builds on
     * each call.
     */
    private byte[] keyBits;

    ECPrivateKey(BigInteger s, ECParameterSpec params)
            throws InvalidKeyException, InvalidParameterSpecException {
        // Derives the public point as s times the curve generator.
        this(s, params, new ECPublicKey(
                ECUtils.scalarMultiply(s, params.getGenerator(), params.getCurve()), params));
    }

    ECPrivateKey(BigInteger s, ECParameterSpec params, ECPublicKey publicKey)
            throws InvalidKeyException, InvalidParameterSpecException {
        this.s = s;
        this.params = params;
        this.publicKey = publicKey;
        try {
            DerOutputStream keyInfo = new DerOutputStream();
            keyInfo.putInteger(BigInteger.ONE);
            // Left-pads the private value to the byte length of the order: a 256-bit order gives
            // 32 bytes, so even a small s fills the field.
            keyInfo.putOctetString(ByteArrays.toByteArray(s, (params.getOrder().bitLength() + 7) / 8));
            DerOutputStream curve = new DerOutputStream();
            // The curve is written as its named OID, so a curve the JDK cannot name makes this
            // constructor throw InvalidParameterSpecException.
            curve.putDerValue(new DerValue(ECNamedCurve.encode(params)));
            keyInfo.write(TAG_PARAMETERS, curve);
            DerOutputStream point = new DerOutputStream();
            point.putBitString(ECPublicKey.encodePoint(publicKey.getW(), params));
            keyInfo.write(TAG_PUBLIC_KEY, point);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, keyInfo);
            keyBits = out.toByteArray();
        } catch (IOException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     * Reads a PKCS#8 encoding.
     */
    ECPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue keyInfo = new DerValue(encoded);
            if (keyInfo.getTag() != DerValue.tag_Sequence) {
                throw new InvalidKeyException("not a PKCS#8 key");
            }
            keyInfo.getData().getInteger();
            // The curve from the AlgorithmIdentifier is passed on and used unless the inner bits
            // carry their own [0].
            ECParameterSpec curve = ECPublicKey.readAlgorithmId(keyInfo.getData().getDerValue());
            decode(keyInfo.getData().getOctetString(), curve);
        } catch (IOException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    ECPrivateKey(RFC5915ECPrivateKeyEncodedKeySpec spec) throws InvalidKeyException {
        try {
            // Bare RFC 5915 bits have no outer curve, so they must carry [0] or decoding fails
            // with "no curve".
            decode(spec.getEncoded(), null);
        } catch (IOException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     * Reads the RFC 5915 key bits; curve, from a PKCS#8 wrapper, stands in for a missing [0].
     */
    private void decode(byte[] bits, ECParameterSpec curve) throws IOException, InvalidKeyException {
        DerValue keyInfo = new DerValue(bits);
        if (keyInfo.getTag() != DerValue.tag_Sequence) {
            throw new InvalidKeyException("not an RFC 5915 key");
        }
        DerInputStream in = keyInfo.getData();
        in.getInteger();
        // The private value is read as unsigned, so a leading 0x80 byte still gives a positive s.
        BigInteger value = new BigInteger(1, in.getOctetString());
        byte[] point = null;
        // The optional fields may come in any order, and other tags are skipped; a [0] here
        // replaces the curve the caller passed in.
        while (in.available() != 0) {
            DerValue field = in.getDerValue();
            if (field.getTag() == TAG_PARAMETERS) {
                curve = ECNamedCurve.getECParameterSpec(field.getData().getDerValue().toByteArray());
            } else if (field.getTag() == TAG_PUBLIC_KEY) {
                point = field.getData().getBitString();
            }
        }
        if (curve == null) {
            throw new InvalidKeyException("no curve");
        }
        // Without a [1] point, the public key is recomputed from s by scalar multiplication.
        ECPoint w = point != null ? ECPublicKey.decodePoint(point, curve)
                : ECUtils.scalarMultiply(value, curve.getGenerator(), curve.getCurve());
        try {
            publicKey = new ECPublicKey(w, curve);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        // These are assigned only after the public key has been built, so an exception leaves them
        // null.
        s = value;
        params = curve;
        // The bits are copied, so the caller's array can change without affecting later encodings.
        keyBits = bits.clone();
    }

    PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the encoding in this format, PKCS#8 or RFC 5915, or null for another.
     */
    byte[] getEncoded(String format) {
        if (RFC5915ECPrivateKeyEncodedKeySpec.FORMAT.equals(format)) {
            return keyBits.clone();
        }
        // Any other format string, or null, gives null.
        return PKCS8.equals(format) ? getEncoded() : null;
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return PKCS8;
    }

    public byte[] getEncoded() {
        try {
            DerOutputStream keyInfo = new DerOutputStream();
            keyInfo.putInteger(BigInteger.ZERO);
            keyInfo.write(DerValue.tag_Sequence, ECPublicKey.algorithmId(params));
            // The stored RFC 5915 bits become the OCTET STRING content, after version 0 and the
            // AlgorithmIdentifier from ECPublicKey.algorithmId.
            keyInfo.putOctetString(keyBits);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, keyInfo);
            return out.toByteArray();
        } catch (IOException | InvalidParameterSpecException e) {
            // An encoding failure returns null instead of throwing, so callers must check the
            // result.
            return null;
        }
    }
}
