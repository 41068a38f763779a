/*
 * Builds the dump one line at a time, each line covering 16 bytes with an extra space after the
 * eighth; an empty array gives an empty string.
 */
package com.ibm.misc;

/** Formats bytes as a hex dump: offset, sixteen bytes in hex, their ASCII. */
public class HexDumpEncoder {

    public String encodeBuffer(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            sb.append(String.format("%04X:", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i - line == 8)
                    sb.append(' ');
                if (i < data.length) {
                    sb.append(String.format(" %02X", data[i] & 0xFF));
                    // Bytes 0x80 and above are negative in Java, so they fail this test and print
                    // as '.', just like control bytes.
                    text.append(data[i] >= 0x20 && data[i] < 0x7F ? (char) data[i] : '.');
                } else {
                    // Missing bytes on the last line become blanks so that its text column lines
                    // up with the lines above.
                    sb.append("   ");
                }
            }
            sb.append("  ").append(text).append('\n');
        }
        return sb.toString();
    }
}
