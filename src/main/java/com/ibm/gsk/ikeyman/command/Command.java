/*
 * Keeps every Command ever built in one static list, so that setControlObjectsEnabled can switch
 * them all at once.
 */
package com.ibm.gsk.ikeyman.command;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * An action of the key manager's window (a menu item). The control objects of all commands
 * are enabled and disabled together.
 */
public abstract class Command extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private static final List<Command> COMMANDS = new ArrayList<>();
    private static boolean controlObjectsEnabled;

    protected Command(String name) {
        super(name);
        // A command built after a switch starts in the current state, so later menus match earlier
        // ones; before the first call that state is false, so commands start disabled.
        setEnabled(controlObjectsEnabled);
        COMMANDS.add(this);
    }

    public static void setControlObjectsEnabled(boolean enabled) {
        controlObjectsEnabled = enabled;
        for (Command command : COMMANDS) {
            command.setEnabled(enabled);
        }
    }
}
