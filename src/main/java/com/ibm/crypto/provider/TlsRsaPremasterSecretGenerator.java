/*
 * Produces a SecretKeySpec named by strings[0] holding either a secret supplied by the caller or
 * 48 fresh random bytes whose first two bytes carry the protocol version. engineInit must be
 * called with a TlsRsaPremasterSecretParameterSpec, which it stores along with the caller's
 * SecureRandom; the other init forms always throw. engineGenerateKey reads the stored spec on each
 * call and creates a SecureRandom only if none was supplied.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi
{

    /**
     * Construction fails with SecurityException carrying strings[2] unless
     * IBMJCE.isClassAuthorized approves this class.
     */
    public TlsRsaPremasterSecretGenerator()
    {
        random = null;
        if(!IBMJCE.isClassAuthorized(getClass()))
            throw new SecurityException(strings[2]);
        else
            return;
    }

    @Override
    protected void engineInit(SecureRandom random)
    {
        throw new InvalidParameterException(errorMessage);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        if(!(spec instanceof TlsRsaPremasterSecretParameterSpec))
        {
            throw new InvalidAlgorithmParameterException(errorMessage);
        } else
        {
            parameterSpec = (TlsRsaPremasterSecretParameterSpec)spec;
            // May be null; engineGenerateKey then creates a SecureRandom on first use.
            this.random = random;
            return;
        }
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random)
    {
        throw new InvalidParameterException(errorMessage);
    }

    @Override
    protected SecretKey engineGenerateKey()
    {
        // Calling before a successful engineInit throws IllegalStateException with strings[1].
        if(parameterSpec == null)
            throw new IllegalStateException(strings[1]);
        // A non-null encoded secret from the spec is wrapped unchanged, with no length or version
        // check. Only a null one triggers generation.
        byte secret[] = parameterSpec.getEncodedSecret();
        if(secret == null)
        {
            if(random == null)
                random = new SecureRandom();
            secret = new byte[48];
            random.nextBytes(secret);
            // The version overwrites the first two random bytes, and the cast keeps the low eight
            // bits, so version 3.3 gives bytes 0x03 and 0x03.
            secret[0] = (byte)parameterSpec.getMajorVersion();
            secret[1] = (byte)parameterSpec.getMinorVersion();
        }
        return new SecretKeySpec(secret, strings[0]);
    }

    private static final String errorMessage;
    private TlsRsaPremasterSecretParameterSpec parameterSpec;
    private SecureRandom random;
    private static final String strings[];

    // Decodes the obfuscated string table
    static 
    {
        // Each pass XORs s with a mask that repeats every five positions and interns it. State 2
        // fills message, then states -1, 0 and 1 fill table slots 0, 1 and 2, and state 1 ends the
        // loop.
        String table[] = new String[3];
        String message = null;
        int index = 0;
        String s = "";
        int state = 2;
label0:
        do
        {
            char chars[] = s.toCharArray();
            int length = chars.length;
            for(int pos = 0; length > pos; pos++)
            {
                char c = chars[pos];
                char mask;
                int slot = pos % 5;
                switch(slot)
                {
                default:
                    mask = 'k';
                    break;

                case 0:
                    mask = 'd';
                    break;

                case 1:
                    mask = '>';
                    break;

                case 2:
                    mask = ':';
                    break;

                case 3:
                    mask = '\n';
                    break;
                }
                chars[pos] = (char)(c ^ mask);
            }

            s = (new String(chars)).intern();
            switch(state)
            {
            default:
                table[index] = s;
                index = 1;
                s = "";
                state = 0;
                continue;

            case 0:
                table[index] = s;
                index = 2;
                s = "";
                state = 1;
                continue;

            case 1:
                table[index] = s;
                break label0;

            case 2:
                message = s;
                s = "";
                state = -1;
                continue;
            }
        } while(true);
        errorMessage = message;
        strings = table;
    }
}
