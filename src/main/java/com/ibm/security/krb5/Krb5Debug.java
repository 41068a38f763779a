/*
 * Category-filtered debug output for Kerberos code paths, with the enabled set held in one static
 * BitSet shared by every instance. The static initializer fetches a configuration string through a
 * privileged DebugPropertyAction, and applyConfig turns its tokens into set bits.
 * updateDescription then builds the text that toString returns. Each instance adds its own prefix
 * after the per-category prefix when printing messages, hex dumps or exceptions to standard
 * output. Any failure while printing clears all categories, so later calls print nothing until set
 * is called again.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    /**
     * Labels 1 to 13 are bit positions in enabled and indices into prefixes. ALL and OFF act as
     * control values rather than output categories, and LAST equals UTIL as the upper bound for
     * isValidCategory.
     */
    public static final int
            ALL = 1,
            OFF = 2,
            CCACHE = 3,
            AS = 4,
            CONFIG = 5,
            EXCEPTION = 6,
            CRYPTO = 7,
            KTAB = 8,
            KDC = 9,
            RCACHE = 10,
            TGS = 11,
            TOOL = 12,
            UTIL = 13,
            LAST = 13;

    /**
     * Fourteen bits cover indices 0 to 13, so every label constant is a valid index. Bit 0 is
     * never used by a constant.
     */
    private static final int CATEGORY_COUNT = 14;

    /**
     * Static and shared by all instances. Resets assign a new empty BitSet instead of clearing the
     * existing one.
     */
    private static BitSet enabled;
    /**
     * Raw configuration text; null makes applyConfig set only the OFF bit.
     */
    private static String configValue;
    private static String helpText;
    private static String description;
    /**
     * Indexed directly by label, so a label outside 0 to 13 throws when it is used here.
     */
    private static final String[] prefixes;

    private HexDumpEncoder hexEncoder;
    private String prefix;

    /**
     * Read at fixed positions by out, exception, updateDescription and applyConfig, so reordering
     * entries changes both messages and accepted option names.
     */
    private static final String[] strings;

    static {
        // Messages and option names, stored scrambled
        strings = new String[] {
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars(""))
        };
        // Must exist before applyConfig runs, because parsing sets bits on it.
        enabled = new BitSet(CATEGORY_COUNT);
        // Per-category output prefixes
        prefixes = new String[] {
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars("")),
                fromScrambledChars(toScrambledChars(""))
        };
        // helpText has to be assigned before applyConfig, because a help token prints it and
        // exits. updateDescription runs after parsing so the description matches the final bits.
        String help = fromScrambledChars(toScrambledChars(""));
        try {
            helpText = help;
            configValue = ((String) AccessController.doPrivileged(new DebugPropertyAction()));
            applyConfig();
            updateDescription();
        } catch (Exception e) {
            // If reading or parsing fails, KDC output is left enabled as the fallback. description
            // stays unset here, so toString then returns null.
            System.err.println(fromScrambledChars(toScrambledChars("")) + e.toString());
            enabled.set(KDC);
            configValue = null;
        }
    }

    public Krb5Debug() {
        this(null);
    }

    /**
     * A null prefix is stored as an empty string, so prefix is non-null in every constructed
     * instance.
     */
    public Krb5Debug(String prefix) {
        hexEncoder = new HexDumpEncoder();

        if (prefix != null) {
            this.prefix = prefix;
        } else {
            this.prefix = "";
        }
    }

    /**
     * Output is category prefix, then instance prefix, then msg. For example, label 14 with ALL
     * set passes on(14) but fails at prefixes[14], which lands in the catch and disables
     * everything.
     */
    public void out(int label, String msg) {
        if (label == ALL) {
            return;
        }
        if (label == OFF) {
            return;
        }

        try {
            // on(label) is also true for any label when ALL is set. A negative label makes
            // BitSet.get throw, which is caught below.
            if (!on(label)) {
                return;
            }
            String indentedStr;
            if (prefix != null) {
                indentedStr = prefixes[label] + prefix + msg;
            } else {
                indentedStr = prefixes[label] + msg;
            }

            System.out.println(indentedStr);
            System.out.flush();
        } catch (Exception ex) {
            // Disables every category and refreshes description so toString reflects the off
            // state.
            System.out.println(strings[18] + ex.toString());
            enabled = new BitSet(CATEGORY_COUNT);
            updateDescription();
        }
    }

    /**
     * Non-null bytes are rendered as a hex dump by HexDumpEncoder.encodeBuffer. A null array
     * prints a fixed message instead.
     */
    public void out(int label, byte[] bytes) {
        if (label == ALL) {
            return;
        }
        if (label == OFF) {
            return;
        }
        try {
            if (!on(label)) {
                return;
            }

            String indentedStr;
            if (bytes != null) {
                indentedStr = hexEncoder.encodeBuffer(bytes);

                if (prefix != null) {
                    indentedStr = prefixes[label] + prefix + indentedStr;
                } else {
                    indentedStr = prefixes[label] + indentedStr;
                }
            } else {
                if (prefix != null) {
                    indentedStr = prefixes[label] + prefix + strings[3];
                } else {
                    indentedStr = prefixes[label] + strings[2];
                }
            }

            System.out.println(indentedStr);
            System.out.flush();

        } catch (Throwable ex) {

            enabled = new BitSet(CATEGORY_COUNT);
            updateDescription();
        }
    }

    void outBytesWithLabel(int label, byte[] bytes, String labelStr) {
        out(label, bytes);
    }

    /**
     * True when ALL or any category bit is set. The OFF bit is not checked, so the state
     * applyConfig leaves for a null configuration reports false.
     */
    public static boolean on() {
        return enabled.get(ALL) || enabled.get(KDC)
                || enabled.get(CCACHE) || enabled.get(CONFIG)
                || enabled.get(EXCEPTION) || enabled.get(CRYPTO)
                || enabled.get(AS) || enabled.get(TGS)
                || enabled.get(KTAB) || enabled.get(RCACHE)
                || enabled.get(UTIL) || enabled.get(TOOL);
    }

    /**
     * For example, with only ALL set, on(KTAB) returns true.
     */
    public static boolean on(int label) {
        return (enabled.get(label) || enabled.get(ALL));
    }

    /**
     * OFF replaces the whole set with an empty one. Labels outside 1 to 13 are ignored, and
     * description is not recomputed here.
     */
    public synchronized void set(int label) {
        if (label == OFF) {
            enabled = new BitSet(CATEGORY_COUNT);
        } else {
            if (isValidCategory(label)) {
                enabled.set(label);
            }
        }
    }

    /**
     * Inclusive range 1 to 13, which admits ALL and OFF as well as real categories.
     */
    private boolean isValidCategory(int label) {
        return (label >= ALL) && (label <= LAST);
    }

    /**
     * OFF is ignored. ALL drops every bit, not only the ALL bit.
     */
    public void unset(int label) {
        if (label == OFF) {
            return;
        }
        if (label == ALL) {
            enabled = new BitSet(CATEGORY_COUNT);
        } else {
            if (isValidCategory(label)) {
                enabled.clear(label);
            }
        }
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * ALL and the nothing-enabled state each get a fixed text. Otherwise one fragment is appended
     * per enabled category in the fixed order KDC, CONFIG, EXCEPTION, CCACHE, AS, TGS, CRYPTO,
     * KTAB, RCACHE, UTIL, TOOL.
     */
    private static synchronized void updateDescription() {
        String header = strings[10];
        if (enabled.get(ALL)) {
            description = header + strings[16];
            return;
        }
        if (!on()) {
            description = header + strings[5];
            return;
        }

        StringBuffer descriptionBuf = new StringBuffer(header);
        if (enabled.get(KDC)) {
            descriptionBuf.append(strings[6]);
        }
        if (enabled.get(CONFIG)) {
            descriptionBuf.append(strings[7]);
        }
        if (enabled.get(EXCEPTION)) {
            descriptionBuf.append(strings[13]);
        }

        if (enabled.get(CCACHE)) {
            descriptionBuf.append(strings[8]);
        }

        if (enabled.get(AS)) {
            descriptionBuf.append(strings[14]);
        }

        if (enabled.get(TGS)) {
            descriptionBuf.append(strings[9]);
        }

        if (enabled.get(CRYPTO)) {
            descriptionBuf.append(strings[15]);
        }

        if (enabled.get(KTAB)) {
            descriptionBuf.append(strings[11]);
        }

        if (enabled.get(RCACHE)) {
            descriptionBuf.append(strings[17]);
        }

        if (enabled.get(UTIL)) {
            descriptionBuf.append(strings[12]);
        }

        if (enabled.get(TOOL)) {
            descriptionBuf.append(strings[4]);
        }

        // A trailing space left by the last fragment is turned into a closing bracket.
        int lastIndex = descriptionBuf.length() - 1;
        if (descriptionBuf.charAt(lastIndex) == ' ') {
            descriptionBuf.setCharAt(lastIndex, ']');
        } else {
            descriptionBuf.append("");
        }
        description = descriptionBuf.toString();
    }

    /**
     * An EXCEPTION label prints even when its bit is clear, while other labels need on(label).
     * Only the exception's toString is printed, with no prefix.
     */
    public void out(int label, Exception ex) {
        if (ex == null) {
            return;
        }
        try {
            if ((label != EXCEPTION) && !on(label)) {
                return;
            }
            System.out.println(ex.toString());
            System.out.flush();
        } catch (Exception ex1) {
            System.out.println(strings[1] + ex1.toString());
            enabled = new BitSet(CATEGORY_COUNT);
            updateDescription();
        }
    }

    /**
     * Prints the prefix line on standard output, while printStackTrace writes the trace to
     * standard error. The two streams may therefore interleave out of order.
     */
    public void exception(int label, Exception ex) {
        if (ex == null) {
            return;
        }
        try {
            if ((label != EXCEPTION) && (!on(label))) {
                return;
            }

            String indentedStr;
            if (prefix != null) {
                indentedStr = prefixes[label] + prefix;
            } else {
                indentedStr = prefixes[label];
            }

            System.out.println(indentedStr);
            ex.printStackTrace();
            System.out.flush();
        } catch (Exception ex1) {

            System.out.println(strings[0] + ex1.toString());
            enabled = new BitSet(CATEGORY_COUNT);
            updateDescription();
        }
    }

    /**
     * Tokens are split on the separator characters in strings[19] and compared case-insensitively.
     * Tokens that match no option are skipped.
     */
    private static void applyConfig() {
        String token;

        if (configValue == null) {
            enabled.set(OFF);
            return;
        }

        StringTokenizer st = new StringTokenizer(configValue, strings[19]);
        while (st.hasMoreTokens()) {
            token = st.nextToken();

            if (token.equalsIgnoreCase(strings[30])) {
                // Stops parsing, so later tokens are never read, and bits set by earlier tokens
                // are discarded.
                enabled = new BitSet(CATEGORY_COUNT);
                break;
            } else if (token.equalsIgnoreCase(strings[20])) {
                // Also stops parsing, but earlier bits are kept alongside ALL.
                enabled.set(ALL);
                break;
            } else if (token.equalsIgnoreCase(strings[31])) {
                enabled.set(KDC);
            } else if (token.equalsIgnoreCase(strings[21])) {
                enabled.set(CCACHE);
            } else if (token.equalsIgnoreCase(strings[32])) {
                enabled.set(AS);
            } else if (token.equalsIgnoreCase(strings[23])) {
                enabled.set(TGS);
            } else if (token.equalsIgnoreCase(strings[35])) {
                enabled.set(CRYPTO);
            } else if (token.equalsIgnoreCase(strings[26])
                    || token.equalsIgnoreCase(strings[38])) {
                enabled.set(CONFIG);
            } else if (token.equalsIgnoreCase(strings[22])) {
                enabled.set(KTAB);
            } else if (token.equalsIgnoreCase(strings[33])
                    || token.equalsIgnoreCase(strings[24])) {
                enabled.set(EXCEPTION);
            } else if (token.equalsIgnoreCase(strings[34])) {
                enabled.set(RCACHE);
            } else if (token.equalsIgnoreCase(strings[25])) {
                enabled.set(UTIL);
            } else if (token.equalsIgnoreCase(strings[36])
                    || token.equalsIgnoreCase(strings[27])) {
                enabled.set(TOOL);

            } else if (token.equalsIgnoreCase(strings[37])
                    || token.equalsIgnoreCase(strings[28])
                    || token.equalsIgnoreCase("")
                    || token.equalsIgnoreCase(strings[29])) {
                // A help token prints the help text and ends the whole process with status 0
                // during class initialization.
                System.out.println(helpText);
                System.out.flush();
                System.exit(0);
            }
        }

        if (enabled.size() == 0) {
            enabled.set(KDC);
        }
    }

    /**
     * Strings of length zero or at least two come back as their plain character arrays. Only a
     * single character is changed, by an XOR with 90.
     */
    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length >= 2) {
            return chars;
        }
        if (chars.length == 0) {
            return chars;
        }
        int qs = chars[0];
        qs ^= 90;
        chars[0] = (char) qs;
        return chars;
    }

    /**
     * Each character is XORed in place with a key chosen by its position modulo 5; index 7, for
     * instance, gives 7 % 5 = 2 and key 118. The passed array is overwritten, and the result is
     * interned so equal strings share one instance.
     */
    private static String fromScrambledChars(char[] cs) {
        char[] chars = cs;
        for (int i = 0; i < chars.length; i++) {
            int qs = chars[i];
            switch (i % 5) {
            case 0:
                qs ^= 69;
                break;
            case 1:
                qs ^= 95;
                break;
            case 2:
                qs ^= 118;
                break;
            case 3:
                qs ^= 1;
                break;
            default:
                qs ^= 90;
                break;
            }
            chars[i] = (char) qs;
        }
        return new String(chars).intern();
    }
}
