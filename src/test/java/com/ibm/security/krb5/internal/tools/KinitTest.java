/*
 * Checks that Kinit, run in its own JVM with a keytab key against a KDC address that nothing
 * answers, exits with status 1 and writes no credentials cache.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ktab.KeyTab;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KinitTest {

    @Test
    void failedLoginEndsWithFailureStatus(@TempDir File dir) throws Exception {
        File conf = new File(dir, "krb5.conf");
        // Port 1 on the loopback address, a 1000 ms timeout and a single try make the login fail
        // fast.
        Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = TEST\n kdc_timeout = 1000\n"
            + " max_retries = 1\n[realms]\n TEST = {\n  kdc = 127.0.0.1:1\n }\n");
        File tab = new File(dir, "tab");
        KeyTab keyTab = KeyTab.create(tab.getPath());
        keyTab.addEntry(new PrincipalName("alice@TEST"), "alice pw");
        keyTab.save();
        File cache = new File(dir, "cache");

        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        // Only this JVM's --add-exports options are passed on, so the child can reach the same
        // internal packages.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-exports")) {
                command.add(arg);
            }
        }
        command.addAll(List.of("-Djava.security.krb5.conf=" + conf, "-cp",
            new File(Kinit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            Kinit.class.getName(), "-k", "-t", tab.getPath(), "-c", cache.getPath(), "alice@TEST"));
        // no KDC listens there: the login fails
        Process kinit = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is drained before waitFor so the child cannot block on a full pipe.
        kinit.getInputStream().readAllBytes();
        assertEquals(1, kinit.waitFor());
        assertFalse(cache.exists());
    }
}
