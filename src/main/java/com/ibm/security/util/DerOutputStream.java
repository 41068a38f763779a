/*
 * Builds DER encodings in memory as a ByteArrayOutputStream. Each put method encodes its value's
 * contents and passes them to write(tag, contents), which adds the tag and a minimal length;
 * nested structures are built in a separate stream and written as the contents of the outer tag.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/** Writes DER values. */
public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
    }

    public DerOutputStream(int size) {
        super(size);
    }

    /** Writes tag, length and contents. */
    public void write(byte tag, byte[] contents) {
        write(tag);
        int length = contents.length;
        if (length < 0x80) {
            write(length);
        } else {
            // Gives the number of bytes the length needs. For example, 300 (0x12C) has 9
            // significant bits, so the count is 2 and the bytes written are 0x82 0x01 0x2C.
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            write(0x80 | count);
            for (int shift = 8 * (count - 1); shift >= 0; shift -= 8)
                write(length >>> shift);
        }
        writeBytes(contents);
    }

    public void write(byte tag, DerOutputStream contents) {
        write(tag, contents.toByteArray());
    }

    public void putInteger(BigInteger i) {
        // toByteArray yields minimal two's-complement bytes, the form DerValue.getInteger
        // requires; for example, 128 gives 00 80.
        write(DerValue.tag_Integer, i.toByteArray());
    }

    public void putOctetString(byte[] octets) {
        write(DerValue.tag_OctetString, octets);
    }

    /** A BIT STRING of whole bytes. */
    public void putBitString(byte[] bits) {
        // Byte 0 is left as zero, meaning no unused bits; it mirrors DerInputStream.getBitString.
        byte[] contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
        write(DerValue.tag_BitString, contents);
    }

    public void putOID(ObjectIdentifier oid) {
        write(DerValue.tag_ObjectId, oid.encoding());
    }

    public void putDerValue(DerValue value) {
        write(value.getTag(), value.value);
    }

    public void putSequence(DerValue[] values) {
        DerOutputStream contents = new DerOutputStream();
        for (DerValue v : values)
            contents.putDerValue(v);
        write(DerValue.tag_Sequence, contents);
    }

    public void putPrintableString(String s) throws IOException {
        for (char c : s.toCharArray())
            if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || " '()+,-./:=?".indexOf(c) >= 0))
                throw new IOException("character '" + c + "' is not allowed in a PrintableString");
        write(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
    }
}
