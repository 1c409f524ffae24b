package game.core.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Saved data in the record store: one record per store name. openRead loads the record for
 * reading, openWrite starts a new one, readX / writeX go through it in order, and close ends
 * either (after writes it stores the record, replacing the old one). Errors are logged, never
 * thrown; a read past the end gives 0.
 */
public class SaveData {
    /**
     * Only one read or write at a time: all state is static, and every open starts with reset().
     */
    private static DataInputStream in;

    private static String writeName;

    private static ByteArrayOutputStream buffer;

    private static DataOutputStream out;

    /** Opens store name for reading. False (and nothing open) if it does not exist or is empty. */
    public static boolean openRead(String name) {
        // Whatever was open is dropped; an unfinished write is discarded, not stored.
        reset();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            byte[] data = null;
            // Only the first enumerated record is read.
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                data = e.nextRecord();
            }
            // The data is already copied into memory, so reads work after the store is closed in
            // finally.
            e.destroy();
            if (data == null) {
                return false;
            }
            in = new DataInputStream(new ByteArrayInputStream(data));
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (RecordStoreException e) {
            System.out.println("SaveData.openRead:" + e.toString());
            return false;
        } finally {
            closeStore(rs);
        }
    }

    /** Starts a new record for store name; size is the expected number of bytes. */
    public static void openWrite(String name, int size) {
        reset();
        writeName = name;
        // size is only the starting capacity; more bytes still fit.
        buffer = new ByteArrayOutputStream(size);
        out = new DataOutputStream(buffer);
    }

    public static byte readByte() {
        try {
            // With no open read every value is 0, the same as reading past the end, so a missing
            // save reads as zeros.
            return in == null ? 0 : in.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public static short readShort() {
        try {
            return in == null ? 0 : in.readShort();
        } catch (IOException e) {
            return 0;
        }
    }

    public static int readInt() {
        try {
            return in == null ? 0 : in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * DataOutputStream keeps the low 8 bits of v (writeShort the low 16). Without openWrite
     * nothing is written.
     */
    public static void writeByte(int v) {
        try {
            if (out != null) {
                out.writeByte(v);
            }
        } catch (IOException e) {
        }
    }

    public static void writeShort(int v) {
        try {
            if (out != null) {
                out.writeShort(v);
            }
        } catch (IOException e) {
        }
    }

    public static void writeInt(int v) {
        try {
            if (out != null) {
                out.writeInt(v);
            }
        } catch (IOException e) {
        }
    }

    /** Ends the read or write; after writes the record is stored, replacing the old one. */
    public static void close() {
        if (out != null) {
            RecordStore rs = null;
            try {
                byte[] data = buffer.toByteArray();
                // The store is created if it does not exist yet.
                rs = RecordStore.openRecordStore(writeName, true);
                RecordEnumeration e = rs.enumerateRecords(null, null, false);
                if (e.hasNextElement()) {
                    // The first existing record is overwritten in place, so repeated saves leave
                    // one record.
                    rs.setRecord(e.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
                e.destroy();
            } catch (RecordStoreException e) {
                System.out.println("SaveData.close:" + e.toString());
            } finally {
                closeStore(rs);
            }
        }
        // Also runs after a read, so later reads give 0 until openRead is called again.
        reset();
    }

    private static void reset() {
        in = null;
        out = null;
        buffer = null;
        writeName = null;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
