// Stand-in for the secret key type of the PKCS#11 hardware provider, which is not
// available here; TlsMasterSecretGenerator only tests premaster secrets against it.
package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

public interface PKCS11SecretKey extends SecretKey {
}
