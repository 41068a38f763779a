/*
 * Returns a Debug only for components named in the property, making a new instance on each call;
 * every trace method formats one line and passes it to print.
 */
package com.ibm.misc;

import java.util.Arrays;

/**
 * Method tracing for one component, written to System.err. getInstance gives
 * a tracer only when tracing is switched on for the component, by naming it
 * in the system property com.ibm.misc.debug (names separated by commas);
 * else it gives null, and callers skip their trace calls.
 */
public final class Debug {

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    public static Debug getInstance(String component) {
        String names = System.getProperty("com.ibm.misc.debug");
        // Tracing is off when the property is missing or the component is null or empty.
        if (names == null || component == null || component.isEmpty())
            return null;
        // Names are trimmed, so "a, b" switches on both a and b; matching is exact and
        // case-sensitive.
        for (String name : names.split(","))
            if (name.trim().equals(component))
                return new Debug(component);
        return null;
    }

    public void entry(long type, String className, String method, Object... params) {
        // params are printed with Arrays.toString, so an entry call without params shows "entry
        // []".
        print(type, className, method, "entry " + Arrays.toString(params));
    }

    public void exit(long type, String className, String method) {
        print(type, className, method, "exit");
    }

    public void exit(long type, String className, String method, Object result) {
        print(type, className, method, "exit -> " + result);
    }

    public void text(long type, String className, String method, String text) {
        print(type, className, method, text);
    }

    public void exception(long type, String className, String method, Throwable t) {
        print(type, className, method, "exception " + t);
    }

    private void print(long type, String className, String method, String message) {
        // For component "jce", type 1, class C and method m, exit writes "jce [1] C.m: exit".
        System.err.println(component + " [" + type + "] " + className + "." + method + ": " + message);
    }
}
