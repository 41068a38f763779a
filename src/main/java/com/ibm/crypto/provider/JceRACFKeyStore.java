package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * KeyStore implementation holding private key entries and trusted
 * certificate entries. Aliases are looked up exactly first and then
 * ignoring case.
 */

public final class JceRACFKeyStore
        extends
            KeyStoreSpi {

    /**
     * Magic number identifying the stored keystore format.
     */
    private final static int FILE_MAGIC = 0xCECECACF;
    private final static int VERSION_1  = 0x00000001;
    private final static int VERSION_2  = 0x00000002;

    /* trace flag passed to every Debug call */
    private final static long JCE_IN = 16384L;
    
    private Hashtable entries = new Hashtable();
    /*
     * Identifier written at the start of a stored keystore.
     */
    private static final String storeType;

    /**
     * Entries with a certificate owner that were replaced or deleted.
     * They are still written out by <code>engineStore</code>.
     */
    private Hashtable ownedEntries = new Hashtable();
    private static String className = null;
    private static Debug debug = null;
    private static final String[] strings;


    /**
     * Returns the key associated with the given alias, using the given
     * password to recover it.
     *
     * @param alias the alias name.
     * @param password the password for recovering the key. If the
     * <code>password</code> is <code>null</code>, a default password is used.
     *
     * @return the requested key, or null if the given alias does not exist or
     * is a certificate entry.
     * 
     * @exception NoSuchAlgorithmException if the algorithm for recovering the
     * key cannot be found
     * @exception UnrecoverableKeyException if the key cannot be recovered
     * (e.g., the given password is wrong).
     */

    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {

        if ( debug != null ) {

            Object vals[] =  {
                alias, password
            };

            debug.entry(JCE_IN, className, strings[58], vals);
        }

        if (alias == null){

            IllegalArgumentException iae = new IllegalArgumentException(strings[1]);

            if ( debug != null ) {

                debug.exception(JCE_IN, className, strings[58],
                                iae);

                debug.exit(JCE_IN, className, strings[58]);
            }

            throw iae;
        }

        Key key = null;
        char [] passwdChars = null;

        if ( password == null ) {
            passwdChars = strings[40].toCharArray();
        } else {
            passwdChars = password;
        }

        Object entry = findEntry(alias);

        if ((entry != null)
                && !(entry instanceof TrustedCertEntryRACF)) {

            EncryptedPrivateKeyInfo encrInfo = null;
            KeyProtector keyP = new KeyProtector(passwdChars);

            if (entry instanceof PrivateKeyEntryRACF) {
                byte[]                  protectedKey = ((PrivateKeyEntryRACF)entry).
                                                            protectedKey;

                try {
                    encrInfo = new EncryptedPrivateKeyInfo(protectedKey);
                } catch (IOException ioe) {

                    throw(new UnrecoverableKeyException(strings[59]));
                }

                key = keyP.unprotect(encrInfo);
            }

            if ( debug != null ) {
                debug.exit(JCE_IN, className, strings[58], key);
            }

            return key;
        }

        return null;
    }

    static {
        storeType = decodeString(toXorChars(""));
        String[] decoded = new String[70];
        int method = -1;
        String ss = "";

        for(;;) {
            String value = decodeString(toXorChars(ss));
            switch (method) {
                default:
                    decoded[0] = value;
                    ss = "";
                    method = 0;
                    continue;
                case 0:
                    decoded[1] = value;
                    ss = "";
                    method = 1;
                    continue;
                case 1:
                    decoded[2] = value;
                    ss = "";
                    method = 2;
                    continue;
                case 2:
                    decoded[3] = value;
                    ss = "";
                    method = 3;
                    continue;
                case 3:
                    decoded[4] = value;
                    ss = "";
                    method = 4;
                    continue;
                case 4:
                    decoded[5] = value;
                    ss = "";
                    method = 5;
                    continue;
                case 5:
                    decoded[6] = value;
                    ss = "";
                    method = 6;
                    continue;
                case 6:
                    decoded[7] = value;
                    ss = "";
                    method = 7;
                    continue;
                case 7:
                    decoded[8] = value;
                    ss = "";
                    method = 8;
                    continue;
                case 8:
                    decoded[9] = value;
                    ss = "";
                    method = 9;
                    continue;
                case 9:
                    decoded[10] = value;
                    ss = "";
                    method = 10;
                    continue;
                case 10:
                    decoded[11] = value;
                    ss = "";
                    method = 11;
                    continue;
                case 11:
                    decoded[12] = value;
                    ss = "";
                    method = 12;
                    continue;
                case 12:
                    decoded[13] = value;
                    ss = "";
                    method = 13;
                    continue;
                case 13:
                    decoded[14] = value;
                    ss = "";
                    method = 14;
                    continue;
                case 14:
                    decoded[15] = value;
                    ss = "";
                    method = 15;
                    continue;
                case 15:
                    decoded[16] = value;
                    ss = "";
                    method = 16;
                    continue;
                case 16:
                    decoded[17] = value;
                    ss = "";
                    method = 17;
                    continue;
                case 17:
                    decoded[18] = value;
                    ss = "";
                    method = 18;
                    continue;
                case 18:
                    decoded[19] = value;
                    ss = "";
                    method = 19;
                    continue;
                case 19:
                    decoded[20] = value;
                    ss = "";
                    method = 20;
                    continue;
                case 20:
                    decoded[21] = value;
                    ss = "";
                    method = 21;
                    continue;
                case 21:
                    decoded[22] = value;
                    ss = "";
                    method = 22;
                    continue;
                case 22:
                    decoded[23] = value;
                    ss = "";
                    method = 23;
                    continue;
                case 23:
                    decoded[24] = value;
                    ss = "";
                    method = 24;
                    continue;
                case 24:
                    decoded[25] = value;
                    ss = "";
                    method = 25;
                    continue;
                case 25:
                    decoded[26] = value;
                    ss = "";
                    method = 26;
                    continue;
                case 26:
                    decoded[27] = value;
                    ss = "";
                    method = 27;
                    continue;
                case 27:
                    decoded[28] = value;
                    ss = "";
                    method = 28;
                    continue;
                case 28:
                    decoded[29] = value;
                    ss = "";
                    method = 29;
                    continue;
                case 29:
                    decoded[30] = value;
                    ss = "";
                    method = 30;
                    continue;
                case 30:
                    decoded[31] = value;
                    ss = "";
                    method = 31;
                    continue;
                case 31:
                    decoded[32] = value;
                    ss = "";
                    method = 32;
                    continue;
                case 32:
                    decoded[33] = value;
                    ss = "";
                    method = 33;
                    continue;
                case 33:
                    decoded[34] = value;
                    ss = "";
                    method = 34;
                    continue;
                case 34:
                    decoded[35] = value;
                    ss = "";
                    method = 35;
                    continue;
                case 35:
                    decoded[36] = value;
                    ss = "";
                    method = 36;
                    continue;
                case 36:
                    decoded[37] = value;
                    ss = "";
                    method = 37;
                    continue;
                case 37:
                    decoded[38] = value;
                    ss = "";
                    method = 38;
                    continue;
                case 38:
                    decoded[39] = value;
                    ss = "";
                    method = 39;
                    continue;
                case 39:
                    decoded[40] = value;
                    ss = "";
                    method = 40;
                    continue;
                case 40:
                    decoded[41] = value;
                    ss = "";
                    method = 41;
                    continue;
                case 41:
                    decoded[42] = value;
                    ss = "";
                    method = 42;
                    continue;
                case 42:
                    decoded[43] = value;
                    ss = "";
                    method = 43;
                    continue;
                case 43:
                    decoded[44] = value;
                    ss = "";
                    method = 44;
                    continue;
                case 44:
                    decoded[45] = value;
                    ss = "";
                    method = 45;
                    continue;
                case 45:
                    decoded[46] = value;
                    ss = "";
                    method = 46;
                    continue;
                case 46:
                    decoded[47] = value;
                    ss = "";
                    method = 47;
                    continue;
                case 47:
                    decoded[48] = value;
                    ss = "";
                    method = 48;
                    continue;
                case 48:
                    decoded[49] = value;
                    ss = "";
                    method = 49;
                    continue;
                case 49:
                    decoded[50] = value;
                    ss = "";
                    method = 50;
                    continue;
                case 50:
                    decoded[51] = value;
                    ss = "";
                    method = 51;
                    continue;
                case 51:
                    decoded[52] = value;
                    ss = "";
                    method = 52;
                    continue;
                case 52:
                    decoded[53] = value;
                    ss = "";
                    method = 53;
                    continue;
                case 53:
                    decoded[54] = value;
                    ss = "";
                    method = 54;
                    continue;
                case 54:
                    decoded[55] = value;
                    ss = "";
                    method = 55;
                    continue;
                case 55:
                    decoded[56] = value;
                    ss = "";
                    method = 56;
                    continue;
                case 56:
                    decoded[57] = value;
                    ss = "";
                    method = 57;
                    continue;
                case 57:
                    decoded[58] = value;
                    ss = "";
                    method = 58;
                    continue;
                case 58:
                    decoded[59] = value;
                    ss = "";
                    method = 59;
                    continue;
                case 59:
                    decoded[60] = value;
                    ss = "";
                    method = 60;
                    continue;
                case 60:
                    decoded[61] = value;
                    ss = "";
                    method = 61;
                    continue;
                case 61:
                    decoded[62] = value;
                    ss = "";
                    method = 62;
                    continue;
                case 62:
                    decoded[63] = value;
                    ss = "";
                    method = 63;
                    continue;
                case 63:
                    decoded[64] = value;
                    ss = "";
                    method = 64;
                    continue;
                case 64:
                    decoded[65] = value;
                    ss = "";
                    method = 65;
                    continue;
                case 65:
                    decoded[66] = value;
                    ss = "";
                    method = 66;
                    continue;
                case 66:
                    decoded[67] = value;
                    ss = "";
                    method = 67;
                    continue;
                case 67:
                    decoded[68] = value;
                    ss = "";
                    method = 68;
                    continue;
                case 68:
                    decoded[69] = value;
                    break;
            }
            break;
        }

        strings = decoded;
        debug = Debug.getInstance(decodeString(toXorChars("")));
        className = decodeString(toXorChars(""));
    }


    /**
     * Returns the certificate chain associated with the given
     * alias. The certificate chain must have been associated with the alias by a
     * call to <code>engineSetKeyEntry</code> or by a call to <code>engineLoad</code> using
     * a keystore entry that contained a private key and at least one certificate. A TrustedCertificateEntry
     * does not have a chain, it has a single trusted certificate.
     *
     * @exception IllegalArgumentException If the alias name is null
     * 
     * @param alias the alias name
     *
     * @return the certificate chain (ordered with the user's certificate first
     * and the root certificate authority last), or null if the given alias does not
     * exist or does not contain a certificate chain
     */
    public Certificate[] engineGetCertificateChain(String alias) {

        if (debug != null) {
            debug.entry(JCE_IN, className, strings[53], alias);
        }

        if (alias == null){

            IllegalArgumentException iae = new IllegalArgumentException(strings[1]);

            if (debug != null) {
                debug.exception(JCE_IN, className, strings[53],
                                iae);

                debug.exit(JCE_IN, className, strings[53]);
            }

            throw iae;
        }

        Certificate[] ret_value = null;
        Object obj = findEntry(alias);

        if ((obj != null) && (obj instanceof PrivateKeyEntryRACF)
                && (((PrivateKeyEntryRACF)obj).chain != null) ) {
            ret_value = ((PrivateKeyEntryRACF)obj).
                            chain.clone();
        }

        if (debug != null) {
            debug.exit(JCE_IN, className, strings[53], ret_value);
        }

        return ret_value;
    }

    /**
     * Returns the certificate associated with the given alias.
     * &nbsp;
     * If the given alias name identifies a
     * <code>TrustedCertEntry</code>, the certificate associated with that
     * entry is returned. If the  given alias name identifies a
     * <code>PrivateKeyEntry</code>, the first element of the certificate
     * chain of that entry is returned.
     *
     * @exception IllegalArgumentException If the alias name is null
     * 
     * @param alias the alias name
     *
     * @return the certificate, or null if the given alias does not exist or
     * does not contain a certificate.
     */
    public Certificate engineGetCertificate(String alias) {

        if (debug != null) {
            debug.entry(JCE_IN, className, strings[44], alias);
        }

        if (alias == null){

            IllegalArgumentException iae = new IllegalArgumentException(strings[1]);

            if (debug != null) {
                debug.exception(JCE_IN,
                                className, strings[44], iae);
                debug.exit(JCE_IN, className, strings[44]);
            }

            throw iae;
        }

        Certificate ret_value = null;
        Object obj = findEntry(alias);

        if (obj != null) {

            if (obj instanceof TrustedCertEntryRACF)
                ret_value = ((TrustedCertEntryRACF)obj).cert;
            else if (obj instanceof PrivateKeyEntryRACF)
                if ( ((PrivateKeyEntryRACF)obj).chain != null)
                    ret_value = ((PrivateKeyEntryRACF)obj).chain[0];
        }

        if (debug != null) {
            debug.exit(JCE_IN, className, strings[44],
                       ret_value);
        }

        return ret_value;
    }

    /**
     * Returns the creation date of the entry identified by the given alias.
     *
     * @exception IllegalArgumentException If the alias name is null
     *
     * @param alias the alias name
     *
     * @return the creation date of this entry, or null if the given alias does
     * not exist
     */
    public Date engineGetCreationDate(String alias) {
        if (debug != null) {
            debug.entry(JCE_IN, className, strings[34], alias);
        }

        if (alias == null){

            IllegalArgumentException iae = new IllegalArgumentException(strings[1]);

            if (debug != null) {

                debug.exception(JCE_IN, className, strings[34],
                                iae);

                debug.exit(JCE_IN, className, strings[34]);
            }

            throw iae;
        }

        Date ret_value = null;
        Object obj = findEntry(alias);

        if (obj != null) {
            if (obj instanceof TrustedCertEntryRACF)
                ret_value = new Date(((TrustedCertEntryRACF)obj).
                                     date.getTime());
            else if (obj instanceof PrivateKeyEntryRACF)
                ret_value = new Date(((PrivateKeyEntryRACF)obj).
                                     date.getTime());
        }

        if (debug != null) {
            debug.exit(JCE_IN, className, strings[34],
                       ret_value);
        }

        return(ret_value);
    }

    /**
     * Sets an entry in this keystore
     */
    public void engineSetEntry(String alias,
                               KeyStore.Entry entry,
                               KeyStore.ProtectionParameter param)
            throws KeyStoreException {

        if (debug != null) {
            Object[] vals = {
                alias, entry, param
            };
            debug.entry(JCE_IN, className, strings[56],
                        vals);
        }

        /*
         * A new alias must not cause problems.
         */
        checkAlias(alias);

        /*
         * An existing alias requires checking of the new
         * key and certificate against the existing entry.
         */
        if (engineContainsAlias(alias) == true) {
            PrivateKey key = null;
            Certificate cert = null;

            if (entry instanceof KeyStore.TrustedCertificateEntry) {
                cert = ((KeyStore.TrustedCertificateEntry)entry).
                        getTrustedCertificate();
            } else if (entry instanceof KeyStore.PrivateKeyEntry) {
                key =
                        ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
                cert = ((KeyStore.PrivateKeyEntry)entry).
                        getCertificate();
            }

            checkKeyEntryCertificate(alias, key, cert,
                                     strings[55]);
        }
        super.engineSetEntry(alias, entry, param);

        if (debug != null) {
            debug.exit(JCE_IN, className, strings[56]);
        }
    }

    /**
     * Assigns the given private key to the given alias, protected
     * with the given password.
     *
     * @param alias the alias name
     * @param key the private key to be associated with the alias
     * @param password the password used for protecting the key
     * @param chain the certificate chain for the corresponding public
     * key (required).
     *
     * @exception IllegalArgumentException If the alias is null, empty or too
     * long, if the key is a secret key or null, or if the chain is null or
     * zero-length.
     * @exception KeyStoreException If the key is not an RSA private key, or if
     * the given alias already exists and its entry cannot be replaced.
     */
    public void engineSetKeyEntry(String alias,
                                  Key key,
                                  char[] password,
                                  Certificate[] chain)
            throws KeyStoreException {

        if ( debug != null )
        {
            Object vals[] = {
                alias, key, password, chain
            };

            debug.entry(JCE_IN,
                        className, strings[50], vals);
        }

        if (key instanceof SecretKey) {

            IllegalArgumentException iae = new IllegalArgumentException(strings[48]);

            if ( debug != null ) {

                debug.exception(JCE_IN, className,
                                strings[50], iae);

                debug.exit(JCE_IN, className, strings[50]);
            }

            throw iae;

        }

        checkAlias(alias);

        /*
         * require chain for all private keys
         */
        // null chains

        IllegalArgumentException iae;

        if ( chain == null ) {
            iae = new IllegalArgumentException(strings[52]);

            if ( debug != null ) {

                debug.exception(JCE_IN, className,
                                strings[50], iae);

                debug.exit(JCE_IN, className, strings[50]);
            }

            throw iae;
        }

        // zero-length chains
        if (chain.length == 0) {

            iae = new IllegalArgumentException (strings[45]);

            if (debug != null) {
                debug.exception(JCE_IN, className, strings[50],
                                iae);
                debug.exit(JCE_IN, className, strings[50]);
            }

            throw iae;
        }

        if (key == null) {
            iae = new IllegalArgumentException(strings[49]);

            if ( debug != null ) {

                debug.exception(JCE_IN, className,
                                strings[50], iae);

                debug.exit(JCE_IN, className, strings[50]);
            }

            throw iae;
        }

        char [] passwdChars = null;

        if ( password == null ) {
            passwdChars = strings[40].toCharArray();
        } else {
            passwdChars = password;
        }

        if ( true == engineContainsAlias(alias) )
            checkKeyEntryCertificate(alias, (PrivateKey)key,
                                     chain[0], strings[47]);

        KeyStoreException kse;
        Object entry = null;
        PrivateKeyEntryRACF pKeyEnt = null;

        synchronized (entries) {
            if( key instanceof RSAPrivateKey ||
                    key instanceof RSAPrivateCrtKey ) {
                pKeyEnt = createKeyEntry(alias, key, passwdChars,
                                         chain);
                if (pKeyEnt != null) {
                    entry = findEntry(alias);
                    if (entry != null) {
                        String cowner = null;

                        if (entry instanceof TrustedCertEntryRACF) {
                            cowner = ((TrustedCertEntryRACF)entry).certOwner;
                        } else if (entry instanceof PrivateKeyEntryRACF) {
                            cowner = ((PrivateKeyEntryRACF)entry).certOwner;
                        }

                        if (cowner != null) {
                            ownedEntries.put(alias, entry);
                        }
                        // the entry may be held under the alias in another case
                        entries.values().remove(entry);
                    }
                    entries.put(alias, pKeyEnt);
                }
            } else if( key instanceof DSAPrivateKey ) {
                kse = new KeyStoreException(strings[51]);

                if ( debug != null ) {

                    debug.exception(JCE_IN, className,
                                    strings[50], kse);

                    debug.exit(JCE_IN, className,
                               strings[50]);
                }

                throw kse;
            } else {
                kse = new KeyStoreException(strings[46]);

                if ( debug != null ) {
                    debug.exception(JCE_IN, className,
                                    strings[50], kse);
                    debug.exit(JCE_IN, className,
                               strings[50]);
                }

                throw kse;
            }
        }

        if (debug != null) {
            debug.exit(JCE_IN, className, strings[50]);
        }
    }

    /**
     * Is used to create a KeyEntry object for this KeyStore. This method
     * is used internally by the KeyStore implementation.
     */
    private PrivateKeyEntryRACF createKeyEntry(String alias, Key key,
            char[] password,
            Certificate[] chain)
            throws KeyStoreException {

        if (debug != null) {
            Object[] vals = {
                alias, key, password, chain
            };
            debug.entry(JCE_IN, className, strings[17],
                        vals);
        }

        KeyStoreException kse;
        KeyProtector keyP = new KeyProtector(password);
        PrivateKeyEntryRACF pke = new PrivateKeyEntryRACF();
        pke.alias = new String(alias);
        pke.certOwner = null;
        pke.date = new Date();

        try {
            pke.protectedKey = keyP.protect((PrivateKey) key);
        } catch (Exception e) {
            kse = new KeyStoreException(strings[18], e);

            if ( debug != null )
            {
                debug.exception(JCE_IN, className, strings[17],
                                e);
                debug.exception(JCE_IN, className, strings[17],
                                kse);
                debug.exit(JCE_IN, className, strings[17]);
            }

            throw kse;
        }

        pke.chain = chain.clone();

        if (debug != null)
        {
            debug.exit(JCE_IN, className, strings[17],
                       pke);
        }

        return pke;
    }

    /**
     * Checks that an alias is not null, not empty and at most 32 characters long.
     */
    private void checkAlias (String alias) {
        if (debug != null) {
            debug.entry(JCE_IN, className, strings[63], alias);
        }

        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[1]);

            if (debug != null) {
                debug.exception(JCE_IN, className, strings[63], iae);
                debug.exit(JCE_IN, className, strings[63]);
            }

            throw iae;
        }

        if (alias.length() < 1) {
            IllegalArgumentException iaException = new IllegalArgumentException(strings[64]);

            if (debug != null) {
                debug.exception(JCE_IN, className, strings[63], iaException);
                debug.exit(JCE_IN, className, strings[63]);
            }

            throw iaException;
        }

        if (alias.length() > 32) {
            IllegalArgumentException e = new IllegalArgumentException(strings[62]);

            if (debug != null) {
                debug.exception(JCE_IN, className, strings[63], e);
                debug.exit(JCE_IN, className, strings[63]);
            }

            throw e;
        }

        if (debug != null) {
            debug.exit(JCE_IN, className, strings[63]);
        }
    }

    /**
     * This method is not supported.
     */
    public void engineSetKeyEntry(String alias,
                                  byte[] key,
                                  Certificate[] chain)
            throws KeyStoreException
    {
        if ( debug != null ) {
            Object vals[] = {
                alias, key, chain
            };

            debug.entry(JCE_IN, className, strings[50], vals);
        }

        KeyStoreException kse =
                new KeyStoreException(strings[61]);

        if ( debug != null ) {
            debug.exception(JCE_IN, className, strings[50], kse);
            debug.exit(JCE_IN, className, strings[50]);
        }

        throw kse;
    }

    /**
     * Assigns the given certificate to the given alias.
     *
     * @param alias the alias name to the trusted certificate.
     * @param cert the certificate.
     *
     * @exception IllegalArgumentException if the alias is invalid or the
     * certificate is null.
     * @exception KeyStoreException if the given alias already exists and
     * does not identify an entry containing a trusted certificate, or this
     * operation fails for some other reason.  If this alias is already
     * associated with a private key entry, this call will not override it.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        if (debug != null) {
            debug.entry(JCE_IN, className, strings[65], alias, cert);
        }

        synchronized (entries) {
            checkAlias(alias);

            // get the alias for a possible replacement problem.
            if (engineContainsAlias(alias) == true) {
                checkKeyEntryCertificate(alias, null, cert, strings[66]);
            }

            KeyStoreException kse;
            TrustedCertEntryRACF tce = null;

            if (cert == null) {
                IllegalArgumentException te = new IllegalArgumentException(strings[67]);

                if (debug != null) {
                    debug.exception(JCE_IN, className, strings[68], te);
                    debug.exit(JCE_IN, className, strings[68]);
                }

                throw te;
            }

            /*
             * check to see if there was an alias before replacement.
             * also prevents running over private key
             */
            Object entry = findEntry(alias);

            if (entry != null && (!(entry instanceof TrustedCertEntryRACF))) {
                kse = new KeyStoreException(strings[69]);

                if (debug != null) {
                    debug.exception(JCE_IN, className, strings[68], kse);
                    debug.exit(JCE_IN, className, strings[68]);
                }

                throw kse;
            }

            tce = new TrustedCertEntryRACF();
            tce.alias = new String(alias);
            tce.certOwner = null;
            tce.date = new Date();
            tce.cert = cert;

            if (entry != null) {
                if (((TrustedCertEntryRACF)entry).certOwner != null) {
                    ownedEntries.put(alias, entry);
                }
                // the entry may be held under the alias in another case
                entries.values().remove(entry);
            }

            entries.put(alias, tce);
        }
        if (debug != null) {
            debug.exit(JCE_IN, className, strings[68]);
        }
    }

    /**
     * Checks that a new key and certificate may replace the existing entry
     * of the alias: the entry types must match, the new certificate must be
     * an X.509 certificate, and both the new and the existing certificate
     * must be valid.
     */
    private void checkKeyEntryCertificate(String alias, PrivateKey sKey, Certificate cert, String reason)
            throws KeyStoreException {

        if ( debug != null )
        {
            debug.entry(JCE_IN, className, strings[32], reason);
        }

        KeyStoreException e;

        // can't update a cert against a private key
        if (true == engineIsKeyEntry(alias) && null == sKey) {
            e = new KeyStoreException(strings[26] + reason + strings[23] +
                                      strings[24]);
            if ( debug != null )
            {
                debug.exception(JCE_IN, className,
                                strings[32], e);
                debug.exit(JCE_IN, className,
                           strings[32], strings[21]);
            }

            throw e;
        }

        // can't add a private key over a trusted cert entry
        if (true == engineIsCertificateEntry(alias) && null != sKey)
        {
            e = new KeyStoreException(strings[26] + reason + strings[23] +
                                      strings[27]);

            if ( debug != null ) {
                debug.exception(JCE_IN, className,
                                strings[32], e);
                debug.exit(JCE_IN, className,
                           strings[32], strings[21]);
            }

            throw e;

        }

        // check for valid cert
        if ( null == cert ) {
            e = new KeyStoreException(strings[26] + reason + strings[23] +
                                      strings[33]);

            if ( debug != null ) {
                debug.exception(JCE_IN, className, strings[32], e);
                debug.exit(JCE_IN, className, strings[32], strings[21]);
            }

            throw e;
        } else if ((cert instanceof X509Certificate) == false) {
            e = new KeyStoreException(strings[25] + reason + strings[23] +
                                      strings[31]);

            if ( debug != null ) {
                debug.exception(JCE_IN, className,
                                strings[32], e);
                debug.exit(JCE_IN, className,
                           strings[32], strings[21]);
            }

            throw e;
        }

        // check expiration of incoming cert.
        try {
            ((X509Certificate)cert).checkValidity();
        } catch (Exception c) {
            if (c instanceof CertificateExpiredException) {
                e = new KeyStoreException(strings[26] + reason + strings[23] +
                                          strings[20]);

                if ( debug != null ) {
                    debug.exception(JCE_IN, className, strings[32], e);
                    debug.exit(JCE_IN, className,
                               strings[32], strings[21]);
                }

                throw e;
            } else {
                RuntimeException e2 = new RuntimeException(strings[19] + reason, c);

                if ( debug != null ) {
                    debug.exception(JCE_IN, className,
                                    strings[32], e2);
                    debug.exit(JCE_IN, className,
                               strings[32], strings[22]);
                }

                throw e2;
            }
        }

        // check expiration of the existing cert.
        try {
            ((X509Certificate)engineGetCertificate(alias)).checkValidity();
        } catch (Exception c) {
            if (c instanceof CertificateExpiredException) {
                e = new KeyStoreException(strings[26] + reason + strings[23] +
                                          strings[30]);
                if ( debug != null ) {
                    debug.exception(JCE_IN, className,
                                    strings[32], e);
                    debug.exit(JCE_IN, className,
                               strings[32], strings[21]);
                }

                throw e;
            } else {
                RuntimeException e2 = new
                                              RuntimeException(strings[28] +
                                                               reason, c);
                if ( debug != null ) {
                    debug.exception(JCE_IN, className,
                                    strings[32], e2);
                    debug.exit(JCE_IN, className,
                               strings[32], strings[21]);
                }

                throw e2;
            }
        }

        if ( debug != null ) {
            debug.exit(JCE_IN, className, strings[32],
                       strings[29]);
        }

        return;
    }

    /**
     * Deletes the entry identified by the given alias from this keystore.
     * Deletes for <code>TrustedCertEntry</code> and <code>PrivateKeyInfo</code> are allowed.
     * No deletion can occur when a key entry is not found.
     *
     * @param alias the alias name
     *
     * @exception IllegalArgumentException if the alias is null
     * @exception KeyStoreException if the entry cannot be removed.
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        if (debug != null) {
            debug.entry(JCE_IN, className, strings[0], alias);
        }

        if (alias == null) {

            IllegalArgumentException iae = new IllegalArgumentException(strings[1]);

            if (debug != null) {

                debug.exception(JCE_IN, className, strings[0],
                                iae);

                debug.exit(JCE_IN, className, strings[0]);
            }

            throw iae;
        }

        synchronized (entries) {
            Object entry = findEntry(alias);

            if (entry != null) {
                String cowner = null;

                if (entry instanceof TrustedCertEntryRACF) {
                    cowner = ((TrustedCertEntryRACF)entry).certOwner;
                } else if (entry instanceof PrivateKeyEntryRACF) {
                    cowner = ((PrivateKeyEntryRACF)entry).certOwner;
                }

                if (cowner != null) {
                    ownedEntries.put(alias, entry);
                }
                // the entry may be held under the alias in another case
                entries.values().remove(entry);
            }
        }

        if (debug != null) {
            debug.exit(JCE_IN, className, strings[0]);
        }

    }

    /**
     * Lists all the alias names of this keystore.
     * @return enumeration of the alias names
     */
    public Enumeration engineAliases() {
        if (debug != null) {
            debug.entry(JCE_IN, className,strings[54]);

            debug.exit(JCE_IN,className,strings[54],
                       entries.keys());
        }

        return entries.keys();
    }

    /**
     * Checks to see if the keystore contains the given alias entry or not.
     *
     * @param alias Alias to be searched for
     * @return true whenever an entry with the given alias exists,
     * false otherwise.
     *
     * @exception IllegalArgumentException if the alias is null
     *
     */
    public boolean engineContainsAlias(String alias) {
        if (debug != null) {
            debug.entry(JCE_IN, className, strings[43], alias);
        }

        if (alias == null) {

            IllegalArgumentException iae = new IllegalArgumentException(strings[1]);

            if (debug != null) {

                debug.exception(JCE_IN, className, strings[43],
                                iae);

                debug.exit(JCE_IN, className, strings[43]);
            }

            throw iae;
        }

        boolean ret_value = false;

        if (findEntry(alias) != null)
            ret_value = true;

        if (debug != null) {

            debug.exit(JCE_IN, className, strings[43],
                       new Boolean(ret_value));
        }

        return(ret_value);
    }

    /**
     * Retrieves the number of keys in the keystore
     * @return the number of entries.
     */
    public int engineSize() {
        if (debug != null) {
            debug.entry(JCE_IN, className, strings[57]);
            debug.exit(JCE_IN, className, strings[57],
                       entries.size());
        }

        return entries.size();
    }

    /**
     * Checks to see if the entry given by the alias name
     * is a key entry.
     *
     * @return true if the entry type matches, false otherwise.
     *          This test is not restricted to true RACF product key entries,
     *          but any private key entry.
     *
     *	@exception IllegalArgumentException if the alias is null.
     */
    public boolean engineIsKeyEntry (String alias) {
        if ( debug != null ) {
            debug.entry( JCE_IN, className, strings[60], alias );
        }

        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[1]);

            if (debug != null) {
                debug.exception(JCE_IN, className, strings[60], iae);
                debug.exit(JCE_IN, className, strings[60]);
            }

            throw iae;
        }

        boolean ret_value = false;
        Object entry = findEntry(alias);

        if (entry != null) {
            if (entry instanceof PrivateKeyEntryRACF) {
                ret_value = true;
            }
        }

        if ( debug != null ) {
            debug.exit( JCE_IN, className, strings[60], ret_value );
        }

        return(ret_value);
    }

    /**
     * Checks to see if the entry given by the alias name
     * is a trusted certificate entry.
     *
     *        @param alias the name of the entry to be tested
     *
     *        @return true if the entry type matches, false otherwise
     *
     *        @exception IllegalArgumentException if the alias is null.
     */
    public boolean engineIsCertificateEntry (String alias) {
        if (debug != null) {
            debug.entry(JCE_IN, className, strings[7], alias);
        }

        if (alias == null) {
            IllegalArgumentException iae = new IllegalArgumentException(strings[1]);

            if (debug != null) {
                debug.exception(JCE_IN, className, strings[7], iae);
                debug.exit(JCE_IN, className, strings[7]);
            }

            throw iae;
        }

        boolean ret_value = false;
        Object entry = findEntry(alias);

        if (entry != null) {

            if (entry instanceof TrustedCertEntryRACF)
                ret_value = true;
        }

        if (debug != null) {

            debug.exit(JCE_IN, className, strings[7],
                       ret_value);
        }

        return(ret_value);
    }

    /**
     * Returns the (alias) name of the first keystore entry whose certificate
     * matches the given certificate.
     *
     * @param cert the certificate to match with.
     *
     * @return the alias name of the first entry with a matching certificate,
     * or null if no such entry exists in this keystore. For private key
     * entries only the first certificate of the chain is compared.
     */
    public String engineGetCertificateAlias(Certificate cert) {

        if (debug != null) {
            debug.entry(JCE_IN, className, strings[8], cert);
        }

        String alias = null;

        for (Enumeration e = entries.keys(); e.hasMoreElements();) {
            alias = (String)e.nextElement();

            Object entry = entries.get(alias);
            Certificate trustedCert = null;

            if (entry instanceof TrustedCertEntryRACF)
                trustedCert = ((TrustedCertEntryRACF)entry).cert;
            else if (entry instanceof PrivateKeyEntryRACF)
                if ( ((PrivateKeyEntryRACF)entry).chain != null)
                    trustedCert = ((PrivateKeyEntryRACF)entry).chain[0];
                else
                    continue;
            else
                continue;

            if ( trustedCert.equals(cert) == true) {
                if (debug != null) {
                    debug.exit(JCE_IN, className, strings[8],
                               alias);
                }

                return alias;
            }
        }

        if (debug != null)
            debug.exit(JCE_IN, className, strings[8], null);

        return null;
    }

    /**
     * Stores this keystore to the given <code>OutputStream</code>, and protects
     * its integrity with the given password.
     *
     * @param stream the output stream to which this keystore is written.
     * @param password the password to generate the keystore integrity check.
     *
     * @exception IOException if there was an I/O problem with data
     * @exception NoSuchAlgorithmException if the appropriate data integrity
     * algorithm could not be found
     * @exception CertificateException if any of the certificates included in
     * the keystore data could not be stored.
     */
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException,
            CertificateException {

        if ( debug != null ) {
            debug.entry(JCE_IN, className, strings[41], stream,
                        password);
        }

        if (stream == null) {

            IllegalArgumentException iae = 
                    new IllegalArgumentException(strings[42]);

            if (debug != null) {
                debug.exception(JCE_IN, className, strings[41],
                                iae); 
                debug.exit(JCE_IN, className, strings[41]);
            }

            throw iae;
        }

        synchronized (entries) {
            char [] passwdChars = null;
            if (password == null) {
                passwdChars = strings[40].toCharArray();
            } else {
                passwdChars = password.clone();
            }

            /*
             * The integrity of the stored-data requires a
             * keyed-hash, which is implemented as a "salted" message
             * digest.
             */
            MessageDigest md = createDigest(passwdChars);
            DigestOutputStream dos = new DigestOutputStream(stream, md);
            ObjectOutputStream oos =
                    new ObjectOutputStream(dos);
            oos.writeObject(storeType);
            oos.writeInt(FILE_MAGIC);
            oos.writeInt(VERSION_1);
            oos.writeInt(ownedEntries.size());
            oos.writeInt(entries.size());
            for (Enumeration e = ownedEntries.keys();
                 e.hasMoreElements(); ) {
                String alias = (String)e.nextElement();

                oos.writeObject(ownedEntries.get(alias));
            }

            for (Enumeration e = entries.keys();
                 e.hasMoreElements(); ) {
                String alias = (String)e.nextElement();

                oos.writeObject(entries.get(alias));
            }

            /*
             * Write the keyed hash which is used as an integrity check
             */
            oos.write(md.digest());
            oos.flush();
        }

        if ( debug != null ) {
            debug.exit(JCE_IN, className, strings[41]);
        }

    }

    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        if ( debug != null) {
            debug.entry(JCE_IN, className, strings[12], stream,
                        password);
        }

        synchronized (entries) {
            MessageDigest md = null;
            DataInputStream dis = null;
            CertificateFactory cf = null;
            Hashtable cfs = null;
            String certType = null;

            if (stream == null)
                return;

            if (password != null) {
                md = createDigest(password);
                dis = new DataInputStream(new DigestInputStream(stream, md));
            } else {
                dis = new DataInputStream(stream);
            }
            // check the magic number and the version

            int magic = dis.readInt();
            int version = dis.readInt();

            if (magic != FILE_MAGIC || (version != VERSION_1 &&
                                        version != VERSION_2)) {
                throw new IOException(strings[13]);
            }
            if (version == VERSION_1) { // one certificate factory for all entries

                try {
                    cf = CertificateFactory.getInstance(strings[10], strings[5]);
                } catch (NoSuchProviderException e) {
                    cf = CertificateFactory.getInstance(strings[10]);
                }
            } else {
                cfs = new Hashtable(3);
            }

            // clear all entries before loading new ones
            entries.clear();

            /*
             * Read the number of entries.
             */
            int totalItems = dis.readInt();

            for (int iCnt = 0; iCnt < totalItems; iCnt++)
            {
                int entryType = dis.readInt();

                if ( entryType == 1 ){ // private keys
                    PrivateKeyEntryRACF pKey = new PrivateKeyEntryRACF();

                    {
                        String str = null;
                        str = dis.readUTF();
                        pKey.alias = new String(str);
                        str = dis.readUTF();
                        pKey.certOwner = new String(str);
                        pKey.date = new Date(dis.readLong());
                    }

                    try {
                        pKey.protectedKey = new byte[dis.readInt()];
                    } catch (java.lang.OutOfMemoryError e) {

                        /*
                         * If we cant allocate the protected key-information ..
                         * deny the operation cleanly by a IOException.
                         */
                        throw(new IOException(strings[15]));
                    }

                    dis.readFully(pKey.protectedKey);
                    try {
                        pKey.chain = new Certificate[dis.readInt()];
                    } catch (java.lang.OutOfMemoryError e) {
                        throw(new IOException(strings[16])); // deny operation
                    }
                    for (int i = 0; i < pKey.chain.length; i++) {
                        if (version == VERSION_2) {
                            certType = dis.readUTF();
                            if (cfs.containsKey(certType)) {
                                cf = (CertificateFactory)cfs.get(certType);
                            } else {
                                try {
                                    cf =
                                            CertificateFactory.getInstance(certType, strings[5]);
                                }
                                catch (NoSuchProviderException e) {
                                    cf =
                                            CertificateFactory.getInstance(certType);
                                }
                                cfs.put(certType, cf);
                            }
                        }
                        byte[] readBytes;

                        try {
                            readBytes = new byte[dis.readInt()];
                        } catch (java.lang.OutOfMemoryError e) {
                            throw(new IOException(strings[9])); // deny op
                        }
                        dis.readFully(readBytes);
                        ByteArrayInputStream bis = new ByteArrayInputStream(readBytes);
                        pKey.chain[i] = cf.generateCertificate(bis);
                        bis.close();
                    }
                    entries.put(pKey.alias, pKey);
                } else if ( entryType == 2 ) { // certificates only.
                    TrustedCertEntryRACF trustedCert = new TrustedCertEntryRACF();

                    {
                        String str = null;
                        str = dis.readUTF();
                        trustedCert.alias = new String(str);
                        str = dis.readUTF();
                        trustedCert.certOwner = new String(str);
                        trustedCert.date = new Date(dis.readLong());
                        if (version == VERSION_2)
                        {
                            certType = dis.readUTF();
                            if (cfs.containsKey(certType))
                            {
                                cf = (CertificateFactory)cfs.get(certType);
                            } else {
                                try
                                {
                                    cf =
                                            CertificateFactory.getInstance(certType, strings[5]);
                                }
                                catch (NoSuchProviderException e)
                                {
                                    cf =
                                            CertificateFactory.getInstance(certType);
                                }
                                cfs.put(certType, cf);
                            }
                        }
                    }
                    byte[] readBytes;

                    try {
                        readBytes = new byte[dis.readInt()];
                    } catch (java.lang.OutOfMemoryError e) {
                        throw(new IOException(strings[9])); // deny operation
                    }
                    dis.readFully(readBytes);
                    ByteArrayInputStream bis = new ByteArrayInputStream(readBytes);
                    trustedCert.cert =
                            cf.generateCertificate(bis);
                    bis.close();
                    entries.put(trustedCert.alias, trustedCert);
                } else {

                    /*
                     * Cannot recover type
                     */
                    throw(new IOException(strings[14]));
                }
            }

            /*
             * If a password is specified, the keyed hash at the end
             * of the data is verified.
             */
            if (password != null) {
                byte computed[], actual[];
                computed = md.digest();

                actual = new byte[computed.length];
                dis.readFully(actual);
                for (int i = 0; i < computed.length; i ++) {
                    if (computed[i] != actual[i]) {
                        throw(new IOException(strings[11]));
                    }
                }
            }
        }

        if ( debug != null ) {
            debug.exit(JCE_IN, className, strings[12]);
        }
    }

    private MessageDigest createDigest(char[] passwd)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        if ( debug != null ) {
            debug.entry(JCE_IN, className, strings[6], passwd);
        }

        byte[] passwdBytes = null;

        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance(strings[2], strings[5]);
        } catch (NoSuchProviderException e) {
            md = MessageDigest.getInstance(strings[2]);
        }

        passwdBytes = new byte[passwd.length*2];

        int x = 0;

        for (int i = 0; i < passwd.length; i ++) {
            passwdBytes[x++] = (byte)(passwd[i] >> 8);
            passwdBytes[x++] = (byte)passwd[i];
        }

        md.update(passwdBytes);
        for (int i = 0; i < passwdBytes.length; i ++) {
            passwdBytes[i] = 0;
        }

        md.update(strings[4].getBytes(strings[3]));

        if ( debug != null ) {

            debug.exit(JCE_IN, className, strings[6], md);
        }

        return md;
    }

    /**
     * Finds an entry in this keystore, first by looking
     * for the alias and then, if not found, by looking for
     * the alias ignoring case.
     */
    private Object findEntry(String alias) {

        if (debug != null) {
            debug.entry(JCE_IN, className, strings[39], alias);
        }

        Object entryObj = entries.get(alias);

        /* If entry was not found, search for alias ignoring case. */
        if (entryObj == null)
        {
            for (Enumeration eKeys =  entries.keys(); eKeys.hasMoreElements(); )
            {
                String storedAlias = (String) eKeys.nextElement();
                if (debug != null) {
                    debug.text(JCE_IN, className, strings[37], storedAlias);
                }
                if (alias.compareToIgnoreCase(storedAlias) == 0)
                {
                    entryObj = entries.get(storedAlias);
                    if (debug != null) {
                        debug.exit(JCE_IN, className, strings[36], entryObj);
                    }

                    return entryObj;
                }
            }
            if (debug != null) {
                debug.exit(JCE_IN, className, strings[35], null);
            }

            return null;
        }

        if (debug != null) {
            debug.exit(JCE_IN, className, strings[38], entryObj);
        }

        return entryObj;
    }

    /**
     * First step of decoding a stored string: converts it to a char array,
     * XOR-ing a single character with 7.
     */
    private static char[] toXorChars(String inString) {
        char[] rawChars;
        rawChars = inString.toCharArray();
        if ( rawChars.length < 2) {
            rawChars[0] = (char)(rawChars[0] ^ 0x007);
        }
        return rawChars;
    }


    /**
     * Second step of decoding a stored string: XORs each character with a
     * repeating five-value key and returns the interned result.
     */
    private static String decodeString(char[] rawChars) {


        char[] rebuiss = rawChars;
        int scale = rebuiss.length;
        for (int i=0; scale > i; i++) {
            rebuiss[i] = (char)(rebuiss[i] ^
                                (i % (5) == 0       ? 0x00B :
                                 i % (5) == 1       ? 0x03D :
                                 i % (5) == 2       ? 0x02F :
                                 i % (5) == 3       ? 0x036 :
                                                      0x007));
        }

        return (new String(rebuiss)).intern();
    }
}
