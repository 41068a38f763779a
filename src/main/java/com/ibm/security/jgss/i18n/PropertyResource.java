/*
 * Two shared instances, one per bundle, are built when the class loads; getFormattedString takes
 * its pattern from getString and fills the placeholders with MessageFormat.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of the Kerberos and GSS classes, read from the resource bundles
 * GeneralMessages and ExceptionMessages of this package. A key the bundle does not hold
 * stands for itself.
 */
public class PropertyResource implements I18NResource {

    private static final PropertyResource GENERAL =
        new PropertyResource("com.ibm.security.jgss.i18n.GeneralMessages");
    private static final PropertyResource EXCEPTION =
        new PropertyResource("com.ibm.security.jgss.i18n.ExceptionMessages");

    private final ResourceBundle bundle;

    private PropertyResource(String bundleName) {
        // ResourceBundle.getBundle throws MissingResourceException for a bundle it cannot find,
        // and since this runs in static initializers the class then fails to load.
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public static PropertyResource getGeneralInstance() {
        return GENERAL;
    }

    public static PropertyResource getExceptionInstance() {
        return EXCEPTION;
    }

    @Override
    public String getString(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    @Override
    public String getFormattedString(String key, Object[] args) {
        // For a missing key the key itself becomes the pattern, so braces or apostrophes in it are
        // still read as MessageFormat syntax.
        return MessageFormat.format(getString(key), args);
    }
}
