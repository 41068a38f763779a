/*
 * Checks that the provider authorizes a class only when it comes from the provider's own code
 * source, and that it registers under the name "IBMJCE".
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;

import org.junit.jupiter.api.Test;

class IBMJCETest {

    @Test
    void authorizesOnlyThisProvidersOwnClasses() {
        // ConstructKeys belongs to the provider itself, so it is authorized.
        assertTrue(IBMJCE.isClassAuthorized(ConstructKeys.class));
        assertFalse(IBMJCE.isClassAuthorized(IBMJCETest.class), "same package, other code source");
        assertFalse(IBMJCE.isClassAuthorized(String.class));
    }

    @Test
    void installsUnderItsName() {
        // addProvider does nothing if a provider of that name is already installed. Either way,
        // the lookup by name must find an IBMJCE.
        Security.addProvider(new IBMJCE());
        assertEquals(IBMJCE.class, Security.getProvider("IBMJCE").getClass());
    }
}
