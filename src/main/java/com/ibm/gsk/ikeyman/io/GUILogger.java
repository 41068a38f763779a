/*
 * Replaces Logger's System.err output with a modal error dialog over owner, once it is installed
 * through Logger.setLogger.
 */
package com.ibm.gsk.ikeyman.io;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows errors in dialogs over the key manager's window.
 */
public class GUILogger extends Logger {

    private final Component owner;

    public GUILogger(Component owner) {
        this.owner = owner;
    }

    @Override
    protected void error(String message) {
        JOptionPane.showMessageDialog(owner, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
