/*
 * Implements a Java KeyStore service over PKCS#12 data, keeping every entry in memory in a
 * Hashtable keyed by lower-cased alias. engineLoad parses the PFX bytes and checks its MAC with
 * the password. It then turns named and unnamed private keys, shrouded keys and certificates into
 * key or certificate entries, pairing each key with a chain that buildChain finds. Private keys
 * are held only in the form KeyProtector.protect returns; engineStore recovers each one with the
 * store password and writes keys and certificates into a new PFX, giving each key an ID that its
 * first certificate shares. The static block fills the string table, verification data and
 * certificate class that the other methods read, and certFactory is set only by engineLoad, so the
 * getters convert certificates only after a load.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStoreS extends KeyStoreSpi
{
    /**
     * Maps lower-cased aliases to NamedKeyEntry, UnnamedKeyEntry, NamedCertEntry or
     * UnnamedCertEntry objects; every lookup lower-cases its alias first, so aliases are
     * case-insensitive, and the methods that change the table lock on it.
     */
    private Hashtable entries = new Hashtable();
    /**
     * Shared by every alias and every instance; set once in the static block to the epoch.
     */
    private static Date creationDate;
    /**
     * Sample bytes that buildChain signs with a private key and then checks against each candidate
     * certificate's public key to find the certificate that belongs to that key.
     */
    private static final byte[] verificationData;
    /**
     * Stays null until engineLoad obtains a provider-specific factory; while it is null, the
     * certificate getters return certificates exactly as stored.
     */
    private CertificateFactory certFactory = null;
    /**
     * Certificate class loaded by name in the static block; it stays null if loading fails, which
     * also turns off conversion in the certificate getters.
     */
    private static Class certClass;
    /**
     * Message, property, provider and algorithm strings built by the static block and read by
     * index throughout the class.
     */
    private static final String[] strings;

    /**
     * Returns null for unknown aliases and for certificate entries; for key entries it parses the
     * stored protected bytes as an EncryptedPrivateKeyInfo and has a KeyProtector built from the
     * given password recover the key.
     */
    public Key engineGetKey( String alias, char[] passwd )
        throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        Key                key = null;
        Object             entry = entries.get( alias.toLowerCase() );
        KeyProtector       protector = null;

        if ( entry == null )
            return( null );

//  - If entry is a certificate, just return null

        if ( entry instanceof NamedCertEntry )
            return( null );

        if ( entry instanceof UnnamedCertEntry )
            return( null );

