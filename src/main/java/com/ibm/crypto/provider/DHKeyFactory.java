/*
 * Converts Diffie-Hellman keys between key objects and key specifications for the JCA framework.
 * engineGeneratePublic and engineGeneratePrivate build this package's DHPublicKey or DHPrivateKey
 * from either a component spec or an X.509/PKCS#8 encoded spec. engineGetKeySpec does the reverse,
 * matching the requested spec class against classes it loads by name from the strings table.
 * engineTranslateKey returns this package's keys as they are and rebuilds other DH keys by first
 * extracting a component spec with engineGetKeySpec and then passing it to the matching generate
 * method. The static strings table is filled once when the class loads and supplies every message
 * and class name used here.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * This class implements the Diffie-Hellman key factory.
 *
 * @see DHPublicKey
 * @see DHPrivateKey
 * @see KeyFactorySpi
 * @see DHParameterSpec
 * @see DHPublicKeySpec
 * @see DHPrivateKeySpec
 */                

public final class DHKeyFactory extends KeyFactorySpi {

    /**
     * Messages and class names, kept masked and unmasked when the class loads.
     */
    private static final String[] strings;

    static {
        // Each entry is unmasked by XOR-ing every character with a key picked by its index modulo
        // 5, so character 7 uses case 2 and key 120, and character 9 falls to the default key 106.
        String[] masked = { "", "", "", "", "", "", "", "", "" };
        String[] unmasked = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 106;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interning makes every unmasked entry the canonical shared instance of that string.
            unmasked[n] = new String(chars).intern();
        }
        // The array is published only after all entries are built, so no method sees a partly
        // filled table.
        strings = unmasked;
    }
    
    /**
     * A public no-argument constructor is needed so the JCA provider framework can create this SPI
     * reflectively.
     */
    public DHKeyFactory() {
    }

    // Public key generation
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
        throws InvalidKeySpecException {
        
        try {
            DHPublicKeySpec dhPubKeySpec;
            
	    // The component spec is checked before the encoded form, and any other spec type is
	    // rejected.
	    if (keySpec instanceof DHPublicKeySpec) {
                dhPubKeySpec = (DHPublicKeySpec) keySpec;
                
	        return new DHPublicKey(dhPubKeySpec.getY(), 
                    dhPubKeySpec.getP(), dhPubKeySpec.getG());
            
            } else if (keySpec instanceof X509EncodedKeySpec) {
		return new DHPublicKey
                    (((X509EncodedKeySpec) keySpec).getEncoded());
	    } else {
                throw new InvalidKeySpecException(strings[0]);
            }
	
        } catch(InvalidKeyException ike) {
            // An InvalidKeyException from the key constructor is rethrown with the same message as
            // an unsupported spec, so callers cannot tell the two cases apart.
            throw new InvalidKeySpecException(strings[0]);
        }
    }

    // Private key generation
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
        throws InvalidKeySpecException {

        try {
            DHPrivateKeySpec dhPrivKeySpec;
            
	    if (keySpec instanceof DHPrivateKeySpec) {
                dhPrivKeySpec = (DHPrivateKeySpec) keySpec;
                
	        return new DHPrivateKey(dhPrivKeySpec.getX(),
		    dhPrivKeySpec.getP(), dhPrivKeySpec.getG());
            
            } else if (keySpec instanceof PKCS8EncodedKeySpec) {
		return new DHPrivateKey
                        (((PKCS8EncodedKeySpec) keySpec).getEncoded());
	    } else {
                throw new InvalidKeySpecException(strings[0]);
            }

        } catch(InvalidKeyException ike) {
            // Decoding failures of the private key are reported with the same message as an
            // unsupported spec.
            throw new InvalidKeySpecException(strings[0]);
        }
    }

    // Get key specifications
    protected KeySpec engineGetKeySpec(Key key, Class keySpec) 
        throws InvalidKeySpecException {
        
        try {
            if (key instanceof javax.crypto.interfaces.DHPublicKey) {
        
                // Class.forName throws ClassNotFoundException if the name cannot be resolved, and
                // the catch at the end turns that into an InvalidKeySpecException whose message is
                // strings[3] followed by the lookup's message.
                Class dhPubKeySpec = Class.forName
                    (strings[2]);
                Class x509 = Class.forName
                    (strings[4]);
                
                // isAssignableFrom is true when the requested class is the loaded class or one of
                // its subclasses, so a subclass request still gets a plain spec of the loaded
                // type.
                if (dhPubKeySpec.isAssignableFrom(keySpec)) {
                    final javax.crypto.interfaces.DHPublicKey aDHPublicKey =
                        (javax.crypto.interfaces.DHPublicKey) key;
                    final DHParameterSpec dhP = aDHPublicKey.getParams();

                    return new DHPublicKeySpec(aDHPublicKey.getY(),
                        dhP.getP(), dhP.getG());
                
                } else if (x509.isAssignableFrom(keySpec)) {
                    // The spec is built from the key's own encoding, whatever implementation
                    // produced it.
                    return new X509EncodedKeySpec(key.getEncoded());                     
                } else {
                    throw new InvalidKeySpecException(strings[0]);
                }
                
            } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
                
                Class dhPrivKeySpec = Class.forName
                    (strings[5]);
                Class pkcs8 = Class.forName
                    (strings[1]);
                
                if (dhPrivKeySpec.isAssignableFrom(keySpec)) {
                    final javax.crypto.interfaces.DHPrivateKey aDHPrivateKey =
                        (javax.crypto.interfaces.DHPrivateKey) key;
                    final DHParameterSpec dhP = aDHPrivateKey.getParams();
                    
                    return new DHPrivateKeySpec(aDHPrivateKey.getX(),
                         dhP.getP(), dhP.getG());
                
                } else if (pkcs8.isAssignableFrom(keySpec)) {
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                } else {
                    throw new InvalidKeySpecException(strings[0]);
                }
            } else {
                // Keys that implement neither DH key interface are rejected, whatever spec class
                // is asked for.
                throw new InvalidKeySpecException(strings[6]);
            }
        } catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException(strings[3] + e.getMessage());
        }
    }

    // "Translate" an existing key from an incompatible JCA implementation.
    protected Key engineTranslateKey(Key key)
        throws InvalidKeyException {
        
        try {        
            if (key instanceof javax.crypto.interfaces.DHPublicKey) {
                // A key that is already this package's DHPublicKey is returned as the same
                // instance, not copied.
                if (key instanceof DHPublicKey) {
                    return key;
                } else {
                    // Other DH public keys are rebuilt from y, p and g through engineGetKeySpec
                    // and engineGeneratePublic.
                    return engineGeneratePublic(
                        (DHPublicKeySpec) engineGetKeySpec
                            (key, DHPublicKeySpec.class));
                }
            } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
                if (key instanceof DHPrivateKey) {
                    return key;
                } else {
                    return engineGeneratePrivate(
                       (DHPrivateKeySpec) engineGetKeySpec
                           (key, DHPrivateKeySpec.class));
                }
            } else {
                throw new InvalidKeyException(strings[8]);
            }
        } catch(InvalidKeySpecException ikse) {
            // Any InvalidKeySpecException from that spec round trip is rethrown as an
            // InvalidKeyException with strings[7], dropping the original message.
            throw new InvalidKeyException(strings[7]);
        }
    }
}
