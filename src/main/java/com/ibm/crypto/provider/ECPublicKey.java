/*
 * Holds an EC public point, its named curve and the X.509 encoding of both, all fixed when the key
 * is built. The point constructor writes the curve with algorithmId and the point with
 * encodePoint. The byte constructor reverses this with readAlgorithmId and decodePoint, so both
 * constructors share one encoding. The stored encoding never leaves the object except as a copy.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

/**
 * An EC public key on a named prime curve, X.509 encoded (RFC 5480): SEQUENCE of
 * SEQUENCE { id-ecPublicKey, the curve's OID } and a BIT STRING holding the
 * uncompressed point.
 */
final class ECPublicKey implements java.security.interfaces.ECPublicKey {

    private static final long serialVersionUID = 1L;

    /** id-ecPublicKey, the algorithm of EC keys in X.509 and PKCS#8 encodings. */
    private static final int[] EC_KEY_OID = { 1, 2, 840, 10045, 2, 1 };

    private final ECPoint w;
    private final ECParameterSpec params;
    /**
     * The DER encoding is built once in the constructor, so getEncoded never has to re-encode.
     */
    private final byte[] encodedKey;

    ECPublicKey(ECPoint w, ECParameterSpec params)
            throws InvalidKeyException, InvalidParameterSpecException {
        this.w = w;
        this.params = params;
        try {
            DerOutputStream keyInfo = new DerOutputStream();
            // algorithmId returns only the contents, so the SEQUENCE tag around them is written
            // here.
            keyInfo.write(DerValue.tag_Sequence, algorithmId(params));
            // The whole bytes 04 || x || y go into the BIT STRING, with no unused bits.
            keyInfo.putBitString(encodePoint(w, params));
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, keyInfo);
            encodedKey = out.toByteArray();
        } catch (IOException e) {
            // DER writer failures are turned into the key exception, so callers see one failure
            // type.
            throw new InvalidKeyException(e.toString());
        }
    }

    ECPublicKey(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue keyInfo = new DerValue(encoded);
            if (keyInfo.getTag() != DerValue.tag_Sequence) {
                throw new InvalidKeyException("not an X.509 key");
            }
            // The AlgorithmIdentifier comes first and must be read first, because the curve's
            // field size fixes the point's length. The BIT STRING after it is read on the next
            // line.
            params = readAlgorithmId(keyInfo.getData().getDerValue());
            w = decodePoint(keyInfo.getData().getBitString(), params);
            // Cloned so that later changes to the caller's array cannot alter the stored encoding.
            encodedKey = encoded.clone();
        } catch (IOException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     * Returns the contents of the AlgorithmIdentifier of an EC key on this curve.
     */
    static DerOutputStream algorithmId(ECParameterSpec params)
            throws IOException, InvalidParameterSpecException {
        DerOutputStream algorithmId = new DerOutputStream();
        algorithmId.putOID(new ObjectIdentifier(EC_KEY_OID));
        // ECNamedCurve.encode gives DER bytes, which are parsed into a DerValue and written as the
        // second element after the OID.
        algorithmId.putDerValue(new DerValue(ECNamedCurve.encode(params)));
        return algorithmId;
    }

    /**
     * Returns the curve of an EC key's AlgorithmIdentifier (its OID is not checked).
     */
    static ECParameterSpec readAlgorithmId(DerValue algorithmId) throws IOException {
        DerInputStream in = algorithmId.toDerInputStream();
        // Reads the OID only to step past it, so that the next element is the curve.
        in.getOID();
        return ECNamedCurve.getECParameterSpec(in.getDerValue().toByteArray());
    }

    /**
     * Returns the uncompressed form 04 || x || y of a point.
     */
    static byte[] encodePoint(ECPoint point, ECParameterSpec params) {
        // Bytes per coordinate is the field size rounded up to whole bytes. For example, a 521-bit
        // field gives (521 + 7) / 8 = 66, so the point takes 1 + 2 * 66 = 133 bytes.
        int len = (params.getCurve().getField().getFieldSize() + 7) / 8;
        // Each coordinate must come back exactly len bytes long, because each copy below takes len
        // bytes from offset 0.
        byte[] x = ByteArrays.toByteArray(point.getAffineX(), len);
        byte[] y = ByteArrays.toByteArray(point.getAffineY(), len);
        byte[] encoded = new byte[1 + 2 * len];
        // The leading byte 4 marks the uncompressed form, the only form decodePoint accepts.
        encoded[0] = 4;
        System.arraycopy(x, 0, encoded, 1, len);
        System.arraycopy(y, 0, encoded, 1 + len, len);
        return encoded;
    }

    /**
     * Reads a point in the uncompressed form.
     */
    static ECPoint decodePoint(byte[] encoded, ECParameterSpec params) throws IOException {
        int len = (params.getCurve().getField().getFieldSize() + 7) / 8;
        // Both the total length and the leading 4 are checked, so a compressed point or a point
        // sized for another field is refused.
        if (encoded.length != 1 + 2 * len || encoded[0] != 4) {
            throw new IOException("not an uncompressed point on the curve");
        }
        // Signum 1 reads each coordinate as unsigned, so a high first byte does not make it
        // negative.
        return new ECPoint(new BigInteger(1, ByteArrays.subArray(encoded, 1, len)),
                new BigInteger(1, ByteArrays.subArray(encoded, 1 + len, len)));
    }

    public ECPoint getW() {
        return w;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        // A copy, so callers cannot change the stored encoding.
        return encodedKey.clone();
    }
}
