/*
 * Holds each setting as a mutable enum constant, so one value is shared by the whole program; only
 * this package can change it, through set.
 */
package com.ibm.gsk.ikeyman.util;

/**
 * The key manager's settings, set from its arguments (KeymanUtil.parseJvmArgs).
 */
public class KeymanSettings {

    public enum Setting {
        /** add the CMS key database provider to the JCA providers (default false) */
        AddCMSServiceProviderEnabled(false);

        private boolean value;

        Setting(boolean value) {
            this.value = value;
        }

        public boolean getBoolean() {
            return value;
        }

        void set(boolean value) {
            this.value = value;
        }
    }
}
