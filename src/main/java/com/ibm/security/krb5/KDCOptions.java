package com.ibm.security.krb5;

/**
 * The option bits of a request to a KDC (1 forwardable, 3 proxiable, 8 renewable, ...):
 * the JDK's KDCOptions.
 */
public class KDCOptions extends sun.security.krb5.internal.KDCOptions {
}
