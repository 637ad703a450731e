/*
 * Keeps one int flag stored in an RMS record store. readRecord loads it into sentFlag when the
 * class is initialised, and storeFlag writes a new value back through writeRecord. setSentFlag
 * changes only the in-memory copy and storeFlag changes only the record, so a caller that wants
 * both updated calls both. sendFeeAsync hands the amount and listener to a FeeSendTask on a new
 * thread. The record methods are synchronized on the class, so a read and a write never
 * interleave.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class FeeSentStore {

    public static int STATE_IDLE = 0;
    public static int STATE_SENT = 1;
    public static int STATE_FAILED = 2;

    private static int sentFlag;
    /**
     * A second int with its own getter and setter. It is never written to the record store and
     * starts at 0.
     */
    private static int cachedValue = 0;

    static {
        sentFlag = readRecord();
    }

    public static int getCached() {
        return cachedValue;
    }

    public static void sendFeeAsync(int amount, StatusListener listener) {
        (new Thread(new FeeSendTask(amount, listener))).start();
    }

    /**
     * Encodes the value as four big-endian bytes with DataOutputStream and keeps it in record 1.
     * The first write adds the record and later writes overwrite it. The store is created if
     * absent. Any exception is printed and swallowed, so the caller gets no signal that a write
     * failed.
     */
    private static synchronized void writeRecord(int value) {
        RecordStore store = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;

        try {
            store = RecordStore.openRecordStore("TWOF_FEE_SENT", true);
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeInt(value);

            byte[] data = bos.toByteArray();

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 0 when the store has no records or when opening or decoding throws, so a missing or
     * unreadable record looks the same as a stored 0.
     */
    private static synchronized int readRecord() {
        RecordStore store = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;

        try {
            store = RecordStore.openRecordStore("TWOF_FEE_SENT", true);
            if (store.getNumRecords() <= 0) {
                return 0;
            }

            byte[] data = store.getRecord(1);
            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);

            return dis.readInt();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ============ Getters / Setters ============

    static void setCached(int value) {
        cachedValue = value;
    }

    static int getSentFlag() {
        return sentFlag;
    }

    static void storeFlag(int value) {
        writeRecord(value);
    }

    static void setSentFlag(int value) {
        sentFlag = value;
    }
}
