/*
 * Parses and builds the generic GSS-API token framing: a 0x60 tag byte, a DER length, the
 * mechanism OID in DER form, then the mechanism's own token bytes. The parsing constructors call
 * parseToken, which calls parseHeader to read the tag, length and OID, and then readMechToken only
 * when asked. When the body is not read, the stream is left positioned at the first
 * mechanism-token byte. The two-argument (Oid, byte[]) constructor supplies the parts for
 * asn1Encode, which joins them and records the output size in encodedLength.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class TokenHeader {
  private static final byte ZERO_BYTE = 0;
  
  /**
   * Decimal 96 is 0x60: an application-class, constructed tag with number 0.
   */
  private static final byte GSS_TOKEN_TAG = 96;
  
  private Oid mechanism = null;
  
  private byte[] mechToken = null;
  
  /**
   * Only parseHeader sets this, as the outer length minus the OID's full DER size; it stays 0 for
   * headers built from an Oid and a token.
   */
  private int mechTokenLen = 0;
  
  /**
   * Stays 0 until asn1Encode produces output.
   */
  private int encodedLength = 0;
  
  private Debug debug = new Debug();
  
  private static final String[] messages;
  
  // Message strings are stored masked; each char is XORed with a repeating five-value key.
  static {
    String[] encoded = new String[] {
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 24;
            break;
          case 1:
            key = 104;
            break;
          case 2:
            key = 99;
            break;
          case 3:
            key = 58;
            break;
          default:
            key = 117;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
      }
      decoded[index] = new String(chars).intern();
    }
    messages = decoded;
  }
  
  /**
   * The boolean chooses whether the mechanism token is read into mechToken as well as the header.
   */
  public TokenHeader(byte[] token, boolean withMechToken) throws GSSException {
    if (token == null)
      I18NException.throwGSSException(11, 0, messages[0]); 
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(token);
    parseToken(byteArrayInputStream, withMechToken);
  }
  
  public TokenHeader(byte[] token) throws GSSException {
    if (token == null)
      I18NException.throwGSSException(11, 0, messages[6]); 
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(token);
    parseToken(byteArrayInputStream, false);
  }
  
  /**
   * No null check here; parseHeader rejects a null stream.
   */
  public TokenHeader(InputStream in, boolean withMechToken) throws GSSException {
    parseToken(in, withMechToken);
  }
  
  public TokenHeader(InputStream in) throws GSSException {
    parseToken(in, false);
  }
  
  private void parseToken(InputStream in, boolean withMechToken) throws GSSException {
    try {
      parseHeader(in);
      if (withMechToken)
        readMechToken(in); 
    } catch (GSSException e) {
      throw e;
    } 
  }
  
  public TokenHeader(Oid mechanism, byte[] mechToken) throws GSSException {
    this.mechanism = mechanism;
    this.mechToken = mechToken;
  }
  
  /**
   * Delegates to asn1Encode(), then writes and flushes the bytes; any write or flush exception is
   * rethrown as a GSSException that carries the original exception's text.
   */
  public void asn1Encode(OutputStream out) throws GSSException {
    try {
      if (out == null)
        I18NException.throwGSSException(11, 0, messages[21]); 
    } catch (Exception exception) {
      throw exception;
    } 
    byte[] encoded = asn1Encode();
    if (encoded != null)
      try {
        this.encodedLength = encoded.length;
        out.write(encoded);
        out.flush();
      } catch (Exception exception) {
        I18NException.throwGSSException(11, 0, messages[20], new String[] { exception.toString() });
      }  
  }
  
  /**
   * Both mechanism and mechToken must be set, or a GSSException is thrown before anything is
   * encoded.
   */
  public byte[] asn1Encode() throws GSSException {
    byte[] encoded;
    try {
      if (this.mechanism == null)
        throw new GSSException(11, 0, messages[19]); 
    } catch (Exception exception) {
      throw exception;
    } 
    try {
      if (this.mechToken == null)
        throw new GSSException(11, 0, messages[18]); 
    } catch (Exception exception) {
      throw exception;
    } 
    try {
      byte[] oid = this.mechanism.getDER();
      this.debug.out(6, messages[17]);
      this.debug.out(6, oid);
      this.debug.out(6, messages[14]);
      this.debug.out(6, this.mechToken);
      // The body is the OID's full DER encoding, tag and length included, followed directly by the
      // token bytes, so parseHeader can recover both from the outer length.
      byte[] body = new byte[oid.length + this.mechToken.length];
      System.arraycopy(oid, 0, body, 0, oid.length);
      System.arraycopy(this.mechToken, 0, body, oid.length, this.mechToken.length);
      DerOutputStream derOutputStream = new DerOutputStream();
      // createTag with the application class (64), constructed form and number 0 yields the same
      // 0x60 byte that parseHeader requires.
      derOutputStream.write(DerValue.createTag((byte) 64, true, ZERO_BYTE), body);
      encoded = derOutputStream.toByteArray();
      this.debug.out(6, messages[15]);
      this.debug.out(6, encoded);
      this.encodedLength = encoded.length;
    } catch (Exception exception) {
      I18NException.throwGSSException(11, 0, messages[16], new String[] { exception.toString() });
      encoded = null;
    } 
    return encoded;
  }
  
  public Oid getMechanism() {
    return this.mechanism;
  }
  
  public int getMechTokenLen() {
    return this.mechTokenLen;
  }
  
  public byte[] getMechToken() {
    return this.mechToken;
  }
  
  /**
   * Predicts the encoded size without encoding. Example: an 11-byte OID DER with a 289-byte token
   * gives a 300-byte body, so the size is 1 + 3 + 300 = 304.
   */
  static int computeTokenLength(Oid mechanism, int mechTokenLen) throws GSSException {
    byte[] oid = mechanism.getDER();
    int bodyLength = oid.length + mechTokenLen;
    return 1 + derLengthSize(bodyLength) + bodyLength;
  }
  
  /**
   * Values below 128 fit the one-byte short form. Larger values take one prefix byte plus the
   * minimum number of big-endian length bytes, so 300 takes 3 bytes (0x82 0x01 0x2C).
   */
  private static int derLengthSize(int length) {
    return (length < 128) ? 1 : ((length < 256) ? 2 : ((length < 65536) ? 3 : ((length < 16777216) ? 4 : 5)));
  }
  
  private void parseHeader(InputStream in) throws GSSException {
    try {
      if (in == null)
        I18NException.throwGSSException(10, 0, messages[11]); 
    } catch (GSSException e) {
      throw e;
    } 
    try {
      byte tag = (byte)in.read();
      try {
        if (tag != GSS_TOKEN_TAG)
          I18NException.throwGSSException(10, 0, messages[12], new String[] { Byte.toString(tag) }); 
      } catch (GSSException e) {
        throw e;
      } 
      int length = readLength(in);
      this.debug.out(10, messages[7] + length);
      // DerValue consumes the complete OID element from the stream, including its own tag and
      // length.
      DerValue derValue = new DerValue(in);
      byte[] oid = derValue.toByteArray();
      this.mechanism = new Oid(oid);
      this.debug.out(10, messages[8] + this.mechanism);
      // Example: an outer length of 30 with an 11-byte OID encoding (06 09 plus nine content
      // bytes) leaves 19 token bytes.
      this.mechTokenLen = length - oid.length;
      this.debug.out(10, messages[10] + this.mechTokenLen);
    } catch (GSSException e) {
      throw e;
    } catch (Exception exception) {
      I18NException.throwGSSException(10, 0, messages[9], new String[] { exception.toString() });
    } 
  }
  
  private void readMechToken(InputStream in) throws GSSException {
    int read = -1;
    // A negative length can arise from an indefinite outer length, which decodeLength returns as
    // -1. The check stops that value from reaching the buffer allocation.
    if (this.mechTokenLen < 0)
      I18NException.throwGSSException(10, 0, messages[3], new Integer[] { new Integer(this.mechTokenLen), new Integer(read) }); 
    // The buffer is capped at 8192 bytes so a large declared length does not allocate its full
    // size up front. A zero length skips the loop and produces an empty array.
    int chunk = Math.min(this.mechTokenLen, 8192);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(chunk);
    byte[] buffer = new byte[chunk];
    try {
      int total = 0;
      while (total < this.mechTokenLen) {
        int n = in.read(buffer, 0, Math.min(buffer.length, this.mechTokenLen - total));
        // End of stream ends the loop early; the count check below turns the short read into an
        // error.
        if (n < 0)
          break; 
        byteArrayOutputStream.write(buffer, 0, n);
        total += n;
      } 
      read = total;
      this.mechToken = byteArrayOutputStream.toByteArray();
    } catch (Exception exception) {
      I18NException.throwGSSException(10, 0, messages[2], new String[] { exception.toString() });
    } 
    try {
      if (read != this.mechTokenLen)
        I18NException.throwGSSException(10, 0, messages[3], new Integer[] { new Integer(this.mechTokenLen), new Integer(read) }); 
    } catch (Exception exception) {
      throw exception;
    } 
    this.debug.out(6, messages[1]);
    this.debug.out(6, this.mechToken);
  }
  
  private int readLength(InputStream in) throws GSSException {
    try {
      int firstByte = in.read();
      return decodeLength(firstByte, in);
    } catch (GSSException e) {
      throw e;
    } catch (Exception exception) {
      I18NException.throwGSSException(10, 0, messages[13], new String[] { exception.toString() });
      return -1;
    } 
  }
  
  /**
   * Decodes a DER length whose first byte is already read. If the high bit is clear, that byte is
   * the length itself. Otherwise its low seven bits give how many big-endian bytes follow.
   */
  private int decodeLength(int firstByte, InputStream in) throws GSSException {
    int length = -1;
    int lengthBytes = -1;
    if ((firstByte & 0x80) == 0) {
      length = firstByte;
    } else {
      lengthBytes = firstByte & 0x7F;
      try {
        // Zero following bytes marks the indefinite form, which is returned as -1 rather than
        // decoded.
        if (lengthBytes == 0)
          return -1; 
      } catch (Exception exception) {
        throw exception;
      } 
      try {
        // At most four length bytes are accepted, so the value fits in an int.
        if (lengthBytes < 0 || lengthBytes > 4)
          I18NException.throwGSSException(10, 0, messages[5], new Integer[] { new Integer(lengthBytes) }); 
      } catch (Exception exception) {
        throw exception;
      } 
      try {
        length = 0;
        // Example: 0x82 followed by 0x01 0x2C accumulates 0x01, then 0x012C, giving 300.
        while (lengthBytes > 0) {
          length <<= 8;
          length += 0xFF & in.read();
          lengthBytes--;
        } 
      } catch (Exception exception) {
        I18NException.throwGSSException(10, 0, messages[4], new String[] { exception.toString() });
      } 
    } 
    return length;
  }
  
  public int getEncodedLength() {
    return this.encodedLength;
  }
}
