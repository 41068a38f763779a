/*
 * Sums any number of unsigned big-endian byte arrays into a result of fixed width, adding column
 * by column from the least significant byte with one running carry. Null or shorter inputs add
 * nothing to the columns they do not reach.
 */
package com.ibm.crypto.provider;

/**
 * Adds arrays of bytes representing arbitrary-size big-endian
 * integers.
 *
 */
public class ByteAdder {
    private static final String overflowMessage;
    private ByteAdder() {}

    /**
     * For paddedSize 2 with {0xFF} and {0x01}, column 0 sums to 0x100, giving byte 0x00 and carry
     * 1, and column 1 gives 0x01, so the result is {0x01, 0x00}. Any carry past paddedSize is
     * dropped.
     */
    public static byte[] add(int paddedSize, byte[]... numbers) {
        byte[] sum = new byte[paddedSize];
        long carry = 0;

        for (int i = 0; i < paddedSize; i++) {
            for (byte[] n : numbers) {
                if (n != null && n.length > i) {
                    long result = carry + (n[n.length - 1 - i] & 0xff);

                    // This is true only when the long addition wraps around.
                    if (carry > result) {
                        throw new IllegalStateException(overflowMessage);
                    }
                    carry = result;
                }
            }

            sum[paddedSize - 1 - i] = (byte) carry;

            carry = carry >> 8;
        }

        return sum;
    }


    static {
      char[] c = "".toCharArray();
      int i = c.length;
      for (int j = 0; i > j; j++)
      {
         char ch = c[j];
         int k = 0;
         switch (j % 5)
         {
         case 0:
            k = 1;
              break;
         case 1:
            k = 124;
              break;
         case 2:
            k = 56;
              break;
         case 3:
            k = 23;
              break;
         default:
            k = 70;
         }
         c[j] = ((char) (ch ^ k));
      }
      String s = new String(c).intern();
      overflowMessage = s;
    }
}
