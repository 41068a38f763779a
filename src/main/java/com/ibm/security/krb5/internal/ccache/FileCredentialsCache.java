/*
 * Wraps the JDK's file cache so that a failed open or create yields null instead of a wrapper, and
 * save reports this package's KrbException with the JDK's return code. Entries given to update
 * reach the file only through save, so a caller acquires or creates the cache, updates it and then
 * saves it.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;

import sun.security.krb5.internal.ccache.CredentialsCache;

/**
 * A credentials cache file, in the format klist reads (the JDK's FileCredentialsCache).
 */
public class FileCredentialsCache {

    private final sun.security.krb5.internal.ccache.FileCredentialsCache cache;

    private FileCredentialsCache(sun.security.krb5.internal.ccache.FileCredentialsCache cache) {
        this.cache = cache;
    }

    /**
     * @return the cache in the file name, or null if there is none that can be read
     */
    public static FileCredentialsCache acquireInstance(PrincipalName principal, String name) {
        return wrap(sun.security.krb5.internal.ccache.FileCredentialsCache.acquireInstance(
            principal.jdkName(), name));
    }

    /**
     * @return a new, empty cache in the file name for principal, or null if it cannot be made
     */
    public static FileCredentialsCache create(PrincipalName principal, String name) {
        // The JDK's CredentialsCache.create returns a general cache type, cast here to the file
        // one; a null from it passes through wrap as null.
        return wrap((sun.security.krb5.internal.ccache.FileCredentialsCache)
            CredentialsCache.create(principal.jdkName(), name));
    }

    private static FileCredentialsCache wrap(
        sun.security.krb5.internal.ccache.FileCredentialsCache cache) {
        // Shared by both factory methods so neither makes a wrapper around null.
        return cache == null ? null : new FileCredentialsCache(cache);
    }

    public void update(CachedCredentials credentials) {
        cache.update(credentials);
    }

    public void save() throws IOException, KrbException {
        try {
            cache.save();
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e.returnCode(), e.getMessage(), true);
        }
    }
}
