/*
 * Keeps private keys with their certificate chains in memory, keyed by lower-cased alias, and
 * reads and writes them as a password-protected PKCS#12 PFX through the JCA KeyStoreSpi hooks.
 * engineSetKeyEntry seals each key with a password-derived secret and records a local key id that
 * carries the creation time, and engineGetKey reverses the seal and rebuilds the key with a
 * KeyFactory. engineStore hands every sealed key and chain certificate to a PFX under one alias
 * and local key id. engineLoad checks the MAC, reads the sealed keys back, and pairs each with its
 * certificates by local key id and by a trial signature. Only key entries can be held; certificate
 * entries are refused. Exception messages and algorithm names come from a static string table
 * filled when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PKCS12KeyStoreV2 extends KeyStoreSpi {
    /**
     * Entries keyed by the lower-cased alias, so lookups ignore case; every value put here is a
     * KeyEntry2. The set, delete, store and load methods lock this map while they work.
     */
    private Map<String, Object> entries = new HashMap();
    /**
     * Time zero, set once in the static block.
     */
    private static Date epochDate;
    /**
     * Shared by every instance and starting at 0, so the first alias handed out by nextAlias is
     * "1".
     */
    private static volatile int aliasCounter;
    /**
     * Created on first use by generateSalt and reused for later salts.
     */
    private SecureRandom random;
    private CertificateFactory certFactory = null;
    /**
     * Loaded by name in the static block; stays null if the class cannot be found, and while null
     * engineGetCertificateChain never re-parses certificates.
     */
    private static Class foreignCertClass;
    /**
     * Filled by the static block with 32 entries and indexed directly by the methods below for
     * messages, algorithm and provider names.
     */
    private static final String[] strings;

    static {
        // decodes the string table one entry per step
        int i = 0;
        String[] decoded = new String[32];
        String[] target = decoded;
        String string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
        // With i at 0 no case matches, so the default branch stores index 0; each later case
        // stores the string made in the step before and makes the next one, and case 31 leaves the
        // switch to reach the break, so index 31 is stored after the loop.
        fill : while (true) {
            switch (i) {
                default: {
                    target[0] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 1;
                    continue fill;
                }
                case 1: {
                    target[1] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 2;
                    continue fill;
                }
                case 2: {
                    target[2] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 3;
                    continue fill;
                }
                case 3: {
                    target[3] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 4;
                    continue fill;
                }
                case 4: {
                    target[4] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 5;
                    continue fill;
                }
                case 5: {
                    target[5] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 6;
                    continue fill;
                }
                case 6: {
                    target[6] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 7;
                    continue fill;
                }
                case 7: {
                    target[7] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 8;
                    continue fill;
                }
                case 8: {
                    target[8] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 9;
                    continue fill;
                }
                case 9: {
                    target[9] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 10;
                    continue fill;
                }
                case 10: {
                    target[10] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 11;
                    continue fill;
                }
                case 11: {
                    target[11] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 12;
                    continue fill;
                }
                case 12: {
                    target[12] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 13;
                    continue fill;
                }
                case 13: {
                    target[13] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 14;
                    continue fill;
                }
                case 14: {
                    target[14] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 15;
                    continue fill;
                }
                case 15: {
                    target[15] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 16;
                    continue fill;
                }
                case 16: {
                    target[16] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 17;
                    continue fill;
                }
                case 17: {
                    target[17] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 18;
                    continue fill;
                }
                case 18: {
                    target[18] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 19;
                    continue fill;
                }
                case 19: {
                    target[19] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 20;
                    continue fill;
                }
                case 20: {
                    target[20] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 21;
                    continue fill;
                }
                case 21: {
                    target[21] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 22;
                    continue fill;
                }
                case 22: {
                    target[22] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 23;
                    continue fill;
                }
                case 23: {
                    target[23] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 24;
                    continue fill;
                }
                case 24: {
                    target[24] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 25;
                    continue fill;
                }
                case 25: {
                    target[25] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 26;
                    continue fill;
                }
                case 26: {
                    target[26] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 27;
                    continue fill;
                }
                case 27: {
                    target[27] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 28;
                    continue fill;
                }
                case 28: {
                    target[28] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 29;
                    continue fill;
                }
                case 29: {
                    target[29] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 30;
                    continue fill;
                }
                case 30: {
                    target[30] = string;
                    target = decoded;
                    string = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
                    i = 31;
                    continue fill;
                }
                case 31: 
            }
            break;
        }
        // Stores the last string, made in the case 30 step, so all 32 slots are filled before the
        // table is published.
        target[31] = string;
        strings = decoded;
        epochDate = new Date(0);
        aliasCounter = 0;
        foreignCertClass = null;
        // Any failure to load this class is swallowed and foreignCertClass stays null.
        String string2 = fromXorChars(PKCS12KeyStoreV2.toXorChars(""));
        try {
            foreignCertClass = Class.forName(string2);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Returns null for an unknown alias or an entry with no sealed key; otherwise decrypts the
     * stored EncryptedPrivateKeyInfo with a secret derived from the given password and the cipher
     * and parameters recorded in it, then builds the key with a KeyFactory chosen from the key's
     * own algorithm identifier.
     */
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Object entry = this.entries.get(alias.toLowerCase());
        if (entry == null || !(entry instanceof KeyEntry2)) {
            return null;
        }
        // Entries made by engineSetKeyEntry or engineLoad carry this sealed form; the clear key is
        // never kept.
        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = ((KeyEntry2)entry).encryptedKey;
        if (encryptedPrivateKeyInfo != null) {
            byte[] encryptedData = encryptedPrivateKeyInfo.getEncryptedData();
            AlgorithmId algorithmId = encryptedPrivateKeyInfo.getAlgorithmId();
            AlgorithmParameters algorithmParameters = algorithmId.getAlgParameters();
            try {
                // The salt and iteration count are not part of the secret; they come in through
                // the parameters stored in the algorithm id.
                SecretKey secretKey = this.deriveKey(password);
                Cipher cipher = Cipher.getInstance(algorithmId.getName());
                cipher.init(Cipher.DECRYPT_MODE, secretKey, algorithmParameters);
                byte[] decrypted = cipher.doFinal(encryptedData);
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decrypted);
                // The decrypted bytes are a PKCS#8 PrivateKeyInfo: a SEQUENCE of a version INTEGER
                // and then an AlgorithmIdentifier SEQUENCE. The version is read and dropped so the
                // next read lands on the algorithm identifier, whose first element is the OID that
                // names the key algorithm.
                DerInputStream derInputStream = new DerValue(decrypted).toDerInputStream();
                derInputStream.getInteger();
                DerValue[] sequence = derInputStream.getSequence(2);
                AlgorithmId keyAlgorithmId = new AlgorithmId(sequence[0].getOID());
                return KeyFactory.getInstance(keyAlgorithmId.getName()).generatePrivate(keySpec);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                // A wrong password usually shows up here as a padding or decoding failure; every
                // failure becomes an UnrecoverableKeyException with the original as its cause.
                UnrecoverableKeyException unrecoverableKeyException = new UnrecoverableKeyException(strings[31] + exception.getMessage());
                unrecoverableKeyException.initCause(exception);
                throw unrecoverableKeyException;
            }
        }
        return null;
    }

    /**
     * Returns a copy of the stored chain array, so callers cannot reorder or replace the store's
     * own array, or null if the alias has no key entry or no chain.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] chain = null;
        Object entry = this.entries.get(alias.toLowerCase());
        if (entry != null && entry instanceof KeyEntry2 && ((KeyEntry2)entry).chain != null) {
            chain = ((KeyEntry2)entry).chain.clone();
        }
        // Re-parsing runs only when a certificate factory is set, the class name loaded and the
        // first certificate is not already of that class.
        if (chain != null && this.certFactory != null && chain[0] != null && foreignCertClass != null && !foreignCertClass.isInstance(chain[0])) {
            for (int i = 0; i < chain.length; ++i) {
                if (chain[i] == null) continue;
                Certificate certificate = chain[i];
                try {
                    byte[] encoded = chain[i].getEncoded();
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(encoded);
                    // Each certificate is re-encoded and parsed again by the factory; null slots
                    // are skipped.
                    chain[i] = this.certFactory.generateCertificate(byteArrayInputStream);
                    continue;
                }
                catch (Exception exception) {
                    // A certificate that cannot be re-parsed stays as it was, so one failure never
                    // empties a slot.
                    chain[i] = certificate;
                }
            }
        }
        return chain;
    }

    /**
     * Returns the first certificate of the key entry's chain, which engineSetKeyEntry and
     * findCertificateChain place at index 0 for the key's own certificate.
     */
    public Certificate engineGetCertificate(String alias) {
        Object entry = this.entries.get(alias.toLowerCase());
        if (entry != null && entry instanceof KeyEntry2) {
            if (((KeyEntry2)entry).chain == null) {
                return null;
            }
            return ((KeyEntry2)entry).chain[0];
        }
        return null;
    }

    /**
     * Entries set in this session carry no creation date, so they report time zero, as do unknown
     * aliases; loaded entries carry the time read from their local key id.
     */
    public Date engineGetCreationDate(String alias) {
        Object entry = this.entries.get(alias.toLowerCase());
        Date date = null;
        if (entry != null && entry instanceof KeyEntry2) {
            date = ((KeyEntry2)entry).creationDate;
        }
        if (date == null) {
            return new Date(0);
        }
        return date;
    }

    /**
     * Accepts only private keys in one of two encoding formats, seals the encoded key with the
     * given password, checks and copies the chain, and replaces any entry under the same
     * lower-cased alias.
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        synchronized (this.entries) {
            try {
                KeyEntry2 keyEntry2 = new KeyEntry2(this);
                // Every rejection inside this try, these included, is caught below and wrapped
                // again, so callers see the message prefixed by strings[24].
                if (!(key instanceof PrivateKey)) {
                    throw new KeyStoreException(strings[25]);
                }
                // The format is checked before getEncoded is used, so the bytes handed to sealKey
                // are in a known encoding.
                if (!key.getFormat().equals(strings[26]) && !key.getFormat().equals(strings[27])) {
                    throw new KeyStoreException(strings[28]);
                }
                keyEntry2.encryptedKey = this.sealKey(key.getEncoded(), password);
                if (chain != null) {
                    // A single certificate needs no link check; a chain of two or more must pass
                    // isValidChain.
                    if (chain.length > 1 && !this.isValidChain(chain)) {
                        throw new KeyStoreException(strings[23]);
                    }
                    // The array is copied so later changes to the caller's array do not reach the
                    // store; the certificates inside are shared.
                    keyEntry2.chain = chain.clone();
                }
                // The local key id is a fixed prefix followed by the current time in milliseconds,
                // encoded with the charset named by strings[2]; engineLoad reads the time back
                // from it as the creation date.
                keyEntry2.localKeyId = (strings[3] + new Date().getTime()).getBytes(strings[2]);
                this.entries.put(alias.toLowerCase(), keyEntry2);
            }
            catch (Exception exception) {
                // Any failure, including a ClassCastException from a non-X.509 certificate in
                // isValidChain, ends here and the entry is not stored.
                KeyStoreException keyStoreException = new KeyStoreException(strings[24] + exception);
                keyStoreException.initCause(exception);
                throw keyStoreException;
            }
        }
    }

    /**
     * Encrypts the encoded key with a password-derived secret and fresh salted parameters, and
     * records the parameters under the PBE-with-SHA and three-key triple DES CBC OID so
     * engineGetKey can rebuild the same cipher setup.
     */
    private EncryptedPrivateKeyInfo sealKey(byte[] keyBytes, char[] password) throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException {
        AlgorithmId algorithmId = null;
        try {
            byte[] encrypted;
            // New parameters per call mean each sealed key gets its own random salt, so sealing
            // the same key twice gives different bytes.
            AlgorithmParameters algorithmParameters = this.createParameters(strings[8]);
            SecretKey secretKey = this.deriveKey(password);
            Cipher cipher = Cipher.getInstance(strings[29]);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, algorithmParameters);
            encrypted = cipher.doFinal(keyBytes);
            // The parameters are stored in encoded form inside the algorithm id; engineGetKey
            // reads them back through getAlgParameters.
            algorithmId = new AlgorithmId(PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID, algorithmParameters.getEncoded());
            return new EncryptedPrivateKeyInfo(algorithmId, encrypted);
        }
        catch (Exception exception) {
            UnrecoverableKeyException unrecoverableKeyException = new UnrecoverableKeyException(strings[30] + exception.getMessage());
            unrecoverableKeyException.initCause(exception);
            throw unrecoverableKeyException;
        }
    }

    /**
     * Builds PBE parameters with a fresh 20-byte salt and an iteration count of 1024 for the named
     * algorithm; any failure becomes an IOException carrying the cause.
     */
    private AlgorithmParameters createParameters(String algorithm) throws IOException {
        AlgorithmParameters algorithmParameters = null;
        PBEParameterSpec parameterSpec = new PBEParameterSpec(this.generateSalt(), 1024);
        try {
            algorithmParameters = AlgorithmParameters.getInstance(algorithm);
            algorithmParameters.init(parameterSpec);
        }
        catch (Exception exception) {
            IOException ioException = new IOException(strings[22] + exception.getMessage());
            ioException.initCause(exception);
            throw ioException;
        }
        return algorithmParameters;
    }

    /**
     * Creates the SecureRandom on first call and returns 20 new bytes from generateSeed each time.
     */
    private byte[] generateSalt() {
        byte[] salt = new byte[20];
        if (this.random == null) {
            this.random = new SecureRandom();
        }
        return this.random.generateSeed(20);
    }

    /**
     * Turns the password into a secret with the SecretKeyFactory named by strings[8], the same
     * name used for the parameters in sealKey; salt and iteration count are applied later by the
     * cipher, not here.
     */
    private SecretKey deriveKey(char[] password) throws IOException {
        SecretKey secretKey = null;
        try {
            PBEKeySpec keySpec = new PBEKeySpec(password);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(strings[8]);
            secretKey = secretKeyFactory.generateSecret(keySpec);
        }
        catch (Exception exception) {
            IOException ioException = new IOException(strings[7] + exception.getMessage());
            ioException.initCause(exception);
            throw ioException;
        }
        return secretKey;
    }

    // each certificate must be issued by the next one and no certificate may repeat
    private boolean isValidChain(Certificate[] chain) {
        // Walks adjacent pairs: for a chain [A, B, C] it checks A's issuer against B's subject and
        // B's issuer against C's subject, and the first mismatch returns false.
        for (int i = 0; i < chain.length - 1; ++i) {
            if (((X509Certificate)chain[i]).getIssuerX500Principal().equals(((X509Certificate)chain[i + 1]).getSubjectX500Principal())) continue;
            return false;
        }
        // Certificate equality compares encodings, so a repeated certificate shrinks the set; for
        // [A, B, A] the size is 2, not 3, and the chain is refused.
        HashSet hashSet = new HashSet(Arrays.asList(chain));
        return hashSet.size() == chain.length;
    }

    /**
     * Pre-encoded keys are never accepted; this always throws.
     */
    public void engineSetKeyEntry(String alias, byte[] keyBytes, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException(strings[6]);
    }

    /**
     * Nothing is ever stored here; the call always throws, with one message when the alias already
     * holds a key entry and another otherwise.
     */
    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
        Object entry = this.entries.get(alias.toLowerCase());
        if (entry != null && entry instanceof KeyEntry2) {
            throw new KeyStoreException(strings[21]);
        }
        throw new KeyStoreException(strings[20]);
    }

    /**
     * Removing an alias that is not present leaves the map unchanged and raises nothing.
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (this.entries) {
            this.entries.remove(alias.toLowerCase());
        }
    }

    /**
     * Aliases are returned in their stored lower-cased form.
     */
    public Enumeration engineAliases() {
        return Collections.enumeration(this.entries.keySet());
    }

    public boolean engineContainsAlias(String alias) {
        return this.entries.containsKey(alias.toLowerCase());
    }

    public int engineSize() {
        return this.entries.size();
    }

    public boolean engineIsKeyEntry(String alias) {
        boolean isKey = false;
        Object entry = this.entries.get(alias.toLowerCase());
        if (entry != null && entry instanceof KeyEntry2) {
            isKey = true;
        }
        return isKey;
    }

    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    /**
     * Scans every entry and returns the first alias whose chain starts with an equal certificate;
     * with several matches the winner depends on hash map order.
     */
    public String engineGetCertificateAlias(Certificate certificate) {
        Enumeration enumeration = Collections.enumeration(this.entries.keySet());
        while (enumeration.hasMoreElements()) {
            String alias = (String)enumeration.nextElement();
            Object entry = this.entries.get(alias);
            // Entries without a chain are skipped, so only a key's own first certificate can
            // match, never an issuer further up its chain.
            if (!(entry instanceof KeyEntry2) || ((KeyEntry2)entry).chain == null || !((KeyEntry2)entry).chain[0].equals(certificate)) continue;
            return alias;
        }
        return null;
    }

    /**
     * Writes every key entry to a PFX protected by the given password; keys are written still
     * sealed under the password each was set with.
     */
    public void engineStore(OutputStream outputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (this.entries) {
            // A null password is refused before anything is written, with an
            // IllegalArgumentException rather than an IOException.
            if (password == null) {
                throw new IllegalArgumentException(strings[9]);
            }
            try {
                PFX pfx = new PFX();
                Enumeration enumeration = Collections.enumeration(this.entries.keySet());
                while (enumeration.hasMoreElements()) {
                    String alias = (String)enumeration.nextElement();
                    Object entry = this.entries.get(alias);
                    if (!(entry instanceof KeyEntry2)) continue;
                    // The key and all of its chain certificates share the alias and local key id,
                    // which is how engineLoad pairs them again.
                    pfx.addShroudedKey(((KeyEntry2)entry).encryptedKey, alias, ((KeyEntry2)entry).localKeyId);
                    Certificate[] chain = ((KeyEntry2)entry).chain;
                    if (chain == null) continue;
                    for (int i = 0; i < chain.length; ++i) {
                        pfx.addCertificate(chain[i], alias, ((KeyEntry2)entry).localKeyId);
                    }
                }
                // Protection is applied after every bag is added, so it covers the whole content.
                pfx.protect(strings[10], password);
                pfx.encode(outputStream);
            }
            catch (Exception exception) {
                // Only the message of the failure is kept in the new exception.
                throw new IOException(strings[11] + exception.getMessage());
            }
        }
    }

    /**
     * Merges the keys of a PFX into the current entries; a loaded alias replaces an existing one
     * of the same lower-cased name, and other existing entries stay.
     */
    public void engineLoad(InputStream inputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (this.entries) {
            // A null stream or password returns quietly and leaves the store as it was.
            if (inputStream == null || password == null) {
                return;
            }
            // The whole stream is read into memory before the PFX is parsed.
            byte[] data = inputStream.readAllBytes();
            PFX pfx = null;
            try {
                pfx = new PFX(data);
            }
            catch (IOException ioException) {
                throw new IOException(strings[1], ioException);
            }
            // The MAC is checked before anything is decrypted, so a wrong password or changed data
            // stops the load with no entries added.
            if (!pfx.verifyMac(password)) {
                throw new IOException(strings[4]);
            }
            EncryptedPrivateKeyInfo[] shroudedKeys = null;
            try {
                // The same password is used for the PFX and for every sealed key, both here and in
                // findCertificateChain.
                shroudedKeys = pfx.getShroudedKeys(password);
            }
            catch (Exception exception) {
                throw new IOException(strings[0] + exception.getMessage());
            }
            if (shroudedKeys != null) {
                try {
                    for (int i = 0; i < shroudedKeys.length; ++i) {
                        KeyEntry2 keyEntry2 = new KeyEntry2(this);
                        keyEntry2.encryptedKey = shroudedKeys[i];
                        keyEntry2.localKeyId = pfx.getLocalKeyIdOfShroudedKey(keyEntry2.encryptedKey, password);
                        Date date = null;
                        // The local key id is read as text in the charset named by strings[2]; an
                        // id that starts with the prefix written by engineSetKeyEntry has the text
                        // after its first five characters parsed as milliseconds, so a tail of
                        // "1000" gives a date one second after time zero.
                        String keyIdText = new String(keyEntry2.localKeyId, strings[2]);
                        if (keyIdText.startsWith(strings[3])) {
                            try {
                                date = new Date(Long.parseLong(keyIdText.substring(5)));
                            }
                            catch (Exception exception) {
                                date = null;
                            }
                        }
                        // An id without the prefix or with a tail that is not a number gives time
                        // zero.
                        if (date == null) {
                            date = new Date(0);
                        }
                        keyEntry2.creationDate = date;
                        // Certificates that share the key's local key id become the chain; null
                        // means no certificate matched the key.
                        Certificate[] chain = this.findCertificateChain(keyEntry2.encryptedKey, keyEntry2.localKeyId, password, pfx);
                        if (chain != null) {
                            keyEntry2.chain = chain.clone();
                        }
                        // The PFX friendly name is used as the alias when present.
                        String alias = pfx.getFriendlyNameOfShroudedKey(keyEntry2.encryptedKey, password);
                        if (alias == null) {
                            // Without a friendly name the alias is the counter value when there is
                            // no chain, or the first certificate's serial number, subject and
                            // issuer joined together.
                            alias = keyEntry2.chain == null ? this.nextAlias() : ((X509Certificate)keyEntry2.chain[0]).getSerialNumber().toString() + ((X509Certificate)keyEntry2.chain[0]).getSubjectDN().toString() + ((X509Certificate)keyEntry2.chain[0]).getIssuerDN().toString();
                        }
                        this.entries.put(alias.toLowerCase(), keyEntry2);
                    }
                }
                catch (Exception exception) {
                    // The first failing key stops the load; entries already put from this PFX stay
                    // in the map.
                    throw new IOException(strings[0] + exception.getMessage());
                }
            }
        }
    }

    /**
     * Rebuilds the key from its PKCS#8 encoding with a KeyFactory from the provider named by
     * strings[5], so the signing in findCertificateChain uses a key object of that provider.
     */
    private PrivateKey copyPrivateKey(PrivateKey privateKey) throws Exception {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        KeyFactory keyFactory = KeyFactory.getInstance(privateKey.getAlgorithm(), strings[5]);
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * Decrypts the sealed key, finds among the certificates sharing its local key id the one whose
     * public key matches it, and builds a chain upward from that certificate using only those same
     * certificates.
     */
    private Certificate[] findCertificateChain(EncryptedPrivateKeyInfo encryptedPrivateKeyInfo, byte[] localKeyId, char[] password, PFX pfx) throws Exception {
        Certificate certificate = null;
        Certificate[] certificates = null;
        // The PFX returns the certificates already filtered by local key id; with none there is no
        // chain.
        certificates = pfx.getCertificatesByLocalKeyId(password, localKeyId);
        if (certificates == null) {
            return null;
        }
        // The key is decrypted with the store password, so a key sealed under a different password
        // fails here and the whole load fails.
        PrivateKey privateKey = this.copyPrivateKey(new PrivateKeyInfo(encryptedPrivateKeyInfo.decrypt(password)));
        // the matching certificate is the one whose public key verifies a signature made with the private key
        for (Certificate candidate : certificates) {
            Signature signature = null;
            String algorithm = privateKey.getAlgorithm();
            // The signature algorithm depends only on the key algorithm; three choices cover four
            // key algorithm names, with strings[16] and strings[19] sharing one signature.
            if (algorithm.equalsIgnoreCase(strings[16]) || algorithm.equalsIgnoreCase(strings[19])) {
                signature = Signature.getInstance(strings[17], strings[5]);
            } else if (algorithm.equalsIgnoreCase(strings[14])) {
                signature = Signature.getInstance(strings[15], strings[5]);
            } else if (algorithm.equalsIgnoreCase(strings[13])) {
                signature = Signature.getInstance(strings[12], strings[5]);
            }
            if (signature == null) break; // no signature for a key of another kind: no certificate matches
            // Signing the fixed bytes of strings[18] and verifying them with the candidate's
            // public key proves that the candidate's public key belongs to this private key
            // without comparing key encodings.
            signature.initSign(privateKey);
            signature.update(strings[18].getBytes());
            byte[] signed = signature.sign();
            signature.initVerify(candidate.getPublicKey());
            signature.update(strings[18].getBytes());
            if (!signature.verify(signed)) continue;
            certificate = candidate;
            break;
        }
        if (certificate == null) {
            return null;
        }
        try {
            // A certificate that verifies under its own public key is self-signed and becomes a
            // one-element chain.
            certificate.verify(certificate.getPublicKey());
            return new Certificate[]{certificate};
        }
        catch (Exception exception) {
            // not self-signed: follow issuers from the matching certificate until a self-signed one or a repeat
            boolean reachedRoot = false;
            LinkedList<Certificate> path = new LinkedList<Certificate>();
            path.add(certificate);
            Principal issuer = ((X509Certificate)certificate).getIssuerDN();
            // Each pass looks for a certificate whose subject is the current issuer; after a hit,
            // setting i to -1 makes the next pass start again at index 0. For [root, leaf, mid]
            // with leaf matched, the first pass finds mid at index 2, the next finds root at index
            // 0, and root's subject equals its issuer, giving [leaf, mid, root].
            for (int i = 0; reachedRoot == false && i < certificates.length; ++i) {
                Principal subject = ((X509Certificate)certificates[i]).getSubjectDN();
                if (!subject.equals(issuer)) continue;
                // Meeting a certificate already in the path ends the walk, so a loop of issuers
                // cannot repeat forever.
                if (!(path.isEmpty() || !path.contains(certificates[i]))) break;
                path.add(certificates[i]);
                issuer = ((X509Certificate)certificates[i]).getIssuerDN();
                if (subject.equals(issuer)) {
                    reachedRoot = true;
                }
                i = -1;
            }
            // If no issuer is found the result holds only the matching certificate; otherwise it
            // runs from that certificate up to the last issuer found.
            Certificate[] result = new Certificate[path.size()];
            for (int i = 0; i < result.length; ++i) {
                result[i] = path.get(i);
            }
            path.clear();
            return result;
        }
    }

    /**
     * Aliases from this counter are numbers shared across all instances, so two stores loaded in
     * one run do not get the same generated alias.
     */
    private String nextAlias() {
        ++aliasCounter;
        return String.valueOf(aliasCounter);
    }

    /**
     * A one-character string has its only character XORed with 2; longer strings are returned as
     * their characters unchanged.
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 2);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5 from the cycle 8,
     * 25, 22, 57, 2; index 7 gives 7 % 5 = 2 and so uses 22.
     */
    private static String fromXorChars(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int n;
            switch (i % 5) {
                case 0: {
                    n = 8;
                    break;
                }
                case 1: {
                    n = 25;
                    break;
                }
                case 2: {
                    n = 22;
                    break;
                }
                case 3: {
                    n = 57;
                    break;
                }
                default: {
                    n = 2;
                }
            }
            chars[i] = (char)(chars[i] ^ n);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
