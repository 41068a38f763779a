/*
 * Exposes the JDK's local host addresses under this package's type: getLocalAddresses asks the JDK
 * for them and builds a HostAddresses from their InetAddress array, the constructor being private.
 */
package com.ibm.security.krb5;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The network addresses a ticket is bound to (the JDK's HostAddresses).
 */
public class HostAddresses extends sun.security.krb5.internal.HostAddresses {

    private HostAddresses(InetAddress[] addresses) {
        super(addresses);
    }

    /**
     * @return the addresses of this host
     */
    public static HostAddresses getLocalAddresses() throws IOException {
        return new HostAddresses(
            sun.security.krb5.internal.HostAddresses.getLocalAddresses().getInetAddresses());
    }
}
