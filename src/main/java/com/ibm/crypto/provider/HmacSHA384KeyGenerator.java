/*
 * Builds a two-string table during class initialization. The constructor passes the first string
 * and 128 to HmacKeyGenerator, and 128 matches the blockLength of HmacSHA384. It raises a
 * SecurityException with the second string if IBMJCE.isClassAuthorized refuses this class.
 */
package com.ibm.crypto.provider;

/**
 * This class extends HmacKeyGenerator for use in HmacSHA384.
 */
public final class HmacSHA384KeyGenerator extends HmacKeyGenerator {

    private static final String[] strings;

    static {
        int state = -1;
        String encoded = "";
        String[] decoded = new String[2];
        int index = 0;
        while (true) {
            int current = state;
            char[] cs = encoded.toCharArray();
            for (int pos = 0; pos < cs.length; pos++) {
                char c = cs[pos];
                int keyIndex = (pos % 5);
                char plain
                        = (char) (c ^ (keyIndex == 0 ? 83
                        : (keyIndex == 1 ? 107
                        : (keyIndex == 2 ? 91
                        : (keyIndex == 3 ? 44 : 75)))));
                cs[pos] = plain;
            }
            String string = new String(cs);
            // Interning makes each decoded entry the canonical shared instance for equal string
            // content.
            string = string.intern();
            // The default branch handles the first pass at state -1: it stores decoded[0],
            // advances the index and moves to state 0. Case 0 stores decoded[1] and leaves the
            // loop through the outer break.
            switch (current) {
                default:
                    decoded[index] = string;
                    encoded = "";
                    index++;
                    state = 0;
                    continue;
                case 0:
                    decoded[index] = string;
                    break;
            }
            break;
        }
        strings = decoded;
    }

    public HmacSHA384KeyGenerator() {
        super(strings[0], 128);
        if (!IBMJCE.isClassAuthorized(this.getClass()))
            throw new SecurityException(strings[1]);
    }
}
