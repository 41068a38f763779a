package com.ibm.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the bridge to the host's keyring service (a native interface
 * that exists only where that service runs). It keeps each key ring in the
 * file DIR/OWNER/RING, DIR being named by the system property
 * com.ibm.crypto.provider.RACF.dir, as a sequence of the records
 * RACFOutputStream writes: int type, int owner length, int label length,
 * int certificate length, int key length, then those bytes. A ring holds
 * type 2 records (a certificate) and type 8 records (a certificate with its
 * PKCS#8 private key); putRecords also takes type 0 records, which remove
 * the record of a label. Names are ISO-8859-1; certificates that come
 * without a label get one made from their encoding. No results are reported
 * into RACFResults, which then stands for success.
 */
public class RACF {

    private static final String DIR_PROPERTY = "com.ibm.crypto.provider.RACF.dir";
    private static final int REMOVE = 0;
    private static final int KEY = 8;
    private static final int SOFTWARE_KEY = 1;

    private final Hashtable<String, RACFObject> records = new Hashtable<>();
    private boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Lists the records of a ring into the hashtable, by label, and returns 0.
     * The stand-in lists every record, whatever the selector.
     */
    public int getRecords(String owner, String selector, String ring) throws IOException {
        Path file = ringFile(owner, ring);
        if (!Files.exists(file)) {
            throw new IOException("No key ring " + owner + "/" + ring);
        }
        records.clear();
        for (Record record : read(file)) {
            boolean hasKey = record.type == KEY;
            records.put(record.alias, new RACFObject(record.cert, record.type, hasKey ? SOFTWARE_KEY : 0,
                    hasKey ? record.key.length : 0, hasKey ? record.key : null, record.owner));
        }
        trace("listed " + records.size() + " records of " + file);
        return 0;
    }

    public Hashtable getRACFHashtable() {
        return records;
    }

    /**
     * Applies removeCount removal records, then recordCount certificate or
     * key records, to the ring of the owner, which is made if it is new.
     */
    public void putRecords(RACFResults results, byte[] owner, byte[] ring, int removeCount,
            int recordCount, byte[] data) throws IOException {
        String ownerName = new String(owner, StandardCharsets.ISO_8859_1);
        Path file = ringFile(ownerName, new String(ring, StandardCharsets.ISO_8859_1));
        List<Record> kept = Files.exists(file) ? read(file) : new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        for (int i = 0; i < removeCount + recordCount; i++) {
            Record record = Record.read(in);
            if (record.type == REMOVE) {
                kept.removeIf(old -> old.alias.equals(record.alias));
            } else if (record.alias == null) {
                record.alias = String.format("CERT%08X", Arrays.hashCode(record.cert));
                if (kept.stream().noneMatch(old -> Arrays.equals(old.cert, record.cert))) {
                    record.owner = ownerName;
                    kept.add(record);
                }
            } else {
                kept.removeIf(old -> old.alias.equals(record.alias));
                record.owner = ownerName;
                kept.add(record);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Record record : kept) {
            record.write(out);
        }
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
        trace("wrote " + kept.size() + " records to " + file);
    }

    private static Path ringFile(String owner, String ring) throws IOException {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null) {
            throw new IOException("The system property " + DIR_PROPERTY + " names no directory");
        }
        return Paths.get(dir, owner, ring);
    }

    private static List<Record> read(Path file) throws IOException {
        byte[] data = Files.readAllBytes(file);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        List<Record> list = new ArrayList<>();
        while (in.available() > 0) {
            list.add(Record.read(in));
        }
        return list;
    }

    private void trace(String text) {
        if (debug) {
            System.err.println("RACF stand-in: " + text);
        }
    }

    /** One record: type, owner, label, certificate, key (absent parts null). */
    private static final class Record {
        int type;
        String owner;
        String alias;
        byte[] cert;
        byte[] key;

        static Record read(DataInputStream in) throws IOException {
            Record record = new Record();
            record.type = in.readInt();
            int[] lengths = {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
            byte[][] parts = new byte[4][];
            for (int i = 0; i < 4; i++) {
                if (lengths[i] > 0) {
                    parts[i] = new byte[lengths[i]];
                    in.readFully(parts[i]);
                }
            }
            record.owner = (parts[0] == null) ? null : new String(parts[0], StandardCharsets.ISO_8859_1);
            record.alias = (parts[1] == null) ? null : new String(parts[1], StandardCharsets.ISO_8859_1);
            record.cert = parts[2];
            record.key = parts[3];
            return record;
        }

        void write(DataOutputStream out) throws IOException {
            byte[][] parts = {
                (owner == null) ? null : owner.getBytes(StandardCharsets.ISO_8859_1),
                alias.getBytes(StandardCharsets.ISO_8859_1), cert, key
            };
            out.writeInt(type);
            for (byte[] part : parts) {
                out.writeInt((part == null) ? 0 : part.length);
            }
            for (byte[] part : parts) {
                if (part != null) {
                    out.write(part);
                }
            }
        }
    }
}
