/*
 * Checks that Version.main prints exactly Version.FULL and that its runtime checks pass here.
 */
package com.ibm.tools.rmic.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsBannerAndFindsRuntime() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        assertEquals(Version.FULL, out.toString().trim());
        assertTrue(Version.runtimeIsLoadable());
        assertTrue(Version.runtimeAndToolsAreCompatible());
    }
}
