package com.ibm.websphere.client.applicationclient;

import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the application client container (a host program, not rebuilt
 * here): it launches nothing and reports what it was asked to launch.
 */
public class launchClient {

    public launchClient() {
    }

    public void launch(String earFile, Properties properties, String[] args) {
        System.out.println("launchClient stand-in: EAR " + earFile);
        System.out.println("launchClient stand-in: properties " + new TreeMap<>(properties));
        System.out.println("launchClient stand-in: arguments " + Arrays.toString(args));
    }
}
