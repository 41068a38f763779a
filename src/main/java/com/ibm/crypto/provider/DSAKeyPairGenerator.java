/*
 * Generates DSA key pairs. An initialize overload sets the modulus size and the random source, and
 * may also set the domain parameters p, q and g. generateKeyPair then fills in whatever is
 * missing. Parameters come from built-in sets or are freshly generated, and a random source is
 * created if none was given. It then draws a private value x below q and computes the public value
 * y = g^x mod p. The spec, the size and the random source are instance state shared across calls,
 * so loaded parameters are reused for later pairs until initialize runs again.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator extends KeyPairGenerator implements java.security.interfaces.DSAKeyPairGenerator {

    /**
     * Modulus size in bits; generatePrivateValue also uses it to pick the 160- or 256-bit private
     * value width and the digest.
     */
    private int keySize;
    private SecureRandom random;
    /**
     * Null means loadDefaultParams will choose parameters on the next generateKeyPair.
     */
    private DSAParameterSpec paramSpec;
    private static final BigInteger TWO = BigInteger.valueOf(2);

    public DSAKeyPairGenerator() {
        super(strings[5]);
        
        keySize = 2048;
        // A null random source defers its creation to generateKeyPair, and the spec left null
        // defers parameter loading.
        initialize(keySize, null);
    }

    @Override
    public void initialize(AlgorithmParameterSpec params,
            SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        paramSpec = (DSAParameterSpec) params;
        random = secureRandom;
    }

    @Override
    public void initialize(int size, SecureRandom secureRandom) {
        // Accepts only multiples of 64 from 512 to 2048, such as 576 or 1024; 1000 fails because
        // 1000 % 64 is 40.
        if (size < 512 || size > 2048 || size % 64 != 0)
            throw new InvalidParameterException(strings[0]);
        keySize = size;
        random = secureRandom;
        // Clearing the spec makes the next generateKeyPair load parameters that match the new
        // size.
        paramSpec = null;
    }

    @Override
    public void initialize(int size, boolean generateParams, SecureRandom secureRandom) {
        if (size < 512 || size > 2048 || size % 64 != 0)
            throw new InvalidParameterException(strings[0]);
        keySize = size;
        random = secureRandom;
        if (generateParams) {
            paramSpec = null;
        } else {
            // With generateParams false the parameters are loaded now, not at key generation.
            loadDefaultParams();
            if (paramSpec == null)
                throw new InvalidParameterException(strings[7]);
        }
    }

    @Override
    public void initialize(DSAParams dsaParams, SecureRandom secureRandom) {
        if (dsaParams == null)
            throw new InvalidParameterException(strings[6]);
        DSAParameterSpec spec = new DSAParameterSpec(dsaParams
                .getP(), dsaParams.getQ(), dsaParams.getG());
        // The key size comes from the bit length of p, so a 1024-bit p sets keySize to 1024 and
        // later selects the 160-bit private value path.
        int bitLength = dsaParams.getP().bitLength();
        if (bitLength < 512 || bitLength > 2048 || bitLength % 64 != 0)
            throw new InvalidParameterException(strings[0]);
        keySize = bitLength;
        paramSpec = spec;
        random = secureRandom;
    }

    // Derives the private value by hashing a random seed and reducing it mod q.
    private BigInteger generatePrivateValue() {
        // Every size except 2048 uses a 160-bit width and 2048 uses 256, so seed holds 20 or 32
        // bytes.
        int qBits = keySize != 2048 ? 160 : 256;
        String digestAlgorithm = keySize != 2048 ? strings[2] : strings[4];
        byte seed[] = new byte[qBits / 8];
        random.nextBytes(seed);
        BigInteger first = new BigInteger(1, seed);
        random.nextBytes(seed);
        BigInteger second = new BigInteger(1, seed);
        // Two separate random draws are added and reduced mod 2^qBits, which keeps the result
        // within qBits bits; with 160 bits, a sum of 2^160 + 5 reduces to 5.
        BigInteger sum = first.add(second);
        BigInteger reduced = sum.mod(TWO.pow(qBits));
        // toByteArray adds a leading zero byte when the top bit is set, so the hashed input can be
        // one byte longer than the seed.
        seed = reduced.toByteArray();
        byte digest[] = null;
        MessageDigest messageDigest;
        try {
            // The digest comes from the provider named in the string table. Lookup failures are
            // rethrown unchecked because generateKeyPair declares no checked exceptions.
            messageDigest = MessageDigest.getInstance(digestAlgorithm, strings[3]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
        messageDigest.update(seed, 0, seed.length);
        digest = messageDigest.digest();
        BigInteger x = new BigInteger(1, digest);
        // Reducing mod q keeps x between 0 and q-1.
        x = x.mod(paramSpec.getQ());
        return x;
    }

    /**
     * Uses the g and p of whatever spec is current when called.
     */
    private BigInteger computePublicValue(BigInteger x) {
        return paramSpec.getG().modPow(x, paramSpec.getP());
    }

    @Override
    public KeyPair generateKeyPair() {
        // Parameters are loaded lazily and then kept in paramSpec, so later calls reuse them.
        if (paramSpec == null)
            loadDefaultParams();
        if (random == null)
            try {
                // If the algorithm named in the string table is unavailable, the platform's
                // default SecureRandom is used.
                random = SecureRandom.getInstance(strings[1]);
            } catch (NoSuchAlgorithmException e) {
                random = new SecureRandom();
            }
        BigInteger x = generatePrivateValue();
        DSAPrivateKey privateKey = null;
        try {
            // Key construction errors become unchecked exceptions, keeping the inherited signature
            // free of checked exceptions.
            privateKey = new DSAPrivateKey(x, paramSpec.getP(), paramSpec
                    .getQ(), paramSpec.getG());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        BigInteger y = computePublicValue(x);
        DSAPublicKey publicKey = null;
        try {
            publicKey = new DSAPublicKey(y, paramSpec.getP(), paramSpec
                    .getQ(), paramSpec.getG());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        return new KeyPair(publicKey, privateKey);
    }

    private void loadDefaultParams() {
        // Sizes 512, 768, 1024 and 2048 use the fixed parameter sets held by
        // DSAParameterGenerator. Any other size that passed validation, such as 576, gets a newly
        // generated set.
        switch (keySize) {
        case 512:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.p512,
                    DSAParameterGenerator.q512,
                    DSAParameterGenerator.g512);
            break;

        case 768:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.p768,
                    DSAParameterGenerator.q768,
                    DSAParameterGenerator.g768);
            break;

        case 1024:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.p1024,
                    DSAParameterGenerator.q1024,
                    DSAParameterGenerator.g1024);
            break;

        case 2048:
            paramSpec = new DSAParameterSpec(DSAParameterGenerator.p2048,
                    DSAParameterGenerator.q2048,
                    DSAParameterGenerator.g2048);
            break;

        default:
            AlgorithmParameterGenerator parameterGenerator = null;
            try {
                parameterGenerator = AlgorithmParameterGenerator
                        .getInstance(strings[5], strings[3]);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e
                        .getMessage());
            } catch (NoSuchProviderException e) {
                throw new RuntimeException(e.getMessage());
            }
            // The new parameters are generated for the current key size with the current random
            // source.
            parameterGenerator.init(keySize, random);
            AlgorithmParameters parameters = parameterGenerator
                    .generateParameters();
            try {
                paramSpec = parameters
                        .getParameterSpec(DSAParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new Error();
            }
            break;
        }
    }
    private static final String strings[];

    // Decodes the XOR-masked string table.
    static {
        // Eight slots are filled, one per pass of the loop.
        String decoded[] = new String[8];
        String encoded = "";
        int state = -1;
        String target[] = decoded;
        decode:
        do {
            // state starts at -1, which matches the default branch and fills slot 0. Each branch
            // then advances state so the next pass fills the next slot, and state 6 fills slot 7
            // and leaves the loop.
            int current = state;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            char work[] = chars;
            for (int pos = 0; pos < length; pos++) {
                char out[] = work;
                int index = pos;
                char c = work[pos];
                int mask;
                // Characters are XORed in place with masks that repeat every five positions (17,
                // 80, 45, 122, 117), so position 7 uses mask 45.
                switch (pos % 5) {
                case 0:
                    mask = 17;
                    break;

                case 1:
                    mask = 80;
                    break;

                case 2:
                    mask = 45;
                    break;

                case 3:
                    mask = 122;
                    break;

                default:
                    mask = 117;
                    break;
                }
                out[index] = (char) (c ^ mask);
            }

            String value = new String(work);
            // Interning lets equal decoded values share one String instance.
            value = value.intern();
            switch (current) {
            default:
                target[0] = value;
                target = decoded;
                encoded = "";
                state = 0;
                break;

            case 0:
                target[1] = value;
                target = decoded;
                encoded = "";
                state = 1;
                break;

            case 1:
                target[2] = value;
                target = decoded;
                encoded = "";
                state = 2;
                break;

            case 2:
                target[3] = value;
                target = decoded;
                encoded = "";
                state = 3;
                break;

            case 3:
                target[4] = value;
                target = decoded;
                encoded = "";
                state = 4;
                break;

            case 4:
                target[5] = value;
                target = decoded;
                encoded = "";
                state = 5;
                break;

            case 5:
                target[6] = value;
                target = decoded;
                encoded = "";
                state = 6;
                break;

            case 6:
                target[7] = value;
                break decode;
            }
        } while (true);
        // The table is published only after all eight slots are set.
        strings = decoded;
    }
}
