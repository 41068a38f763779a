/*
 * Builds and converts RC4 secret keys for the JCE secret-key-factory service. The constructor
 * first asks IBMJCE whether this class is authorized. engineGenerateSecret turns an RC4KeySpec or
 * SecretKeySpec into an ARCFOURSecretKey, and engineGetKeySpec exports a key's encoded bytes back
 * into either spec type. engineTranslateKey normalizes a foreign key to ARCFOURSecretKey. Every
 * error message and every algorithm, format and class name used in the checks comes from the
 * strings table, which the static initializer fills at class load before any method runs.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC4SecretKeyFactory extends SecretKeyFactorySpi {

    public RC4SecretKeyFactory() {
        // Construction fails with SecurityException unless IBMJCE authorizes this class, so no
        // usable instance exists otherwise.
        if (!IBMJCE.isClassAuthorized(getClass())) {
            throw new SecurityException(strings[1]);
        }
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        SecretKey secretKey = null;
        try {
            // A null spec or a spec of any other type is rejected up front, and the casts below
            // rely on this check.
            if (keySpec == null ||
                (!(keySpec instanceof RC4KeySpec)) &&
                (!(keySpec instanceof SecretKeySpec))) {
                throw new InvalidKeySpecException(strings[0]);
            }

            if (keySpec instanceof RC4KeySpec) {
                RC4KeySpec rc4KeySpec = (RC4KeySpec)keySpec;
                // Both branches pass offset 0, so the whole byte array from the spec becomes the
                // key. An InvalidKeyException from the key constructor is rewrapped as
                // InvalidKeySpecException in the catch below.
                secretKey = new ARCFOURSecretKey(rc4KeySpec.getKey(), 0);
            }
            else {
                SecretKeySpec secretKeySpec = (SecretKeySpec)keySpec;
                secretKey = new ARCFOURSecretKey(secretKeySpec.getEncoded(), 0);
            }
        } 
        catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e);
        }
        return secretKey;
    }

    protected KeySpec engineGetKeySpec(SecretKey key,
				     Class keySpecClass)
        throws InvalidKeySpecException
    {
        try {
            // Only keys whose algorithm and format match table entries, compared ignoring case,
            // are exported.
            if (key == null ||
                !(key instanceof SecretKey) ||
                !key.getAlgorithm().equalsIgnoreCase(strings[3]) ||
                !key.getFormat().equalsIgnoreCase(strings[5]))
            {
                throw new InvalidKeySpecException(strings[2]);
            }


            // The spec classes are looked up by name from the table. A failed lookup becomes an
            // InvalidKeySpecException carrying the loader's message.
            Class rc4KeySpecClass = Class.forName(strings[9]);
            Class secretKeySpecClass = Class.forName(strings[6]);

            // The RC4 spec is tried first, so a requested class assignable to both gets an
            // RC4KeySpec. A null or unrelated class falls through to the error.
            if (keySpecClass != null && rc4KeySpecClass.isAssignableFrom(keySpecClass))
            {
              return new RC4KeySpec(key.getEncoded());
            }
	    else if (keySpecClass != null && secretKeySpecClass.isAssignableFrom(keySpecClass))
	    {
	      return new SecretKeySpec(key.getEncoded(), strings[3]);
	    } 
	    else
	    {
               throw new InvalidKeySpecException(strings[0]);
	       }
        }
        catch (InvalidKeyException e)
        {
            throw new InvalidKeySpecException(strings[8]);
        }
        catch (ClassNotFoundException e)
        {
            throw new InvalidKeySpecException(strings[7]
                                              + e.getMessage());
        }
    }

    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        try {
            if (key == null ||
                !key.getAlgorithm().equalsIgnoreCase(strings[3]) ||
                !key.getFormat().equalsIgnoreCase(strings[5]))
            {
                throw new InvalidKeyException(strings[2]);
            }

            // A key already of the provider's type is returned as is, and any other matching key
            // is rebuilt from its encoded bytes. Because the catch also covers the check above,
            // every InvalidKeyException leaves with the strings[4] message.
            if (key instanceof ARCFOURSecretKey) {
                return key;
            }
            return new ARCFOURSecretKey(key.getEncoded(), 0);
        }
	   catch (InvalidKeyException e)
	   {
               throw new InvalidKeyException(strings[4]);
	   }
    }

    /**
     * Holds the decoded messages and names, filled once by the static initializer and read by
     * fixed index above.
     */
    private static final String strings[];

    // XOR-decodes the masked string table.
    static
    {
        String encoded[] = { "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for(int index = 0; index < encoded.length; index++)
        {
            char chars[] = encoded[index].toCharArray();
            // The mask cycles every five characters: position mod 5 selects which of the five
            // constants is XORed into that character.
            for(int pos = 0; pos < chars.length; pos++)
                switch(pos % 5)
                {
                case 0:
                    chars[pos] ^= 0x10;
                    break;

                case 1:
                    chars[pos] ^= 0x1e;
                    break;

                case 2:
                    chars[pos] ^= 0x59;
                    break;

                case 3:
                    chars[pos] ^= 0x34;
                    break;

                default:
                    chars[pos] ^= 0x06;
                    break;
                }
            // Interning makes each decoded entry the canonical shared String instance.
            strings[index] = (new String(chars)).intern();
        }
    }
}