//  - At this point, entry should be a key entry

        protector = new KeyProtector( passwd );

        if ( entry instanceof NamedKeyEntry )
        {
            byte[]                  encryptedKey = ( ( NamedKeyEntry )entry ).protectedKey;
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = null;

            try
            {
                // A parse failure of the stored bytes is reported as UnrecoverableKeyException
                // with strings[21], so callers see the exception type the KeyStore contract uses
                // for keys that cannot be read back.
                encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo( encryptedKey );
            }
            catch ( IOException e )
            {
                throw new UnrecoverableKeyException(strings[21]);
            }

            key = protector.recover( encryptedPrivateKeyInfo );

            return( key );
        }

        // Unnamed key entries come only from engineLoad, but they are read back in exactly the
        // same way as named ones.
        if ( entry instanceof UnnamedKeyEntry )
        {
            byte[] encryptedKey = ( ( UnnamedKeyEntry )entry ).protectedKey;
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = null;

            try
            {
                encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo( encryptedKey );
            }
            catch ( IOException e )
            {
                throw new UnrecoverableKeyException(strings[21]);
            }

            key = protector.recover( encryptedPrivateKeyInfo );

            return( key );
        }

        return( key );
    }

    /**
     * Returns a copy of a key entry's chain, or null for unknown aliases, for certificate entries
     * and for key entries stored without a chain.
     */
    public Certificate[] engineGetCertificateChain( String alias )
    {
        Certificate[] certificateChain = null;
        Object        entry = entries.get( alias.toLowerCase() );

        if ( entry == null )
            return( null );

//  - If entry is a certificate entry return null

        if ( entry instanceof NamedCertEntry )
            return( null );

        if ( entry instanceof UnnamedCertEntry )
            return( null );

//  - At this point, entry should be a key entry

        if ( ( entry instanceof NamedKeyEntry ) && ( ( ( NamedKeyEntry )entry ).chain != null ) )
        {
            // Cloning the array means the conversion below replaces elements in the copy only, so
            // the stored chain keeps its original certificate objects.
            certificateChain = ( Certificate[] )( ( NamedKeyEntry )entry ).chain.clone();
        }
        else
        {
            if ( ( entry instanceof UnnamedKeyEntry ) && ( ( ( UnnamedKeyEntry )entry ).chain != null ) )
            {
                certificateChain = ( Certificate[] )( ( UnnamedKeyEntry )entry ).chain.clone();
            }
        }

        // Conversion runs only after engineLoad has set certFactory and only when the first
        // certificate is not already an instance of certClass; that first element decides for the
        // whole chain.
        if (( certificateChain != null                                         ) &&
            ( certFactory != null                                              ) &&
            ( certificateChain[0] != null                                      ) &&
            ( certClass != null                                                ) &&
            ( certClass.isInstance(certificateChain[0]) == false ))
        {
            for( int i = 0; i < certificateChain.length; i++ )
            {
                if( certificateChain[i] != null )
                {
                    Certificate tempCert = certificateChain[i];

                    try
                    {
                        byte[] certEnc = certificateChain[i].getEncoded();

                        ByteArrayInputStream derIn = new ByteArrayInputStream(certEnc);

                        // Each certificate is re-parsed from its encoding by certFactory; a
                        // failure for one element keeps the original object for that element and
                        // the loop goes on with the next.
                        certificateChain[i] = certFactory.generateCertificate(derIn);
                    }
                    catch( Exception e )
                    {
                        certificateChain[i] = tempCert;
                    }
                }
            }
        }

        return( certificateChain );
    }

    /**
     * Returns a certificate entry's certificate or the first certificate of a key entry's chain;
     * the result is null when the alias is unknown or the key entry has no chain.
     */
    public Certificate engineGetCertificate( String alias )
    {
        Certificate certificate = null;
        Object      entry = entries.get( alias.toLowerCase() );

        if ( entry == null )
            return( null );

        if ( entry instanceof NamedCertEntry )
        {
            certificate = ( ( NamedCertEntry )entry ).cert;
        }
        else
        {
            if ( entry instanceof UnnamedCertEntry )
            {
                certificate = ( ( UnnamedCertEntry )entry ).cert;
            }
            else
            {
                if ( ( entry instanceof NamedKeyEntry ) && ( ( ( NamedKeyEntry )entry ).chain != null ) )
                {
                    certificate = ( ( NamedKeyEntry )entry ).chain[0];
                }
                else if ( ( entry instanceof UnnamedKeyEntry ) && ( ( ( UnnamedKeyEntry )entry ).chain != null ) )
                {
                    certificate = ( ( UnnamedKeyEntry )entry ).chain[0];
                }
            }
        }

        // Here the certificate is re-parsed when it is an instance of certClass; if re-parsing
        // throws, the stored certificate is returned unchanged.
        if (( certificate != null                        ) &&
            ( certFactory != null                        ) &&
            ( certClass != null                          ) &&
            ( certClass.isInstance(certificate) == true ))
        {
            Certificate tempCert = certificate;

            try
            {
                byte[] certEnc = certificate.getEncoded();

                ByteArrayInputStream derIn = new ByteArrayInputStream(certEnc);

                certificate = certFactory.generateCertificate(derIn);
            }
            catch( Exception e )
            {
                certificate = tempCert;
            }
        }

        return( certificate );
    }

    /**
     * Every alias, including unknown ones, gets the same epoch date set in the static block.
     */
    public Date engineGetCreationDate( String alias )
    {
        return( creationDate );
    }

    /**
     * Stores a private key as a named key entry, replacing any entry already under the alias,
     * including a certificate entry.
     */
    public void engineSetKeyEntry( String alias, Key key, char[] passwd, Certificate[] certificateChain )
        throws KeyStoreException
    {
        synchronized( entries )
        {
            try
            {
                KeyProtector protector = new KeyProtector( passwd );

                if ( ( key instanceof PrivateKey ) == true )
                {
                    NamedKeyEntry namedKeyEntry = new NamedKeyEntry(this);

                    // The entry keeps only the bytes KeyProtector.protect produces; engineGetKey
                    // later builds a KeyProtector from the caller's password to read them back.
                    namedKeyEntry.protectedKey = protector.protect( ( PrivateKey )key );

                    if ( certificateChain != null )
                    {
                        // A one-certificate chain skips isChainValid; a longer chain must run
                        // issuer-to-subject with no duplicates, or the call fails and nothing is
                        // stored.
                        if (( certificateChain.length > 1) && (isChainValid(certificateChain) == false) )
                        {
                            throw new KeyStoreException(strings[12]);
                        }

                        // The array is cloned, so later changes to the caller's array do not alter
                        // the entry, while the certificate objects themselves are shared.
                        namedKeyEntry.chain = certificateChain.clone();
                    }

                    entries.put( alias.toLowerCase(), namedKeyEntry );
                }
                else
                {
                    // Keys that are not PrivateKey instances are refused; this exception is itself
                    // caught below and rewrapped.
                    throw new KeyStoreException("only private keys can be stored");
                }
            }
            catch( Exception e )
            {
                // Every failure, including the two KeyStoreExceptions thrown above, is rethrown as
                // a new KeyStoreException carrying only the message, so the original exception is
                // not attached as a cause.
                throw new KeyStoreException(e.getMessage());
            }
        }
    }

    /**
     * Keys supplied as already-protected bytes are not supported; every call throws.
     */
    public void engineSetKeyEntry( String alias, byte[] encodedKey, Certificate[] certificateChain )
        throws KeyStoreException
    {
        throw new KeyStoreException(strings[13]);
    }

    public void engineSetCertificateEntry( String alias, Certificate certificate )
        throws KeyStoreException
    {
        synchronized( entries )
        {
            Object entry = entries.get( alias.toLowerCase() );

            // An alias that holds a key entry cannot be overwritten by a certificate, while an
            // existing certificate entry under the alias is simply replaced.
            if ( ( entry != null ) && ( ( entry instanceof NamedKeyEntry ) || ( entry instanceof UnnamedKeyEntry ) ) )
            {
                throw new KeyStoreException(strings[11]);
            }

            NamedCertEntry namedCertEntry = new NamedCertEntry(this);

            namedCertEntry.cert = certificate;

            entries.put( alias.toLowerCase(), namedCertEntry );
        }
    }

    public void engineDeleteEntry( String alias )
        throws KeyStoreException
    {
        synchronized( entries )
        {
            // Removing an absent alias does nothing, so deleting twice is harmless.
            entries.remove( alias.toLowerCase() );
        }
    }

    public Enumeration engineAliases()
    {
        // The aliases returned are the stored lower-cased forms, including the aliases generated
        // from certificate fields during a load.
        return( entries.keys() );
    }

    public boolean engineContainsAlias( String alias )
    {
        return( entries.containsKey( alias.toLowerCase() ) );
    }

    public int engineSize()
    {
        return( entries.size() );
    }

    /**
     * Named and unnamed key entries both count as key entries; an unknown alias gives false.
     */
    public boolean engineIsKeyEntry( String alias )
    {
        boolean isKey = false;
        Object  entry = entries.get( alias.toLowerCase() );

        if ( entry == null )
            return( false );

        if ( ( entry instanceof NamedKeyEntry ) || ( entry instanceof UnnamedKeyEntry ) )
            isKey = true;

        return( isKey );
    }

    /**
     * Named and unnamed certificate entries both count; key entries, even with a chain, give
     * false.
     */
    public boolean engineIsCertificateEntry( String alias )
    {
        boolean isCertificateEntry = false;
        Object  entry = entries.get( alias.toLowerCase() );

        if ( entry == null )
            return( false );

        if ( ( entry instanceof NamedCertEntry ) || ( entry instanceof UnnamedCertEntry ) )
            isCertificateEntry = true;

        return( isCertificateEntry );
    }

    /**
     * Scans the table and returns the first alias whose certificate, or whose chain's first
     * certificate, equals the argument; Hashtable enumeration order is unspecified, so when
     * several aliases match, which one is returned is not fixed.
     */
    public String engineGetCertificateAlias( Certificate certificate )
    {
        Enumeration aliases = entries.keys();

        while( aliases.hasMoreElements() == true )
        {
            String      alias = ( String )aliases.nextElement();
            Object      entry = entries.get( alias );
            Certificate cert = null;

            if ( entry instanceof NamedCertEntry )
            {
                cert = ( ( NamedCertEntry )entry ).cert;
            }
            else
            {
                if ( entry instanceof UnnamedCertEntry )
                {
                    cert = ( ( UnnamedCertEntry )entry ).cert;
                }
                else
                {
                    if ( ( entry instanceof NamedKeyEntry ) && ( ( ( NamedKeyEntry )entry ).chain != null ) )
                    {
                        cert = ( ( NamedKeyEntry )entry ).chain[0];
                    }
                    else if ( ( entry instanceof UnnamedKeyEntry ) && ( ( ( UnnamedKeyEntry )entry ).chain != null ) )
                    {
                        cert = ( ( UnnamedKeyEntry )entry ).chain[0];
                    }
                    else
                    {
                        // entry has no certificate to compare
                        continue;
                    }
                }
            }
            // Equality is tested with the stored certificate's equals, so a converted copy from a
            // getter still matches when equals compares encodings.
            if ( cert.equals(certificate) == true )
            {
                return( alias );
            }
        }

        return( null );
    }

    /**
     * Writes every entry into a new PFX protected with the given password; a null password is
     * refused before anything is written.
     */
    public void engineStore( OutputStream os, char[] passwd )
        throws IOException,
               NoSuchAlgorithmException,
               CertificateException
    {
        // Holding the table lock keeps the set and delete methods from changing entries while they
        // are enumerated and written.
        synchronized( entries )
        {
            if ( passwd == null )
            {
                throw new IllegalArgumentException(strings[2]);
            }

            // Key IDs are the decimal text of a counter seeded from the current time in
            // milliseconds; each key and its chain's first certificate share one ID so the two can
            // be paired in the PFX.
            long keyIdCounter = new Date().getTime();

            try
            {
                PFX pfx = new PFX();

                Enumeration aliases = entries.keys();

                while( aliases.hasMoreElements() == true )
                {
                    String alias = ( String )aliases.nextElement();
                    Object entry = entries.get( alias );

                    if ( entry instanceof NamedKeyEntry )
                    {
                        // Example with the counter at 1000: the key gets "1000", a
                        // three-certificate chain gets "1000", "1001" and "1002" because the ID
                        // advances after each certificate, and the next entry starts at "1004".
                        byte[] keyId = String.valueOf( keyIdCounter++ ).getBytes();

                        KeyProtector protector = new KeyProtector( passwd );

                        byte[] encryptedKey = ( ( NamedKeyEntry )entry ).protectedKey;

                        // The key is recovered with the store password, not with any password
                        // given when the entry was set, and the recovered PrivateKey is handed to
                        // the PFX.
                        PrivateKey key = ( PrivateKey )protector.recover( new EncryptedPrivateKeyInfo( encryptedKey ) );

                        pfx.addPrivateKey( key, alias, keyId );

                        Certificate[] certificateChain = ( ( NamedKeyEntry )entry ).chain;

                        if ( certificateChain != null )
                        {
                            for ( int i = 0; i < certificateChain.length; i++ )
                            {
                                pfx.addCertificate( certificateChain[i], alias, keyId );

                                keyId = String.valueOf( keyIdCounter++ ).getBytes();
                            }
                        }
                    }
                    else
                    {
                        if ( entry instanceof UnnamedKeyEntry )
                        {
                            byte[] keyId = String.valueOf( keyIdCounter++ ).getBytes();

                            KeyProtector protector = new KeyProtector( passwd );

                            byte[] encryptedKey = ( ( UnnamedKeyEntry )entry ).protectedKey;

                            PrivateKey key = ( PrivateKey )protector.recover( new EncryptedPrivateKeyInfo( encryptedKey ) );

                            // Unnamed key entries are written with a null friendly name, so their
                            // current alias is not stored in the output.
                            pfx.addPrivateKey( key, null, keyId );

                            Certificate[] certificateChain = ( ( UnnamedKeyEntry )entry ).chain;

                            if ( certificateChain != null )
                            {
                                for ( int i = 0; i < certificateChain.length; i++ )
                                {
                                    pfx.addCertificate( certificateChain[i], null, keyId );

                                    keyId = String.valueOf( keyIdCounter++ ).getBytes();
                                }
                            }
                        }
                        else
                        {
                            // Certificate entries each take an ID of their own that no key shares.
                            if ( entry instanceof NamedCertEntry )
                            {
                                byte[] keyId = String.valueOf( keyIdCounter++ ).getBytes();

                                pfx.addCertificate( ( ( NamedCertEntry )entry ).cert, alias, keyId );
                            }
                            else
                            {
                                if ( entry instanceof UnnamedCertEntry )
                                {
                                    byte[] keyId = String.valueOf( keyIdCounter++ ).getBytes();

                                    pfx.addCertificate( ( ( UnnamedCertEntry )entry ).cert, null, keyId );
                                }
                            }
                        }
                    }
                }

                // The PFX is protected with strings[3] and the store password before encoding; any
                // exception in the loop or here reaches the caller as an IOException whose message
                // is strings[1] followed by the cause's message.
                pfx.protect( strings[3], passwd );

                pfx.encode( os );
            }
            catch ( Exception ex )
            {
                throw new IOException(strings[1] + ex.getMessage());
            }
        }
    }

    /**
     * Reads a PFX from the stream and adds its contents to the table without clearing it first, so
     * an alias found again is overwritten. A null stream or null password returns right after the
     * factory step without reading anything.
     */
    public void engineLoad( InputStream is, char[] passwd )
        throws IOException,
               NoSuchAlgorithmException,
               CertificateException
    {
        try
        {
            // A system property is compared lexicographically with strings[8]; only when it sorts
            // before it does the store fetch a certificate factory of type strings[10] from
            // provider strings[9].
            String javaVersion = System.getProperty(strings[5]);

            int result = javaVersion.compareTo(strings[8]);

            if (result < 0)
            {
                try
                {
                    certFactory = CertificateFactory.getInstance(strings[10], strings[9]);
                }
                catch (NoSuchProviderException nspe)
                {
                    // A missing provider here, or a SecurityException while reading the property,
                    // leaves certFactory null, which turns off certificate conversion in the
                    // getters.
                    certFactory = null;
                }
            }
        }
        catch( SecurityException se )
        {
            certFactory = null;
        }

        synchronized( entries )
        {
            if ( is == null )
                return;

            if ( passwd == null )
                return;

            // The whole stream is read into memory before parsing.
            byte[] data = is.readAllBytes();

            PFX pfx = null;

            try
            {
                pfx = new PFX( data );
            }
            catch( IOException ioex )
            {
                // Parse failures are rethrown with strings[6] as the message and the parse error
                // as the cause.
                throw new IOException(strings[6], ioex);
            }

            // The MAC must verify with the given password before any content is read; a mismatch
            // fails the whole load with no entries added.
            if ( pfx.verifyMac( passwd ) == false )
                throw new IOException(strings[7]);

            String[] friendlyName = null;
            try
            {
                // Failure to read friendly names is not fatal; the load then treats every item in
                // the file as unnamed.
                friendlyName = pfx.getFriendlyNames( passwd );
            }
            catch (Exception ex)
            {
                friendlyName = null;
            }

            Certificate[] certificates = null;
            PrivateKeyInfo[] privateKeys = null;
            EncryptedPrivateKeyInfo[] shroudedKeys = null;

            try
            {
                // These three arrays hold all certificates and keys whatever their friendly name;
                // the named pass uses the certificates for chain building, and the unnamed passes
                // take whatever the named pass did not claim.
                certificates = pfx.getCertificates( passwd );

                privateKeys = pfx.getPrivateKeys( passwd );

                shroudedKeys = pfx.getShroudedKeys( passwd );
            }
            catch( Exception ex )
            {
                throw new IOException(strings[4] + ex.getMessage());
            }


            // The named vectors record everything each friendly name claimed, and usedCertificates
            // records each chain's first certificate, so the unnamed passes below can skip them.
            Vector namedCertificates = new Vector();
            Vector namedPrivateKeys = new Vector();
            Vector namedShroudedKeys = new Vector();
            Vector usedCertificates = new Vector();

            if ( friendlyName != null )
            {
                try
                {
                    for ( int i = 0; i < friendlyName.length; i++ )
                    {
                        PrivateKeyInfo[] privateKeyInfos = pfx.getPrivateKeysByFriendlyName( passwd, friendlyName[i] );

                        EncryptedPrivateKeyInfo[] encryptedKeyInfos = pfx.getShroudedKeysByFriendlyName( passwd, friendlyName[i] );

                        Certificate[] mcertificates = pfx.getCertificatesByFriendlyName( passwd, friendlyName[i] );

                        if( mcertificates != null )
                        {
                            for( int j = 0; j < mcertificates.length; j++ )
                            {
                                namedCertificates.add( mcertificates[j] );
                            }
                        }

                        if ( privateKeyInfos != null )
                        {
                            for( int j = 0; j < privateKeyInfos.length; j++ )
                            {
                                namedPrivateKeys.add( privateKeyInfos[j] );
                            }
                        }

                        if ( encryptedKeyInfos != null )
                        {
                            for ( int j = 0; j < encryptedKeyInfos.length; j++ )
                            {
                                namedShroudedKeys.add( encryptedKeyInfos[j] );
                            }
                        }

                        // For one friendly name a plain private key wins over a shrouded key,
                        // which wins over a certificate; only the first key under a name is
                        // stored, though every key under it is recorded as named.
                        if ( ( privateKeyInfos != null ) && ( privateKeyInfos.length != 0 ) )
                        {
                            // The key is rebuilt through the provider's KeyFactory before
                            // buildChain signs with it; the chain is searched among all
                            // certificates in the file, not only those carrying this name.
                            PrivateKey tPK = reencodePrivateKey(privateKeyInfos[0]);
                            Certificate[] certificateChain = buildChain( tPK,
                                                                         certificates );

                            NamedKeyEntry namedKeyEntry = new NamedKeyEntry( this );

                            // A named key entry is stored even when no chain is found, with its
                            // chain left null.
                            if ( certificateChain != null )
                            {
                                namedKeyEntry.chain = certificateChain.clone();
                                // Only the chain's first certificate is recorded as used, so
                                // issuer certificates pulled into a chain can still become unnamed
                                // certificate entries later.
                                usedCertificates.add(namedKeyEntry.chain[0]);
                            }

                            KeyProtector keyProtector = new KeyProtector( passwd );

                            namedKeyEntry.protectedKey = keyProtector.protect( privateKeyInfos[0] );

                            entries.put( friendlyName[i].toLowerCase(), namedKeyEntry );
                        }
                        else
                        {
                            if ( ( encryptedKeyInfos != null ) && ( encryptedKeyInfos.length != 0 ) )
                            {
                                // The shrouded key is decrypted with the load password and wrapped
                                // as a PrivateKeyInfo; the protected form stored is taken from the
                                // rebuilt key rather than from the parsed info.
                                PrivateKey tPK = reencodePrivateKey(new PrivateKeyInfo(encryptedKeyInfos[0].decrypt( passwd )));
                                Certificate[] certificateChain = buildChain( tPK,
                                                                             pfx.getCertificates( passwd ) );

                                NamedKeyEntry namedKeyEntry = new NamedKeyEntry( this );

                                if ( certificateChain != null )
                                {
                                    namedKeyEntry.chain = certificateChain.clone();
                                    usedCertificates.add(namedKeyEntry.chain[0]);
                                }

                                KeyProtector keyProtector = new KeyProtector( passwd );

                                namedKeyEntry.protectedKey = keyProtector.protect( tPK );

                                entries.put( friendlyName[i].toLowerCase(), namedKeyEntry );
                            }
                            else
                            {
                                if ( ( mcertificates != null ) && ( mcertificates.length != 0 ) )
                                {
                                    NamedCertEntry namedCertEntry = new NamedCertEntry( this );

                                    // With no key under the name, the last certificate carrying it
                                    // becomes a named certificate entry.
                                    namedCertEntry.cert = mcertificates[mcertificates.length - 1];

                                    entries.put( friendlyName[i].toLowerCase(),
                                                 namedCertEntry );
                                }
                            }
                        }
                    }
                }
                catch ( Exception ex )
                {
                    // Any failure while processing a friendly name aborts the load with strings[4]
                    // plus the cause's message; entries already put into the table stay there.
                    throw new IOException(strings[4] + ex.getMessage());
                }
            }

            if ( ( privateKeys != null ) && ( privateKeys.length != 0 ) )
            {
                // When no plain key was named, every plain private key is processed as unnamed.
                if( namedPrivateKeys.size() == 0 )
                {
                    for ( int i = 0; i < privateKeys.length; i++ )
                    {

                        try
                        {
                            PrivateKey tPK = reencodePrivateKey(privateKeys[i]);
                            Certificate[] certificateChain = buildChain( tPK, certificates );

                            UnnamedKeyEntry unnamedKeyEntry = new UnnamedKeyEntry( this );

                            // Unnamed keys are stored only when a chain is found, since their
                            // alias is built from the first chain certificate's serial number,
                            // subject and issuer, lower-cased; a key with no matching certificate
                            // is left out of the table.
                            if ( certificateChain != null )
                            {
                                unnamedKeyEntry.chain = certificateChain.clone();
                                usedCertificates.add(unnamedKeyEntry.chain[0]);
                                KeyProtector keyProtector = new KeyProtector( passwd );

                                unnamedKeyEntry.protectedKey = keyProtector.protect( privateKeys[i] );

                                String unique = ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getSerialNumber().toString() +
                                    ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getSubjectDN().toString() +
                                    ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getIssuerDN().toString();

                                entries.put( unique.toLowerCase(), unnamedKeyEntry );
                            }
                        }
                        catch( Exception ex )
                        {
                            throw new IOException(ex.getMessage());
                        }
                    }
                }
                else
                {
                    // When some but not all plain keys were named, the named ones are removed by
                    // encoding from a copy of the full list and only the rest become unnamed
                    // entries; if the named count is not smaller, nothing more is done.
                    if( namedPrivateKeys.size() < privateKeys.length )
                    {
                        Vector remains = new Vector();

                        for( int i = 0; i < privateKeys.length; i++ )
                        {
                            remains.add(privateKeys[i]);
                        }

                        Enumeration it = namedPrivateKeys.elements();

                        while( it.hasMoreElements() )
                        {
                            PrivateKey tPK = (PrivateKey)it.nextElement();

                            for( int i = 0; i < remains.size(); i++ )
                            {
                                if( bytesEqual(tPK.getEncoded(),
                                               ((PrivateKey)remains.elementAt(i)).getEncoded() ) == true )
                                {
                                    // Setting i to the size ends the inner scan, so each named key
                                    // removes at most one matching key; with three plain keys of
                                    // which two are named and each matches one in the list, one
                                    // key is left.
                                    remains.remove(i);
                                    i = remains.size();
                                }
                            }
                        }

                        if( remains.size() != 0 )
                        {
                            for( int i = 0; i < remains.size(); i++ )
                            {
                                try
                                {
                                    PrivateKey tPK = reencodePrivateKey((PrivateKey)remains.elementAt(i));
                                    Certificate[] certificateChain = buildChain( tPK,
                                                                                 certificates );

                                    UnnamedKeyEntry unnamedKeyEntry = new UnnamedKeyEntry( this );

                                    if ( certificateChain != null )
                                    {
                                        unnamedKeyEntry.chain = certificateChain.clone();
                                        usedCertificates.add(unnamedKeyEntry.chain[0]);
                                        KeyProtector keyProtector = new KeyProtector( passwd );

                                        unnamedKeyEntry.protectedKey = keyProtector.protect( tPK );

                                        String unique = ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getSerialNumber().toString() +
                                            ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getSubjectDN().toString() +
                                            ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getIssuerDN().toString();

                                        entries.put( unique.toLowerCase(), unnamedKeyEntry );
                                    }
                                }
                                catch( Exception ex )
                                {
                                    throw new IOException(ex.getMessage());
                                }
                            }
                        }
                    }
                }
            }

            if ( ( shroudedKeys != null ) && ( shroudedKeys.length != 0 ) )
            {
                // Shrouded keys follow the same rules as plain keys: all become unnamed entries
                // when none was named, otherwise only those whose encoding matches no named
                // shrouded key.
                if( namedShroudedKeys.size() == 0 )
                {
                    for ( int i = 0; i < shroudedKeys.length; i++ )
                    {
                        try
                        {
                            // Each key is decrypted with the load password; a failure here ends
                            // the load with an IOException carrying only the cause's message.
                            PrivateKeyInfo PKI = new PrivateKeyInfo(shroudedKeys[i].decrypt( passwd ));
                            Certificate[] certificateChain = buildChain( reencodePrivateKey(PKI),
                                                                         certificates );

                            UnnamedKeyEntry unnamedKeyEntry = new UnnamedKeyEntry( this );

                            if ( certificateChain != null )
                            {
                                unnamedKeyEntry.chain = certificateChain.clone();
                                usedCertificates.add(unnamedKeyEntry.chain[0]);
                                KeyProtector keyProtector = new KeyProtector( passwd );

                                unnamedKeyEntry.protectedKey = keyProtector.protect( PKI );

                                String unique = ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getSerialNumber().toString() +
                                    ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getSubjectDN().toString() +
                                    ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getIssuerDN().toString();

                                entries.put( unique.toLowerCase(), unnamedKeyEntry );
                            }
                        }
                        catch ( Exception ex )
                        {
                            throw new IOException(ex.getMessage());
                        }
                    }
                }
                else
                {
                    if( namedShroudedKeys.size() < shroudedKeys.length )
                    {
                        Vector remains = new Vector();

                        for( int i = 0; i < shroudedKeys.length; i++ )
                        {
                            remains.add(shroudedKeys[i]);
                        }

                        Enumeration it = namedShroudedKeys.elements();

                        while( it.hasMoreElements() )
                        {
                            EncryptedPrivateKeyInfo keyInfo = (EncryptedPrivateKeyInfo)it.nextElement();

                            for( int i = 0; i < remains.size(); i++ )
                            {
                                // Shrouded keys are matched on their encrypted encodings, not on
                                // the decrypted key.
                                if( bytesEqual(keyInfo.encode(),
                                               ((EncryptedPrivateKeyInfo)remains.elementAt(i)).encode() ) == true )
                                {
                                    remains.remove(i);
                                    i = remains.size();
                                }
                            }
                        }

                        if( remains.size() != 0 )
                        {
                            for( int i = 0; i < remains.size(); i++ )
                            {
                                try
                                {
                                    PrivateKey tPK = reencodePrivateKey(new PrivateKeyInfo(((EncryptedPrivateKeyInfo)remains.elementAt(i)).decrypt( passwd )));
                                    Certificate[] certificateChain = buildChain( tPK,
                                                                                 certificates );

                                    UnnamedKeyEntry unnamedKeyEntry = new UnnamedKeyEntry( this );

                                    if ( certificateChain != null )
                                    {
                                        unnamedKeyEntry.chain = certificateChain.clone();
                                        usedCertificates.add(unnamedKeyEntry.chain[0]);
                                        KeyProtector keyProtector = new KeyProtector( passwd );

                                        unnamedKeyEntry.protectedKey = keyProtector.protect( tPK );

                                        String unique = ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getSerialNumber().toString() +
                                            ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getSubjectDN().toString() +
                                            ( ( X509Certificate )unnamedKeyEntry.chain[0] ).getIssuerDN().toString();

                                        entries.put( unique.toLowerCase(), unnamedKeyEntry );
                                    }
                                }
                                catch( Exception ex )
                                {
                                    throw new IOException(ex.getMessage());
                                }
                            }
                        }
                    }
                }
            }

            if ( ( certificates != null ) && ( certificates.length != 0 ) )
            {
                // Only when no certificate was named or taken into a key entry's chain.
                if( namedCertificates.size() == 0 && usedCertificates.size() == 0 )
                {
                    for ( int i = 0; i < certificates.length; i++ )
                    {
                        try
                        {
                            UnnamedCertEntry unnamedCertEntry = new UnnamedCertEntry( this );

                            unnamedCertEntry.cert = certificates[i];

                            // The alias is the serial number, subject DN and issuer DN
                            // concatenated and lower-cased; two certificates that give the same
                            // text share one alias, and the later one wins.
                            String unique = ( ( X509Certificate )unnamedCertEntry.cert ).getSerialNumber().toString() +
                                ( ( X509Certificate )unnamedCertEntry.cert ).getSubjectDN().toString() +
                                ( ( X509Certificate )unnamedCertEntry.cert ).getIssuerDN().toString();

                            entries.put( unique.toLowerCase(), unnamedCertEntry );
                        }
                        catch( Exception ex )
                        {
                            throw new IOException(ex.getMessage());
                        }
                    }
                }
                else
                {
                    // Otherwise, when fewer certificates were named than the file holds, a copy of
                    // all certificates is filtered of the named ones and of each chain's first
                    // certificate, matched on serial number and full encoding, and the rest become
                    // unnamed certificate entries.
                    if( namedCertificates.size() < certificates.length )
                    {
                        Vector remains = new Vector();

                        for( int i = 0; i < certificates.length; i++ )
                        {
                            remains.add(certificates[i]);
                        }

                        Enumeration it = namedCertificates.elements();

                        while( it.hasMoreElements() )
                        {
                            Certificate cert = (Certificate)it.nextElement();

                            for( int i = 0; i < remains.size(); i++ )
                            {
                                if((((X509Certificate)cert).getSerialNumber()
                                    .compareTo(((X509Certificate)remains.elementAt(i)).getSerialNumber() ) == 0 )&&
                                   bytesEqual(cert.getEncoded(),
                                              ((X509Certificate)remains.elementAt(i)).getEncoded() ) == true )
                                {
                                    remains.remove(i);
                                }
                            }
                        }

                        if( usedCertificates.size() != 0 )
                        {
                            Enumeration it2 = usedCertificates.elements();

                            while( it2.hasMoreElements() )
                            {
                                Certificate usedCert = (Certificate)it2.nextElement();

                                for( int i = 0; i < remains.size(); i++ )
                                {
                                    if((((X509Certificate)usedCert).getSerialNumber()
                                        .compareTo(((X509Certificate)remains.elementAt(i)).getSerialNumber() ) == 0 )&&
                                       bytesEqual(usedCert.getEncoded(),
                                                  ((X509Certificate)remains.elementAt(i)).getEncoded() ) == true )
                                    {
                                        remains.remove(i);
                                    }
                                }
                            }
                        }

                        if( remains.size() != 0 )
                        {
                            for( int i = 0; i < remains.size(); i++ )
                            {
                                UnnamedCertEntry unnamedCertEntry = new UnnamedCertEntry( this );

                                unnamedCertEntry.cert = (Certificate)remains.elementAt(i);

                                // Leftover certificates here get an alias of serial number and
                                // issuer DN only, lower-cased.
                                String unique = ( ( X509Certificate )unnamedCertEntry.cert ).getSerialNumber().toString() +
                                    ( ( X509Certificate )unnamedCertEntry.cert ).getIssuerDN().toString();

                                entries.put( unique.toLowerCase(), unnamedCertEntry );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds a key from its PKCS#8 encoding through a KeyFactory for the same algorithm from
     * provider strings[0], giving a key object from that provider; failures propagate to the
     * caller.
     */
    private PrivateKey reencodePrivateKey(PrivateKey tPK) throws Exception
        {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(tPK.getEncoded());

        KeyFactory kFact = KeyFactory.getInstance(tPK.getAlgorithm(), strings[0]);

        return kFact.generatePrivate(spec);
    }

    /**
     * Compares two arrays by length first and then element by element, returning false at the
     * first difference.
     */
    private boolean bytesEqual(byte[] buf1,
                               byte[] buf2)
        {
        if( buf1.length != buf2.length ) return false;

        for( int i = 0; i < buf1.length; i++ )
        {
            if( buf1[i] != buf2[i] )
                return false;
        }

        return true;
    }
    
    /**
     * Finds the certificate whose public key matches the private key, then follows issuer names
     * through certs to build a chain from that certificate upward; returns null when no
     * certificate matches.
     */
    private Certificate[] buildChain( PrivateKey privateKey, Certificate[] certs )
        throws Exception
        {
            Signature tSig=null;
            boolean findKey = false;
            //          finds signer cert
            Certificate cert = null;
            String keyAlgorithm = privateKey.getAlgorithm();
            // The loop stops at the first certificate that verifies, so if several certificates
            // carry the same public key, the earliest one in certs is chosen.
            for(int i=0; ( findKey == false )&&( i < certs.length ); i++ )
                {

                    // The Signature algorithm is chosen from the key algorithm; strings[20] and
                    // strings[15] share the same signature algorithm.
                    if( ( keyAlgorithm.equalsIgnoreCase( strings[20] ) ) || 
                        ( keyAlgorithm.equalsIgnoreCase(strings[15]) ) )
                        {
                            tSig = Signature.getInstance(strings[19], strings[0]);
                        }
                    else if( keyAlgorithm.equalsIgnoreCase(strings[16]) )
                        {
                            tSig = Signature.getInstance(strings[17], strings[0]);
                        }
                    else if( keyAlgorithm.equalsIgnoreCase(strings[18]) )
                        {
                            tSig = Signature.getInstance(strings[14], strings[0]);
                        }
                

                    // Signing verificationData with the private key and verifying with the
                    // candidate's public key shows the two form a pair; any exception, such as a
                    // key type mismatch, moves on to the next certificate.
                    try{            
                        tSig.initSign(privateKey);
                        tSig.update(verificationData);               
                        byte[] tSigBytes = tSig.sign();
                        tSig.initVerify(certs[i].getPublicKey());
                        tSig.update(verificationData);               
                        if( tSig.verify(tSigBytes) == true )
                            {
                                findKey = true;

                                cert = certs[i];
                            }
                    }catch( Exception ex )
                        {

                        }
            
                }


            // If can't find signing cert, then return null.
            if(findKey == false)
                {
                    return null;
                }
            // A self-signed signer certificate is the whole chain
            try{
                // A signer certificate whose signature verifies with its own public key is
                // returned alone as the whole chain.
                cert.verify(cert.getPublicKey());
                Certificate[] tC = new Certificate[1];
                tC[0] = cert;
                return tC;
            }catch( Exception ex )
                {
                }
        
            boolean selfSigned=false;
            int tI=0;
            Certificate foundCert = cert;
            Vector tVec = new Vector();
            tVec.addElement(cert);
            // tPrincipal holds the issuer name still to be found; each match is appended and its
            // own issuer becomes the next name to find.
            Principal tPrincipal = ( (X509Certificate)foundCert ).getIssuerDN();

            // otherwise find the rest of the chain
            while( ( selfSigned == false )&&( tI < certs.length ) )
                {
                    Principal tSubject = ((X509Certificate)certs[tI]).getSubjectDN();
            
                    // Names are compared with equals on the DN principals, so a certificate with
                    // the wanted subject is taken even if it did not sign the previous one.
                    if( tSubject.equals(tPrincipal) )
                        {

                            // A certificate already in the chain means the names loop, so the walk
                            // stops with what it has.
                            if( ( tVec.isEmpty() == false ) && ( tVec.contains(certs[tI] ) ) )
                                {
                                    // we have certificates chained such that there is no self-signed cert
                                    break;
                                }

                            tVec.addElement(certs[tI]);
                            tPrincipal = ((X509Certificate)certs[tI]).getIssuerDN();
                    
                            // Subject equal to issuer marks the end of the chain; this is a name
                            // check only, not a signature check.
                            if( tSubject.equals(tPrincipal) )
                                {
                                    // Reached a self-signed cert, so the chain is complete.
                                    selfSigned = true;
                                }

                            // restart the search for the next issuer
                            tI = -1;
                        }

                    tI++;
                }


            // Create a new array from what was found
            Certificate[] certificateChainPart = new Certificate[tVec.size()];

            for(int i=0; i < certificateChainPart.length; i++  )
                {
                    certificateChainPart[i] = (Certificate)tVec.elementAt(i);
                }

            tVec.removeAllElements();

            return( certificateChainPart );
        }

        // Verify that the certificates in the chain are ordered correctly and there are
        // no duplicates.
    private boolean isChainValid(Certificate[] certificateChain) {

        // Check ordering
        for (int index = 0; index < certificateChain.length - 1; index++) {
            // Each certificate's issuer must equal the next one's subject, so the chain must run
            // from the end-entity toward the root; a one-element array passes this loop.
            if (((X509Certificate)certificateChain[index]).getIssuerX500Principal().equals(((X509Certificate)certificateChain[index+1]).getSubjectX500Principal()) == false) {
                return false;
            }
        }

        // Check duplicates
        HashSet uniqueCerts = new HashSet(Arrays.asList(certificateChain));
        // The HashSet relies on Certificate equality, so two equal certificates anywhere in the
        // chain make it invalid.
        if (uniqueCerts.size() != certificateChain.length) {
            return false;
        }
        return true;
    }


    // First step of decoding an obfuscated string constant.
    private static char[] stringToChars(String text)
    {
        // Returns the characters of the text; for a single-character text that character is also
        // XORed with 'Z'.
        char[] c = text.toCharArray();
        if (c.length < 2) {                               
            c[0] = (char) (c[0]^'Z');
        }
        return c;
    }

    // XORs each character with a key that cycles over five values.
    private static String xorDecode(char[] c)
    {
        // Changes the array in place, XORing the character at index i with one of five fixed
        // characters chosen by i modulo 5, and returns the interned result, so equal results share
        // one String instance.
        int count = c.length;

        for(int i = 0; i < count; i++)
            {
                c[i] = (char) (c[i] ^ ((i%5) == 0 ? '\r' : 
                               (i%5) == 1 ? 'k' : (i%5) == 2 ? 't' : (i%5) == 3 ? '_' : 'Z'));
            }
        return new String(c).intern();
    }

    /**
     * Runs once when the class loads, before any method: fills strings, sets the shared creation
     * date to the epoch, builds verificationData from the default-charset bytes of a decoded
     * string, and tries to load certClass.
     */
    static
    {
        String[] decoded = new String[22];

        decoded[0] = xorDecode(stringToChars(""));
        decoded[1] = xorDecode(stringToChars(""));
        decoded[2] = xorDecode(stringToChars(""));
        decoded[3] = xorDecode(stringToChars(""));
        decoded[4] = xorDecode(stringToChars(""));
        decoded[5] = xorDecode(stringToChars(""));
        decoded[6] = xorDecode(stringToChars(""));
        decoded[7] = xorDecode(stringToChars(""));
        decoded[8] = xorDecode(stringToChars(""));
        decoded[9] = xorDecode(stringToChars(""));
        decoded[10] = xorDecode(stringToChars(""));
        decoded[11] = xorDecode(stringToChars(""));
        decoded[12] = xorDecode(stringToChars(""));
        decoded[13] = xorDecode(stringToChars(""));
        decoded[14] = xorDecode(stringToChars(""));
        decoded[15] = xorDecode(stringToChars(""));
        decoded[16] = xorDecode(stringToChars(""));
        decoded[17] = xorDecode(stringToChars(""));
        decoded[18] = xorDecode(stringToChars(""));
        decoded[19] = xorDecode(stringToChars(""));
        decoded[20] = xorDecode(stringToChars(""));
        decoded[21] = xorDecode(stringToChars(""));

        strings = decoded;

        creationDate = new Date(0);

        verificationData = xorDecode(stringToChars("")).getBytes();

        certClass = null;

        try
        {
            // A failure to load the class is swallowed and leaves certClass null, which only
            // disables the certificate conversion in the two certificate getters.
            certClass = Class.forName(xorDecode(stringToChars("")));
        }
        catch( Exception e )
        {
        }
    }
}
