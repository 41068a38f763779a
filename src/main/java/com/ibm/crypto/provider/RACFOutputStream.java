package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

/**
 * An OutputStream suitable for saving keys and certificates in a RACF key
 * ring.
 */

public class RACFOutputStream extends OutputStream {

	/** The name of the character encoding used for owner and alias names. */
	private static String charsetName;

	/** The name of the debug facility. */
	private static String debugName;

	/** Buffer holding the bytes written to this stream. */
	ByteArrayOutputStream buffer = null;

	/** Debugging support. */
	private static Debug debug;

	/** The expected RACF tag on the underlying byte array input stream. */
	private static final String expectedTag;

	/** true while the stream is open */
	private boolean open = false;

	/** The expected magic number on the underlying byte array input stream. */
	private static final int MAGIC_NUMBER = 0xCECECACF;

	/*
	 * The class name used in debug traces.
	 */
	private static String sourceClass;

	/** The expected RACF version on the underlying byte array input stream. */
	private static final int RECORD_VERSION = 1;

	static { // decode the constant strings
		expectedTag = unscramble(scramble(""));

		String[] values = new String[47];
		values[0] = unscramble(scramble(""));
		values[1] = unscramble(scramble(""));
		values[2] = unscramble(scramble(""));
		values[3] = unscramble(scramble(""));
		values[4] = unscramble(scramble(""));
		values[5] = unscramble(scramble(""));
		values[6] = unscramble(scramble(""));
		values[7] = unscramble(scramble(""));
		values[8] = unscramble(scramble(""));
		values[9] = unscramble(scramble(""));
		values[10] = unscramble(scramble(""));
		values[11] = unscramble(scramble(""));
		values[12] = unscramble(scramble(""));
		values[13] = unscramble(scramble(""));
		values[14] = unscramble(scramble(""));
		values[15] = unscramble(scramble(""));
		values[16] = unscramble(scramble(""));
		values[17] = unscramble(scramble(""));
		values[18] = unscramble(scramble(""));
		values[19] = unscramble(scramble(""));
		values[20] = unscramble(scramble(""));
		values[21] = unscramble(scramble(""));
		values[22] = unscramble(scramble(""));
		values[23] = unscramble(scramble(""));
		values[24] = unscramble(scramble(""));
		values[25] = unscramble(scramble(""));
		values[26] = unscramble(scramble(""));
		values[27] = unscramble(scramble(""));
		values[28] = unscramble(scramble(""));
		values[29] = unscramble(scramble(""));
		values[30] = unscramble(scramble(""));
		values[31] = unscramble(scramble(""));
		values[32] = unscramble(scramble(""));
		values[33] = unscramble(scramble(""));
		values[34] = unscramble(scramble(""));
		values[35] = unscramble(scramble(""));
		values[36] = unscramble(scramble(""));
		values[37] = unscramble(scramble(""));
		values[38] = unscramble(scramble(""));
		values[39] = unscramble(scramble(""));
		values[40] = unscramble(scramble(""));
		values[41] = unscramble(scramble(""));
		values[42] = unscramble(scramble(""));
		values[43] = unscramble(scramble(""));
		values[44] = unscramble(scramble(""));
		values[45] = unscramble(scramble(""));
		values[46] = unscramble(scramble(""));
		strings = values;

		charsetName = unscramble(scramble(""));
		debugName = unscramble(scramble(""));
		debug = Debug.getInstance(unscramble(scramble("")));
		sourceClass = unscramble(scramble(""));
	}

	/** owner and alias names as given to the constructor */
	private String owner = null;

	private String alias = null;

	/** owner and alias names converted for the RACF layer */
	private byte[] ownerBytes = null;

	private byte[] aliasBytes = null;

	/** The keystore password. */
	private char[] password = null;

	/** The RACF Keystore version number. */
	private static final int VERSION = 1;

	/** The maximum length for an alias. */
	private static final int MAX_ALIAS_LENGTH = 237;

	/**
	 * The maximum length for a RACF keyRing owner
	 */
	private static final int MAX_OWNER_LENGTH = 8;

