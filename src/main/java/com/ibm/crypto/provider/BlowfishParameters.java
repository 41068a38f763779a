/*
 * Holds the 8-byte CBC initialization vector for Blowfish parameters, taking it either from an
 * IvParameterSpec or from a DER octet-string encoding, and giving it back as a spec, as DER bytes
 * or as a hex-dump string. Both init paths reject any length other than 8, so the getters can rely
 * on iv holding exactly 8 bytes. The getters read iv as an init call left it, so one init must
 * come first.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the parameter set used with
 * Blowfish-CBC encryption.
 *
 * <p>It is characterized by the 64-bit IV required by the CBC
 * mode of operation.
 */
public final class BlowfishParameters extends AlgorithmParametersSpi {
    /**
     * Set only by a successful engineInit call, and always 8 bytes long once set.
     */
    private byte[] iv;

    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException
                (strings[0]);
        }
        byte[] tmpIv = ((IvParameterSpec)paramSpec).getIV();
        // A 16-byte IV, for example, is rejected here before iv is assigned, so a failed init
        // leaves any earlier IV in place.
        if (tmpIv.length != 8)
            throw new InvalidParameterSpecException
                (strings[3]);
        iv = tmpIv.clone();
    }

    protected void engineInit(byte[] bytes)
        throws IOException {
        DerInputStream v;

        // An out-of-bounds error while reading malformed input is rethrown as the IOException this
        // method declares.
        try {
            v = new DerInputStream(bytes);
        } catch (ArrayIndexOutOfBoundsException arrayBoundsExc) {
            throw new IOException(arrayBoundsExc.getMessage());
        }
        byte[] tmpIv = v.getOctetString();
        // Trailing bytes after the octet string are refused, so the input must be exactly one DER
        // OCTET STRING, such as 10 bytes made of tag 0x04, length 0x08 and the eight IV bytes.
        if (v.available() != 0) {
            throw new IOException(strings[4]);
        }
        if (tmpIv.length != 8)
            throw new IOException(strings[3]);
        iv = tmpIv;
    }

    /**
     * The format name is ignored, and every input is parsed as DER.
     */
    protected void engineInit(byte[] bytes, String decodingMethod)
        throws IOException {
        engineInit(bytes);
    }

    @SuppressWarnings("unchecked")
    protected <T extends AlgorithmParameterSpec>
    T engineGetParameterSpec(Class<T> paramSpec)
        throws InvalidParameterSpecException {
        try {
            Class<?> ivParamSpecClass =
                    Class.forName(strings[1]);
            // Passes when the requested class is the class named by strings[1] or a subclass of
            // it; any other class is refused.
            if (ivParamSpecClass.isAssignableFrom(paramSpec)) {
                return (T) new IvParameterSpec(iv);
            } else {
                throw new InvalidParameterSpecException
                        (strings[0]);
            }
        } catch (ClassNotFoundException e) {
            throw new InvalidParameterSpecException(strings[2]
                    + e.getMessage());
        }
    }

    protected byte[] engineGetEncoded() throws IOException {
        // Writes the same single OCTET STRING form that engineInit(byte[]) reads back, so encoding
        // and then decoding round-trips the IV.
        DerOutputStream out = new DerOutputStream();

        out.putOctetString(iv);
        return out.toByteArray();
    }

    protected byte[] engineGetEncoded(String encodingMethod)
        throws IOException {
        return engineGetEncoded();
    }

    protected String engineToString() {
        HexDumpEncoder dumper = new HexDumpEncoder();

        // The hex dump of the IV sits between strings[6] and strings[5].
        return strings[6] + dumper.encodeBuffer(iv) + strings[5];
    }
    private static final String[] strings;

    
    static {
       // Fills the seven message slots in order: each pass XORs the characters of the current text
       // with masks that cycle every five positions, interns the result and stores it at index i,
       // while k, starting at -1, picks the next index; when k reaches 5, slot 6 is filled and the
       // array is published as strings.
       String[] s = new String[7];
      String encoded = "";
     
      int i = 0;
      int k = -1;
      for (;;)
      {
         char[] c = encoded.toCharArray();
         int l = c.length;
         for (int pos = 0; l > pos; pos++)
         {
            char ch = c[pos];
            int mask = 0;
            switch (pos % 5)
            {
            case 0:
               mask = 93;
                 break;
            case 1:
               mask = 56;
                 break;
            case 2:
               mask = 86;
                 break;
            case 3:
               mask = 17;
                 break;
            default:
               mask = 55;
            }
            c[pos] = ((char) (ch ^ mask));
         }
         String decoded = new String(c).intern();
         switch (k)
         {
         case 0:
            s[i] = decoded;
            i = 2;
            encoded = "";
              k = 1;
              continue;
         case 1:
            s[i] = decoded;
            i = 3;
            encoded = "";
              k = 2;
              continue;
         case 2:
            s[i] = decoded;
            i = 4;
            encoded = "";
              k = 3;
              continue;
         case 3:
            s[i] = decoded;
            i = 5;
            encoded = "";
              k = 4;
              continue;
         case 4:
            s[i] = decoded;
            i = 6;
            encoded = "";
              k = 5;
              continue;
         case 5:
            s[i] = decoded;
            strings = s;
              break;
         default:
            s[i] = decoded;
            i = 1;
            encoded = "";
              k = 0;
              continue;
         }
         break;
      }
    }
}
