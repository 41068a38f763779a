/*
 * Both methods always throw and never return normally; the text comes from the exception bundle, a
 * key it lacks becomes the message itself, and the second form fills in args.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws GSSExceptions whose text comes from the exception messages.
 */
public class I18NException {

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throw new GSSException(major, minor, PropertyResource.getExceptionInstance().getString(key));
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args)
        throws GSSException {
        throw new GSSException(major, minor,
            PropertyResource.getExceptionInstance().getFormattedString(key, args));
    }
}
