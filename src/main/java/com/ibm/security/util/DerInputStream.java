/*
 * Reads DER values in sequence from a byte array by keeping a read position into it. Each getter
 * reads the next value through DerValue, checks its tag and converts the contents; DerValue shares
 * one such stream per value for its contents, so the position advances across calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads DER values one after another from a byte array. */
public class DerInputStream {

    private final byte[] buffer;
    private int position;

    public DerInputStream(byte[] data) {
        buffer = data;
    }

    public DerValue getDerValue() throws IOException {
        // A ByteArrayInputStream over the rest of the buffer; after DerValue reads, what it has
        // left tells how far to advance.
        ByteArrayInputStream in = new ByteArrayInputStream(buffer, position, available());
        DerValue value = new DerValue(in);
        // The stream ends at buffer.length, so its remaining count subtracted from the length
        // gives the new position. For example, a 10-byte buffer with 4 bytes left puts position at
        // 6.
        position = buffer.length - in.available();
        return value;
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException {
        DerValue v = getDerValue();
        v.checkTag(DerValue.tag_OctetString, "OCTET STRING");
        return v.value;
    }

    /** A BIT STRING of whole bytes. */
    public byte[] getBitString() throws IOException {
        DerValue v = getDerValue();
        v.checkTag(DerValue.tag_BitString, "BIT STRING");
        // The first contents byte counts the unused bits, so only 0 (whole bytes) is accepted.
        // Empty contents are also rejected.
        if (v.value.length == 0 || v.value[0] != 0)
            throw new IOException("DER BIT STRING is not made of whole bytes");
        return Arrays.copyOfRange(v.value, 1, v.value.length);
    }

    public ObjectIdentifier getOID() throws IOException {
        DerValue v = getDerValue();
        v.checkTag(DerValue.tag_ObjectId, "OBJECT IDENTIFIER");
        return ObjectIdentifier.decode(v.value);
    }

    /** The values of a SEQUENCE; expected is the number looked for. */
    public DerValue[] getSequence(int expected) throws IOException {
        DerValue seq = getDerValue();
        seq.checkTag(DerValue.tag_Sequence, "SEQUENCE");
        // expected only sizes the list; any number of elements is returned.
        List<DerValue> values = new ArrayList<>(expected);
        // getData returns the same stream every time, so each call reads the next element until
        // the contents are used up.
        while (seq.getData().available() != 0)
            values.add(seq.getData().getDerValue());
        return values.toArray(new DerValue[0]);
    }

    public int available() {
        return buffer.length - position;
    }

    /** Goes back to the first value. */
    public void reset() {
        position = 0;
    }
}
