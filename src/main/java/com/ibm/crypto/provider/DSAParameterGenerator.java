/*
 * Produces DSA domain parameters (p, q, g) for the provider's parameter-generator SPI, either from
 * a caller's DSAParameterSpec or by a seeded search. engineInit(int, SecureRandom) records the
 * modulus size and clears any cached result, while engineInit(spec, random) builds the parameter
 * object at once through initParameters. engineGenerateParameters returns the cached object or
 * runs generateDsaParameters, which hashes a random seed into a prime q, derives candidate primes
 * p with p ≡ 1 mod 2q, then picks g through generateGenerator and stores the triple via
 * initFromValues. The params field is the state shared by these calls.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class generates DSA parameters if they are not provided already.
 */
public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {

    /**
     * Source of randomness for seeds and generator candidates; it may be null until
     * generateDsaParameters installs a new SecureRandom.
     */
    private java.security.SecureRandom   random;
    /**
     * Modulus length in bits, 2048 unless engineInit(int, ...) sets it; only 2048 switches q to
     * 256 bits.
     */
    private int keySize = 2048;
    /**
     * Cached result; null means the next engineGenerateParameters call must run a new search.
     */
    private AlgorithmParameters params;

    /** The built-in groups (prime p, subprime q, base g) for moduli of 512, 768, 1024 and 2048 bits. */
    static final BigInteger p512;
    static final BigInteger q512;
    static final BigInteger g512;
    static final BigInteger p768;
    static final BigInteger q768;
    static final BigInteger g768;
    static final BigInteger p1024;
    static final BigInteger q1024;
    static final BigInteger g1024;
    static final BigInteger p2048;
    static final BigInteger q2048;
    static final BigInteger g2048;
    private static final String[] strings;
    static {
        // Seventeen entries are filled in index order 0 to 16 after the per-character XOR pass;
        // later code uses entries 1 and 3 as digest names, 2 as the provider name, 4 as the
        // parameters algorithm and 0 as an error message.
        final String[] myArray = new String[17];
        String oneBigString = "";
        int currentElement = -1;
        int i;
        while(true){
            char[] charArray = oneBigString.toCharArray();
            int j = charArray.length;
            for (i = 0; j > i; i++) {
                charArray[i] = (char)(charArray[i]^(
                    ((i % 5) == 0)? 89 :
                    (((i % 5) == 1)? 112 :
                    (((i % 5) == 2)? 90 :
                    (((i % 5) == 3)? 10 :
                    72)))));
            }
            String string = new String(charArray).intern();
            // currentElement starts at -1, so the default branch stores entry 0 first; each case
            // stores the next index and loops, and case 15 stores entry 16 and leaves the loop.
            switch(currentElement){
                case 0:
                    myArray[1] = string;
                    oneBigString = "";
                    currentElement = 1;
                    continue;
                case 1:
                    myArray[2] = string;
                    oneBigString = "";
                    currentElement = 2;
                    continue;
                case 2:
                    myArray[3] = string;
                    oneBigString = "";
                    currentElement = 3;
                    continue;
                case 3:
                    myArray[4] = string;
                    oneBigString = "";
                    currentElement = 4;
                    continue;
                case 4:
                    myArray[5] = string;
                    oneBigString = "";
                    currentElement = 5;
                    continue;
                case 5:
                    myArray[6] = string;
                    oneBigString = "";
                    currentElement = 6;
                    continue;
                case 6:
                    myArray[7] = string;
                    oneBigString = "";
                    currentElement = 7;
                    continue;
                case 7:
                    myArray[8] = string;
                    oneBigString = "";
                    currentElement = 8;
                    continue;
                case 8:
                    myArray[9] = string;
                    oneBigString = "";
                    currentElement = 9;
                    continue;
                case 9:
                    myArray[10] = string;
                    oneBigString = "";
                    currentElement = 10;
                    continue;
                case 10:
                    myArray[11] = string;
                    oneBigString = "";
                    currentElement = 11;
                    continue;
                case 11:
                    myArray[12] = string;
                    oneBigString = "";
                    currentElement = 12;
                    continue;
                case 12:
                    myArray[13] = string;
                    oneBigString = "";
                    currentElement = 13;
                    continue;
                case 13:
                    myArray[14] = string;
                    oneBigString = "";
                    currentElement = 14;
                    continue;
                case 14:
                    myArray[15] = string;
                    oneBigString = "";
                    currentElement = 15;
                    continue;
                case 15:
                    myArray[16] = string;
                    break;
                default:
                    myArray[0] = string;
                    oneBigString = "";
                    currentElement = 0;
                    continue;
            }
            break;
        }
        strings = myArray;
        // Entries are parsed as base 16, and the indices are not in order, so each group's triple
        // must be read through its own indices.
        p512 = new BigInteger(strings[8], 16);
        q512 = new BigInteger(strings[14], 16);
        g512 = new BigInteger(strings[9], 16);
        p768 = new BigInteger(strings[15], 16);
        q768 = new BigInteger(strings[7], 16);
        g768 = new BigInteger(strings[13], 16);
        p1024 = new BigInteger(strings[16], 16);
        q1024 = new BigInteger(strings[11], 16);
        g1024 = new BigInteger(strings[12], 16);
        p2048 = new BigInteger(strings[10], 16);
        q2048 = new BigInteger(strings[6], 16);
        g2048 = new BigInteger(strings[5], 16);
    }

    /**
     * @return New object AlgorithmParameter
     */
    protected AlgorithmParameters engineGenerateParameters() {
        // Parameters are built at most once per init; later calls return the same object until an
        // engineInit call replaces or clears it.
        if (params==null){
            generateDsaParameters() ;
        }
        return params;
    } /* engineGenerateParameters */




    /**
     * @param genParamSpec AlgorithmParameterSpec
     * @param random SecureRandom
     */
    protected void engineInit(AlgorithmParameterSpec genParamSpec,
            SecureRandom random) throws InvalidAlgorithmParameterException {
        // keySize is left unchanged and params is built straight from the spec, so a later
        // generate call returns these values without searching.
        this.random = random;
        initParameters(genParamSpec) ;


    } /* engineInit */



    private void initParameters(AlgorithmParameterSpec genParamSpec) throws InvalidAlgorithmParameterException {
        AlgorithmParameters localParam;
        try {
            // A missing algorithm leaves params null and returns quietly, while a missing provider
            // is raised as an unchecked exception.
            localParam = AlgorithmParameters.getInstance(strings[4], strings[2]);
        } catch(NoSuchAlgorithmException e){
            // This shouldn't happen
            params = null;
            return;
        } catch(NoSuchProviderException e){
            throw new RuntimeException(e.getMessage()); // This should not happen
        }

        try {
            localParam.init(genParamSpec);
        }
        catch (InvalidParameterSpecException e) {
            // When the spec is rejected, params keeps its previous value.
            throw new InvalidAlgorithmParameterException();
        }
        params = localParam;
    }



    /**
     * @param keySize int
     * @param random SecureRandom
     */
    protected void engineInit(int keySize, SecureRandom random) {
        // Accepts 512 to 2048 in steps of 64; for example 1024 passes, and 1000 fails because 1000
        // % 64 is 40.
        if (keySize < 512 || keySize > 2048 || keySize % 64 != 0) {
            throw new InvalidParameterException(strings[0]);
        }
        this.keySize = keySize;
        this.random = random;
        // Clearing the cache forces the next engineGenerateParameters call to search for
        // parameters of the new size.
        this.params = null ;


    } /* engineInit */


    private BigInteger generateGenerator (BigInteger p, BigInteger q) {
        // Raising h to (p-1)/q gives an element whose order divides q; for p=23 and q=11 the
        // exponent is 2, and h=5 gives g = 25 mod 23 = 2.
        BigInteger exponent = p.subtract(BigInteger.ONE).divide(q);
        BigInteger h;
        BigInteger g;
        do {
            int n = p.bitLength() ;
            do {
                // Draws bitLength(p) random bits and retries until 1 < h < p.
                h = new BigInteger(n, random);

            } while (!(h.compareTo(p) < 0 && h.compareTo(BigInteger.ONE) > 0));
            g = h.modPow(exponent, p);
        } while (!(g.compareTo(BigInteger.ONE) != 0));
        return g;
    }

    private void initFromValues(BigInteger p, BigInteger q, BigInteger g) {
        try {
            initParameters(new DSAParameterSpec(p, q, g));
        } catch (InvalidAlgorithmParameterException e) {
            // The values come from the search itself, so a rejection is rethrown unchecked rather
            // than declared.
            throw new RuntimeException(e.toString());
        }
    } /* initFromValues */

    private byte[] xorBytes(byte[] x, byte[] y) {
        // The result has the length of x; y must be at least that long or the indexing fails.
        byte[] xor = new byte[x.length];

        for (int i = 0; i < xor.length; i++) {
            xor[i] = (byte)(x[i] ^ y[i]);
        }

        return xor;
    }

    private void generateDsaParameters() {
        BigInteger TWO = BigInteger.valueOf(2);
        BigInteger p; // modulus
        BigInteger q; // subModulus
        BigInteger g; // base

        // q has 256 bits for 2048-bit moduli and 160 bits for every other allowed size, and the
        // digest name below follows the same choice.
        int nbits = keySize == 2048 ? 256 : 160;
        BigInteger twoPow_nbits = TWO.pow(nbits);
        int certainty = 80; // certainty level for the prime tests
        String algorithm = keySize == 2048 ? strings[3] : strings[1];
        if (random == null) {
            random = new SecureRandom();
        }

        // Splits keySize-1 bits into n full hash blocks plus b leftover bits; for 1024 this gives
        // n=6 and b=63, and for 2048 n=7 and b=255.
        int n = (keySize - 1) / nbits;
        int b = (keySize - 1) - (nbits * n);
        BigInteger twoPow_keysizeMinus1 = TWO.pow(keySize - 1);
        BigInteger twoPow_b = TWO.pow(b);

        while (true) {
          int counter = 0;

          // q generation
          byte[] first_seed = new byte[nbits/8];
          // Each outer pass starts from a new seed, so a failed q test, or 4096 rejected p
          // candidates, restarts the whole search.
          random.nextBytes(first_seed);
          BigInteger seed = new BigInteger(1, first_seed); // take a positive big integer for seed

          MessageDigest messageDigest;

          try {
              messageDigest = MessageDigest.getInstance(algorithm, strings[2]);
          } catch (NoSuchAlgorithmException e) {
              throw new RuntimeException(e.getMessage()); // This should not happen
          } catch (NoSuchProviderException e) {
              throw new RuntimeException(e.getMessage()); // This should not happen
          }
          messageDigest.update(first_seed, 0, first_seed.length);

          byte[] U = messageDigest.digest();
          // The second hash input is seed+1 reduced mod 2^nbits, so a seed of all 0xFF bytes wraps
          // to zero.
          BigInteger U_base = seed.add(BigInteger.ONE).mod(twoPow_nbits);

          messageDigest.reset();

          byte[] U_bytes = U_base.toByteArray();

          messageDigest.update(U_bytes, 0, U_bytes.length);

          byte[] U1 = messageDigest.digest();

          byte[] U_xored = xorBytes(U, U1);

          // Setting bit 0 makes q odd, and setting bit nbits-1 fixes its length at exactly nbits
          // bits before the primality test.
          q = new BigInteger(1, U_xored).setBit(0).setBit(nbits - 1);

          // At certainty 80, a composite passes with probability at most 2^-80.
          if (!q.isProbablePrime(certainty)) {
              continue; // prime probabilistic test failed
          }

          // p generation
          BigInteger step = TWO;

          do {
              BigInteger[] V = new BigInteger[n + 1];
              // Each candidate hashes the offsets seed+step+j mod 2^nbits for j = 0..n; step grows
              // by n+1 per candidate, so no offset is hashed twice.
              BigInteger cst = seed.add(step);

              for (int j = 0; j <= n; j++) {
                  byte[] V_bytes = cst.add(BigInteger.valueOf(j)).mod(twoPow_nbits).toByteArray();
                  // digest(byte[]) resets the digest afterwards, so each V[j] is the hash of its
                  // own input alone.
                  V[j] = new BigInteger(1, messageDigest.digest(V_bytes));
              }

              BigInteger W = V[0];

              for (int j = 1; j < n; j++) {
                  W = W.add(V[j].shiftLeft(nbits * j));
              }

              // Keeping only the low b bits of the last hash holds W below 2^(keySize-1), and
              // adding that power then sets the top bit.
              W = W.add((V[n].mod(twoPow_b)).shiftLeft(nbits * n));
              W = W.add(twoPow_keysizeMinus1);

              BigInteger TwoTimesq = TWO.multiply(q);
              // Subtracting (W mod 2q) - 1 makes p ≡ 1 mod 2q, so q divides p-1; for W=100 and
              // q=11, 100 mod 22 is 12, so p = 89, and 88 = 4·22.
              p = W.subtract((W.mod(TwoTimesq)).subtract(BigInteger.ONE));

              // The subtraction can push p below 2^(keySize-1), so such a value is rejected along
              // with composites.
              if (p.compareTo(twoPow_keysizeMinus1) >= 0 && p.isProbablePrime(certainty)) {
                  // Generate g and create object
                  g = generateGenerator(p, q);
                  initFromValues(p, q, g);
                  return;
              } else {
                  counter++;

                  // After 4096 rejected candidates the inner loop ends, and the outer loop draws a
                  // new seed and q.
                  if (counter == 4096) {
                      break; // search new values
                  }

                  BigInteger newfactor = BigInteger.valueOf(n);
                  step = step.add(newfactor).add(BigInteger.ONE);
              }
          } while (true);
      }
    } /* generateDsaParameters */

}
