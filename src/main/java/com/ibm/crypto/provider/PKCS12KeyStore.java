package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
   This class provides the PKCS#12 implementation of the 
   JCA KeyStoreSpi class.<p>

   Aliases are stored in lowercase, so lookups are case insensitive.<p>

   Only KeyEntry and ShroudedKeyEntry entries hold a private key and
   a certificate chain; TrustedCertEntry and CertOnlyEntry entries
   hold a single certificate.<p>

   During load, keys and certificates without a friendly name are
   related by testing each key against the certificates' public keys.

 */
public class PKCS12KeyStore extends KeyStoreSpi {
    /**
       Hashtable containing the entries by lowercase alias: KeyEntry,
       ShroudedKeyEntry, TrustedCertEntry or CertOnlyEntry.<p>

     */
    private Hashtable entries = new Hashtable(); 
    /**
       The epoch date, set in the static initializer.<p>

     */
    private static java.util.Date creationEpoch;
    // Data signed and verified to match a private key to a certificate
    private static final byte[] signatureProbe;
    // Decoded string constants
    private static final String interned[];
    
    /**
       This method returns the private key stored under the alias,
       decrypted with the password, or null if the alias holds no key.<p>

     */
    public Key engineGetKey(String alias, char[] password)
	throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
	Key rc = null; // Default to returning nothing
	
        Object entry = entries.get(alias.toLowerCase());
	if (entry == null)
	    return rc;
	
	if ((entry instanceof TrustedCertEntry) ||
	    (entry instanceof CertOnlyEntry)) // No key here!
	    return rc;
	
	KeyProtector keyProtector = new KeyProtector(password);
	if (entry instanceof KeyEntry) {
	    byte[] encodedProtectedKey = ((KeyEntry)entry).protectedKey;
	    EncryptedPrivateKeyInfo encodedKeyInfo = null;
	    try {
		encodedKeyInfo = 
		    new EncryptedPrivateKeyInfo(encodedProtectedKey);
	    } catch (IOException e) {
		throw new UnrecoverableKeyException(interned[13]);
	    }

	    // Decrypt the PrivateKey
	    rc = keyProtector.unprotect(encodedKeyInfo);
	} else if (entry instanceof ShroudedKeyEntry) {
	    byte[] encodedProtectedKey = ((ShroudedKeyEntry)entry).protectedKey;
	    EncryptedPrivateKeyInfo encodedKeyInfo = null;
	    try {
		encodedKeyInfo = 
		    new EncryptedPrivateKeyInfo(encodedProtectedKey);
	    } catch (IOException e) {
		throw new UnrecoverableKeyException(interned[13]);
	    }
	    
	    // Decrypt the PrivateKey
	    rc = keyProtector.unprotect(encodedKeyInfo);
	}
	
