// Stand-in for MIDP javax.microedition.rms.RecordStore: one file per store in the folder named by rms.dir.
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordStore {
    private final File file;
    private final List<byte[]> records = new ArrayList<>(); // record id n is at index n - 1

    private RecordStore(File file) {
        this.file = file;
    }

    public static RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
        File dir = new File(System.getProperty("rms.dir", System.getProperty("user.home") + "/.midp-rms"));
        RecordStore store = new RecordStore(new File(dir, name + ".rms"));
        if (store.file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
                for (int n = in.readInt(); n > 0; n--) {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    store.records.add(data);
                }
            } catch (IOException ex) {
                throw new RecordStoreException(store.file + ": " + ex);
            }
        } else if (createIfNecessary) {
            store.save();
        } else {
            throw new RecordStoreNotFoundException(name);
        }
        return store;
    }

    public int getNumRecords() throws RecordStoreException {
        return records.size();
    }

    /** Ids start at 1. */
    public byte[] getRecord(int recordId) throws RecordStoreException {
        // A bad id throws IndexOutOfBoundsException from the list, not MIDP's
        // InvalidRecordIDException, and an empty record gives an empty array where MIDP gives
        // null.
        return records.get(recordId - 1).clone();
    }

    public int addRecord(byte[] data, int off, int len) throws RecordStoreException {
        records.add(Arrays.copyOfRange(data, off, off + len));
        save();
        return records.size();
    }

    public void setRecord(int recordId, byte[] data, int off, int len) throws RecordStoreException {
        records.set(recordId - 1, Arrays.copyOfRange(data, off, off + len));
        save();
    }

    /**
     * Does nothing, so the store stays usable after closing, unlike MIDP; each write is already
     * saved.
     */
    public void closeRecordStore() throws RecordStoreException {
    }

    /** File format: int count, then for each record an int length and its bytes. */
    private void save() throws RecordStoreException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(records.size());
            for (byte[] r : records) {
                out.writeInt(r.length);
                out.write(r);
            }
        } catch (IOException ex) {
            throw new RecordStoreException(file + ": " + ex);
        }
    }
}
