/*
 * Reads the encryption type, salt and string-to-key parameters that a KDC error's
 * pre-authentication data carries. getSalt and getParams each work out the type again through
 * getEType first, so the salt and parameters they return always belong to the type getEType gives.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;

import sun.security.krb5.internal.PAData;
import sun.security.krb5.internal.crypto.EType;

/**
 * A KDC's error answer, with the key hints (encryption type, salt, string-to-key parameters)
 * its pre-authentication data gives.
 */
public class KRBError {

    private final sun.security.krb5.internal.KRBError error;

    public KRBError(sun.security.krb5.internal.KRBError error) {
        this.error = error;
    }

    /**
     * @return the encryption type the KDC prefers among those this side supports
     */
    public int getEType() throws KrbException, IOException {
        try {
            // The first default_tkt_enctypes entry is the fallback when the error's data names no
            // supported type.
            return PAData.getPreferredEType(error.getPA(),
                EType.getDefaults("default_tkt_enctypes")[0]);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }

    public String getSalt() throws KrbException, IOException {
        PAData.SaltAndParams snp = saltAndParams();
        // Null when the data holds no salt entry for the chosen type.
        return snp == null ? null : snp.salt;
    }

    public byte[] getParams() throws KrbException, IOException {
        PAData.SaltAndParams snp = saltAndParams();
        return snp == null ? null : snp.params;
    }

    private PAData.SaltAndParams saltAndParams() throws KrbException, IOException {
        try {
            return PAData.getSaltAndParams(getEType(), error.getPA());
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }
}