	/** The list of constant strings used */
	private static final String[] strings;

	/**
	 * Construct a RACFOutputStream object.
	 * 
	 * @param owner
	 *            the keyRing identifier for the target key database
	 * @param alias
	 *            the label for the target key database
	 * @param password
	 *            the password to associate with the keyRing label
	 * 
	 */

	public RACFOutputStream(String owner, String alias, char[] password)
			throws IOException {
		super();
		if (debug != null) {
			Object[] objArr = { owner, alias, password };
			debug.entry(16384L, sourceClass, strings[35], objArr);
		}

		if (null == alias) {
			IllegalArgumentException iae = new IllegalArgumentException(
					strings[32]);
			if (null != debug) {
				debug.exception(16384L, sourceClass, strings[35], iae);
				debug.exit(16384L, sourceClass, strings[35]);
			}
			throw iae;
		}
		if ((alias.length() < 1)) {
			IllegalArgumentException iae = new IllegalArgumentException(
					strings[34]);
			if (null != debug) {
				debug.exception(16384L, sourceClass, strings[35], iae);
				debug.exit(16384L, sourceClass, strings[35]);
			}
			throw iae;
		}
		if ((alias.length() > MAX_ALIAS_LENGTH)) {
			IllegalArgumentException iae = new IllegalArgumentException(
					strings[31]);
			if (null != debug) {
				debug.exception(16384L, sourceClass, strings[35], iae);
				debug.exit(16384L, sourceClass, strings[35]);
			}
			throw iae;
		}
		this.alias = new String(alias);
		if (null == password) {
			this.password = strings[36].toCharArray();
		} else {
			this.password = password.clone();
		}
		if (null == owner) {
			this.owner = new String("");
		} else {
			this.owner = new String(owner.toUpperCase());
		}
		if ((this.owner.length() > MAX_OWNER_LENGTH)) {
			IllegalArgumentException iae = new IllegalArgumentException(
					strings[33]);
			if (null != debug) {
				debug.exception(16384L, sourceClass, strings[35], iae);
				debug.exit(16384L, sourceClass, strings[35]);
			}
			throw iae;
		}

		try {
			this.ownerBytes = this.owner.getBytes(charsetName);
			this.aliasBytes = this.alias.getBytes(charsetName);
		} catch (UnsupportedEncodingException uee) {
			IOException ioe = new IOException(strings[30] + uee.getMessage(),
					uee);
			if (null != debug) {
				debug.exception(16384L, sourceClass, strings[35], uee);
				debug.exception(16384L, sourceClass, strings[35], ioe);
				debug.exit(16384L, sourceClass, strings[35]);
			}
			throw ioe;
		}

		this.buffer = new ByteArrayOutputStream();
		this.open = true; // everything is ready to go

		if (debug != null) {
			debug.exit(16384L, sourceClass, strings[35]);
		}

		return;
	} // RACFOutputStream( String, String, char[])

