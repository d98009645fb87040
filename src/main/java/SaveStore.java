/*
 * Keeps one byte array per named RMS record store. save writes it as the store's first enumerated
 * record, creating the store if needed, and load reads that record back. delete removes every
 * record and then the store itself. Each method swallows exceptions and closes any store it
 * opened, so failure shows only as false or null.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SaveStore {
    public static boolean save(String name, byte[] data) {
        RecordStore rs = null;
        boolean success = false;

        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() >= 1) {
                int recordId = rs.enumerateRecords(null, null, false).nextRecordId();
                // The old record is replaced, so its size counts as free space. The first test
                // stops available + record size from overflowing int; when the sum would overflow,
                // the write goes ahead. With 100 bytes available, a 40-byte record and 150 bytes
                // of data, 140 < 150, so nothing is written and save returns false.
                if (Integer.MAX_VALUE - rs.getRecordSize(recordId) > rs.getSizeAvailable() &&
                    rs.getSizeAvailable() + rs.getRecordSize(recordId) < data.length) {
                    // No space available
                } else {
                    rs.setRecord(recordId, data, 0, data.length);
                    success = true;
                }
            } else if (rs.getSizeAvailable() >= data.length) {
                rs.addRecord(data, 0, data.length);
                success = true;
            } else {
                // No space available
            }
        } catch (Exception e) {
            // Ignore
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception _ex) {
                // Ignore
            }
        }

        return success;
    }

    public static byte[] load(String name) {
        RecordStore rs = null;
        byte[] data = null;

        try {
            rs = RecordStore.openRecordStore(name, false);
            // A missing store or an empty one throws here, and load returns null.
            data = rs.enumerateRecords(null, null, false).nextRecord();
        } catch (Exception e) {
            // Ignore
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception _ex) {
                // Ignore
            }
        }

        return data;
    }

    public static boolean delete(String name) {
        boolean success = false;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    rs.deleteRecord(re.nextRecordId());
                }
            }
        } catch (Throwable _ex) {
            // Ignore
        }

        // The store is closed before deleteRecordStore, which fails on a store that is still open.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable _ex) {
                // Ignore
            }
        }

        try {
            RecordStore.deleteRecordStore(name);
            // Success reflects only the store's removal, so a store that never existed gives
            // false.
            success = true;
        } catch (Throwable _ex) {
            // Ignore
        }

        return success;
    }
}
