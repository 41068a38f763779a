package com.ibm.rmi.util;

/**
 * Stand-in for the ORB runtime's version class (outside code): it reports the
 * level of this stand-in, whose major version is the one PartnerVersionUtil names.
 */
public final class Version {

    private Version() {
    }

    public static String getBuildLevel() {
        return "stand-in-" + PartnerVersionUtil.ORB_MAJOR;
    }

    public static short getVersionMajor() {
        return PartnerVersionUtil.ORB_MAJOR;
    }
}
