package com.ibm.security.util;

/**
 * Reads a password from a stream, without echo when the stream is the console: the JDK's
 * sun.security.util.Password under this package's name.
 */
public class Password extends sun.security.util.Password {
}
