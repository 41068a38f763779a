/*
 * Parses a URL spec by slash positions into a host and a file path, then rebuilds the URL under a
 * fixed protocol decoded once at class load. Opening a connection returns a new KeyringConnection
 * for that URL.
 */
package com.ibm.crypto.provider.safkeyring;

public class Handler extends java.net.URLStreamHandler {
  // Constants
  // ..........................................................................
  private static final java.lang.String PROTOCOL;

  // The protocol name is stored XOR-encoded with a repeating five-value key
  static {
    char[] chars = "".toCharArray();
    // Each character is XORed with the key at position i mod 5, so the key pattern repeats every
    // five characters.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 103;
          break;
        case 1:
          key = 117;
          break;
        case 2:
          key = 36;
          break;
        case 3:
          key = 52;
          break;
        default:
          key = 49;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    PROTOCOL = new java.lang.String(chars).intern();
  }

  // ..........................................................................
  // SUPERCLASS OVERRIDES
  //

  @Override
  public void parseURL(java.net.URL url, java.lang.String spec, int start, int limit) {
    java.lang.String host = spec.substring(spec.indexOf('/', spec.indexOf('/') + 1) + 1, spec.indexOf('/', spec.indexOf('/', spec.indexOf('/') + 1) + 1));
    // The file keeps the third slash, giving "/p" in the same example.
    java.lang.String file = spec.substring(spec.indexOf('/', spec.indexOf('/', spec.indexOf('/') + 1) + 1));
    java.lang.String authority = null;
    if (host == null || host.length() == 0) {
      ;
    }
    else {
      authority = host + "" + 0;
    }
    // Port is 0, and query, user info and ref are null.
    setURL(url, Handler.PROTOCOL, host, 0, authority, null, file, null, null);
  }

  @Override
  public java.net.URLConnection openConnection(java.net.URL url) {
    return new com.ibm.crypto.provider.safkeyring.KeyringConnection(url);
  }

}
