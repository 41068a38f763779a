/*
 * Routes error messages through one static logger that setLogger replaces; subclasses override
 * error to change where messages go.
 */
package com.ibm.gsk.ikeyman.io;

/**
 * Where the key manager shows its errors: System.err until setLogger names another logger.
 */
public class Logger {

    private static Logger logger = new Logger();

    public static void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    public static void showError(Exception error) {
        // Only the message is shown, so an exception that has none prints null.
        logger.error(error.getMessage());
    }

    protected void error(String message) {
        System.err.println(message);
    }
}
