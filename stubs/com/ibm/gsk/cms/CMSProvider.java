package com.ibm.gsk.cms;

import java.security.Provider;

/**
 * Stand-in for the CMS key database provider, another product's JCA provider that the key
 * manager adds when the setting AddCMSServiceProviderEnabled is on. It offers no services.
 */
public class CMSProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public CMSProvider() {
        super("CMSProvider", "1.0", "stand-in for the CMS key database provider");
    }
}
