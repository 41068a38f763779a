/*
 * Builds an in-memory keystore image from the entries of a RACF key ring when the stream is
 * constructed, then serves that image through the InputStream read methods. The constructor gets
 * the ring's records via loadEntries, which turns each record into a key entry or trusted
 * certificate entry with getEntry and extends each key entry's certificate into a chain from the
 * ring's other certificates. The constructor then writes everything with a DataOutputStream into a
 * byte buffer, passing the bytes through a digest first fed the password (or a default) and
 * appending that digest at the end. Reads walk the finished array ba through the position current;
 * mark and reset are not supported.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Reads the keys and certificates of a RACF key ring and presents them
 * as an in-memory keystore image that can be read like a file.
 */

public class RACFInputStream extends InputStream {
    // magic number written at the start of the keystore data
    private static final int JCERACFKS_MAGIC = 0xCECECACF;
    
    private static final int VERSION_1 = 0x01;
    
    /**
     * Version number written into the header by the constructor.
     */
    private static final int VERSION_2 = 0x02;
    
    // layout of the data written by this stream:
    /*
     * int     the magic number
     * int     the version number
     * int     the entry count
     * 
     * per key entry:
     *   int     tag 1
     *   String  the alias
     *   String  the certificate owner
     *   long    the date
     *   int     the encoded key length
     *   byte[]  the encoded key
     *   int     the certificate chain length
     *   per certificate: String type, int length, byte[] encoding
     * 
     * per trusted certificate entry:
     *   int     tag 2
     *   String  the alias
     *   String  the certificate owner
     *   long    the date
     *   String  the certificate type
     *   int     the encoded certificate length
     *   byte[]  the encoded certificate
     * 
     * followed by the password digest, if any
     */
    
    Vector entries = null;

    /**
     * Collects every byte written through dos; its contents are copied into ba once all entries
     * and the digest are written.
     */
    ByteArrayOutputStream baos = null;

    /**
     * Writer for the layout above; it sits on a DigestOutputStream over baos when a password is
     * present, so each written byte also updates the password digest.
     */
    DataOutputStream dos = null;

    /**
     * The finished image that all read methods serve; it stays null until the constructor finishes
     * writing, and the constructor throws if it is still null.
     */
    byte[] ba = null;

    /**
     * Index of the next byte of ba to hand out; it only grows, and reaching ba.length means end of
     * stream.
     */
    int current = 0;

    /**
     * RACF interface created by the constructor, with its debug output switched on whenever this
     * class traces.
     */
    RACF racf = null;
    
    /**
     * Set by the constructor before loadEntries runs, because getEntry parses every record's
     * certificate with it.
     */
    CertificateFactory cf = null;

    // Loads the entries from RACF and serializes them, together with a
    // digest over the password, into the byte array returned by this stream.
    public RACFInputStream(String owner, String ringName,
            char[] password) throws IOException {

        // Traces the call with the password replaced by a mask, so the password itself never
        // reaches the trace.
        if (debug != null) {
            Object[] __parms = new Object[3];
            __parms[0] = owner;
            __parms[1] = ringName;
            __parms[2] = (password == null) ? null : "********";
            debug.entry(16384L, className, strings[53], __parms);
        }
        
        char[] tmp_password = null;
        
        // A null password is replaced by a default from the strings table; a given password is
        // cloned, so the caller's array is not shared with this object.
        if (password == null) {
            // password was not entered
            // create default password
            tmp_password = strings[23].toCharArray();
        } else {
            //clone the user-specified password
            tmp_password = password.clone();
        }

        MessageDigest digest = null;

        String racfUser = null;

        // The owner is upper-cased before the RACF lookup; a null owner stays null and is passed
        // on as is.
        if (owner != null) {
            racfUser = owner.toUpperCase();
        }

        // With a null ring name nothing is loaded, ba stays null, and the check after this block
        // throws an IOException.
        if (ringName != null) {
            baos = new ByteArrayOutputStream();

            if (tmp_password != null) {
                // The digest is started before anything is written, so it covers the header and
                // every entry as well as the password prefix.
                try {
                    // start a digest over the password
                    digest = passwordDigest(tmp_password);
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className, strings[53], e);
                    }
                    throw new IOException(e.getMessage());
                }
            }

