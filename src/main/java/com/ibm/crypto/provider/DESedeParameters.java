/*
 * Holds the 8-byte initialization vector for DESede cipher parameters. It converts the vector
 * between an IvParameterSpec, a DER OCTET STRING encoding and a hex-dump string. One of the
 * engineInit forms must run before the getters, since they read the iv field directly. The
 * encoding-method arguments are ignored, and the default DER form is always used.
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

public final class DESedeParameters extends AlgorithmParametersSpi {

  /**
   * The IV, set only by an engineInit call and always 8 bytes long once set.
   */
  private byte[] iv;
  private static final String[] strings;

  protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws java.security.spec.InvalidParameterSpecException
  {
    if (!(paramSpec instanceof IvParameterSpec))
      throw new InvalidParameterSpecException(strings[2]);

    IvParameterSpec ivSpec = (IvParameterSpec) paramSpec;
    byte[] ivVal = ivSpec.getIV();
    // Any IV that is not exactly 8 bytes, the DES block size, is rejected. The accepted array is
    // cloned so later changes by the caller do not reach this object.
    if (ivVal.length != 8)
      throw new InvalidParameterSpecException(strings[3]);
    else
      iv = ivVal.clone();
  }

  protected void engineInit(byte params[]) throws IOException {
      DerInputStream der = null;

      try {
          der = new DerInputStream(params);
      } catch (ArrayIndexOutOfBoundsException aioobe) {
          // Index errors raised while reading the buffer are reported as IOException, as the
          // method contract allows.
          throw new IOException(aioobe.getMessage());
      }

      byte[] ivVal = der.getOctetString();

      // The encoding must be one OCTET STRING with nothing after it, and its content must be
      // exactly 8 bytes.
      if (der.available() != 0) {
          throw new IOException(strings[4]);
      }
      else if (ivVal.length != 8) throw new IOException(strings[3]);
      else iv = ivVal;
  }

  protected void engineInit(byte params[], String decodingMethod)
      throws IOException {
        engineInit(params);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException
  {
    try {
      // Only requested classes to which the class named by strings[0] is assignable are served. A
      // lookup failure becomes InvalidParameterSpecException. The result is a new IvParameterSpec
      // over the stored IV.
      if (!(Class.forName(strings[0]).isAssignableFrom(paramSpec)))
        throw new InvalidParameterSpecException(strings[2]);
    }
    catch (ClassNotFoundException e) {
      throw new InvalidParameterSpecException(strings[1] + e.getMessage());
    }

    return new IvParameterSpec(iv);
  }

  protected byte[] engineGetEncoded() throws IOException {
    DerOutputStream out = new DerOutputStream();

    // Encodes the IV as a DER OCTET STRING, the same form that engineInit(byte[]) parses.
    out.putOctetString(iv);
    return out.toByteArray();
  }

  protected byte[] engineGetEncoded(String encodingMethod) throws IOException {
    return engineGetEncoded();
  }

  protected String engineToString() {
    // Places the hex dump of the IV between two fixed strings from the table.
    String s = strings[6];
    HexDumpEncoder enc = new HexDumpEncoder();
    s += enc.encodeBuffer(iv);
    s += strings[5];
    return s;
  }

  // Decodes the class's string table.
  static {
    final String[] values = new String[7];
    String[] temp = values;
    int n = 0;
    String s = "";
    int which = -1;
    while (true) {
      int x = which;
      char[] c = s.toCharArray();
      for (int j = 0, i = j, n2 = c.length; (n2 = n2) > j; i = ++j)
        c[i] = (char) (c[i] ^ ((i %= 5) == 0 ? 75 : i == 1 ? 33 : i == 2 ? 40 : i == 3 ? 54 : 4));
      s = new String(c).intern();
      switch (x) {
        default: temp[n] = s; temp = values; n = 1; s = ""; which = 0; continue;
        case 0: temp[n] = s; temp = values; n = 2; s = ""; which = 1; continue;
        case 1: temp[n] = s; temp = values; n = 3; s = ""; which = 2; continue;
        case 2: temp[n] = s; temp = values; n = 4; s = ""; which = 3; continue;
        case 3: temp[n] = s; temp = values; n = 5; s = ""; which = 4; continue;
        case 4: temp[n] = s; temp = values; n = 6; s = ""; which = 5; continue;
        case 5: temp[n] = s; strings = values; break;
      }
      break;
    }
  }

}
