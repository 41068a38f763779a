package com.ibm.rmi.util;

/**
 * Stand-in for the ORB runtime's partner-version table (outside code): only the
 * major version constant that the rmic Version command compiles in.
 */
public final class PartnerVersionUtil {

    public static final short ORB_MAJOR = 1;

    private PartnerVersionUtil() {
    }
}
