/*
 * Tells the JCA which algorithms this package serves by mapping "type.algorithm" keys to class
 * names in the package. The JCA loads a class by name when an algorithm is requested. Every entry
 * is put in the constructor through register, so the table is complete once the provider exists.
 * isClassAuthorized lets a class confirm that it comes from this package and from the provider's
 * own code source.
 */
package com.ibm.crypto.provider;

import java.security.CodeSource;
import java.security.Provider;
import java.util.Objects;

/**
 * The provider of this package: the JDK's JCA reaches every SPI class of
 * com.ibm.crypto.provider through the names registered here.
 */
public final class IBMJCE extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * The prefix of every registered class name, and the package a class must belong to for
     * isClassAuthorized to accept it.
     */
    private static final String PACKAGE = "com.ibm.crypto.provider.";

    public IBMJCE() {
        // Applications look the provider up by this name, for example in Security.getProvider or
        // Cipher.getInstance(algorithm, name).
        super("IBMJCE", "1.0", "IBMJCE provider: ciphers, MACs, key generators and factories, key agreement, signatures, keystores");

        // DSA keys; DSA, Blowfish and DESede parameters
        register("KeyFactory", "DSA", "DSAKeyFactory");
        register("AlgorithmParameters", "DSA", "DSAParameters");
        register("AlgorithmParameters", "Blowfish", "BlowfishParameters");
        register("AlgorithmParameters", "DESede", "DESedeParameters");

        // AES and MARS
        register("Cipher", "AES", "AESCipher");
        // AESWrap is its own key, separate from AES, so wrap requests reach a different class from
        // AESCipher.
        register("Cipher", "AESWrap", "AESWrapCipher");
        register("Cipher", "MARS", "Mars");
        register("SecretKeyFactory", "AES", "AESKeyFactory");

        // DES, DESede and Blowfish
        register("Cipher", "DES", "DESCipher");
        register("Cipher", "DESede", "DESedeCipher");
        register("Cipher", "Blowfish", "BlowfishCipher");
        register("KeyGenerator", "DESede", "DESedeKeyGenerator");
        register("KeyGenerator", "Blowfish", "BlowfishKeyGenerator");

        // AES-GCM
        register("Cipher", "AES/GCM/NoPadding", "AESGCMCipher");
        register("AlgorithmParameters", "GCM", "GCMParameters");

        // SEAL and ARCFOUR
        register("Cipher", "SEAL", "Seal");
        register("KeyGenerator", "SEAL", "SealKeyGenerator");
        register("KeyGenerator", "ARCFOUR", "ARCFOURKeyGenerator");
        // RC4 here and ARCFOUR above are separate keys. No aliases are registered, so each lookup
        // matches only its own name.
        register("SecretKeyFactory", "RC4", "RC4SecretKeyFactory");

        // PBE ciphers and PKCS#5 derived keys
        register("Cipher", "PBVFfttDF7OsjBG6", "PBVFfttDF7OsjBG6");
        register("Cipher", "PBLCznhYA3LepBW7", "PBLCznhYA3LepBW7");
        register("Cipher", "PBXIaaaIMZ1RvuNG1", "PBXIaaaIMZ1RvuNG1");
        register("Cipher", "PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd128BitRC2");
        register("Cipher", "PBEWithSHAAnd40BitRC2", "PBEWithSHAAnd40BitRC2");
        register("Cipher", "PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd128BitRC4");
        register("Cipher", "PBEWithSHAAnd40BitRC4", "PBEWithSHAAnd40BitRC4");
        register("Cipher", "PBEWithMD2AndDES", "PBEWithMD2AndDESCipher");
        register("Cipher", "PBEWithMD5AndDES", "PBEWithMD5AndDESCipher");
        register("Cipher", "PBEWithSHA1AndDES", "PBEWithSHA1AndDESCipher");
        register("Cipher", "PBEWithMD2AndTripleDES", "PBEWithMD2AndTripleDESCipher");
        register("Cipher", "PBEWithMD5AndTripleDES", "PBEWithMD5AndTripleDESCipher");
        register("Cipher", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd2KeyTripleDESCipher");
        register("Cipher", "PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd3KeyTripleDESCipher");
        register("SecretKeyFactory", "PKCS5DerivedKey", "PKCS5DerivedKeyFactory");

        // HMAC and TLS
        register("Mac", "HmacMD2", "HmacMD2");
        register("Mac", "HmacSHA1", "HmacSHA1");
        register("Mac", "HmacSHA224", "HmacSHA224");
        register("Mac", "HmacSHA256", "HmacSHA256");
        register("Mac", "HmacSHA384", "HmacSHA384");
        register("Mac", "HmacSHA512", "HmacSHA512");
        register("KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator");
        register("KeyGenerator", "HmacMD5", "HmacMD5KeyGenerator");
        register("KeyGenerator", "HmacSHA1", "HmacSHA1KeyGenerator");
        register("KeyGenerator", "HmacSHA224", "HmacSHA224KeyGenerator");
        register("KeyGenerator", "HmacSHA256", "HmacSHA256KeyGenerator");
        register("KeyGenerator", "HmacSHA384", "HmacSHA384KeyGenerator");
        register("KeyGenerator", "HmacSHA512", "HmacSHA512KeyGenerator");
        register("KeyGenerator", "TlsMasterSecret", "TlsMasterSecretGenerator");
        register("KeyGenerator", "TlsRsaPremasterSecret", "TlsRsaPremasterSecretGenerator");

        // Diffie-Hellman, DSA and ElGamal
        register("KeyAgreement", "DH", "DHKeyAgreement");
        register("KeyFactory", "DH", "DHKeyFactory");
        register("KeyPairGenerator", "DH", "DHKeyPairGenerator");
        register("AlgorithmParameterGenerator", "DH", "DHParameterGenerator");
        register("KeyPairGenerator", "DSA", "DSAKeyPairGenerator");
        register("AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator");
        register("Signature", "SHA1withDSA", "SHA1withDSA");
        // The key is the name callers ask for and the value only says where the code is, so the
        // two may differ: NONEwithDSA maps to DatawithDSA.
        register("Signature", "NONEwithDSA", "DatawithDSA");
        register("Cipher", "ElGamal", "ELGamalCipher");

        // Elliptic curves
        register("KeyPairGenerator", "EC", "ECKeyPairGenerator");
        register("KeyFactory", "EC", "ECKeyFactory");
        register("KeyAgreement", "ECDH", "ECDHKeyAgreement");
        register("Signature", "SHA1withECDSA", "SHA1withECDSA");
        // Here too, the class names differ from the keys: SHA384withECDSA maps to SHA3withECDSA
        // and SHA512withECDSA to SHA5withECDSA.
        register("Signature", "SHA384withECDSA", "SHA3withECDSA");
        register("Signature", "SHA512withECDSA", "SHA5withECDSA");

        // RSA
        register("Cipher", "RSA", "RSACipher");
        // The $ joins a nested class to its outer class in the binary name that class loading
        // uses; here RSA/ECB/NoPadding reaches RSAwithNoPad inside RSACipher.
        register("Cipher", "RSA/ECB/NoPadding", "RSACipher$RSAwithNoPad");
        register("Cipher", "RSAforSSL", "RSACipher$RSAforSSL");
        register("Signature", "RSASSA-PSS", "RSAPSSSignature");

        // PKCS#12 keystore
        register("KeyStore", "PKCS12", "PKCS12KeyStore");

        // RACF keyring keystore
        register("KeyStore", "JCERACFKS", "JceRACFKeyStore");

    }

    private void register(String type, String algorithm, String className) {
        // Keys take the form type.algorithm, so Cipher.AES maps to
        // com.ibm.crypto.provider.AESCipher. Putting the same key a second time would replace the
        // first entry.
        put(type + "." + algorithm, PACKAGE + className);
    }

    /**
     * The check every SPI constructor makes: true only for a class of this
     * provider's own code, that is, a class of this package loaded from the
     * same code source as the provider itself.
     */
    static boolean isClassAuthorized(Class<?> clazz) {
        // The cheap name check comes first, so a class outside the package is refused without its
        // code source being looked at.
        if (!clazz.getName().startsWith(PACKAGE)) {
            return false;
        }
        // Objects.equals counts two null locations as equal.
        return Objects.equals(location(clazz), location(IBMJCE.class));
    }

    private static Object location(Class<?> clazz) {
        CodeSource source = clazz.getProtectionDomain().getCodeSource();
        // A class with no CodeSource gives a null location rather than an exception.
        return source == null ? null : source.getLocation();
    }
}
