/*
 * Parses start-up arguments into KeymanSettings and installs the CMS provider on request.
 */
package com.ibm.gsk.ikeyman.util;

import com.ibm.gsk.cms.CMSProvider;
import com.ibm.gsk.ikeyman.error.KeyManagerException;

import java.security.Security;

/**
 * Start-up work of the key manager.
 */
public class KeymanUtil {

    /**
     * Sets the settings the arguments name. Each argument has the form -Dsetting=true or
     * -Dsetting=false, setting being a name of KeymanSettings.Setting.
     *
     * @throws KeyManagerException (reason BAD_ARGUMENT) for the first other argument
     */
    public static void parseJvmArgs(String[] args) throws KeyManagerException {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            // An argument needs both the -D prefix and an '=', so -Dfoo is refused.
            if (!arg.startsWith("-D") || eq < 0) {
                throw badArgument(arg);
            }
            String value = arg.substring(eq + 1);
            // The value is case-insensitive: -DAddCMSServiceProviderEnabled=TRUE sets the setting
            // to true.
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw badArgument(arg);
            }
            KeymanSettings.Setting setting;
            try {
                // The name must match the enum constant exactly, so case matters for it.
                setting = KeymanSettings.Setting.valueOf(arg.substring(2, eq));
            } catch (IllegalArgumentException e) {
                throw badArgument(arg);
            }
            // Settings from arguments before a refused one stay set, and an empty array changes
            // nothing.
            setting.set(Boolean.parseBoolean(value));
        }
    }

    private static KeyManagerException badArgument(String arg) {
        return new KeyManagerException(KeyManagerException.Reason.BAD_ARGUMENT,
            "argument not understood: " + arg);
    }

    /**
     * Adds the CMS key database provider to the JCA providers.
     */
    public static void addCMSProvider() {
        // addProvider appends the provider at the lowest priority and does nothing if a provider
        // of the same name is already installed.
        Security.addProvider(new CMSProvider());
    }
}
