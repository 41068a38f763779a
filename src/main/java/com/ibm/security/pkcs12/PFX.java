/*
 * Reads and builds PKCS#12 PFX structures on top of Bouncy Castle's ASN.1 classes. A PFX parsed
 * from bytes is held in pfx, and every reader goes through bags(password), which walks the
 * authenticated safe and decrypts any encrypted safe again on each call; values() and localKeyId()
 * then filter those bags by type, friendly name or encoding. To write a PFX, addShroudedKey and
 * addCertificate collect bags in keyBags and certBags, protect turns them into a new pfx with a
 * MAC, and encode writes it. verifyMac, the readers and encode all need pfx, so the byte
 * constructor or protect must run first.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * A PKCS#12 PFX. Read one from its encoding and list its bags (certificates,
 * private keys and shrouded keys, with their friendly names and local key
 * ids), or fill a new one with bags, protect it with a password and encode it.
 * A protected PFX holds the shrouded keys in a plain safe and the
 * certificates in a safe encrypted with the PBE algorithm given to protect,
 * and a PKCS#12 MAC (HMAC SHA-256) over both.
 */
public class PFX {

    /**
     * Prefix of the JCA Mac name; mac() appends the digest name without hyphens, so SHA-256 gives
     * HmacPBESHA256.
     */
    private static final String PBE_MAC = "HmacPBE";
    /**
     * Iteration count that protect uses for both the certificate encryption and the MAC key
     * derivation.
     */
    private static final int ITERATIONS = 10000;
    /**
     * Length in bytes of each random salt; protect draws separate salts for the encryption and for
     * the MAC.
     */
    private static final int SALT_LENGTH = 20;

    /**
     * Bags waiting for protect; they are never cleared, so a second protect call encodes them
     * again, along with any added since.
     */
    private final List<SafeBag> keyBags = new ArrayList<>();
    private final List<SafeBag> certBags = new ArrayList<>();
    /**
     * The parsed or built PFX; it stays null after the no-argument constructor until protect runs.
     */
    private Pfx pfx;

    public PFX() {
    }

    /**
     * Malformed bytes and a well-formed but different ASN.1 structure both come out as
     * IOException, because runtime parse errors are rewrapped and a null result is rejected.
     */
    public PFX(byte[] encoded) throws IOException {
        try {
            pfx = Pfx.getInstance(ASN1Primitive.fromByteArray(encoded));
        } catch (RuntimeException e) {
            throw new IOException("Not a PKCS#12 PFX", e);
        }
        if (pfx == null) {
            throw new IOException("Not a PKCS#12 PFX");
        }
    }

    /** True if the MAC matches the password, or if the PFX has no MAC. */
    public boolean verifyMac(char[] password) throws IOException, NoSuchAlgorithmException {
        // With no MacData there is nothing to check, so any password, even a wrong one, passes.
        MacData macData = pfx.getMacData();
        if (macData == null) {
            return true;
        }
        DigestInfo mac = macData.getMac();
        // The MAC is recomputed over the octets of the outer data content, the same bytes protect
        // fed to mac(). The digest, salt and iteration count all come from the stored MacData.
        byte[] expected = mac(mac.getAlgorithmId().getAlgorithm(), macData.getSalt(),
                macData.getIterationCount().intValue(), password, authenticatedSafe());
        // MessageDigest.isEqual compares the two MACs in time that does not depend on where they
        // differ.
        return MessageDigest.isEqual(expected, mac.getDigest());
    }