	return rc;
    }

    /**
       This method returns a copy of the certificate chain stored under
       the alias provided as a parameter, or null if there is none.<p>

     */
    public Certificate[] engineGetCertificateChain(String alias) {
	Certificate[] rc = null;
	
	Object entry = entries.get(alias.toLowerCase());
	
	if (entry != null) {
	    if (entry instanceof KeyEntry) {
		KeyEntry o = (KeyEntry)entry;
		if (o.certificateChain != null) {
		    rc = o.certificateChain.clone();
		}
	    } else if (entry instanceof ShroudedKeyEntry) {
		ShroudedKeyEntry o = (ShroudedKeyEntry)entry;
		if (o.certificateChain != null) {
		    rc = o.certificateChain.clone();
		}
	    }
	}
	return rc;
    }

    /**
       This method obtains a certificate corresponding to the alias 
       string provided as a parameter.<p>
     
     */
    public Certificate engineGetCertificate(String alias) {
	Certificate rc = null;
	
        Object entry = entries.get(alias.toLowerCase());
	if (entry != null) {
	    if (entry instanceof TrustedCertEntry) {
		TrustedCertEntry o = (TrustedCertEntry)entry;
		rc = o.certificate;
	    } else if (entry instanceof CertOnlyEntry) {
		CertOnlyEntry o = (CertOnlyEntry)entry;
		rc = o.certificate;
	    } else if (entry instanceof KeyEntry) {
		KeyEntry o = (KeyEntry)entry;
		if (o.certificateChain != null) {
		    rc = o.certificateChain[0];
		}
	    } else if (entry instanceof ShroudedKeyEntry) {
		ShroudedKeyEntry o = (ShroudedKeyEntry)entry;
		if (o.certificateChain != null) {
		    rc = o.certificateChain[0];
		}
	    }
	}
	return rc;
    }

    /**
       This method obtains a creation date corresponding to the alias 
       string provided as a parameter. The epoch date is returned if
       no date is known.<p>

     */
    public java.util.Date engineGetCreationDate(String alias) {
	java.util.Date rc = null;
	
        Object entry = entries.get(alias.toLowerCase());
	if (entry != null) {
	    if (entry instanceof KeyEntry) {
		KeyEntry o = (KeyEntry)entry;
		rc = o.getDate();
	    } else if (entry instanceof TrustedCertEntry) {
		TrustedCertEntry o = (TrustedCertEntry)entry;
		rc = o.getDate();
	    } else if (entry instanceof CertOnlyEntry) {
		CertOnlyEntry o = (CertOnlyEntry)entry;
		rc = o.getDate();
	    } else if (entry instanceof ShroudedKeyEntry) {
		ShroudedKeyEntry o = (ShroudedKeyEntry)entry;
		rc = o.getDate();
	    }
	}
	
	// Fall back to the epoch
	if (rc == null)
	    rc = new java.util.Date(0);
	
	return rc;
    }

    /**
       This method stores a private key, protected with the password,
       as a KeyEntry. If a certificate chain is provided, a copy of the
       chain is also stored. Keys that are not private keys are refused
       with a KeyStoreException.<p>

       Note: a chain of more than one certificate must be ordered 
       as subject/user certificate, intermediates, then trusted CA,
       without duplicates.<p> 

     */
    public void engineSetKeyEntry(String alias, 
				  Key key, char[] password, 
				  Certificate[] certificates) 
	throws KeyStoreException
    {
	synchronized(entries) {
	    try {
		KeyProtector keyProtector = new KeyProtector(password);
		if (key instanceof PrivateKey) { // It is a KeyEntry
		    KeyEntry entry = new KeyEntry(this);
		    entry.setDate(new java.util.Date());
		    entry.protectedKey = keyProtector.protect((PrivateKey)key);
		    if (certificates != null) {
			if (certificates.length > 1 && !isChainValid(certificates))
			    throw new KeyStoreException(interned[17]);
			entry.certificateChain = certificates.clone();
		    }
		    entries.put(alias.toLowerCase(), entry);
		} else {
		    throw new KeyStoreException("only private keys can be stored");
		}
	    } catch (Exception e) {
		throw new KeyStoreException(e.getMessage());
	    }
	}
    }

    /**
       Storing an already protected key is not supported; this method
       always throws a KeyStoreException.<p>

     */
       public void engineSetKeyEntry(String alias, 
				  byte[] protectedKey, 
				  Certificate[] certificates) 
	throws KeyStoreException
    {
	throw new KeyStoreException(interned[2]);
    }

    /**
       This method stores the certificate in a TrustedCertEntry.<p>
       
       Note: Do not override a KeyEntry or ShroudedKeyEntry.<p>

     */
    public void engineSetCertificateEntry(String alias, Certificate certificate) 
	throws KeyStoreException
    {
	synchronized(entries) {
	    Object entry = entries.get(alias.toLowerCase());
	    
	    // Return error if existing entry is a KeyEntry or ShroudedKeyEntry
	    if (entry != null && (entry instanceof KeyEntry || entry instanceof ShroudedKeyEntry)) 
		throw new KeyStoreException(interned[1]);
	    
	    // Save the certificate as a Trusted Cert.
	    TrustedCertEntry tce = new TrustedCertEntry(this);
	    tce.certificate = certificate;
	    entries.put(alias.toLowerCase(), tce);
	}
    }
    
    /**
       This method removes an entry from the keystore.<p>

     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
	synchronized(entries) {
	    entries.remove(alias.toLowerCase());
	}
    }

    /**
       This method returns an Enumeration of keystore entries.<p>

     */
    public Enumeration engineAliases() {
	return entries.keys();
    }

    /**
       This method checks if an entry exists in a keystore.<p>

     */
    public boolean engineContainsAlias(String alias) {
	return entries.containsKey(alias.toLowerCase());
    }
    
    /**
       This method returns the number of entries in the keystore.<p>

     */
    public int engineSize() {
	return entries.size();
    }

    /**
       This method verifies that a keystore entry describes a key.<p>

       It only evaluates keys resulting in a KeyEntry or ShroudedKeyEntry.<p>

     */
    public boolean engineIsKeyEntry(String alias) {
	boolean rc = false; // Default is false
	
	// Get the entry -- remember keys are stored in lowercase
	Object entry = entries.get(alias.toLowerCase());
	
	// Return if we have nothing
	if (entry == null)
	    return rc;

	// Evaluate the entry
	if ((entry instanceof KeyEntry) ||
	    (entry instanceof ShroudedKeyEntry))
	    rc = true;
	
	return rc;
    }

    /**
       This method verifies that a keystore entry describes a 
       certificate.<p>

       It only evaluates entries resulting in a TrustedCertEntry 
       or CertOnlyEntry.<p>

     */
    public boolean engineIsCertificateEntry(String alias) {
	boolean rc = false; // Default is false
	
	// Get the entry -- remember keys are stored in lowercase
	Object entry = entries.get(alias.toLowerCase());
	
	// Return if we have nothing
	if (entry == null)
	    return rc;

	// Evaluate the entry
	if ((entry instanceof TrustedCertEntry) ||
	    (entry instanceof CertOnlyEntry))
	    rc = true;
	
	return rc;
    }

    /**
       This method returns the alias of the first keystore entry whose 
       associated certificate matches the cert parameter provided.<p>
     
       The implementation will search KeyEntries, ShroudedKeyEntries,
       TrustedCertificateEntries, and CertOnlyEntries.<p>

     */
    public String engineGetCertificateAlias(Certificate cert) {
	Enumeration e = entries.keys(); // Alias names.
	while (e.hasMoreElements()) {
	    String alias = (String)e.nextElement();
	    Object entry = entries.get(alias);
	    Certificate currentCertificate = null;
	    // From Entry, retrieve the certificate for compare
	    if (entry instanceof TrustedCertEntry) {
		TrustedCertEntry o = (TrustedCertEntry)entry;
		currentCertificate = o.certificate;
	    } else if (entry instanceof CertOnlyEntry) {
		CertOnlyEntry o = (CertOnlyEntry)entry;
		currentCertificate = o.certificate;
	    } else if (entry instanceof KeyEntry) {
		KeyEntry o = (KeyEntry)entry;
		if (o.certificateChain != null) {
		    currentCertificate = o.certificateChain[0];
		} else continue;
	    } else if (entry instanceof ShroudedKeyEntry) {
		ShroudedKeyEntry o = (ShroudedKeyEntry)entry;
		if (o.certificateChain != null) {
		   currentCertificate = o.certificateChain[0];
		} else continue;
	    } else continue;
	    if (currentCertificate.equals(cert))
		return alias;
	}
    	return null;
    }
    
    /**
       This method stores the keystore as a PKCS#12 PFX, protected
       and MAC'ed with the password provided.<p>
      
     */
    public void engineStore(OutputStream stream, char[] password) 
	throws IOException, NoSuchAlgorithmException, 
               java.security.cert.CertificateException 
    {
	synchronized(entries) {
	    if (password == null) 
		throw new IllegalArgumentException(interned[15]);

	    // Counter used as local key id of the bags
	    long longCounter = new java.util.Date().getTime();

	    try {
		PFX pfx = new PFX();

		// Save the keys and certificates
		Enumeration aliases = entries.keys(); 
		while (aliases.hasMoreElements()) {
		    String alias = (String)aliases.nextElement();
		    Object entry = entries.get(alias);
		    if (entry instanceof KeyEntry) { // KeyEntry
			byte[] dstring = String.valueOf(longCounter++).getBytes();
			// Decrypt the protected key
			KeyProtector keyProtector = new KeyProtector(password);
			byte[] encodedProtectedKey = ((KeyEntry)entry).protectedKey;
			EncryptedPrivateKeyInfo encodedKeyInfo = new EncryptedPrivateKeyInfo(encodedProtectedKey);
			keyProtector.unprotect(encodedKeyInfo);
			java.util.Date date = ((KeyEntry)entry).getDate();
			if (date != null)
			    dstring = String.valueOf(date.getTime()).getBytes();
			pfx.addShroudedKey(encodedKeyInfo, alias, dstring);
			// must also add the corresponding cert chain to the PFX
		        Certificate[] cc = ((KeyEntry)entry).certificateChain;
                        if (cc != null) {
                            for (int i = 0; i < cc.length; i++) {
                                pfx.addCertificate(cc[i], alias, dstring);
				dstring = String.valueOf(longCounter++).getBytes();
			    }
                        }
		    } else if (entry instanceof ShroudedKeyEntry) {
			byte[] dstring = String.valueOf(longCounter++).getBytes();
			// Decrypt the protected key
			KeyProtector keyProtector = new KeyProtector(password);
			byte[] encodedProtectedKey = ((ShroudedKeyEntry)entry).protectedKey;
			EncryptedPrivateKeyInfo encodedKeyInfo = new EncryptedPrivateKeyInfo(encodedProtectedKey);
			keyProtector.unprotect(encodedKeyInfo);
			pfx.addShroudedKey(encodedKeyInfo, alias, dstring);
			// must also add the corresponding cert chain to the PFX
		        Certificate[] cc = ((ShroudedKeyEntry)entry).certificateChain;
                        if (cc != null) {
                            for (int i = 0; i < cc.length; i++) {
                                pfx.addCertificate(cc[i], null, dstring);	
				dstring = String.valueOf(longCounter++).getBytes();
			    }
                        }
		    } else if (entry instanceof TrustedCertEntry) {
			byte[] dstring = String.valueOf(longCounter++).getBytes();
			pfx.addCertificate(((TrustedCertEntry)entry).certificate, 
					   alias,
					   dstring);
		    } else if (entry instanceof CertOnlyEntry) {
			byte[] dstring = String.valueOf(longCounter++).getBytes();
			pfx.addCertificate(((CertOnlyEntry)entry).certificate, 
					   null, 
					   dstring);
		    }
		} // Done saving while loop

		// Protect this PFX with the specified password
		pfx.protect(interned[14], password); 

		// Encode it for transport
		pfx.encode(stream);  
	    } catch (Exception e)
		{
		    throw new IOException(interned[16] + e.getMessage());
		} 
	}
    }

    /**
       This method loads a PKCS#12 PFX into the keystore after checking
       its MAC with the password provided. Nothing is loaded if the
       stream or the password is null.<p>

     */
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException,
               java.security.cert.CertificateException
    {
	synchronized(entries){
	    if (stream == null)
		return;
	    if (password == null)
		return;
	    
	    byte rawData[] = stream.readAllBytes();
	    
	    PFX pfx = null;
	    try {
		pfx = new PFX(rawData);
	    } catch (IOException e) {
		throw new IOException(interned[5], e);
	    }
	    
	    if (!pfx.verifyMac(password))
		throw new IOException(interned[3]);
	    
	    // Get the friendly names; null if they cannot be read
	    String[] friendlyNames = null;
	    try {
		friendlyNames = pfx.getFriendlyNames(password);
	    } catch (Exception e) { 
		friendlyNames = null; 
	    }
	    
	    // Certificates and keys of the PFX
	    Certificate[] certificates = null;         
	    PrivateKeyInfo[] unprotectedKeys = null;  
	    EncryptedPrivateKeyInfo[] protectedKeys = null;
	    
	    java.util.Vector certificatesByName = new java.util.Vector();
	    java.util.Vector unprotectedKeysByName = new java.util.Vector();
	    java.util.Vector protectedKeysByName = new java.util.Vector();
	    java.util.Vector usedCertificates = new java.util.Vector();
	    CertOnlyEntry certOnlyEntry = null;
	    KeyEntry keyEntry = null;
	    ShroudedKeyEntry shroudedKeyEntry = null;
	    TrustedCertEntry trustedCertEntry = null;
	    
	    
	    try {
		certificates = pfx.getCertificates(password);
		unprotectedKeys = pfx.getPrivateKeys(password);
		protectedKeys = pfx.getShroudedKeys(password);
	    } catch (Exception e) {
		throw new IOException(interned[4] + e.getMessage());
	    } 
	    
	    // Assign certificates and keys using friendly names 
	    if (friendlyNames != null) {
		PrivateKeyInfo upks[] = null;
		EncryptedPrivateKeyInfo spks[] = null;
		Certificate rawCerts[] = null;
		
		// Go through the friendly names and create a KeyEntry or
		// TrustedCertEntry for each one
		try {
		    for (int i = 0; i < friendlyNames.length; i++) {
			upks = pfx.getPrivateKeysByFriendlyName(password, 
								friendlyNames[i]);
			spks = pfx.getShroudedKeysByFriendlyName(password, 
								 friendlyNames[i]);
			rawCerts = pfx.getCertificatesByFriendlyName(password, 
								     friendlyNames[i]);
			// Remember the named certificates so they are not added twice
			if (rawCerts != null) {
			for (int j = 0; j < rawCerts.length; j++) {
			    certificatesByName.add(rawCerts[j]);
			}
			}
			// Remember the named unprotected keys
			if (upks != null) {
			for (int j = 0; j < upks.length; j++) {
			    unprotectedKeysByName.add(upks[j]);
			}
			}
			// Remember the named protected keys
			if (spks != null) {
			for (int j = 0; j < spks.length; j++) {
			    protectedKeysByName.add(spks[j]);
			}
			}
			
			// Check the type of entry: unprotected keys come
			// first, then protected keys, then certificates only
			if (upks != null && upks.length != 0) { // KeyEntry
			    rawCerts = certificates;
			    PrivateKey privateKey = rebuildPrivateKey(upks[0]);
			    Certificate[] checkedCerts = findMatchingChain(privateKey, 
								  rawCerts);
			    byte[] keyId = 
				pfx.getLocalKeyIdOfPrivateKey(new PrivateKeyInfo(privateKey.getEncoded()), password);
			    long longCounter = 0;
			    try {
				longCounter = Long.parseLong(new String(keyId));
			    } catch (Exception e) { 
				longCounter = 0; 
			    }
			    keyEntry = new KeyEntry(this);
			    keyEntry.setDate(new java.util.Date(longCounter));
			    
			    if (checkedCerts != null) {
				keyEntry.certificateChain = checkedCerts.clone();
				usedCertificates.add(keyEntry.certificateChain[0]);				
			    }	
			    keyEntry.protectedKey = new KeyProtector(password).protect(upks[0]);
			    entries.put(friendlyNames[i].toLowerCase(), keyEntry);
			} else if (spks != null && spks.length != 0){  // protected key
			    PrivateKey privateKey = rebuildPrivateKey(new PrivateKeyInfo(spks[0].decrypt(password)));
			    Certificate[] checkedCerts = findMatchingChain(privateKey, 
								  pfx.getCertificates(password));
			    byte[] keyId = 
				pfx.getLocalKeyIdOfShroudedKey(spks[0], password);
			    long longCounter = 0;
			    try {
				longCounter = Long.parseLong(new String(keyId));
			    } catch (Exception e) { 
				longCounter = 0; 
			    }
			    keyEntry = new KeyEntry(this);
			    keyEntry.setDate(new java.util.Date(longCounter));
			    
			    if (checkedCerts != null) {
				keyEntry.certificateChain = checkedCerts.clone();
				usedCertificates.add(keyEntry.certificateChain[0]);			
			    }	
			    keyEntry.protectedKey = new KeyProtector(password).protect(privateKey);
			    entries.put(friendlyNames[i].toLowerCase(), keyEntry);
			} else if (rawCerts != null && rawCerts.length != 0) {  // TrustedCertEntry
			    trustedCertEntry = new TrustedCertEntry(this);						     
			    trustedCertEntry.certificate = rawCerts[rawCerts.length - 1];
			    entries.put(friendlyNames[i].toLowerCase(), trustedCertEntry);
			}
		    }
		    
		} catch (Exception e) {
		    throw new IOException(interned[4] + e.getMessage());
		}
	    }
	    
	    // Add unprotected keys which have not been added by friendly name
	    if (unprotectedKeys != null && unprotectedKeys.length != 0) {
		if (unprotectedKeysByName.size() == 0) {
		    for (int j = 0; j < unprotectedKeys.length; j++) {
			try {
			    PrivateKey privateKey = rebuildPrivateKey(unprotectedKeys[j]);
			    Certificate[] checkedCerts = findMatchingChain(privateKey, certificates);
			    // create ShroudedKeyEntry, named after its certificate
			    shroudedKeyEntry = new ShroudedKeyEntry(this);		    		    
			    if (checkedCerts != null) {
				shroudedKeyEntry.certificateChain = checkedCerts.clone();
				usedCertificates.add(shroudedKeyEntry.certificateChain[0]);
				shroudedKeyEntry.protectedKey = new KeyProtector(password).protect(unprotectedKeys[j]);
				String keyName = ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getSerialNumber().toString() +
				    ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getSubjectDN().toString() + 
				    ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getIssuerDN().toString();
				entries.put(keyName.toLowerCase(), shroudedKeyEntry);
			    } 
			} catch (Exception e) {
			    throw new IOException(e.getMessage());
			} 
		    }
		} else if (unprotectedKeysByName.size() < unprotectedKeys.length) {
		    java.util.Vector unprotectedKeysVector = new java.util.Vector();
		    // not all keys had a friendly name: collect all keys,
		    // then drop the named ones
		    for	(int i = 0; i < unprotectedKeys.length; i++) {
			unprotectedKeysVector.add(unprotectedKeys[i]);
		    }
		    for	(Enumeration e = unprotectedKeysByName.elements(); e.hasMoreElements(); ) {
			PrivateKey privateKey = (PrivateKey)e.nextElement();
			for (int j = 0; j < unprotectedKeysVector.size(); j++) { // eliminate duplicates
			    if (bytesEqual(privateKey.getEncoded(), 
					   ((PrivateKey)unprotectedKeysVector.elementAt(j)).getEncoded())) {
				unprotectedKeysVector.remove(j);
				j = unprotectedKeysVector.size(); // break;
			    }
			}
		    }
		    if (unprotectedKeysVector.size() != 0) {
			for (int j = 0; j < unprotectedKeysVector.size(); j++) { // remainder of keys are add back
			    try {
				PrivateKey privateKey = rebuildPrivateKey((PrivateKey)unprotectedKeysVector.elementAt(j));
				Certificate[] checkedCerts = findMatchingChain(privateKey, certificates);	    
				shroudedKeyEntry = new ShroudedKeyEntry(this);
				if (checkedCerts != null) {
				    shroudedKeyEntry.certificateChain = checkedCerts.clone();	
				    usedCertificates.add(shroudedKeyEntry.certificateChain[0]);
				    shroudedKeyEntry.protectedKey = new KeyProtector(password).protect(privateKey);
				    String keyName = ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getSerialNumber().toString() 
					+ ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getSubjectDN().toString() 
					+ ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getIssuerDN().toString();
				    entries.put(keyName.toLowerCase(), shroudedKeyEntry);
				}
			    } catch (Exception e) {
				throw new IOException(e.getMessage());
			    }
			}
		    }
		}
	    }
	    // Add protected keys which have not been added by friendly name
	    if (protectedKeys != null && protectedKeys.length != 0) {
		if (protectedKeysByName.size() == 0) {	 
		    for (int j = 0; j < protectedKeys.length; j++) {
			try {    
			    PrivateKeyInfo pki = new PrivateKeyInfo(protectedKeys[j].decrypt(password));
			    Certificate[] checkedCerts = findMatchingChain(rebuildPrivateKey(pki), certificates);
			    shroudedKeyEntry = new ShroudedKeyEntry(this);
			    if (checkedCerts != null) {
				shroudedKeyEntry.certificateChain = checkedCerts.clone();	
				usedCertificates.add(shroudedKeyEntry.certificateChain[0]);
				shroudedKeyEntry.protectedKey = new KeyProtector(password).protect(pki);
				String keyName = ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getSerialNumber().toString() 
				    + ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getSubjectDN().toString() 
				    + ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getIssuerDN().toString();
				entries.put(keyName.toLowerCase(), shroudedKeyEntry);
			    } 	    
			} catch (Exception e) { 
			    throw new IOException(e.getMessage());
			}
		    }
		} else if (protectedKeysByName.size() < protectedKeys.length) {
		    java.util.Vector protectedKeysVector = new java.util.Vector();
		    for	(int i = 0; i < protectedKeys.length; i++) {
			protectedKeysVector.add(protectedKeys[i]);
		    }
		    // not all keys had a friendly name: drop the named ones
		    for	(Enumeration e = protectedKeysByName.elements(); e.hasMoreElements(); ) {
			EncryptedPrivateKeyInfo encodedKey = (EncryptedPrivateKeyInfo)e.nextElement();
			for (int j = 0; j < protectedKeysVector.size(); j++) { // eliminate duplicates
			    if (bytesEqual(encodedKey.encode(), 
					   ((EncryptedPrivateKeyInfo)protectedKeysVector.elementAt(j)).encode())) {
				protectedKeysVector.remove(j);
				j = protectedKeysVector.size(); // break;
			    }
			}
		    }
		    if (protectedKeysVector.size() != 0) {
			for (int j = 0; j < protectedKeysVector.size(); j++) { // remainder of keys are add back
			    try {
				// Decrypt so the key can be matched with a certificate
				PrivateKey privateKey = rebuildPrivateKey(new PrivateKeyInfo(((EncryptedPrivateKeyInfo)protectedKeysVector.elementAt(j)).decrypt(password)));				
				Certificate[] checkedCerts = findMatchingChain(privateKey, certificates);	    
				shroudedKeyEntry = new ShroudedKeyEntry(this);
				if (checkedCerts != null) {	
				    shroudedKeyEntry.certificateChain = checkedCerts.clone();
				    usedCertificates.add(shroudedKeyEntry.certificateChain[0]);
				    shroudedKeyEntry.protectedKey = new KeyProtector(password).protect(privateKey);
				    String keyName = ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getSerialNumber().toString() 
					+ ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getSubjectDN().toString() 
					+ ((java.security.cert.X509Certificate)shroudedKeyEntry.certificateChain[0]).getIssuerDN().toString();
				    entries.put(keyName.toLowerCase(), shroudedKeyEntry);
				}
			    } catch (Exception e) {
				throw new IOException(e.getMessage());
			    }
			}
		    }
		}
	    }	   
	    // Add certificates which were not introduced by friendly name or used by keys preceding this, ie, trusted certs
	    if (certificates != null && certificates.length != 0) {
		if (certificatesByName.size() == 0 && usedCertificates.size() == 0) { 
		    for (int j = 0; j < certificates.length; j++) {
			try {
			    certOnlyEntry = new CertOnlyEntry(this);
			    certOnlyEntry.certificate = certificates[j];
			    String certName = ((java.security.cert.X509Certificate)certOnlyEntry.certificate).getSerialNumber().toString() 
				+ ((java.security.cert.X509Certificate)certOnlyEntry.certificate).getSubjectDN().toString()
				+ ((java.security.cert.X509Certificate)certOnlyEntry.certificate).getIssuerDN().toString();
			    entries.put(certName.toLowerCase(), certOnlyEntry);
			} catch (Exception e) {
			    throw new IOException(e.getMessage());		
			}
		    }
		} else if (certificatesByName.size() < certificates.length) {
		    java.util.Vector certVector = new java.util.Vector();
		    // not all certificates had a friendly name: collect all
		    // certificates, then drop the named and used ones
		    for	(int i = 0; i < certificates.length; i++) {
			certVector.add(certificates[i]);
		    }
		    // Remove ones referenced by a friendlyname		    
		    for	(Enumeration e = certificatesByName.elements(); e.hasMoreElements(); ) {
			Certificate cert = (Certificate)e.nextElement();
			for (int j = 0; j < certVector.size(); j++) { // eliminate duplicates
			    if (((java.security.cert.X509Certificate)cert).getSerialNumber().compareTo(
			        ((java.security.cert.X509Certificate)certVector.elementAt(j)).getSerialNumber()) == 0 &&
			        bytesEqual(cert.getEncoded(),((java.security.cert.X509Certificate)certVector.elementAt(j)).getEncoded())) {
				certVector.remove(j);
				j = certVector.size(); // break;
			    }
			}
		    }
		    if (usedCertificates.size() != 0) { // Remove ones added because of key preceding this
	                for	(Enumeration e = usedCertificates.elements(); e.hasMoreElements(); ) {
			    Certificate cert = (Certificate)e.nextElement();
			    for (int j = 0; j < certVector.size(); j++) { // eliminate duplicates
			        if (((java.security.cert.X509Certificate)cert).getSerialNumber().compareTo(
				    ((java.security.cert.X509Certificate)certVector.elementAt(j)).getSerialNumber()) == 0 &&
			            bytesEqual(cert.getEncoded(),((java.security.cert.X509Certificate)certVector.elementAt(j)).getEncoded())) {
				    certVector.remove(j);
				    j = certVector.size(); // break;
			        }
			    }
			}
		    }		    
		    // create trustedcertentry
		    if (certVector.size() != 0) { // remainder created as trusted certs
			for (int j = 0; j < certVector.size(); j++) {
			    trustedCertEntry = new TrustedCertEntry(this);
			    trustedCertEntry.certificate = (Certificate)certVector.elementAt(j);
			    String certName = ((java.security.cert.X509Certificate)trustedCertEntry.certificate).getSerialNumber().toString() +
				((java.security.cert.X509Certificate)trustedCertEntry.certificate).getIssuerDN().toString();
			    // Note if already exists will override
			    entries.put(certName.toLowerCase(), trustedCertEntry);
			}
		    }
		} // fi
	    } // fi
	} // end synchronized		
    } // end engineLoad

    /**
       This method rebuilds a private key from its PKCS#8 encoding.<p>

     */
    private PrivateKey rebuildPrivateKey(PrivateKey pk) throws Exception {
	PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pk.getEncoded());
	KeyFactory kf = KeyFactory.getInstance(pk.getAlgorithm(), interned[0]);
	return kf.generatePrivate(spec);
    }

    /**
       This method compares two byte arrays for equality.<p>

     */
    private boolean bytesEqual(byte[] b1, byte[] b2) {
	if (b1.length != b2.length) 
	    return false;
	for (int j = 0; j < b1.length; j++) {
	    if (b1[j] != b2[j])
		return false;
	}
	return true;
    }

    /** 
	This method finds the certificate matching the private key in a
	set of certificates and builds its chain from the same set.
	Returns null if no certificate matches.<p>
    */
    private Certificate[] findMatchingChain(PrivateKey key, Certificate[] certificates)  throws Exception {
	java.security.Signature sig = null;
	boolean found = false;
	Certificate cert = null;
	String algo = key.getAlgorithm();
	for (int j = 0; found == false && j < certificates.length; j++) {
	    if (algo.equalsIgnoreCase(interned[9]) || algo.equalsIgnoreCase(interned[11])) 
		sig = java.security.Signature.getInstance(interned[8], interned[0]);
	    else if	(algo.equalsIgnoreCase(interned[12])) 
		sig = java.security.Signature.getInstance(interned[6], interned[0]);
	    else if (algo.equalsIgnoreCase(interned[7]))
		sig = java.security.Signature.getInstance(interned[10], interned[0]);
	    
	    // Sign with the key and verify with the certificate's public key
	    try {
		sig.initSign(key);
		sig.update(signatureProbe);
		byte[] test = sig.sign();
		sig.initVerify(certificates[j].getPublicKey());
		sig.update(signatureProbe);
		if (sig.verify(test)) {
		    found = true;
		    cert = certificates[j];
		}              
	    } catch (Exception exception) {
	    }	    
	}
	
	if (found == false)
	    return null;

	// A self-signed certificate is a chain on its own; otherwise build
	// the chain from the issuers
	try {
	    cert.verify(cert.getPublicKey());
	    return new Certificate[] {cert};
	} catch (Exception e_e) {
	    // Set up some variables
	    boolean reachedRoot = false;
	    
	    // Issuer DN of the current certificate, to match against subjects
	    java.security.Principal target = ((java.security.cert.X509Certificate)cert).getIssuerDN(); 
	    
	    // Iterate through certificates looking for a match
	    java.util.Vector path = new java.util.Vector();
	    path.addElement(cert);
	    for (int j = 0; reachedRoot == false && j < certificates.length; j++) {
		// Find DN of certificate for comparison of issuer DN
		java.security.Principal candidate = ((java.security.cert.X509Certificate)certificates[j]).getSubjectDN();
		
		if (candidate.equals(target)) {
		    try {
			((java.security.cert.X509Certificate)cert).verify(((java.security.cert.X509Certificate)certificates[j]).getPublicKey());
			// Extend the chain, stopping on a loop
			if (path.isEmpty() || !path.contains(certificates[j])) {
			    path.addElement(certificates[j]);
			} else {
			    break;
			}
			target = ((java.security.cert.X509Certificate)certificates[j]).getIssuerDN();
			if (candidate.equals(target)) // Enforce self-signed termination
			    reachedRoot = true;
			cert = certificates[j];
			j = -1; // Reset j to restart search!
		    } catch (Exception e) {
		    }
		}		    
	    } // end iterating through certs

	    // Create the chain
	    Certificate[] finalchain = new Certificate[path.size()];
	    for (int j = 0; j < finalchain.length; j++) {
		finalchain[j] = (Certificate)path.elementAt(j);
	    }
	    path.removeAllElements();
	    return finalchain; 
	}	
    } // end find matching chain method

    /** 
	This method verifies that supplied chain of certificates are
	ordered as subject/user certificate, intermediates, and then
	trusted CA, without duplicates.<p>
    */
    private boolean isChainValid(Certificate[] chain) {
	boolean rc = true;
	
	for (int j = 0; j < chain.length - 1; j++) {
	    if (!((X509Certificate)chain[j]).getIssuerX500Principal().equals(
                 ((X509Certificate)chain[j + 1]).getSubjectX500Principal())) {
		    return false;
	   	}		    
	}
	HashSet hs = new HashSet(Arrays.asList(chain));
	if (hs.size() != chain.length) 
	    return false;

	return rc;
    } 
    static {
	String[] arrays = new String[18];
	int index = -1;
	for (String string = "", tempstr = fromXorChars(toXorChars(string)); ; tempstr = fromXorChars(toXorChars(string))) {
	    switch (index) {
		case 0: arrays[1] = tempstr; string = ""; index=1; continue;
		case 1: arrays[2] = tempstr; string = ""; index=2; continue;
		case 2: arrays[3] = tempstr; string = ""; index=3; continue;
		case 3: arrays[4] = tempstr; string = ""; index=4; continue;
		case 4: arrays[5] = tempstr; string = ""; index=5; continue;
		case 5: arrays[6] = tempstr; string = ""; index=6; continue;
		case 6: arrays[7] = tempstr; string = ""; index=7; continue;
		case 7: arrays[8] = tempstr; string = ""; index=8; continue;
		case 8: arrays[9] = tempstr; string = ""; index=9; continue;
		case 9: arrays[10] = tempstr; string = ""; index=10; continue;
		case 10: arrays[11] = tempstr; string = ""; index=11; continue;
		case 11: arrays[12] = tempstr; string = ""; index=12; continue;
		case 12: arrays[13] = tempstr; string = ""; index=13; continue;
		case 13: arrays[14] = tempstr; string = ""; index=14; continue;
		case 14: arrays[15] = tempstr; string = ""; index=15; continue;
		case 15: arrays[16] = tempstr; string = ""; index=16; continue;
		case 16: arrays[17] = tempstr; interned = arrays; break;
		default: arrays[0] = tempstr; string = ""; index=0; continue;
	    }
	    break;
	}
    } // end static
    static
    {
	creationEpoch = new Date(0);
        signatureProbe = fromXorChars(toXorChars("")).getBytes();
    } // end static

    // Single characters carry an extra mask before the main decoding
    private static char[] toXorChars(String str) {
	char[] tmp = str.toCharArray();
	if (tmp.length < 2) {
	    tmp[0] ^= 0x60;
	}
	return tmp;
    } // end toXorChars

    private static String fromXorChars(char[] tmp) {
	for (int i2 = 0, index = tmp.length; i2 < index; i2++) {
	    int k2 = 0;
	    switch(i2 % 5) {
	    case 0: k2 = 0x5B; break;
	    case 1: k2 = 0x62; break;
	    case 2: k2 = 0x24; break;
	    case 3: k2 = 0x06; break;
	    default: k2 = 0x60; break;
	    } // end switch
	    tmp[i2] ^= k2;
	}
	return new String(tmp).intern();		    
    } // end fromXorChars
} // end class
