/*
 * Opens a key ring as a stream by passing the URL host as the owner and the path, minus its
 * leading slash, as the ring name.
 */
package com.ibm.crypto.provider.safkeyring;

import com.ibm.crypto.provider.RACFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The connection of a safkeyring://OWNER/RING URL: its input is the image of
 * the key ring RING of user OWNER, as RACFInputStream reads it.
 */
public class KeyringConnection extends URLConnection {

    public KeyringConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return new RACFInputStream(url.getHost(), url.getFile().substring(1), null);
    }
}
