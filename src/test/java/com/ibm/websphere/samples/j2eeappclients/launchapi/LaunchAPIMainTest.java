/*
 * Runs LaunchAPIMain.main with its output captured and checks that it echoes the EAR name, the
 * loaded properties and any extra arguments, and prints usage when given too few.
 */
package com.ibm.websphere.samples.j2eeappclients.launchapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchAPIMainTest {

    /**
     * Swaps System.out for a buffer around main, restores it in finally, and returns what main
     * printed.
     */
    private static String run(String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            LaunchAPIMain.main(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void launchesWithEarPropertiesAndArguments(@TempDir Path dir) throws Exception {
        Path props = dir.resolve("client.properties");
        Files.writeString(props, "host=localhost\n");
        String out = run("app.ear", props.toString(), "one", "two");
        assertTrue(out.contains("EAR app.ear"), out);
        assertTrue(out.contains("{host=localhost}"), out);
        assertTrue(out.contains("[one, two]"), out);
        // With no arguments after the properties file, main reports them as null.
        assertTrue(run("app.ear", props.toString()).contains("arguments null"));
    }

    @Test
    void printsUsageWithTooFewArguments() {
        assertTrue(run("app.ear").contains("Correct syntax"));
    }
}
