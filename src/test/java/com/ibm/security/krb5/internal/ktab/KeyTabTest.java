/*
 * Checks that KeyTab writes keytab files that can be extended with another file's entries, pruned
 * by principal and read back, with each principal keeping key version 1.
 */
package com.ibm.security.krb5.internal.ktab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.security.krb5.PrincipalName;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyTabTest {

    @Test
    void keysAreAddedMergedDeletedAndSaved(@TempDir File dir) throws Exception {
        File first = new File(dir, "first");
        File second = new File(dir, "second");
        KeyTab tab = KeyTab.create(first.getPath());
        tab.addEntry(new PrincipalName("alice@TEST"), "alice pw");
        tab.save();
        tab = KeyTab.create(second.getPath());
        tab.addEntry(new PrincipalName("bob@TEST"), "bob pw");
        // Entries read from the first file are added to the second table alongside bob's key.
        for (KeyTabEntry entry : KeyTab.loadKeyTabFile(first).getEntries()) {
            tab.addEntry(entry);
        }
        tab.save();
        assertEquals(Set.of("alice@TEST 1", "bob@TEST 1"), names(KeyTab.loadKeyTabFile(second)));
        // tabName follows the most recently created table, here the second one.
        assertEquals(second.getPath(), KeyTab.tabName());

        tab.deleteEntry(new PrincipalName("bob@TEST"));
        tab.save();
        assertEquals(Set.of("alice@TEST 1"), names(KeyTab.loadKeyTabFile(second)));
        // Loading a file that does not exist gives null rather than throwing.
        assertNull(KeyTab.loadKeyTabFile(new File(dir, "none")));
    }

    /**
     * Collects "principal kvno" strings so that entries can be compared as a set, whatever their
     * order in the file.
     */
    private static Set<String> names(KeyTab tab) {
        Set<String> names = new TreeSet<>();
        for (KeyTabEntry entry : tab.getEntries()) {
            names.add(entry.getService() + " " + entry.getKey().getKeyVersionNumber());
        }
        return names;
    }
}
