/*
 * One threshold, read once when the class loads, gates both methods, so setting the property
 * afterwards changes nothing; byte arrays print as one line of lowercase hex without separators.
 */
package com.ibm.security.jgss;

import java.util.HexFormat;

/**
 * Trace output of the GSS classes: a message of level n goes to System.err when the system
 * property com.ibm.security.jgss.debug is n or more (0, the default, traces nothing).
 */
public class Debug {

    private static final int LEVEL = Integer.getInteger("com.ibm.security.jgss.debug", 0);

    public void out(int level, String message) {
        if (level <= LEVEL) {
            System.err.println(message);
        }
    }

    public void out(int level, byte[] data) {
        if (level <= LEVEL) {
            System.err.println(HexFormat.of().formatHex(data));
        }
    }
}