    public String[] getFriendlyNames(char[] password) throws IOException, GeneralSecurityException {
        // LinkedHashSet drops names shared by several bags and keeps the order in which they are
        // first seen; bags without a string friendly name add nothing.
        Set<String> names = new LinkedHashSet<>();
        for (SafeBag bag : bags(password)) {
            String name = friendlyName(bag);
            if (name != null) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    public Certificate[] getCertificates(char[] password) throws IOException, GeneralSecurityException {
        return getCertificatesByFriendlyName(password, null);
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password) throws IOException, GeneralSecurityException {
        return getPrivateKeysByFriendlyName(password, null);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password)
            throws IOException, GeneralSecurityException {
        return getShroudedKeysByFriendlyName(password, null);
    }

    /** The certificates of the bags with this friendly name (of all bags for null). */
    public Certificate[] getCertificatesByFriendlyName(char[] password, String name)
            throws IOException, GeneralSecurityException {
        // Only cert bags typed as X.509 certificates are turned into certificates; other cert
        // types are skipped without an error.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<Certificate> certificates = new ArrayList<>();
        for (byte[] value : values(password, PKCSObjectIdentifiers.certBag, name)) {
            CertBag certBag = CertBag.getInstance(value);
            if (PKCSObjectIdentifiers.x509Certificate.equals(certBag.getCertId())) {
                byte[] encoded = ASN1OctetString.getInstance(certBag.getCertValue()).getOctets();
                certificates.add(factory.generateCertificate(new ByteArrayInputStream(encoded)));
            }
        }
        return certificates.toArray(new Certificate[0]);
    }

    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String name)
            throws IOException, GeneralSecurityException {
        List<PrivateKeyInfo> keys = new ArrayList<>();
        for (byte[] value : values(password, PKCSObjectIdentifiers.keyBag, name)) {
            keys.add(new PrivateKeyInfo(value));
        }
        return keys.toArray(new PrivateKeyInfo[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String name)
            throws IOException, GeneralSecurityException {
        List<EncryptedPrivateKeyInfo> keys = new ArrayList<>();
        for (byte[] value : values(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, name)) {
            keys.add(new EncryptedPrivateKeyInfo(value));
        }
        return keys.toArray(new EncryptedPrivateKeyInfo[0]);
    }

    /** The local key id of the key bag holding this key, or null. */
    public byte[] getLocalKeyIdOfPrivateKey(PrivateKeyInfo key, char[] password)
            throws IOException, GeneralSecurityException {
        // The match is on exact DER bytes, so the key must have the encoding stored in the bag. A
        // key whose getEncoded is null never matches.
        return localKeyId(password, PKCSObjectIdentifiers.keyBag, key.getEncoded());
    }

    /** The local key id of the shrouded key bag holding this key, or null. */
    public byte[] getLocalKeyIdOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password)
            throws IOException, GeneralSecurityException {
        return localKeyId(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, key.encode());
    }

    public void addShroudedKey(EncryptedPrivateKeyInfo key, String friendlyName, byte[] localKeyId)
            throws IOException {
        // The shrouded key's encoding is parsed back into an ASN.1 object, so the bag value is the
        // EncryptedPrivateKeyInfo itself rather than an OCTET STRING holding it.
        keyBags.add(bag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, ASN1Primitive.fromByteArray(key.encode()),
                friendlyName, localKeyId));
    }

    public void addCertificate(Certificate certificate, String friendlyName, byte[] localKeyId)
            throws GeneralSecurityException {
        // getEncoded can throw CertificateEncodingException, which is why this method declares
        // GeneralSecurityException.
        CertBag certBag = new CertBag(PKCSObjectIdentifiers.x509Certificate,
                new DEROctetString(certificate.getEncoded()));
        certBags.add(bag(PKCSObjectIdentifiers.certBag, certBag, friendlyName, localKeyId));
    }

    /**
     * Builds the PFX from the bags added: the certificates are encrypted with
     * the PBE algorithm named, and the whole is covered by a MAC.
     */
    public void protect(String algorithm, char[] password) throws IOException, GeneralSecurityException {
        // The key safe is stored as plain data. Its bags already hold shrouded, password-encrypted
        // keys.
        ContentInfo keys = new ContentInfo(PKCSObjectIdentifiers.data,
                new DEROctetString(new DERSequence(keyBags.toArray(new SafeBag[0])).getEncoded()));

        AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);
        // Each protect call draws a fresh salt, so two protects of the same bags give different
        // ciphertexts.
        params.init(new PBEParameterSpec(salt(), ITERATIONS));
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)), params);
        // The whole certificate SafeContents sequence is encrypted as one block.
        byte[] encrypted = cipher.doFinal(new DERSequence(certBags.toArray(new SafeBag[0])).getEncoded());
        // the JDK's EncryptedPrivateKeyInfo knows the identifier of the algorithm
        AlgorithmIdentifier algorithmId = org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(
                new javax.crypto.EncryptedPrivateKeyInfo(params, encrypted).getEncoded()).getEncryptionAlgorithm();
        ContentInfo certs = new ContentInfo(PKCSObjectIdentifiers.encryptedData,
                new EncryptedData(PKCSObjectIdentifiers.data, algorithmId, new BEROctetString(encrypted)));

        // The AuthenticatedSafe is DER-encoded once, and these exact bytes are both MAC'ed and
        // wrapped as the outer data content. verifyMac relies on reading back identical bytes.
        byte[] authenticatedSafe = new AuthenticatedSafe(new ContentInfo[] {keys, certs})
                .getEncoded(ASN1Encoding.DER);
        // SHA-256 is named by its OID with NULL parameters; mac() maps the OID back to a JCA
        // digest name.
        AlgorithmIdentifier digest = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        byte[] macSalt = salt();
        MacData macData = new MacData(new DigestInfo(digest,
                mac(digest.getAlgorithm(), macSalt, ITERATIONS, password, authenticatedSafe)), macSalt, ITERATIONS);
        // Replaces any PFX that was read or built before.
        pfx = new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(authenticatedSafe)), macData);
    }

    public void encode(OutputStream out) throws IOException {
        out.write(pfx.getEncoded(ASN1Encoding.DER));
    }

    /**
     * Precondition: the outer content must be an OCTET STRING (data). An encryptedData or signed
     * outer content fails in getInstance.
     */
    private byte[] authenticatedSafe() {
        return ASN1OctetString.getInstance(pfx.getAuthSafe().getContent()).getOctets();
    }

    /** All bags of the PFX, those of encrypted safes decrypted with the password. */
    private List<SafeBag> bags(char[] password) throws IOException, GeneralSecurityException {
        List<SafeBag> bags = new ArrayList<>();
        // Safes are read in order, so the list holds the key safe's bags before the certificate
        // safe's bags for a PFX built by protect.
        for (ContentInfo info : AuthenticatedSafe.getInstance(authenticatedSafe()).getContentInfo()) {
            byte[] contents;
            if (PKCSObjectIdentifiers.encryptedData.equals(info.getContentType())) {
                EncryptedData data = EncryptedData.getInstance(info.getContent());
                // EncryptedData's algorithm and ciphertext have the same shape as a PKCS#8
                // EncryptedPrivateKeyInfo, so they are repackaged as one to reuse its password
                // decryption. Errors from decryption or from parsing the result propagate to the
                // caller.
                contents = new EncryptedPrivateKeyInfo(new org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(
                        data.getEncryptionAlgorithm(), data.getContent().getOctets()).getEncoded())
                        .decrypt(password);
            } else {
                // Unencrypted safes carry their SafeContents DER directly in an OCTET STRING.
                contents = ASN1OctetString.getInstance(info.getContent()).getOctets();
            }
            for (ASN1Encodable bag : ASN1Sequence.getInstance(contents)) {
                bags.add(SafeBag.getInstance(bag));
            }
        }
        return bags;
    }

    /** The encoded values of the bags of a type with a friendly name (any for null). */
    private List<byte[]> values(char[] password, ASN1ObjectIdentifier type, String name)
            throws IOException, GeneralSecurityException {
        List<byte[]> values = new ArrayList<>();
        for (SafeBag bag : bags(password)) {
            if (type.equals(bag.getBagId()) && (name == null || name.equals(friendlyName(bag)))) {
                // The bag value is re-encoded to DER so that callers can parse it with their own
                // decoders.
                values.add(bag.getBagValue().toASN1Primitive().getEncoded(ASN1Encoding.DER));
            }
        }
        return values;
    }

    private byte[] localKeyId(char[] password, ASN1ObjectIdentifier type, byte[] value)
            throws IOException, GeneralSecurityException {
        // The first bag whose type and encoding match decides the result. A matching bag without a
        // localKeyId attribute gives null even if a later bag would carry one.
        for (SafeBag bag : bags(password)) {
            if (type.equals(bag.getBagId())
                    && Arrays.equals(value, bag.getBagValue().toASN1Primitive().getEncoded(ASN1Encoding.DER))) {
                ASN1Encodable id = attribute(bag, PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
                return (id == null) ? null : ASN1OctetString.getInstance(id).getOctets();
            }
        }
        return null;
    }

    private static String friendlyName(SafeBag bag) {
        ASN1Encodable name = attribute(bag, PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
        // Only string values count, such as the BMPString that bag() writes; any other value type
        // gives null.
        return (name instanceof ASN1String) ? ((ASN1String) name).getString() : null;
    }

    private static ASN1Encodable attribute(SafeBag bag, ASN1ObjectIdentifier type) {
        ASN1Set attributes = bag.getBagAttributes();
        if (attributes != null) {
            for (ASN1Encodable element : attributes) {
                Attribute attribute = Attribute.getInstance(element);
                // Attributes with an empty value set are skipped, and only the first value of the
                // first matching attribute is returned.
                if (type.equals(attribute.getAttrType()) && attribute.getAttrValues().size() > 0) {
                    return attribute.getAttrValues().getObjectAt(0);
                }
            }
        }
        return null;
    }

    private static SafeBag bag(ASN1ObjectIdentifier type, ASN1Encodable value, String friendlyName,
            byte[] localKeyId) {
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        if (friendlyName != null) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
                    new DERSet(new DERBMPString(friendlyName))));
        }
        if (localKeyId != null) {
            attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
                    new DERSet(new DEROctetString(localKeyId))));
        }
        // The attribute set is always present, and empty when neither a name nor an id is given.
        return new SafeBag(type, value, new DERSet(attributes));
    }

    /** The PKCS#12 MAC (HmacPBE with the digest named by the identifier) of the data. */
    private static byte[] mac(ASN1ObjectIdentifier digest, byte[] salt, int iterations, char[] password,
            byte[] data) throws IOException, NoSuchAlgorithmException {
        try {
            // digestName maps the OID to a provider name, for example SHA-256, and removing
            // hyphens forms a name such as HmacPBESHA256.
            Mac mac = Mac.getInstance(PBE_MAC + digestName(digest).replace("-", ""));
            // The PBE key carries only the password; the salt and iteration count go in the
            // parameter spec, and the Mac derives its key from all three.
            mac.init(SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec(password)),
                    new PBEParameterSpec(salt, iterations));
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is a GeneralSecurityException, so it is rethrown here
            // before the next clause would wrap it in an IOException.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot compute the MAC", e);
        }
    }

    private static String digestName(ASN1ObjectIdentifier digest) throws NoSuchAlgorithmException {
        for (Provider provider : Security.getProviders()) {
            // The dotted OID is looked up as an algorithm name or alias in each installed
            // provider, in preference order. The standard name of the first service found is
            // returned.
            Provider.Service service = provider.getService("MessageDigest", digest.getId());
            if (service != null) {
                return service.getAlgorithm();
            }
        }
        throw new NoSuchAlgorithmException("No message digest for " + digest.getId());
    }

    private static byte[] salt() {
        byte[] salt = new byte[SALT_LENGTH];
        // A new SecureRandom is created for each salt.
        new SecureRandom().nextBytes(salt);
        return salt;
    }
}
