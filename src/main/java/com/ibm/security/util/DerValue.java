/*
 * Holds one DER value as a tag and its contents, and reads it strictly from a stream or a byte
 * array. Single-byte tags, definite lengths in shortest form and minimal INTEGERs are enforced.
 * The value parsed is wrapped in a DerInputStream that getData hands out for reading nested
 * values, and DerOutputStream writes the value back.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * One DER value: a tag and its contents. getData() reads the contents and
 * hands back the same stream on every call, so that successive calls read
 * successive values.
 */
public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_Sequence = 0x30;

    static final byte tag_BitString = 0x03;
    static final byte tag_OctetString = 0x04;
    static final byte tag_ObjectId = 0x06;
    static final byte tag_PrintableString = 0x13;

    private final byte tag;
    /**
     * Raw contents, without tag or length. Package code reads this array directly, without a copy.
     */
    final byte[] value;
    private final DerInputStream data;

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        // The contents are cloned, so later changes to the caller's array do not reach this value.
        this.value = value.clone();
        this.data = new DerInputStream(this.value);
    }

    /** Reads one value, which must fill the whole of encoding. */
    public DerValue(byte[] encoding) throws IOException {
        this(new ByteArrayInputStream(encoding), true);
    }

    /** Reads one value from in, and no byte past it. */
    public DerValue(InputStream in) throws IOException {
        this(in, false);
    }

    private DerValue(InputStream in, boolean whole) throws IOException {
        int t = in.read();
        if (t < 0)
            throw new IOException("DER value expected, end of data found");
        if ((t & 0x1F) == 0x1F)
            throw new IOException("DER tags of more than one byte are not supported");
        tag = (byte) t;
        int length = readLength(in);
        // readNBytes returns fewer bytes when the data ends early, and the length check after it
        // turns that into an error.
        value = in.readNBytes(length);
        if (value.length != length)
            throw new IOException("DER length " + length + " runs past the end of the data");
        // Only the byte-array constructor sets whole. The stream form leaves later bytes for the
        // next read, which is how DerInputStream reads values one after another.
        if (whole && in.available() != 0)
            throw new IOException("extra data after the DER value");
        data = new DerInputStream(value);
    }

    private static int readLength(InputStream in) throws IOException {
        int first = in.read();
        // A first byte below 0x80 is the length itself. checkByte turns -1 (end of data) into an
        // error.
        if (first < 0x80)
            return checkByte(first);
        int count = first & 0x7F;
        if (count == 0)
            throw new IOException("indefinite length is not allowed in DER");
        // Lengths of more than four bytes cannot fit in an int and are rejected.
        if (count > 4)
            throw new IOException("DER length of " + count + " bytes is too long");
        int length = 0;
        for (int i = 0; i < count; i++)
            length = (length << 8) | checkByte(in.read());
        // With four length bytes and the top bit set, the int goes negative, so this catches
        // lengths above Integer.MAX_VALUE.
        if (length < 0)
            throw new IOException("DER length is too long");
        // The long form must be needed and minimal: 0x81 0x05 is rejected because 5 fits the short
        // form, and 0x82 0x00 0xFF because its top byte is zero.
        if (length < 0x80 || (length >>> (8 * (count - 1))) == 0)
            throw new IOException("DER length is not in its shortest form");
        return length;
    }

    private static int checkByte(int b) throws IOException {
        if (b < 0)
            throw new IOException("DER length expected, end of data found");
        return b;
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        // ORs the class bits, 0x20 when constructed, and the tag number, which must be below 31 to
        // fit one byte.
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    /** The contents, as one stream shared by all calls. */
    public DerInputStream getData() {
        return data;
    }

    public DerInputStream toDerInputStream() {
        return data;
    }

    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, value);
        return out.toByteArray();
    }

    public BigInteger getInteger() throws IOException {
        checkTag(tag_Integer, "INTEGER");
        if (value.length == 0)
            throw new IOException("DER INTEGER without contents");
        // A leading 00 before a byte below 0x80, or FF before a byte with its high bit set, is
        // redundant. So 00 7F is rejected, while 00 80 (128) is accepted.
        if (value.length > 1 && (value[0] == 0 && value[1] >= 0 || value[0] == -1 && value[1] < 0))
            throw new IOException("DER INTEGER with a redundant leading byte");
        return new BigInteger(value);
    }

    public String getPrintableString() throws IOException {
        checkTag(tag_PrintableString, "PrintableString");
        return new String(value, StandardCharsets.US_ASCII);
    }

    void checkTag(byte expected, String name) throws IOException {
        if (tag != expected)
            throw new IOException("DER " + name + " expected, tag " + (tag & 0xFF) + " found");
    }
}