            try {
                // The factory must exist before loadEntries, since getEntry calls
                // cf.generateCertificate; any failure is rethrown as an IOException.
                cf = CertificateFactory.getInstance(strings[49], strings[0]);
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[53], e);
                }
                throw new IOException(e.getMessage());
            }
            
            // tmp_password cannot be null here because a null password was replaced above, so the
            // digesting writer is the one chosen.
            if (tmp_password != null) {
                dos = new DataOutputStream(new DigestOutputStream(baos, digest));
            } else {
                dos = new DataOutputStream(baos);
            }

            // initialize the RACF interface
            racf = new RACF();

            if (debug != null)
                racf.setDebug(true);

            // read entries from RACF, could be an empty Vector
            entries = loadEntries(racfUser, ringName, tmp_password);

                         
            //write header, version 2
            dos.writeInt(JCERACFKS_MAGIC);
            // The header is magic, version, then the entry count; the count matches the records
            // that follow because loadEntries adds only HWKeyEntry and TrustedCertEntry objects.
            dos.writeInt(VERSION_2);
            dos.writeInt(entries.size());

            // transform all the entries to byte[]
            int i = 0;
            try {
                for (; i < entries.size(); i++) {
                    Object obj = entries.elementAt(i);
                    // Key entries are tagged 1; writeUTF uses modified UTF-8 with a two-byte
                    // length prefix and throws if a string encodes to more than 65535 bytes, which
                    // the catch below turns into an IOException.
                    if (obj instanceof HWKeyEntry) {
                        HWKeyEntry ke = (HWKeyEntry) obj;
                        String alias = ke.alias;
                        String certOwner = ke.certOwner;
                        
                        //write tag for a key entry
                        dos.writeInt(1);
                        dos.writeUTF(alias);
                        dos.writeUTF(certOwner);
                        dos.writeLong(ke.date.getTime());
                        dos.writeInt(ke.encToken.length);
                        dos.write(ke.encToken);

                        // write the entire certificate chain, not just the first
                        int k = 0;
                        // A null chain is written as a count of zero with no certificates after
                        // it.
                        if (ke.chain == null) {
                            k = 0;
                        } else {
                            k = ke.chain.length;
                        }
                        // write the number of certificates in the chain
                        dos.writeInt(k); 
                        // Each certificate is written as type, length and encoding; a chain of
                        // three gives the count 3 followed by three such triples.
                        for (int j = 0; j < k; j++) {
                            byte[] encodedCert = ke.chain[j].getEncoded();
                            dos.writeUTF(ke.chain[j].getType());
                            dos.writeInt(encodedCert.length);
                            dos.write(encodedCert);
                        }
                    } else if (obj instanceof TrustedCertEntry) {
                        TrustedCertEntry tce = (TrustedCertEntry) obj;
                        String alias = tce.alias;
                        String certOwner = tce.certOwner;
                        dos.writeInt(2);
                        dos.writeUTF(alias);
                        dos.writeUTF(certOwner);
                        dos.writeLong(tce.date.getTime());
                        byte[] encodedCert = tce.certificate.getEncoded();
                        dos.writeUTF(tce.certificate.getType());
                        dos.writeInt(encodedCert.length);
                        dos.write(encodedCert);
                    }
                }

                // The digest covers the password prefix plus every byte written above; digest()
                // finishes it, and its bytes are then appended as the last part of the image.
                if (tmp_password != null) {
                    // append the password digest
                    byte[] digestBytes = digest.digest();
                    dos.write(digestBytes);
                }

                // Flushing pushes any pending bytes through the writer chain before the buffer is
                // copied into ba.
                dos.flush();
                ba = baos.toByteArray();
            } catch (Exception e) {
                // Any failure while writing entries is reported and rethrown as an IOException
                // carrying the exception's text.
                e.printStackTrace();
                if (debug != null) {
                    debug.text(16384L, className, strings[53], strings[51] + e.toString() + strings[50]);
                }
                
                throw new IOException(e.toString());
            }
        }

        // ba is null here only when no ring name was given, because every other failure above has
        // already thrown.
        if (ba == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[53], strings[52]);
            }
            
            throw new IOException(strings[52]); 
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[53]);
        }
    }



    @Override
    public int read(byte[] b) throws IOException {
        if (debug != null) {
            Object[] __parms = new Object[1];
            __parms[0] = b;
            debug.entry(16384L, className, strings[26], __parms);
        }

        // Delegates to the three-argument read over the whole array.
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (debug != null) {
            Object[] __parms = new Object[3];
            __parms[0] = b;
            __parms[1] = new Integer(off);
            __parms[2] = new Integer(len);
            debug.entry(16384L, className, strings[26], __parms);
        }

        // Returns -1 once every byte of ba has been handed out, and also when len is larger than
        // the array b.
        if (b.length < len || ba.length <= current) {
            return -1;
        }
        // Clamps the copy to what is left; with ba.length 100, current 90 and len 32, ten bytes
        // are copied, current becomes 100, 10 is returned, and the next call returns -1.
        if (len > ba.length - current) {
            len = ba.length - current;
        }
        System.arraycopy(ba, current, b, off, len);
        current = current + len;
        
        if (debug != null) {
            debug.exit(16384L, className, strings[26], len);
        }

        return len;
    }

    @Override
    public int read() throws IOException {
        int ret = 0;
        
        if (debug != null) {
            debug.entry(16384L, className, strings[26]);
        }
        
        // Returns -1 once current has reached the end of ba.
        if (ba.length <= current) {
            return -1;
        }

        // Masking gives 0 to 255, so a stored byte 0xFF is returned as 255 rather than -1, which
        // callers would take as end of stream.
        ret = ba[current] & 0xFF;
        current = current + 1;
        
        if (debug != null) {
            debug.exit(16384L, className, strings[26], ret);
        }

        return ret;
    }

    @Override
    public int available() {
        // Remaining unread bytes of ba; zero at end of stream.
        return ba.length - current;
    }
    
    @Override
    public boolean markSupported() {
        // False, in line with mark doing nothing and reset always throwing.
        return false;
    }
    
    @Override
    public void close() throws IOException {
        // Closing a ByteArrayOutputStream has no effect and ba is untouched, so reads still work
        // after close.
        baos.close();
    }

    @Override
    public synchronized void mark(int limit) {
        // do nothing
    }

    @Override
    public synchronized void reset() throws IOException {
        // Rewinding is never possible; the position only moves forward.
        throw new IOException(strings[48]);
    }

    // Reads all the entries of the RACF key ring into a Vector of
    // HWKeyEntry and TrustedCertEntry objects. The certificate of each
    // HWKeyEntry is extended into a certificate chain built from the
    // other certificates of the key ring.
    private Vector loadEntries(String owner, String ringName,
            char[] password) throws IOException {
        // rawEntries holds what getEntry produced; retVal receives the same entries, with key
        // entry chains extended, in the same order.
        Vector retVal = null;
        Vector rawEntries = new Vector();
        retVal = new Vector();

        if (debug != null) {
            Object[] __parms = new Object[2];
            __parms[0] = owner;
            __parms[1] = ringName;
            debug.entry(16384L, className, strings[40], __parms);
        }

        // A separate RACF instance is used just for this lookup; its hashtable supplies the
        // records.
        RACF tmpRacf = new RACF();
        int numRecords = 0;

        try {
            // Any failure getting the records becomes an IOException with the same message.
            numRecords = tmpRacf.getRecords(owner, strings[37], ringName);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[40], e);
            }
            throw new IOException(e.getMessage());
        }

        // Records are only read from the hashtable when getRecords returns 8 or less; otherwise
        // rawEntries stays empty and an empty Vector is returned.
        if (numRecords <= 8) {
            Hashtable hashtable = tmpRacf.getRACFHashtable();
            Enumeration keys = hashtable.keys();
            // Hashtable enumeration order is not defined, so the order of entries in the image
            // follows whatever order the keys come out in.
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (debug != null) {
                    debug.text(16384L, className, strings[40], strings[39] + key);
                }

                // A null result, such as a record without a certificate or a key of type 2 or 3,
                // is skipped; an IOException from getEntry leaves this method.
                Object obj = getEntry(hashtable, key, password);

                if (obj != null) {
                    rawEntries.addElement(obj);
                } else {
                    if (debug != null) {
                        debug.text(16384L, className, strings[40], strings[12] + key + strings[42]);
                    }
                }
            }
        }
        
        // begin the verification and chain building
        try {
            //Search set
            List certsForSearching = new ArrayList();
            // Trust set
            HashSet taSet = new HashSet();
            // First pass: the leaf certificate of each key entry and each trusted certificate go
            // into the search set, and trusted certificates are also wrapped as TrustAnchor
            // objects.
            Enumeration enum2 = rawEntries.elements();
            while (enum2.hasMoreElements()) {
                Object obj = enum2.nextElement();
                if (obj instanceof HWKeyEntry) {
                    if (debug != null) {
                        debug.text(16384L, className, strings[40], strings[44] + ((HWKeyEntry)obj).chain[0].getClass().getName());
                        debug.text(16384L, className, strings[40], strings[35] + ((HWKeyEntry)obj).alias);
                    }

                    certsForSearching.add(((HWKeyEntry)obj).chain[0]);
                } else if (obj instanceof TrustedCertEntry) {
                    if (debug != null) {
                        debug.text(16384L, className, strings[40], strings[44] + ((TrustedCertEntry)obj).certificate.getClass().getName());
                        debug.text(16384L, className, strings[40], strings[35] + ((TrustedCertEntry)obj).alias);            
                    }
                    // The cast needs an X.509 certificate; a ClassCastException here is caught by
                    // the general handler below and rethrown as an IOException.
                    taSet.add( new TrustAnchor((X509Certificate)((TrustedCertEntry)obj).certificate, null));
                    certsForSearching.add(((TrustedCertEntry)obj).certificate);
               }
            }

            // Second pass: each key entry gets a chain built from the search set, while trusted
            // certificate entries are copied as they are.
            enum2 = rawEntries.elements();
            while (enum2.hasMoreElements()) {
                Object obj = enum2.nextElement();
                if (obj instanceof HWKeyEntry) {
                    if (debug != null)  
                        debug.text(16384L, className, strings[40], strings[36] + ((HWKeyEntry)obj).alias);
                    try {        
                        // The target is the single certificate getEntry placed in the chain.
                        X509Certificate target = ((HWKeyEntry)obj).chain[0];
                        CertChainBuilder builder = new CertChainBuilder(); 
                        builder.build(target, certsForSearching);
                        if (builder == null) {
                            if (debug != null)  
                                debug.text(16384L, className, strings[40], strings[43] + ((HWKeyEntry)obj).alias);
                            
                            retVal.addElement(obj);
                        } else {
                            // The chain becomes the built path followed by the builder's trusted
                            // certificate, so a path of two certificates gives a chain of three.
                            if (obj instanceof HWKeyEntry) {
                                // the chain is the built path followed by the trusted certificate
                                List chain = builder.getCertificates();
                            
                                int index = 0;
                                ((HWKeyEntry)obj).chain = new X509Certificate[chain.size()+1];
                                Iterator certsListIterator = chain.iterator();
                                while (certsListIterator.hasNext())
                                    ((HWKeyEntry)obj).chain[index++] = (X509Certificate)certsListIterator.next();
                                ((HWKeyEntry)obj).chain[index] = builder.getTrustedCertificate();
                            }
                            if (debug != null)  
                                debug.text(16384L, className, strings[40], strings[43] + ((HWKeyEntry)obj).alias);
                            retVal.addElement(obj);
                        }
                    } catch (CertificateException e) {
                        if (debug != null) { 
                            debug.exception(16384L, className, strings[40], e);
                            debug.text(16384L, className, strings[40], strings[38] + e.getMessage());
                         }
                        if (debug != null)  
                            debug.text(16384L, className, strings[40], strings[43] + ((HWKeyEntry)obj).alias);
                        retVal.addElement(obj);
                    } 
                } else if (obj instanceof TrustedCertEntry) {
                    if (debug != null)  
                        debug.text(16384L, className, strings[40], strings[41] +  ((TrustedCertEntry)obj).alias);
                    // Trusted certificate entries are added unchanged.
                    retVal.addElement(obj);
                }
            }
        } catch (InvalidAlgorithmParameterException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[40], e);
                debug.text(16384L, className, strings[40], strings[34]);
            }
            throw new IOException(strings[34]);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[40], e);
                debug.text(16384L, className, strings[40], e.getMessage());
            }
            throw new IOException(e.getMessage());
        }
        
        if (debug != null) {
            debug.exit(16384L, className, strings[40], retVal);
        }

        return retVal;
    }

    // formats the bytes as a hex dump with a text column
    public String x2c(byte[] b) {
        // Produces a dump of the bytes: a header with the length, then the bytes in hex, with
        // four-byte groups separated by a space and every 16 bytes followed by their text form.
        StringBuffer buffer = new StringBuffer(b.length + 100);
        String blanks = strings[28];

        buffer.append(strings[32] + b.length + strings[29] + strings[27]);

        for (int i = 0; i < b.length; i++) {
            int value = (new Byte(b[i]).intValue()) & 0x000000FF;
            if (value < 16) {
                buffer.append("");
            }
            buffer.append(Integer.toHexString(value));
            try {
                // After each full row of 16 bytes, the text of bytes i-15 to i, read in the
                // charset strings[30], ends the row.
                if (i % 16 == 15) {
                    buffer.append(strings[31] + new String (b, i - 15, 16, strings[30]) + strings[27]);
                }
                else if (i + 1 == b.length) {
                    // On a last partial row the hex column is padded before the text; for 20
                    // bytes, i is 19 and i%16 is 3, so the padding is blanks from index 6, then
                    // the text of bytes 16 to 19.
                    buffer.append(blanks.substring((i%16)*2 + i%16/4));
                    buffer.append(new String (b, i - i%16, (i%16)+1, strings[30]) + strings[27]);
                } else if (i % 4 == 3)
                    buffer.append(" ");
            } catch (Exception e) {
                // A failure turning bytes into text is only traced, so the dump goes on without
                // that text.
                if (debug != null)
                    debug.exception(16384L, className, strings[33], e);
            }
        }
        return buffer.toString();
    }

    // Builds the entry stored under 'alias' in the RACF hashtable. The entry
    // requires a readable certificate. A trusted certificate (usage 2) gives
    // a TrustedCertEntry; a key (usage 8) of key type 1 gives a HWKeyEntry
    // holding the protected private key, key types 2 and 3 give null.
    // Returns null if there is no entry or no certificate; other usages,
    // key types and decoding failures throw an IOException.
    public Object getEntry(Hashtable racfHashtable, String alias, char[] password) throws IOException {
        Object retRA = null;
        X509Certificate certificate = null;
        HWKeyEntry hw = null;

        if (debug != null)
            debug.entry(16384L, className, strings[15], racfHashtable, alias);

        // Same default password as the constructor uses; a given array is used directly, not
        // cloned.
        char[] tmp_password = null;
        if (password == null) {
            // password was not entered
            // create default password
            tmp_password = strings[23].toCharArray();
        } else
            tmp_password = password;

        // Each hashtable value is expected to be a RACFObject keyed by alias; a missing alias
        // returns null.
        RACFObject obj = (RACFObject) racfHashtable.get(alias);

        if (obj == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[15], strings[6] + alias);
                debug.exit(16384L, className, strings[7], null);
            }
            return null;
        }

        // A record without a certificate gives null, and loadEntries then skips it.
        if (obj.getCert() == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[15], strings[14] + alias);
                debug.exit(16384L, className, strings[24], null);
            }
            return null;
        }

        try {
             // Needs cf from the constructor; a certificate that fails to parse, or is not X.509,
             // becomes an IOException.
             certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
               obj.getCert()));

        } catch (Exception e) {
            if (debug != null) {
                debug.text(16384L, className, strings[15], strings[2] + e.toString() + strings[4]);
                debug.exception(16384L, className, strings[15], e);
            }
            throw new IOException(e.getMessage());
        }
        
        if (debug != null) {
            debug.text(16384L, className, strings[15], strings[12]+ alias + strings[22]);
            debug.text(16384L, className, strings[15], strings[12] + alias + strings[20] + obj.getUsage());        
        }

        // Usage 2 gives a trusted certificate entry dated at the moment of loading.
        if (obj.getUsage() == 2) {
            if (debug != null) {
                debug.text(16384L, className, strings[15], strings[12] + alias + strings[13]);
            }
            TrustedCertEntry trust = new TrustedCertEntry();
            trust.alias = new String(alias);
            trust.certOwner = obj.getCertOwner();
            trust.date = new Date();
            trust.certificate = certificate;
            
            if (debug != null) {
                debug.exit(16384L, className, strings[19], trust);
            }

            return trust;
        } else if (obj.getUsage() == 8) {
            // A usage 8 record with key length 0 is rejected with an IOException rather than
            // skipped.
            if (obj.getKeyLength() == 0) {
                if (debug != null) {
                    debug.text(16384L, className, strings[15], strings[10] + alias + strings[16]);
                }
                
                throw new IOException(strings[10] + alias + strings[16]);
            }

            if (debug != null) {
                debug.text(16384L, className, strings[15], strings[12] + alias + strings[9]);
            }
            // Key types 2 and 3 are only traced; retRA stays null, so the method returns null at
            // the end and loadEntries skips the record.
            if (obj.getKeyType() == 2 || obj.getKeyType() == 3) {
                if (debug != null) {
                    debug.text(16384L, className, strings[15], strings[12] + alias + strings[11]
                                    + obj.getKeyType() + strings[17]);
                    debug.text(16384L, className, strings[15], strings[1] + alias);
                }

            } else if (obj.getKeyType() == 1) {
                if (debug != null) {
                    debug.text(16384L, className, strings[15], strings[12] + alias + strings[25]);
                }
 
                try {
                    
                    // Key type 1 gives a key entry whose chain holds only its own certificate;
                    // loadEntries may replace it with a longer chain.
                    hw = new HWKeyEntry();
                    hw.date = new Date();
                    hw.alias = new String(alias);
                    hw.certOwner = obj.getCertOwner();
                    hw.chain = new X509Certificate[1];
                    hw.chain[0] = certificate;
                    hw.keyType = obj.getKeyType();
                    
                    PrivateKey key = null;
                    KeyProtector protector = null;
                    
                    // decode the PKCS#8 key and protect it with the password
                    protector = new KeyProtector(tmp_password);
                    PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(obj.getKey());
                    key = KeyFactory.getInstance(strings[5], strings[0]).generatePrivate(pkcs8);
                    hw.encToken = protector.protect(key);
                    
                    retRA = hw;
                } catch (Exception e) {
                    if (debug != null) {
                        debug.text(16384L, className, strings[15], strings[2] + e.toString() + strings[4]);
                        debug.exception(16384L, className, strings[15], e);
                    }
                    
                    // Any failure decoding or protecting the key becomes an IOException.
                    throw new IOException(e.getMessage());
                }
            } else {
                if (debug != null) {
                    debug.text(16384L, className, strings[15], strings[10] + alias + strings[21]);
                }
                
                // Key types other than 1, 2 and 3 make the whole load fail.
                throw new IOException( strings[10] + alias + strings[3]);           
            }
        } else {
            if(debug != null)
                debug.text(16384L, className, strings[15], strings[18] + alias + strings[8]);

            // Usages other than 2 and 8 also make the whole load fail.
            throw new IOException(strings[18] + alias + strings[8]);
        }

        if (debug != null)
            debug.exit(16384L, className, strings[15], retRA);

        return retRA;
    }


    // Starts a digest over the password, two bytes per character with the
    // high byte first, followed by the bytes of a fixed string.
    private MessageDigest passwordDigest(char[] password)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest digest = null;
        try {
            // The digest is taken from provider strings[0] when present, otherwise from any
            // provider; a NoSuchAlgorithmException reaches the caller.
            digest = MessageDigest.getInstance(strings[46], strings[0]);
        } catch (NoSuchProviderException nspe) {
            digest = MessageDigest.getInstance(strings[46]);
        }

        // Each char becomes two bytes, high byte first: 'A' (0x0041) gives 0x00, 0x41, and 0x20AC
        // gives 0x20, 0xAC, so a three-char password gives six bytes.
        byte[] data = new byte[password.length * 2];

        for (int i = 0, j = 0; i < password.length; i++) {
            data[j++] = (byte) (password[i] >> 8);
            data[j++] = (byte) (password[i]);
        }

        digest.update(data);

        // clear the byte array
        for (int i = 0; i < data.length; i++) {
            // The byte copy of the password is zeroed once the digest has taken it, so it does not
            // stay in memory.
            data[i] = 0;
        }

        // The fixed string is added in charset strings[47]; the digest is returned unfinished so
        // the constructor can keep feeding it the written image.
        digest.update(strings[45].getBytes(strings[47]));

        return digest;
    }

    /**
     * Set once at class load; when null all tracing is off, and every trace call above checks it
     * first.
     */
    private static Debug debug;

    /**
     * Class label passed with every trace call.
     */
    private static String className;
    
    /**
     * Table of 54 text values built at class load; the code indexes it for algorithm and provider
     * names, charsets, the default password and trace and error messages.
     */
    private static final String[] strings;
    static {
        // Each slot is filled by running a literal through prepareChars and decode before the
        // table is published.
        String strs[] = new String[54];
        strs[0] = decode(prepareChars(""));
        strs[1] = decode(prepareChars(""));
        strs[2] = decode(prepareChars(""));
        strs[3] = decode(prepareChars(""));
        strs[4] = decode(prepareChars(""));
        strs[5] = decode(prepareChars(""));
        strs[6] = decode(prepareChars(""));
        strs[7] = decode(prepareChars(""));
        strs[8] = decode(prepareChars(""));
        strs[9] = decode(prepareChars(""));
        strs[10] = decode(prepareChars(""));
        strs[11] = decode(prepareChars(""));
        strs[12] = decode(prepareChars(""));
        strs[13] = decode(prepareChars(""));
        strs[14] = decode(prepareChars(""));
        strs[15] = decode(prepareChars(""));
        strs[16] = decode(prepareChars(""));
        strs[17] = decode(prepareChars(""));
        strs[18] = decode(prepareChars(""));
        strs[19] = decode(prepareChars(""));
        strs[20] = decode(prepareChars(""));
        strs[21] = decode(prepareChars(""));
        strs[22] = decode(prepareChars(""));
        strs[23] = decode(prepareChars(""));
        strs[24] = decode(prepareChars(""));
        strs[25] = decode(prepareChars(""));
        strs[26] = decode(prepareChars(""));
        strs[27] = decode(prepareChars(""));
        strs[28] = decode(prepareChars(""));
        strs[29] = decode(prepareChars(""));
        strs[30] = decode(prepareChars(""));
        strs[31] = decode(prepareChars(""));
        strs[32] = decode(prepareChars(""));
        strs[33] = decode(prepareChars(""));
        strs[34] = decode(prepareChars(""));
        strs[35] = decode(prepareChars(""));
        strs[36] = decode(prepareChars(""));
        strs[37] = decode(prepareChars(""));
        strs[38] = decode(prepareChars(""));
        strs[39] = decode(prepareChars(""));
        strs[40] = decode(prepareChars(""));
        strs[41] = decode(prepareChars(""));
        strs[42] = decode(prepareChars(""));
        strs[43] = decode(prepareChars(""));
        strs[44] = decode(prepareChars(""));
        strs[45] = decode(prepareChars(""));
        strs[46] = decode(prepareChars(""));
        strs[47] = decode(prepareChars(""));
        strs[48] = decode(prepareChars(""));
        strs[49] = decode(prepareChars(""));
        strs[50] = decode(prepareChars(""));
        strs[51] = decode(prepareChars(""));
        strs[52] = decode(prepareChars(""));
        strs[53] = decode(prepareChars(""));
        strings = strs;
        // The trace instance and class label are set after the table, in the same static block.
        debug = Debug.getInstance(decode(prepareChars("")));
        className = decode(prepareChars(""));
     }
    
     private static char[] prepareChars(String code) {
        // Turns the literal into a char array; a literal of one char has that char XORed with 75
        // before decode sees it.
        char[] cArray = code.toCharArray();
        if(cArray.length < 2)
           cArray[0] = (char)(cArray[0] ^ (char)75);
        return cArray;
     }
    
     // Character array decoding method
     private static String decode(char[] keyData) {
        // Transforms the array in place, XORing each char with one of five values picked by
        // position mod 5: indexes 0, 5 and 10 use 115, indexes 1 and 6 use 37, and so on; the
        // result is interned.
        int keyLength = keyData.length; char[] dKeyData = keyData; 
        for(int i=0; keyLength>i; i++) {
           char[] codeCharArray = dKeyData; int codeIntVal = i;
           switch(i % 5) {
              case 0: dKeyData[i] = (char)(codeCharArray[codeIntVal] ^ (char)115); continue;
              case 1: dKeyData[i] = (char)(codeCharArray[codeIntVal] ^ (char)37); continue;
              case 2: dKeyData[i] = (char)(codeCharArray[codeIntVal] ^ (char)69); continue;
              case 3: dKeyData[i] = (char)(codeCharArray[codeIntVal] ^ (char)73); continue;
              default: dKeyData[i] = (char)(codeCharArray[codeIntVal] ^ (char)75); continue;
              } } return new String(dKeyData).intern();
        }   
}
