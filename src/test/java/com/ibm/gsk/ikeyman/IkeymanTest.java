/*
 * Checks Ikeyman's -D settings: an unknown one ends a headless child JVM with the BAD_ARGUMENT
 * status and one logged line, malformed ones make parseJvmArgs throw, and a true setting installs
 * the CMS provider before any window.
 */
package com.ibm.gsk.ikeyman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.util.KeymanSettings.Setting;
import com.ibm.gsk.ikeyman.util.KeymanUtil;

import java.awt.HeadlessException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.junit.jupiter.api.Test;

class IkeymanTest {

    @Test
    void refusedArgumentIsLoggedAndEndsWithItsReasonBeforeAnyWindow() throws Exception {
        String classes = new File(Ikeyman.class.getProtectionDomain().getCodeSource()
            .getLocation().toURI()).getPath();
        // A separate process is needed to read Ikeyman's exit status; merging stderr into stdout
        // lets the logged line be compared.
        Process ikeyman = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.awt.headless=true", "-cp", classes, Ikeyman.class.getName(),
            "-DAddCMSServiceProviderEnabled=true", "-DNoSuchSetting=true")
            .redirectErrorStream(true).start();
        // All output is read before waitFor so the child cannot stall on a full pipe.
        String output = new String(ikeyman.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(KeyManagerException.Reason.BAD_ARGUMENT.getErrorCode(), ikeyman.waitFor());
        // only the logger's line: no HeadlessException, so no window was begun
        assertEquals("argument not understood: -DNoSuchSetting=true", output.strip());
    }

    @Test
    void argumentsMustSetAKnownSettingToTrueOrFalse() throws Exception {
        for (String arg : new String[] {"AddCMSServiceProviderEnabled=true",
            "-DAddCMSServiceProviderEnabled", "-DAddCMSServiceProviderEnabled=yes"}) {
            KeyManagerException e = assertThrows(KeyManagerException.class,
                () -> KeymanUtil.parseJvmArgs(new String[] {arg}));
            assertEquals(KeyManagerException.Reason.BAD_ARGUMENT, e.getReason());
        }
        // None of the refused arguments may have turned the setting on.
        assertFalse(Setting.AddCMSServiceProviderEnabled.getBoolean());
    }

    @Test
    void settingOnInstallsTheCmsProviderBeforeTheWindow() throws Exception {
        System.setProperty("java.awt.headless", "true");
        try {
            // Headless mode turns the window attempt into a HeadlessException, so the provider
            // check below runs after main's setup; the value TRUE shows that case is ignored.
            assertThrows(HeadlessException.class,
                () -> Ikeyman.main(new String[] {"-DAddCMSServiceProviderEnabled=TRUE"}));
            assertNotNull(Security.getProvider("CMSProvider"));
        } finally {
            // Undoing both keeps later tests in this JVM from seeing the setting or the provider.
            KeymanUtil.parseJvmArgs(new String[] {"-DAddCMSServiceProviderEnabled=false"});
            Security.removeProvider("CMSProvider");
        }
    }
}
