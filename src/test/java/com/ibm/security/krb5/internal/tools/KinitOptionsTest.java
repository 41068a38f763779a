/*
 * Checks how KinitOptions reads a kinit command line into its fields, and which argument lists it
 * refuses.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KinitOptionsTest {

    @Test
    void readsOptionsPrincipalAndPassword() throws Exception {
        KinitOptions options = new KinitOptions(new String[] {"-f", "-P", "-c", "/tmp/cache",
            "-k", "-t", "/tmp/tab", "alice@TEST", "secret"});
        // -f turns forwardable on (1), -P turns proxiable off (-1), and renewable, never named,
        // stays 0.
        assertEquals(1, options.forwardable);
        assertEquals(-1, options.proxiable);
        assertEquals(0, options.renewable);
        assertEquals("/tmp/cache", options.cachename);
        assertTrue(options.useKeytabFile());
        assertEquals("/tmp/tab", options.keytabFileName());
        assertEquals("alice@TEST", options.getPrincipal().toString());
        // The realm comes from the part of the principal after the @.
        assertEquals("TEST", options.getKDCRealm());
        assertEquals("secret", options.password);
    }

    @Test
    void refusesUnknownOptionsExtraArgumentsAndMissingValues() {
        // An unknown flag, a third positional argument, and -c with no value each throw
        // IllegalArgumentException.
        for (String[] args : new String[][] {{"-x"}, {"a@T", "pw", "more"}, {"-c"}}) {
            assertThrows(IllegalArgumentException.class, () -> new KinitOptions(args));
        }
    }
}
