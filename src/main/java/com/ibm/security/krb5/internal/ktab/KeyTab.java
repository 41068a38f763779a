/*
 * Opens, creates, edits and writes key tabs through the JDK's KeyTab, adding a list of entries
 * copied from other key tabs that the JDK object does not hold. getEntries merges the file's
 * entries with the copied ones, and save writes that merged list to the file, so copied entries
 * reach disk only on save. A static field records the name of the last KeyTab built, shared by
 * every instance.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sun.security.krb5.internal.ktab.KeyTabOutputStream;

/**
 * A key tab file, read and written with the JDK's ktab classes. tabName() names the key tab
 * opened or made last.
 */
public class KeyTab {

    /**
     * Written by each constructor call; being static, with several key tabs it names only the one
     * built last.
     */
    private static String lastTabName;

    private final sun.security.krb5.internal.ktab.KeyTab tab;
    /**
     * Entries added with addEntry(KeyTabEntry), kept apart from the JDK object until save and not
     * checked for duplicates.
     */
    private final List<KeyTabEntry> copied = new ArrayList<>();

    private KeyTab(sun.security.krb5.internal.ktab.KeyTab tab) {
        this.tab = tab;
        lastTabName = tab.tabName();
    }

    /**
     * @return the default key tab, or null if it does not exist
     */
    public static KeyTab getInstance() throws IOException {
        return open(sun.security.krb5.internal.ktab.KeyTab.getInstance());
    }

    /**
     * @return the key tab in file, or null if it does not exist
     */
    public static KeyTab loadKeyTabFile(File file) throws IOException {
        return open(sun.security.krb5.internal.ktab.KeyTab.getInstance(file));
    }

    private static KeyTab open(sun.security.krb5.internal.ktab.KeyTab tab) throws IOException {
        // A missing file is not an error and gives null; a file that exists but is not a valid key
        // tab throws.
        if (tab.isMissing()) {
            return null;
        }
        if (!tab.isValid()) {
            throw new IOException("not a key tab: " + tab.tabName());
        }
        return new KeyTab(tab);
    }

    /**
     * @return a new, empty default key tab
     */
    public static KeyTab create() throws IOException, RealmException {
        try {
            // Only the JDK's RealmException is converted, keeping just its message.
            return new KeyTab(sun.security.krb5.internal.ktab.KeyTab.create());
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e.getMessage());
        }
    }

    /**
     * @return a new, empty key tab in the file name
     */
    public static KeyTab create(String name) throws IOException, RealmException {
        try {
            return new KeyTab(sun.security.krb5.internal.ktab.KeyTab.create(name));
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e.getMessage());
        }
    }

    public static String tabName() {
        return lastTabName;
    }

    /**
     * Adds the keys made from password for service, one for each default encryption type,
     * with the next key version number.
     */
    public void addEntry(PrincipalName service, String password) throws KrbCryptoException {
        try {
            // -1 lets the JDK pick the next key version number and true keeps the keys already
            // held for service; the change reaches the file only through save.
            tab.addEntry(service.jdkName(), password.toCharArray(), -1, true);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbCryptoException(e.getMessage());
        }
    }

    /**
     * Adds an entry of another key tab; save() writes it.
     */
    public void addEntry(KeyTabEntry entry) {
        copied.add(entry);
    }

    /**
     * @return the keys of service with its latest key version number
     */
    public EncryptionKey[] readServiceKeys(PrincipalName service) {
        // Keys copied in with addEntry(KeyTabEntry) are not searched; each JDK key is rebuilt as
        // this package's EncryptionKey.
        sun.security.krb5.EncryptionKey[] keys = tab.readServiceKeys(service.jdkName());
        EncryptionKey[] serviceKeys = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            serviceKeys[i] = new EncryptionKey(keys[i]);
        }
        return serviceKeys;
    }

    public KeyTabEntry[] getEntries() {
        List<KeyTabEntry> entries = new ArrayList<>();
        // File entries come first, then copied ones in the order they were added; each call wraps
        // the JDK entries afresh.
        for (sun.security.krb5.internal.ktab.KeyTabEntry entry : tab.getEntries()) {
            entries.add(new KeyTabEntry(entry));
        }
        entries.addAll(copied);
        return entries.toArray(new KeyTabEntry[0]);
    }

    /**
     * Deletes every key of service.
     */
    public void deleteEntry(PrincipalName service) {
        // The two -1 arguments match every encryption type and key version; entries copied in with
        // addEntry(KeyTabEntry) stay.
        tab.deleteEntries(service.jdkName(), -1, -1);
    }

    /**
     * Writes the key tab, with the entries added from other key tabs, to its file.
     */
    public void save() throws IOException {
        // The file is rewritten from scratch at the JDK tab's own name, not at tabName(), which
        // may name another key tab; FileOutputStream truncates it first.
        try (KeyTabOutputStream out = new KeyTabOutputStream(new FileOutputStream(tab.tabName()))) {
            // The version header goes before any entry, as the key tab format requires.
            out.writeVersion(sun.security.krb5.internal.ktab.KeyTab.KRB5_KT_VNO);
            for (KeyTabEntry entry : getEntries()) {
                out.writeEntry(entry.entry);
            }
        }
    }
}
