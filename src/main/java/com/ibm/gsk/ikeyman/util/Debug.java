/*
 * Logs method entry, exit and throws under the calling method's name, which it finds by walking
 * the stack, so callers pass no names.
 */
package com.ibm.gsk.ikeyman.util;

import java.util.logging.Logger;

/**
 * Method tracing of the key manager through java.util.logging (logger "com.ibm.gsk.ikeyman",
 * level FINER), naming the calling class and method.
 */
public class Debug {

    private static final Logger LOG = Logger.getLogger("com.ibm.gsk.ikeyman");

    public static void entering(Object... params) {
        StackWalker.StackFrame caller = caller();
        LOG.entering(caller.getClassName(), caller.getMethodName(), params);
    }

    public static void throwing(Throwable thrown) {
        StackWalker.StackFrame caller = caller();
        LOG.throwing(caller.getClassName(), caller.getMethodName(), thrown);
    }

    public static void exiting() {
        StackWalker.StackFrame caller = caller();
        LOG.exiting(caller.getClassName(), caller.getMethodName());
    }

    private static StackWalker.StackFrame caller() {
        // Two frames are skipped: caller() itself and the Debug method that called it, leaving the
        // traced code. The public methods must therefore be called directly from the method being
        // traced.
        return StackWalker.getInstance().walk(frames -> frames.skip(2).findFirst()).get();
    }
}
