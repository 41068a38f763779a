/*
 * Checks DER coding: shortest long-form lengths, refusal of non-DER lengths and of missing or
 * trailing bytes, minimal two's-complement integers, getData as one shared stream, and stream
 * reads that stop at the end of the value.
 */
package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DerTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    void lengthsOver127And255TakeTheShortestLongForm() throws IOException {
        // Each row is the content length, then the expected tag and length bytes: 127 fits the
        // short form 7F, 200 needs 81 C8, and 300 = 0x012C needs 82 01 2C.
        int[][] headers = { { 127, 0x04, 0x7F }, { 200, 0x04, 0x81, 0xC8 }, { 300, 0x04, 0x82, 0x01, 0x2C } };
        for (int[] header : headers) {
            byte[] contents = new byte[header[0]];
            contents[contents.length - 1] = 7;
            DerOutputStream out = new DerOutputStream();
            out.putOctetString(contents);
            byte[] encoding = out.toByteArray();
            int[] expected = Arrays.copyOfRange(header, 1, header.length);
            assertArrayEquals(bytes(expected), Arrays.copyOf(encoding, expected.length));
            assertArrayEquals(contents, new DerInputStream(encoding).getOctetString());
        }
    }

    @Test
    void refusesLengthsAndDataThatAreNotDer() {
        byte[] longNonMinimal = new byte[4 + 200];
        // 82 00 C8 puts 200 into two length bytes where 81 C8 needs only one.
        System.arraycopy(bytes(0x04, 0x82, 0x00, 0xC8), 0, longNonMinimal, 0, 4);
        byte[][] bad = {
            bytes(0x04, 0x81, 0x05, 1, 2, 3, 4, 5), // 5 fits the short form
            longNonMinimal,                          // leading zero length byte
            bytes(0x30, 0x80, 0x00, 0x00),           // indefinite length
            bytes(0x04, 0x03, 0x01),                 // runs past the end
            bytes(0x05, 0x00, 0x00),                 // extra data after the value
        };
        for (byte[] b : bad)
            assertThrows(IOException.class, () -> new DerValue(b), Arrays.toString(b));
    }

    @Test
    void integersAreMinimalTwosComplement() throws IOException {
        // 128 needs a leading 00 to stay positive and -129 is FF 7F, while -128 fits in the single
        // byte 80.
        Object[][] cases = {
            { -129, bytes(0x02, 0x02, 0xFF, 0x7F) }, { -128, bytes(0x02, 0x01, 0x80) },
            { 128, bytes(0x02, 0x02, 0x00, 0x80) }, { 0, bytes(0x02, 0x01, 0x00) },
        };
        for (Object[] c : cases) {
            BigInteger value = BigInteger.valueOf((Integer) c[0]);
            DerOutputStream out = new DerOutputStream();
            out.putInteger(value);
            assertArrayEquals((byte[]) c[1], out.toByteArray());
            assertEquals(value, new DerInputStream((byte[]) c[1]).getInteger());
        }
        // 00 7F and FF 80 carry a redundant first byte, since 7F and 80 alone already mean 127 and
        // -128; a zero-length integer is refused too.
        for (byte[] b : new byte[][] { bytes(0x02, 0x02, 0x00, 0x7F), bytes(0x02, 0x02, 0xFF, 0x80), bytes(0x02, 0x00) })
            assertThrows(IOException.class, () -> new DerValue(b).getInteger(), Arrays.toString(b));
        assertThrows(IOException.class, () -> new DerValue(bytes(0x04, 0x01, 0x01)).getInteger());
    }

    @Test
    void getDataIsOneStreamOverTheContents() throws IOException {
        DerValue seq = new DerValue(bytes(0x30, 0x06, 0x02, 0x01, 0x01, 0x02, 0x01, 0x02));
        // Each getData call continues the same stream, so the second read yields the second
        // integer.
        assertEquals(BigInteger.ONE, seq.getData().getInteger());
        assertEquals(BigInteger.TWO, seq.getData().getInteger());
        assertEquals(0, seq.getData().available());
        // reset returns that shared stream to the start of the contents.
        seq.getData().reset();
        assertEquals(BigInteger.ONE, seq.getData().getInteger());
    }

    @Test
    void valueFromAStreamReadsNoBytePastItself() throws IOException {
        byte[] oid = bytes(0x06, 0x09, 0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01, 0x01, 0x01);
        // The one extra byte after the OID must stay unread in the stream.
        ByteArrayInputStream in = new ByteArrayInputStream(Arrays.copyOf(oid, oid.length + 1));
        assertArrayEquals(oid, new DerValue(in).toByteArray());
        assertEquals(1, in.available());

        DerOutputStream out = new DerOutputStream();
        // 1.2 packs into 2A (40 x 1 + 2), 840 into 86 48 and 113549 into 86 F7 0D: base 128, with
        // the high bit marking continuation.
        out.putOID(new ObjectIdentifier(new int[] { 1, 2, 840, 113549, 1, 1, 1 }));
        assertArrayEquals(oid, out.toByteArray());
        assertEquals("1.2.840.113549.1.1.1", new DerInputStream(oid).getOID().toString());
    }
}
