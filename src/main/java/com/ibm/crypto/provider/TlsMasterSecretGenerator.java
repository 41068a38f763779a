/*
 * Derives the 48-byte TLS master secret from a premaster secret and the client and server randoms
 * held in a TlsMasterSecretParameterSpec. Only engineInit with such a spec prepares the generator.
 * The other two init forms always throw, and engineGenerateKey throws IllegalStateException until
 * a spec has been stored. Init checks that the premaster key's format equals strings[2], copying a
 * PKCS11SecretKey into a SecretKeySpec when needed, and packs the version into protocolVersion.
 * Generation then picks the SSL 3.0 digest construction or TlsPrf by that version and wraps the
 * result in TlsMasterSecretKey.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import ibm.security.internal.interfaces.TlsMasterSecret;
import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsMasterSecretGenerator extends KeyGeneratorSpi
{

    /**
     * Construction fails with SecurityException carrying strings[9] unless
     * IBMJCE.isClassAuthorized approves this class.
     */
    public TlsMasterSecretGenerator()
    {
        // Cleared here and set only by engineInit, so generation copies the premaster key only
        // when init had to.
        premasterRewrapped = false;
        if(!IBMJCE.isClassAuthorized(getClass()))
            throw new SecurityException(strings[9]);
        else
            return;
    }

    @Override
    protected void engineInit(SecureRandom random)
    {
        // A master secret needs the randoms and the premaster secret, so no init form without a
        // TlsMasterSecretParameterSpec is accepted.
        throw new InvalidParameterException(errorMessage);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        if(!(spec instanceof TlsMasterSecretParameterSpec))
            throw new InvalidAlgorithmParameterException(errorMessage);
        parameterSpec = (TlsMasterSecretParameterSpec)spec;
        // A key whose format differs from strings[2] is accepted only if it is a PKCS11SecretKey
        // whose encoding, rewrapped as a SecretKeySpec, has that format. Any other key, or any
        // exception while copying, becomes InvalidAlgorithmParameterException with strings[0].
        if(!strings[2].equals(parameterSpec.getPremasterSecret().getFormat()))
        {
            SecretKey secretkey = parameterSpec.getPremasterSecret();
            if(!(secretkey instanceof PKCS11SecretKey))
                throw new InvalidAlgorithmParameterException(strings[0]);
            try
            {
                secretkey = new SecretKeySpec(secretkey.getEncoded(), secretkey.getAlgorithm());
                if(!strings[2].equals(secretkey.getFormat()))
                    throw new InvalidAlgorithmParameterException(strings[0]);
                // Tells engineGenerateKey to repeat the copy, because the spec still holds the
                // original key and the copy made here is discarded.
                premasterRewrapped = true;
            }
            catch(Exception e)
            {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        }
        // Packs major and minor into one number, so 3 and 1 give 0x301; only 0x300 through 0x303
        // pass the check below. The spec is stored before this check, so a rejected version still
        // leaves parameterSpec set.
        protocolVersion = parameterSpec.getMajorVersion() << 8 | parameterSpec.getMinorVersion();
        if(protocolVersion < 0x300 || protocolVersion > 0x303)
            throw new InvalidAlgorithmParameterException(strings[1]);
        else
            return;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random)
    {
        throw new InvalidParameterException(errorMessage);
    }

    @Override
    protected SecretKey engineGenerateKey()
    {
        int majorVersion;
        int minorVersion;
        // Without a stored spec there is nothing to derive from.
        if(parameterSpec == null)
            throw new IllegalStateException(strings[4]);
        // These stay -1 unless the premaster key's algorithm equals strings[8]. In that case the
        // first two encoded bytes supply the version, read unsigned through & 0xff, so a leading
        // byte 0x03 gives 3.
        majorVersion = -1;
        minorVersion = -1;
        SecretKey secretkey = parameterSpec.getPremasterSecret();
        // Repeats the copy made in engineInit so that encoded below comes from a SecretKeySpec
        // rather than from the PKCS11SecretKey itself.
        if(premasterRewrapped && (secretkey instanceof PKCS11SecretKey))
            try
            {
                secretkey = new SecretKeySpec(secretkey.getEncoded(), secretkey.getAlgorithm());
            }
            // keeps the original key if it cannot be copied
            catch(Exception e) { }
        byte encoded[] = secretkey.getEncoded();
        if(secretkey.getAlgorithm().equals(strings[8]))
        {
            majorVersion = encoded[0] & 0xff;
            minorVersion = encoded[1] & 0xff;
        }
        byte masterSecret[];
        try
        {
            byte clientRandom[] = parameterSpec.getClientRandom();
            byte serverRandom[] = parameterSpec.getServerRandom();
            String cipherName = parameterSpec.getCipherName();
            // Versions below 0x301 use the SSL 3.0 construction unless the cipher name equals
            // strings[7] or strings[5]. Those names, and every version from 0x301 up, go through
            // TlsPrf.
            if(protocolVersion < 0x301 && !cipherName.equals(strings[7]) && !cipherName.equals(strings[5]))
            {
                // SSL 3.0 style derivation: three rounds of nested digests
                masterSecret = new byte[48];
                MessageDigest outerDigest = MessageDigest.getInstance(strings[6]);
                MessageDigest innerDigest = MessageDigest.getInstance(strings[3]);
                byte innerHash[] = new byte[20];
                // Round l hashes SSL3_PREFIXES[l], the premaster secret and both randoms with
                // innerDigest into 20 bytes. It then hashes the premaster secret and that result
                // with outerDigest into 16 bytes at offset l << 4, so rounds 0, 1 and 2 fill bytes
                // 0-15, 16-31 and 32-47. Each digest call resets its MessageDigest, so no state
                // carries into the next round.
                for(int l = 0; l < 3; l++)
                {
                    innerDigest.update(TlsPrf.SSL3_PREFIXES[l]);
                    innerDigest.update(encoded);
                    innerDigest.update(clientRandom);
                    innerDigest.update(serverRandom);
                    innerDigest.digest(innerHash, 0, 20);
                    outerDigest.update(encoded);
                    outerDigest.update(innerHash);
                    outerDigest.digest(masterSecret, l << 4, 16);
                }
            } else
            {
                // The seed is the client random followed by the server random. Below 0x303, prf
                // takes only the secret, label, seed and length. At 0x303 the hash algorithm, hash
                // length and block size come from the spec.
                byte seed[] = ByteArrays.concat(clientRandom, serverRandom);
                masterSecret = protocolVersion < 0x303 ? TlsPrf.prf(encoded, TlsPrf.LABEL_MASTER_SECRET, seed, 48) : TlsPrf.prf(encoded, TlsPrf.LABEL_MASTER_SECRET, seed, 48, parameterSpec.getPRFHashAlg(), parameterSpec.getPRFHashLength(), parameterSpec.getPRFBlockSize());
            }
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new ProviderException(e);
        }
        catch(DigestException e)
        {
            throw new ProviderException(e);
        }
        return new TlsMasterSecretKey(masterSecret, majorVersion, minorVersion);
    }

    /**
     * Message used by every rejected init call; set once by the static block.
     */
    private static final String errorMessage;
    /**
     * Null until engineInit stores a spec, then read by every engineGenerateKey call.
     */
    private TlsMasterSecretParameterSpec parameterSpec;
    private int protocolVersion;
    private boolean premasterRewrapped;
    /**
     * Messages and algorithm names indexed by number throughout this class; built once in the
     * static block.
     */
    private static final String strings[];

    // Decodes the obfuscated string table
    static 
    {
        // Each pass XORs every char of s with a mask and interns the result, then stores it
        // according to state. State 9 fills message, states -1 and 0 through 8 fill table slots 0
        // through 9 in order, and state 8 ends the loop.
        String table[] = new String[10];
        String message = null;
        int index = 0;
        String s = "";
        int state = 9;
label0:
        do
        {
            char chars[] = s.toCharArray();
            int length = chars.length;
            for(int pos = 0; length > pos; pos++)
            {
                char c = chars[pos];
                char mask;
                // Position mod 5 picks the mask: positions 0 to 3 each have their own char and
                // position 4 takes the default.
                int slot = pos % 5;
                switch(slot)
                {
                default:
                    mask = 'h';
                    break;

                case 0:
                    mask = 'c';
                    break;

                case 1:
                    mask = '\023';
                    break;

                case 2:
                    mask = 'H';
                    break;

                case 3:
                    mask = 'M';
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
                index = 3;
                s = "";
                state = 2;
                continue;

            case 2:
                table[index] = s;
                index = 4;
                s = "";
                state = 3;
                continue;

            case 3:
                table[index] = s;
                index = 5;
                s = "";
                state = 4;
                continue;

            case 4:
                table[index] = s;
                index = 6;
                s = "";
                state = 5;
                continue;

            case 5:
                table[index] = s;
                index = 7;
                s = "";
                state = 6;
                continue;

            case 6:
                table[index] = s;
                index = 8;
                s = "";
                state = 7;
                continue;

            case 7:
                table[index] = s;
                index = 9;
                s = "";
                state = 8;
                continue;

            case 8:
                table[index] = s;
                break label0;

            case 9:
                message = s;
                s = "";
                state = -1;
                continue;
            }
        } while(true);
        errorMessage = message;
        strings = table;
    }

    /**
     * Holds the derived master secret with the version taken from the premaster key, or -1 for
     * both parts when none was read. Its algorithm and format names come from its own table.
     */
    private static final class TlsMasterSecretKey
        implements TlsMasterSecret
    {

        public int getMajorVersion()
        {
            return majorVersion;
        }

        public int getMinorVersion()
        {
            return minorVersion;
        }

        @Override
        public String getAlgorithm()
        {
            return strings[1];
        }

        @Override
        public String getFormat()
        {
            return strings[0];
        }

        @Override
        public byte[] getEncoded()
        {
            // Returns a copy, so callers cannot alter the stored secret through the returned
            // array.
            return key.clone();
        }

        private byte key[];
        private final int majorVersion;
        private final int minorVersion;
        private static final String strings[];

        // Decodes the obfuscated string table
        static 
        {
            // Same scheme as the outer table with a different mask: state -1 fills slot 0, then
            // state 0 fills slot 1 and stops.
            String table[] = new String[2];
            int index = 0;
            String s = "";
            int state = -1;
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
                        mask = '/';
                        break;

                    case 0:
                        mask = 'h';
                        break;

                    case 1:
                        mask = '-';
                        break;

                    case 2:
                        mask = 'A';
                        break;

                    case 3:
                        mask = '_';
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
                    break label0;
                }
            } while(true);
            strings = table;
        }

        /**
         * Keeps the array reference as given; engineGenerateKey passes a freshly derived array and
         * does not touch it afterwards.
         */
        TlsMasterSecretKey(byte key[], int majorVersion, int minorVersion)
        {
            this.key = key;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }
    }
}
