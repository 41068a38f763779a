/*
 * Represents an OBJECT IDENTIFIER by its DER contents bytes. These are built from integer arcs or
 * checked on decode, turned back into dotted form by toString, and used for equality and hashing.
 * Two identifiers are equal exactly when their encodings are equal, since decode rejects
 * non-minimal forms.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

/** An ASN.1 OBJECT IDENTIFIER, kept in its DER contents form. */
public final class ObjectIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] encoding;

    public ObjectIdentifier(int[] components) throws IOException {
        // Needs at least two arcs: the first must be 0 to 2, and under 0 or 1 the second must be
        // below 40, so that 40*first+second can be decoded back.
        if (components.length < 2 || components[0] < 0 || components[0] > 2
                || components[1] < 0 || components[0] < 2 && components[1] >= 40)
            throw new IOException("not an object identifier: " + Arrays.toString(components));
        DerOutputStream out = new DerOutputStream();
        // The first two arcs share one value: 1.2 becomes 42 (0x2A).
        putArc(out, BigInteger.valueOf(40L * components[0] + components[1]));
        for (int i = 2; i < components.length; i++) {
            if (components[i] < 0)
                throw new IOException("negative object identifier component: " + components[i]);
            putArc(out, BigInteger.valueOf(components[i]));
        }
        encoding = out.toByteArray();
    }

    private ObjectIdentifier(byte[] encoding) {
        this.encoding = encoding;
    }

    private static void putArc(DerOutputStream out, BigInteger arc) {
        // Writes base-128 digits, most significant first, with the high bit set on all but the
        // last. For 840 the shift starts at 7, giving 0x86 and then 0x48; for 0 the loop is
        // skipped and a single 0x00 is written.
        for (int shift = (arc.bitLength() - 1) / 7 * 7; shift > 0; shift -= 7)
            out.write(0x80 | arc.shiftRight(shift).intValue() & 0x7F);
        out.write(arc.intValue() & 0x7F);
    }

    static ObjectIdentifier decode(byte[] contents) throws IOException {
        // The last byte must have its high bit clear, since a set bit would mean the final arc
        // continues past the end.
        if (contents.length == 0 || contents[contents.length - 1] < 0)
            throw new IOException("DER OBJECT IDENTIFIER is cut short");
        for (int i = 0; i < contents.length; i++)
            if (contents[i] == (byte) 0x80 && (i == 0 || contents[i - 1] >= 0))
                throw new IOException("DER OBJECT IDENTIFIER component with a redundant leading byte");
        return new ObjectIdentifier(contents);
    }

    byte[] encoding() {
        return encoding;
    }

    /** The dotted form, e.g. 1.2.840.113549.1.1.1. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        for (byte b : encoding) {
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
            // A byte with the high bit clear ends an arc. The first arc decoded splits into two:
            // 42 gives 1.2, and 80 or more always gives first arc 2 with the rest as the second.
            if (b >= 0) {
                if (sb.length() == 0) {
                    int first = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                    sb.append(first).append('.').append(arc.subtract(BigInteger.valueOf(40L * first)));
                } else {
                    sb.append('.').append(arc);
                }
                arc = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && Arrays.equals(encoding, ((ObjectIdentifier) other).encoding);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoding);
    }
}
