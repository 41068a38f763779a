package com.ibm.gsk.ikeyman;

import com.ibm.gsk.ikeyman.command.Command;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.gui.KeymanFrame;
import com.ibm.gsk.ikeyman.io.GUILogger;
import com.ibm.gsk.ikeyman.io.Logger;
import com.ibm.gsk.ikeyman.util.Debug;
import com.ibm.gsk.ikeyman.util.KeymanSettings;
import com.ibm.gsk.ikeyman.util.KeymanUtil;

/**
 * Main class for iKeyMan
 */
public class Ikeyman {
    public static void main (String[] args) {
        Debug.entering((Object[])args);

        try {
            /* Parse all arguments */
            KeymanUtil.parseJvmArgs(args);
            
            /* Add the CMS service provider after all the arguments have been parsed */
            if (KeymanSettings.Setting.AddCMSServiceProviderEnabled.getBoolean()) {
                KeymanUtil.addCMSProvider();
            }

        } catch (KeyManagerException kme) {
            /* If we caught an exception, we must notify the log and exit. */
            Debug.throwing(kme);
            Logger.showError(kme);
            // The exit status comes from the exception's reason, so a failed start ends before any
            // window is built.
            System.exit(kme.getReason().getErrorCode());
        }
        
        Command.setControlObjectsEnabled(true);

        /* All good, we're ready to run iKeyman. */
        KeymanFrame topFrame = new KeymanFrame();
        // Set only once the frame exists, so errors from argument parsing above go through
        // whichever logger was in place before this point.
        Logger.setLogger(new GUILogger(topFrame));
        topFrame.setVisible(true);
        
        Debug.exiting();
    }
}
