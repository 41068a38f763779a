/*
 * Checks that a safkeyring URL, found through the handler package property, splits into the owner
 * as host and the ring as path, and opens a KeyringConnection.
 */
package com.ibm.crypto.provider.safkeyring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MalformedURLException;
import java.net.URL;

import org.junit.jupiter.api.Test;

class HandlerTest {

    @Test
    void parsesOwnerAndRingThroughTheHandlerPackages() throws Exception {
        // The URL class looks for com.ibm.crypto.provider.safkeyring.Handler by appending the
        // protocol name and Handler to each listed package.
        System.setProperty("java.protocol.handler.pkgs", "com.ibm.crypto.provider");
        try {
            URL url = new URL("safkeyring://OWNER/RING");
            assertEquals("OWNER", url.getHost());
            assertEquals("/RING", url.getFile());
            assertTrue(url.openConnection() instanceof KeyringConnection);
            assertThrows(MalformedURLException.class, () -> new URL("safkeyring://OWNER"));
        } finally {
            System.clearProperty("java.protocol.handler.pkgs");
        }
    }
}
