/*
 * PropertyResource implements this and returns the key itself for an unknown key.
 */
package com.ibm.security.jgss.i18n;

/**
 * Localized messages, looked up by key.
 */
public interface I18NResource {

    String getString(String key);

    String getFormattedString(String key, Object[] args);
}
