/*
 * Wraps JDK keys so they can be searched by encryption type; the copy constructor rebuilds a key
 * from its bytes, type and version number.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos key: its type, bytes and version number (the JDK's EncryptionKey).
 */
public class EncryptionKey extends sun.security.krb5.EncryptionKey {

    public EncryptionKey(sun.security.krb5.EncryptionKey key) {
        super(key.getBytes(), key.getEType(), key.getKeyVersionNumber());
    }

    /**
     * @return the first of keys whose encryption type is eType, or null
     */
    public static EncryptionKey findKey(int eType, EncryptionKey[] keys) {
        // keys must not be null; when two keys share a type, the one earlier in the array wins.
        for (EncryptionKey key : keys) {
            if (key.getEType() == eType) {
                return key;
            }
        }
        return null;
    }
}
