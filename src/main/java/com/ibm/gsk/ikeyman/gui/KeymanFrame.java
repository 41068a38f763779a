/*
 * Builds a window whose menu holds Open and Exit, above a scrolling list backed by entries. Open
 * asks for a file and then a password, and loads the file with KeyStore.getInstance, which detects
 * the store type itself. It then replaces the list with the store's aliases and titles the window
 * after the file. Failures go to Logger.showError and so appear through whichever logger is
 * installed.
 */
package com.ibm.gsk.ikeyman.gui;

import com.ibm.gsk.ikeyman.command.Command;
import com.ibm.gsk.ikeyman.io.Logger;

import java.awt.event.ActionEvent;
import java.io.File;
import java.security.KeyStore;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

/**
 * The key manager's main window: opens a key database (any key store type the JCA providers
 * read) and lists its entries.
 */
public class KeymanFrame extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final String TITLE = "Key Management";

    private final DefaultListModel<String> entries = new DefaultListModel<>();

    public KeymanFrame() {
        super(TITLE);
        JMenu file = new JMenu("Key Database File");
        // Command's constructor copies the shared enabled state, so these items stay disabled
        // until Command.setControlObjectsEnabled(true) is called.
        file.add(new Command("Open...") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                open();
            }
        });
        file.add(new Command("Exit") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JMenuBar menus = new JMenuBar();
        menus.add(file);
        setJMenuBar(menus);
        add(new JScrollPane(new JList<>(entries)));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(640, 400);
    }

    private void open() {
        JFileChooser chooser = new JFileChooser();
        // Cancelling either dialog returns with the list and title unchanged.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        JPasswordField password = new JPasswordField();
        if (JOptionPane.showConfirmDialog(this, password, "Password",
            JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        File database = chooser.getSelectedFile();
        try {
            KeyStore keys = KeyStore.getInstance(database, password.getPassword());
            // The list is cleared only after the store loads, so a wrong file or password leaves
            // the old list in place.
            entries.clear();
            for (String alias : Collections.list(keys.aliases())) {
                entries.addElement(alias);
            }
            setTitle(TITLE + " - " + database.getName());
        } catch (Exception e) {
            Logger.showError(e);
        }
    }
}