	/**
	 * Writes to the output stream the eight low-order bits of the argument
	 * <code>b</code>.
	 * 
	 * @param b
	 *            the <code>byte</code>
	 * @exception java.io.IOException
	 *                stream already closed
	 */
	public void write(int b) throws IOException {

		if (debug != null) {
			Object[] objArr = { new Integer(b) };
			debug.entry(16384L, sourceClass, strings[4], objArr);
		}

		if (open) {
			buffer.write(b);

			if (debug != null) {
				debug.exit(16384L, sourceClass, strings[4]);
			}

			return;
		} else {
			IOException ioe = new IOException(strings[3]);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[4], ioe);
				debug.exit(16384L, sourceClass, strings[4]);
			}
			throw ioe;
		}

	} // write( int)

	/**
	 * Writes <code>b.length</code> bytes from the specified byte array to
	 * this output stream. The general contract for <code>write(b)</code> is
	 * that it should have exactly the same effect as the call
	 * <code>write(b, 0, b.length)</code>.
	 * 
	 * @param b
	 *            the data.
	 * @exception java.io.IOException
	 *                stream already closed
	 */
	public void write(byte[] b) throws IOException {

		if (debug != null) {
			HexDumpEncoder hex = new HexDumpEncoder();
			String bString = (null == b) ? "" : hex.encodeBuffer(b);
			Object[] objArr = { bString };
			debug.entry(16384L, sourceClass, strings[4], objArr);
		}

		if (open) {
			buffer.write(b);

			if (debug != null) {
				debug.exit(16384L, sourceClass, strings[4]);
			}

			return;
		} else {
			IOException ioe = new IOException(strings[3]);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[4], ioe);
				debug.exit(16384L, sourceClass, strings[4]);
			}
			throw ioe;
		}

	} // write( byte[])

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at
	 * offset <code>off</code> to this output stream. The general contract for
	 * <code>write(b, off, len)</code> is that some of the bytes in the array
	 * <code>b</code> are written to the output stream in order; element
	 * <code>b[off]</code> is the first byte written and
	 * <code>b[off+len-1]</code> is the last byte written by this operation.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset in the data.
	 * @param len
	 *            the number of bytes to write.
	 * @exception java.io.IOException
	 *                stream already closed
	 */
	public void write(byte[] b, int off, int len) throws IOException {

		if (debug != null) {
			HexDumpEncoder hex = new HexDumpEncoder();
			String bString = (null == b) ? "" : hex.encodeBuffer(b);
			Object[] objArr = { bString, new Integer(off), new Integer(len) };
			debug.entry(16384L, sourceClass, strings[4], objArr);
		}

		if (open) {
			buffer.write(b, off, len);

			if (debug != null) {
				debug.exit(16384L, sourceClass, strings[4]);
			}

			return;
		} else {
			IOException ioe = new IOException(strings[3]);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[4], ioe);
				debug.exit(16384L, sourceClass, strings[4]);
			}
			throw ioe;
		}

	} // write( byte[], int, int)

	/**
	 * Closes this stream and release any system resources associated with it.
	 * After a stream is closed, further write's will cause an IOException to be
	 * thrown.
	 * 
	 * @exception java.io.IOException
	 *                if an I/O error occurs.
	 */
	public void close() throws IOException {

		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[17]);
		}

		if (open) {
			open = false;

			if (buffer != null) {
				buffer.close();
			} // end if

		} // end if( open)

		if (debug != null) {
			debug.exit(16384L, sourceClass, strings[17]);
		}

		return; // void
	} // close()

	/**
	 * Reads the serialized keystore entries written to this stream, checks
	 * their integrity against the password and stores them in the RACF key
	 * ring.
	 * 
	 * @exception java.io.IOException
	 *                if a syntax error in the underlying stream occurs
	 */
	public void flush() throws IOException {

		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[37]);
		}

		if (!open) {
			IOException ioe = new IOException(strings[3]);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[37], ioe);
				debug.exit(16384L, sourceClass, strings[37]);
			}
			throw ioe;
		}

		if (null == buffer) {
			IOException ioe = new IOException(strings[41]);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[37], ioe);
				debug.exit(16384L, sourceClass, strings[37]);
			}
			throw ioe;
		}

		if (0 == buffer.size()) { // nothing to do
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[37],
						strings[45]);
				debug.exit(16384L, sourceClass, strings[37]);
			}
			return;
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(buffer
				.toByteArray());
		MessageDigest md;
		try {
			md = createDigest(password);
			DigestInputStream dis = null;

			ObjectInputStream ois = null;
			try {
				dis = new DigestInputStream(bis, md); // use the bytes as the
														// source
				ois = new ObjectInputStream(dis); // deserialize the entries
													// through the digest
			} catch (Exception e) {
					IOException ioe = new IOException(strings[43] + e.getMessage(), e);
					if (debug != null) {
						debug.exception(16384L, sourceClass, strings[37], e);
						debug.exception(16384L, sourceClass, strings[37], ioe);
						debug.exit(16384L, sourceClass, strings[37]);
					}
					throw ioe;
			}

			String tag = null;
			int magic = 0;
			int recordVersion = 0;
			int entryCount = 0;
			int certEntryCount = 0;
			try {
				tag = (String) ois.readObject(); // recover the integrity tag

				magic = ois.readInt(); // recover the magic number
				recordVersion = ois.readInt(); // recover the record version
				entryCount = ois.readInt(); // recover how many entries are
											// written by owner and alias
				certEntryCount = ois.readInt(); // recover how many entries are
												// written with their
												// certificates
			} catch (Exception e) {
				IOException ioe = new IOException(strings[39] + e.getMessage(), e);
				if (debug != null) {
					debug.exception(16384L, sourceClass, strings[37], e);
					debug.exception(16384L, sourceClass, strings[37], ioe);
					debug.exit(16384L, sourceClass, strings[37]);
				}
				throw ioe;
			}
			int numberOfCerts = entryCount + certEntryCount;

			if (MAGIC_NUMBER != magic
					|| RECORD_VERSION != recordVersion || !tag
					.equals(expectedTag)) {

				IOException ioe = new IOException(strings[42]);
				if (debug != null) {
					debug.exception(16384L, sourceClass, strings[37], ioe);
					debug.exit(16384L, sourceClass, strings[37]);
				}
				throw ioe;
			}

			// buffer the records we send to the RACF layer
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// keep around a list of all the certificates
			// we have written
			Vector writtenCerts = new Vector();

			// keep around a list of all the certificates in any certificate
			// chains
			// we have written
			Vector chainCerts = new Vector();

			for (int i = 0; i < numberOfCerts; i++) {

				if (debug != null) {
					debug.text(16384L, sourceClass, strings[37],
							strings[44] + i + "");
				}

				Object o = null;
				try {
					o = ois.readObject();
				} catch (Exception e) {
					IOException ioe = new IOException(strings[40] + e.getMessage(), e);
					if (debug != null) {
						debug.exception(16384L, sourceClass, strings[37], e);
						debug.exception(16384L, sourceClass, strings[37], ioe);
						debug.exit(16384L, sourceClass, strings[37]);
					}
					throw ioe;
				}

				if (i < entryCount) {
					writeEntry(o, dos);
				} else {
					writeCertEntry(o, dos, writtenCerts, chainCerts);
				}

			} // end for( numberOfCerts)

			if (null != password && 0 != numberOfCerts) {
				byte[] digest = md.digest();
				byte[] data = new byte[digest.length];
				ois.readFully(data);
					for (int j = 0; j < digest.length; j++) {
						if (digest[j] != data[j]) {
							IOException ioe = new IOException(strings[46]);
							if (debug != null) {
								debug.exception(16384L, sourceClass, strings[37], ioe);
								debug.exit(16384L, sourceClass, strings[37]);
							}
							throw ioe;
						} // end if

					} // end for
			}

			buffer.reset(); // ensure memory from a prior state is purged

			// because we are incrementing the list of written certs as we go
			// there is no chance that we will write any certificates twice
			int totalWrittenToDB = certEntryCount
					+ writeNewCertificates(dos, writtenCerts, chainCerts);
			writeRacfRecords(bos, entryCount, totalWrittenToDB); // write out
			// the database records

			if (debug != null) {
				debug.exit(16384L, sourceClass, strings[37]);
			}
			return;

		} // end try
		catch (NoSuchAlgorithmException nsae) {
			IOException ioe = new IOException(strings[38]
					+ nsae.getMessage(), nsae);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[37], nsae);
				debug.exception(16384L, sourceClass, strings[37], ioe);
				debug.exit(16384L, sourceClass, strings[37]);
			}
			throw ioe;
		}
			
	} // flush()

	/*
	 * Writes a record holding only the owner and alias of the supplied
	 * KeyStore entry.
	 */
	private void writeEntry(Object ref, DataOutputStream dos)
			throws IOException {

		if (debug != null) {
			Object[] objArr = { ref, dos };
			debug.entry(16384L, sourceClass, strings[6], objArr);
		}

		String entryOwner = null;
		String entryAlias = null;
		if (ref instanceof TrustedCertEntryRACF) {
			TrustedCertEntryRACF refTrustedCert = (TrustedCertEntryRACF) ref;
			entryOwner = refTrustedCert.certOwner;
			entryAlias = refTrustedCert.alias;

		} // instanceof TrustedCertEntryRACF
		else if (ref instanceof PrivateKeyEntryRACF) {
			PrivateKeyEntryRACF keyEntry = (PrivateKeyEntryRACF) ref;
			entryOwner = keyEntry.certOwner;
			entryAlias = keyEntry.alias;

		} // instanceof PrivateKeyEntryRACF
		else {
			IOException ioe = new IOException(strings[5]);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[6], ioe);
				debug.exit(16384L, sourceClass, strings[6]);
			}
			throw ioe;
		}

		writeRecord(dos, 0, entryOwner, entryAlias, null, null);

		if (debug != null) {
			debug.exit(16384L, sourceClass, strings[6]);
		}

		return;
	} // writeEntry( Object)

	/*
	 * Converts the Java notion of a KeyStore entry to a record holding its
	 * encoded certificate and, for private key entries, the decrypted key.
	 */
	private void writeCertEntry(Object ref, DataOutputStream dos,
			Vector alreadyWritten, Vector chainCerts) throws IOException {

		if (debug != null) {
			Object[] objArr = { ref, dos, alreadyWritten, chainCerts };
			debug.entry(16384L, sourceClass, strings[8], objArr);
		}

		int type = 0;
		String alias = null;
		Certificate cert = null;
		Certificate[] chain = null;
		int chainLength = 1;
		byte[] key = null;
		byte[] certificate = null;

		if (ref instanceof TrustedCertEntryRACF) { // this is a trusted
													// certificate
			TrustedCertEntryRACF tcer = (TrustedCertEntryRACF) ref;
			cert = tcer.cert;
			type = 2;
			alias = tcer.alias;

		} // instanceof TrustedCertEntryRACF
		else if (ref instanceof PrivateKeyEntryRACF) { // this is a private key
														// and a certificate
													// chain
			PrivateKeyEntryRACF keyEntry = (PrivateKeyEntryRACF) ref;
			type = 8;
			alias = keyEntry.alias;

			chainLength = keyEntry.chain.length;
			cert = keyEntry.chain[0]; // store the subject certificate first
			chain = keyEntry.chain;
			byte[] pkcs8 = keyEntry.protectedKey;
			key = decryptPrivateKey(pkcs8);
			// the key is written out unprotected
		} // instanceof PrivateKeyEntryRACF
		else {
			IOException ioe = new IOException(strings[5]);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[8], ioe);
				debug.exit(16384L, sourceClass, strings[8]);
			}
			throw ioe;
		}

		try {
			certificate = cert.getEncoded();
		} catch (CertificateEncodingException cee) {
			IOException ioe = new IOException(strings[9] + cee.getMessage(), cee);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[8], cee);
				debug.exception(16384L, sourceClass, strings[8], ioe);
				debug.exit(16384L, sourceClass, strings[8]);
			}
			throw ioe;
		}

		alreadyWritten.add(cert);

		for (int i = 1; i < chainLength; i++) // skip the zeroth certificate in
												// the chain since we've already
												// done it
		{
			chainCerts.add(chain[i]);

		} // end for( chainLength)

		writeRecord(dos, type, null, alias, certificate, key);

		if (debug != null) {
			debug.exit(16384L, sourceClass, strings[7]);
		}

		return;
	} // writeCertEntry( Object, DataOutputStream, Vector, Vector)

	/*
	 * Decrypts a key with this stream's password. Keys protected by this
	 * format must be decrypted before they can be used.
	 */
	private byte[] decryptPrivateKey(byte[] pkcs8) throws IOException {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[2], pkcs8);
		}

		Key key = null;
		EncryptedPrivateKeyInfo ekpi = null;
		KeyProtector kp = new KeyProtector(password); // key is protected by the
														// key store password

		try {
			ekpi = new EncryptedPrivateKeyInfo(pkcs8);
			key = kp.unprotect(ekpi);
		} catch (UnrecoverableKeyException uke) {
			IOException ioe = new IOException(strings[1]
					+ uke.getMessage(), uke);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[2], uke);
				debug.exception(16384L, sourceClass, strings[2], ioe);
				debug.exit(16384L, sourceClass, strings[2]);
			}
			throw ioe;
		} catch (NoSuchAlgorithmException nsae) {
			IOException ioe = new IOException(strings[0]
					+ nsae.getMessage(), nsae);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[2], nsae);
				debug.exception(16384L, sourceClass, strings[2], ioe);
				debug.exit(16384L, sourceClass, strings[2]);
			}
			throw ioe;
		}

		byte[] unprotectedKey = key.getEncoded(); // fetch the unprotected
													// bytes

		if (debug != null) {
			debug.exit(16384L, sourceClass, strings[2]);
		}

		return unprotectedKey;
	} // decryptPrivateKey( byte[])

	/*
	 * Takes a list of authenticated certificate chains and their sub-elements
	 * are written. If we have written a certificate once before then we will
	 * not rewrite it.
	 */
	private int writeNewCertificates(DataOutputStream dos, Vector alreadyWritten,
			Vector chainCerts) throws IOException {
		if (debug != null) {
			Object[] objArr = { dos, alreadyWritten, chainCerts };
			debug.entry(16384L, sourceClass, strings[29], objArr);
		}

		int newWrites = 0;

		for (int i = 0; i < chainCerts.size(); i++) {

			if (!alreadyWritten.contains(chainCerts.elementAt(i))) {
				newWrites++;
				alreadyWritten.add(chainCerts.elementAt(i));
				byte[] encoded = null;

				try {
					encoded = ((Certificate) chainCerts.elementAt(i))
							.getEncoded();
				} catch (CertificateEncodingException cee) {
					IOException ioe = new IOException(strings[9] + cee.getMessage(), cee);
					if (debug != null) {
						debug.exception(16384L, sourceClass, strings[29], cee);
						debug.exception(16384L, sourceClass, strings[29], ioe);
						debug.exit(16384L, sourceClass, strings[29]);
					}
					throw ioe;
				}

				writeRecord(dos, 2, null, null, encoded, null);

			} // end if

		} // end for

		if (debug != null) {
			debug.exit(16384L, sourceClass, strings[29], newWrites);
		}

		return newWrites;
	} // writeNewCertificates( DataOutputStream, Vector, Vector)

	/*
	 * Write a record to the output stream. Embed length indicators into the
	 * stream so we know exactly how much data to expect
	 */
	private void writeRecord(DataOutputStream dos, int entryType, String owner,
			String alias, byte[] certificate, byte[] key) throws IOException {

		if (debug != null) {
			Object[] objArr = { dos, new Integer(entryType), owner, alias,
					certificate, (null == key) ? null : "********" };
			debug.entry(16384L, sourceClass, strings[26], objArr);
		}

		int ownerBytes = (null == owner) ? 0 : owner.length();
		int aliasBytes = (null == alias) ? 0 : alias.length();
		int certificateBytes = (null == certificate) ? 0
				: certificate.length;
		int keyBytes = (null == key) ? 0 : key.length;

		if (debug != null) {
			debug.text(16384L, sourceClass, strings[26],
					strings[22] + alias + strings[21] + entryType
							+ strings[20] + owner + strings[28]
							+ ownerBytes + strings[27] + aliasBytes
							+ strings[23] + certificateBytes + strings[24]
							+ keyBytes + "");
		}

		dos.writeInt(entryType);
		dos.writeInt(ownerBytes);
		dos.writeInt(aliasBytes);
		dos.writeInt(certificateBytes);
		dos.writeInt(keyBytes);

		if (ownerBytes > 0) {
			try {
				dos.write(owner.getBytes(charsetName), 0, owner.length());
			} catch (UnsupportedEncodingException uee) {
				IOException ioe = new IOException(strings[25]
						+ owner + strings[19] + uee.getMessage());
				if (debug != null) {
					debug.exception(16384L, sourceClass, strings[26], uee);
					debug.exception(16384L, sourceClass, strings[26], ioe);
					debug.exit(16384L, sourceClass, strings[26]);
				}
				throw ioe;
			}
		} // end if

		if (aliasBytes > 0) {
			try {
				dos.write(alias.getBytes(charsetName), 0, alias.length());
			} catch (UnsupportedEncodingException uee) {
				IOException ioe = new IOException(strings[18]
						+ alias + strings[19] + uee.getMessage());
				if (debug != null) {
					debug.exception(16384L, sourceClass, strings[26], uee);
					debug.exception(16384L, sourceClass, strings[26], ioe);
					debug.exit(16384L, sourceClass, strings[26]);
				}
				throw ioe;
			}
		} // end if

		if (certificateBytes > 0) {
			dos.write(certificate, 0, certificate.length);

		} // end if

		if (keyBytes > 0) {
			dos.write(key, 0, keyBytes);

		} // end if

		if (debug != null) {
			debug.exit(16384L, sourceClass, strings[26]);
		}

		return;
	} // writeRecord( DataOutputStream, int, String, String, byte[], byte[])

	/*
	 * Passes the records collected in memory to the RACF layer in a single
	 * call.
	 */
	private void writeRacfRecords(ByteArrayOutputStream bos, int entriesToWrite,
			int certsToWrite) throws IOException {
		if (debug != null) {
			Object[] objArr = { bos, new Integer(entriesToWrite),
					new Integer(certsToWrite)

			};
			debug.entry(16384L, sourceClass, strings[16], objArr);
		}

		RACFResults rr = new RACFResults();
		RACF racf = new RACF();

		if (null != debug) {
			racf.setDebug(true);
		}

		try {
			racf.putRecords(rr, ownerBytes, aliasBytes, entriesToWrite,
					certsToWrite, bos.toByteArray());
		} catch (Exception e) {
			IOException ioe = new IOException(strings[15] + e.getMessage(), e);
			if (debug != null) {
				debug.exception(16384L, sourceClass, strings[16], e);
				debug.exception(16384L, sourceClass, strings[16], ioe);
				debug.exit(16384L, sourceClass, strings[16]);
			}
			throw ioe;
		}

		rr.checkResults();

		if (debug != null) {
			debug.exit(16384L, sourceClass, strings[16]);
		}

		return;
	} // writeRacfRecords( ByteArrayOutputStream, int, int)

	/*
	 * This method is used to take a character array and return an initialized
	 * digest that will be used for a particular password.
	 * 
	 */
	private MessageDigest createDigest(char[] password)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[10], password);
		}

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(strings[12],
					strings[11]);
		} catch (NoSuchProviderException nspe) {
			digest = MessageDigest.getInstance(strings[12]); // fall back to
																// any provider
		}

		byte[] passwordBytes = new byte[password.length * 2]; // two bytes per
															// password
															// character
		int j = 0;
		for (int i = 0; i < password.length; i++) {
			// add the chars
			passwordBytes[j++] = (byte) (password[i] >> 8);
			passwordBytes[j++] = (byte) (password[i]);
		}

		digest.update(passwordBytes); // load in the characters we use to prime the
									// digest
		
		for (int i = 0; i < passwordBytes.length; i++) {
			passwordBytes[i] = 0; // zero out the password bytes we used
		}
		
		digest.update(strings[13].getBytes(strings[14]));

		if (debug != null) {
			debug.exit(16384L, sourceClass, strings[10], digest);
		}

		return digest;
	} // createDigest( char[])


	private static char[] scramble(String value) {
		char[] ch = value.toCharArray();
		if ((ch.length) < 2) {
			ch[0] ^= 0x16; //Perturb the single character array
		}
		return ch;
	}

	/**
	 * Decodes a constant string by XORing each character with a repeating
	 * five-value key.
	 */
	private static String unscramble(char[] ch) {
		int length = ch.length;
		for (int i=0; i<(length = length); ++i) {
			switch (i % 5) {
			case 0:
				ch[i] ^= 0x5F;
				continue;
			case 1:
				ch[i] ^= 0x45;
				continue;
			case 2:
				ch[i] ^= 0x6;
				continue;
			case 3:
				ch[i] ^= 0x8;
				continue;
			default:
				ch[i] ^= 0x16;
			}
		}
		return new String(ch).intern();
	}

} // RACFOutputStream
