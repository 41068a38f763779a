/*
 * Implements a password-based cipher that turns a password key and an 8-byte salt into a
 * triple-DES key and IV, then hands all block work to the DESedeCipher held in the cipher field.
 * The other engineInit overloads either reject the call or pass it on to the
 * AlgorithmParameterSpec overload. That overload picks or checks the salt, runs the MD5-based
 * derivation and initializes the delegate. The update, final, block-size, output-size and IV
 * methods forward to that delegate. The salt and iterationCount fields are what
 * engineGetParameters later reports, so decryption needs the parameters the encrypting side
 * produced.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi {
   /**
    * Null until the first successful engineInit; engineGetParameters returns null while it is.
    */
   protected byte[] salt;
   /**
    * Starts at 10 and is only replaced when a PBEParameterSpec is supplied, so an init that
    * generates its own salt reuses the count from any earlier init.
    */
   protected int iterationCount = 10;
   /**
    * Delegate that does all encryption and padding; its mode and padding are set in the
    * constructor and nothing here changes them afterwards.
    */
   protected DESedeCipher cipher;
   private static final String[] stringTable = new String[17];

   public PBEWithMD5AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
      // The authorization check runs before the delegate is built; on failure no delegate exists.
      if (!IBMJCE.isClassAuthorized(this.getClass())) {
         throw new SecurityException(stringTable[3]);
      } else {
         this.cipher = new DESedeCipher();
         this.cipher.engineSetMode(stringTable[1]);
         this.cipher.engineSetPadding(stringTable[2]);
      }
   }

   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      // Only null or the mode in stringTable[1], compared case-insensitively, is accepted; either
      // way nothing changes, since the delegate already uses that mode.
      if (mode != null && !mode.equalsIgnoreCase(stringTable[1])) {
         throw new NoSuchAlgorithmException(stringTable[0] + mode);
      }
   }

   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      // Same pattern as engineSetMode: null or the stringTable[2] padding passes and is a no-op.
      if (padding != null && !padding.equalsIgnoreCase(stringTable[2])) {
         throw new NoSuchPaddingException(stringTable[4] + padding);
      }
   }

   protected int engineGetBlockSize() {
      return this.cipher.engineGetBlockSize();
   }

   protected int engineGetOutputSize(int inputLen) {
      return this.cipher.engineGetOutputSize(inputLen);
   }

   protected byte[] engineGetIV() {
      return this.cipher.engineGetIV();
   }

   protected AlgorithmParameters engineGetParameters() {
      PBEParameterSpec pbeSpec;
      if (this.salt == null) {
         return null;
      } else {
         pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);

         AlgorithmParameters params;
         try {
            // Built from the current salt and iteration count so a decrypting peer can repeat the
            // derivation; checked exceptions become RuntimeException because this method cannot
            // declare them.
            params = AlgorithmParameters.getInstance(stringTable[9], stringTable[7]);
            params.init(pbeSpec);
            return params;
         } catch (NoSuchAlgorithmException e1) {
            throw new RuntimeException(stringTable[8]);
         } catch (InvalidParameterSpecException e2) {
            throw new RuntimeException(pbeSpec.getClass() + stringTable[11]);
         } catch (NoSuchProviderException e3) {
            throw new RuntimeException(stringTable[10]);
         }
      }
   }

   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      // Decrypt and unwrap need the encrypting side's salt, so they are refused here; other modes
      // go on with a null spec, which makes a fresh random salt.
      if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         try {
            this.engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
         } catch (InvalidAlgorithmParameterException e1) {
            // Rethrown unchecked because this overload only declares InvalidKeyException.
            throw new RuntimeException(e1.getMessage());
         }
      } else {
         throw new InvalidKeyException(stringTable[5]);
      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      // Missing parameters for decrypt or unwrap are reported before the key is examined; a null
      // key, or one whose upper-cased algorithm lacks the stringTable[13] prefix, ends in
      // InvalidKeyException.
      if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null) {
         throw new InvalidAlgorithmParameterException(stringTable[5]);
      } else if (key != null && key.getAlgorithm().toUpperCase().startsWith(stringTable[13])) {
         byte[] encoded = key.getEncoded();
         DESedeKey desEdeKey;
         int destPos;
         int i;
         if (params == null) {
            // With no spec a new 8-byte salt is drawn from random, so random must be non-null on
            // this path.
            this.salt = new byte[8];
            random.nextBytes(this.salt);
         } else {
            if (!(params instanceof PBEParameterSpec)) {
               throw new InvalidAlgorithmParameterException(stringTable[14]);
            }

            this.salt = ((PBEParameterSpec)params).getSalt();
            // The salt must be exactly 8 bytes because it is split into two 4-byte halves below.
            if (this.salt.length != 8) {
               throw new InvalidAlgorithmParameterException(stringTable[15]);
            }

            this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
         }

         MD5 md5 = new MD5();

         // The empty loop counts leading positions where salt[i] equals salt[i+4]; destPos reaches
         // 4 only when both halves match, e.g. 01 02 03 04 01 02 03 04.
         for (destPos = 0; destPos < 4 && this.salt[destPos] == this.salt[destPos + 4]; ++destPos) {
         }

         // Both salt halves are equal: reorder the first half before derivation
         if (destPos == 4) {
            for (destPos = 0; destPos < 2; ++destPos) {
               byte tmpByte = this.salt[destPos];
               this.salt[destPos] = this.salt[3 - destPos];
               this.salt[2] = tmpByte;
            }
         }

         byte[] keyIv = null;
         IvParameterSpec ivParams = null;

         // Each salt half is hashed with the password; the results give the key bytes and the IV
         for (int round = 0; round < 2; ++round) {
            // The half length is 4 for the required 8-byte salt: round 0 takes bytes 0-3, round 1
            // bytes 4-7.
            byte[] tmpKeySalt = new byte[this.salt.length / 2];
            System.arraycopy(this.salt, round * (this.salt.length / 2), tmpKeySalt, 0, tmpKeySalt.length);

            // Each pass feeds the current value and then the encoded password to md5 and replaces
            // the value with engineDigest, so with the default count of 10 each half goes through
            // ten chained passes.
            for (i = 0; i < this.iterationCount; ++i) {
               md5.engineUpdate(tmpKeySalt, 0, tmpKeySalt.length);
               md5.engineUpdate(encoded, 0, encoded.length);
               tmpKeySalt = md5.engineDigest();
            }

            if (round == 0) {
               // The first 16-byte digest fills keyIv[0..15].
               keyIv = new byte[24];
               System.arraycopy(tmpKeySalt, 0, keyIv, 0, tmpKeySalt.length);
            } else {
               // The second digest is split: its first 8 bytes complete the key at keyIv[16..23]
               // and its last 8 bytes become the IV, so 16 + 8 = 24 key bytes and 8 IV bytes.
               System.arraycopy(tmpKeySalt, 0, keyIv, tmpKeySalt.length, tmpKeySalt.length / 2);
               ivParams = new IvParameterSpec(tmpKeySalt, tmpKeySalt.length / 2, tmpKeySalt.length / 2);
            }
         }

         // The encoded password bytes are cleared once the key material is derived.
         Arrays.fill(encoded, (byte)0);
         desEdeKey = new DESedeKey(keyIv);
         // opmode and random pass through unchanged, so later updates and finals run in that mode.
         this.cipher.engineInit(opmode, desEdeKey, ivParams, random);
      } else {
         throw new InvalidKeyException(stringTable[16]);
      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      PBEParameterSpec pbeParams = null;
      if (params != null) {
         try {
            // A null params object leaves pbeParams null, which decrypt and unwrap then reject.
            pbeParams = params.getParameterSpec(PBEParameterSpec.class);
         } catch (InvalidParameterSpecException e1) {
            throw new InvalidAlgorithmParameterException(stringTable[6]);
         }
      }

      this.engineInit(opmode, key, pbeParams, random);
   }

   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return this.cipher.engineUpdate(input, inputOffset, inputLen);
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
   }

   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen);
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
   }

   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      // Reports a fixed 168 without looking at the key.
      return 168;
   }

   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] ret = null;

      try {
         byte[] encodedKey = key.getEncoded();
         // Null or empty encodings are refused before any encryption.
         if (encodedKey != null && encodedKey.length != 0) {
            // Encrypts the whole encoding in one engineDoFinal, so the instance must already be
            // initialized.
            ret = this.engineDoFinal(encodedKey, 0, encodedKey.length);
         } else {
            throw new InvalidKeyException(stringTable[12]);
         }
      } catch (BadPaddingException e) {
      }

      return ret;
   }

   protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlg, int type) throws InvalidKeyException, NoSuchAlgorithmException {
      Key theKey = null;

      byte[] decryptedText;
      try {
         // Any padding or block-size failure while decrypting surfaces as an InvalidKeyException
         // with no message.
         decryptedText = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException e1) {
         throw new InvalidKeyException();
      }

      // The decrypted bytes are rebuilt according to type; any other type value leaves theKey
      // null.
      switch(type) {
         case Cipher.PUBLIC_KEY:
            theKey = ConstructKeys.decodePublicKey(decryptedText, wrappedKeyAlg);
            break;
         case Cipher.PRIVATE_KEY:
            theKey = ConstructKeys.decodePrivateKey(decryptedText, wrappedKeyAlg);
            break;
         case Cipher.SECRET_KEY:
            theKey = ConstructKeys.createSecretKey(decryptedText, wrappedKeyAlg);
      }

      return theKey;
   }

   // Decodes the string table with a repeating five-value XOR key
   static {
      String[] encodedStrings = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

      for (int index = 0; index < encodedStrings.length; ++index) {
         char[] chars = encodedStrings[index].toCharArray();

         for (int pos = 0; pos < chars.length; ++pos) {
            int local_xor;
            switch(pos % 5) {
               case 0:
                  local_xor = 49;
                  break;
               case 1:
                  local_xor = 117;
                  break;
               case 2:
                  local_xor = 17;
                  break;
               case 3:
                  local_xor = 63;
                  break;
               default:
                  local_xor = 15;
            }

            chars[pos] = (char)(chars[pos] ^ local_xor);
         }

         // Each decoded entry is interned and stored at the same index, so encodedStrings must not
         // be longer than stringTable's 17 slots.
         stringTable[index] = (new String(chars)).intern();
      }
   }
}
