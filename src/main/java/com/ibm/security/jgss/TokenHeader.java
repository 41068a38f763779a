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
  
  private static final byte GSS_TOKEN_TAG = 96;
  
  private Oid mechanism = null;
  
  private byte[] mechToken = null;
  
  private int mechTokenLen = 0;
  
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
  
  public TokenHeader(byte[] paramArrayOfbyte, boolean paramBoolean) throws GSSException {
    if (paramArrayOfbyte == null)
      I18NException.throwGSSException(11, 0, messages[0]); 
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(paramArrayOfbyte);
    parseToken(byteArrayInputStream, paramBoolean);
  }
  
  public TokenHeader(byte[] paramArrayOfbyte) throws GSSException {
    if (paramArrayOfbyte == null)
      I18NException.throwGSSException(11, 0, messages[6]); 
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(paramArrayOfbyte);
    parseToken(byteArrayInputStream, false);
  }
  
  public TokenHeader(InputStream paramInputStream, boolean paramBoolean) throws GSSException {
    parseToken(paramInputStream, paramBoolean);
  }
  
  public TokenHeader(InputStream paramInputStream) throws GSSException {
    parseToken(paramInputStream, false);
  }
  
  private void parseToken(InputStream paramInputStream, boolean paramBoolean) throws GSSException {
    try {
      parseHeader(paramInputStream);
      if (paramBoolean)
        readMechToken(paramInputStream); 
    } catch (GSSException gSSException) {
      throw gSSException;
    } 
  }
  
  public TokenHeader(Oid paramOid, byte[] paramArrayOfbyte) throws GSSException {
    this.mechanism = paramOid;
    this.mechToken = paramArrayOfbyte;
  }
  
  public void asn1Encode(OutputStream paramOutputStream) throws GSSException {
    try {
      if (paramOutputStream == null)
        I18NException.throwGSSException(11, 0, messages[21]); 
    } catch (Exception exception) {
      throw exception;
    } 
    byte[] arrayOfByte = asn1Encode();
    if (arrayOfByte != null)
      try {
        this.encodedLength = arrayOfByte.length;
        paramOutputStream.write(arrayOfByte);
        paramOutputStream.flush();
      } catch (Exception exception) {
        I18NException.throwGSSException(11, 0, messages[20], new String[] { exception.toString() });
      }  
  }
  
  public byte[] asn1Encode() throws GSSException {
    byte[] arrayOfByte1;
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
      byte[] arrayOfByte2 = this.mechanism.getDER();
      this.debug.out(6, messages[17]);
      this.debug.out(6, arrayOfByte2);
      this.debug.out(6, messages[14]);
      this.debug.out(6, this.mechToken);
      byte[] arrayOfByte3 = new byte[arrayOfByte2.length + this.mechToken.length];
      System.arraycopy(arrayOfByte2, 0, arrayOfByte3, 0, arrayOfByte2.length);
      System.arraycopy(this.mechToken, 0, arrayOfByte3, arrayOfByte2.length, this.mechToken.length);
      DerOutputStream derOutputStream = new DerOutputStream();
      derOutputStream.write(DerValue.createTag((byte) 64, true, (byte) 0), arrayOfByte3);
      arrayOfByte1 = derOutputStream.toByteArray();
      this.debug.out(6, messages[15]);
      this.debug.out(6, arrayOfByte1);
      this.encodedLength = arrayOfByte1.length;
    } catch (Exception exception) {
      I18NException.throwGSSException(11, 0, messages[16], new String[] { exception.toString() });
      arrayOfByte1 = null;
    } 
    return arrayOfByte1;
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
  
  static int computeTokenLength(Oid paramOid, int paramInt) throws GSSException {
    byte[] arrayOfByte = paramOid.getDER();
    int i = arrayOfByte.length + paramInt;
    return 1 + derLengthSize(i) + i;
  }
  
  private static int derLengthSize(int paramInt) {
    return (paramInt < 128) ? 1 : ((paramInt < 256) ? 2 : ((paramInt < 65536) ? 3 : ((paramInt < 16777216) ? 4 : 5)));
  }
  
  private void parseHeader(InputStream paramInputStream) throws GSSException {
    try {
      if (paramInputStream == null)
        I18NException.throwGSSException(10, 0, messages[11]); 
    } catch (GSSException gSSException) {
      throw gSSException;
    } 
    try {
      byte b = (byte)paramInputStream.read();
      try {
        if (b != 96)
          I18NException.throwGSSException(10, 0, messages[12], new String[] { Byte.toString(b) }); 
      } catch (GSSException gSSException) {
        throw gSSException;
      } 
      int i = readLength(paramInputStream);
      this.debug.out(10, messages[7] + i);
      DerValue derValue = new DerValue(paramInputStream);
      byte[] arrayOfByte = derValue.toByteArray();
      this.mechanism = new Oid(arrayOfByte);
      this.debug.out(10, messages[8] + this.mechanism);
      this.mechTokenLen = i - arrayOfByte.length;
      this.debug.out(10, messages[10] + this.mechTokenLen);
    } catch (GSSException gSSException) {
      throw gSSException;
    } catch (Exception exception) {
      I18NException.throwGSSException(10, 0, messages[9], new String[] { exception.toString() });
    } 
  }
  
  private void readMechToken(InputStream paramInputStream) throws GSSException {
    int i = -1;
    if (this.mechTokenLen < 0)
      I18NException.throwGSSException(10, 0, messages[3], new Integer[] { new Integer(this.mechTokenLen), new Integer(i) }); 
    int chunk = Math.min(this.mechTokenLen, 8192);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(chunk);
    byte[] buffer = new byte[chunk];
    try {
      int total = 0;
      while (total < this.mechTokenLen) {
        int n = paramInputStream.read(buffer, 0, Math.min(buffer.length, this.mechTokenLen - total));
        if (n < 0)
          break; 
        byteArrayOutputStream.write(buffer, 0, n);
        total += n;
      } 
      i = total;
      this.mechToken = byteArrayOutputStream.toByteArray();
    } catch (Exception exception) {
      I18NException.throwGSSException(10, 0, messages[2], new String[] { exception.toString() });
    } 
    try {
      if (i != this.mechTokenLen)
        I18NException.throwGSSException(10, 0, messages[3], new Integer[] { new Integer(this.mechTokenLen), new Integer(i) }); 
    } catch (Exception exception) {
      throw exception;
    } 
    this.debug.out(6, messages[1]);
    this.debug.out(6, this.mechToken);
  }
  
  private int readLength(InputStream paramInputStream) throws GSSException {
    try {
      int b = paramInputStream.read();
      return decodeLength(b, paramInputStream);
    } catch (GSSException gSSException) {
      throw gSSException;
    } catch (Exception exception) {
      I18NException.throwGSSException(10, 0, messages[13], new String[] { exception.toString() });
      return -1;
    } 
  }
  
  private int decodeLength(int paramInt, InputStream paramInputStream) throws GSSException {
    int j = -1;
    int k = -1;
    int i1 = paramInt;
    if ((i1 & 0x80) == 0) {
      j = i1;
    } else {
      k = i1 & 0x7F;
      try {
        if (k == 0)
          return -1; 
      } catch (Exception exception) {
        throw exception;
      } 
      try {
        if (k < 0 || k > 4)
          I18NException.throwGSSException(10, 0, messages[5], new Integer[] { new Integer(k) }); 
      } catch (Exception exception) {
        throw exception;
      } 
      try {
        j = 0;
        while (k > 0) {
          j <<= 8;
          j += 0xFF & paramInputStream.read();
          k--;
        } 
      } catch (Exception exception) {
        I18NException.throwGSSException(10, 0, messages[4], new String[] { exception.toString() });
      } 
    } 
    return j;
  }
  
  public int getEncodedLength() {
    return this.encodedLength;
  }
}
