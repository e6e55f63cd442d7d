/*
 * Wraps a native library handle and keeps a Java list of the ContentRecords loaded from it.
 * loadRecords rebuilds that list from the native record list, loadRecord and openRecord add single
 * records while reusing an existing entry with the same content path, and removeRecord or
 * dropRecord clean up and drop an entry. deleteRecord removes the record in the native library
 * only and leaves the Java list unchanged.
 */
package de.lorbevex.ekz.onleihe.reader.activation;

import android.util.Log;

import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

import java.util.ArrayList;
import java.util.List;

public class RecordLibrary {

    private long handle;
    private boolean loaded = false;

    private ArrayList<ContentRecord> records = new ArrayList<ContentRecord>();

    public RecordLibrary(long pHandle) {
        handle = pHandle;
        loaded = RMSDK_API.library_isLoaded(handle);
    }

    public List<ContentRecord> getRecords() {
        return records;
    }

    /**
     * Synchronized, unlike the other methods that change records; it returns null when the record
     * fails to load.
     */
    public synchronized ContentRecord openRecord(long pRecordHandle) {
        ContentRecord result = loadRecord(pRecordHandle);
        if (result == null) return null;

        result.checkContentError();
        return result;
    }

    public void dropRecord(long pRecordHandle) {
        removeRecord(pRecordHandle);
    }

    public void loadRecords() {

        records.clear();

        // The native list is released after the loop; records whose load fails are logged and left
        // out, so the list can be shorter than count.
        long recList = RMSDK_API.library_getRecordList(handle);
        int count = RMSDK_API.recordList_getLength(recList);
        for (int i = 0; i < count; i++) {
            long recHandle = RMSDK_API.recordList_getRecord(recList, i);

            ContentRecord record = new ContentRecord(recHandle, this);
            if (record.load())
                records.add(record);
            else
                Log.e("de.lorbevex.ekz.onleihe", "Record load failed: " + record.getContentUrl());
        }

        RMSDK_API.recordList_release(recList);

    }


     /**
      * When a record with an equal content path is already listed, that existing instance is
      * returned and the fresh one is dropped.
      */
     public ContentRecord loadRecord(long pRecHandle) {
        ContentRecord record = new ContentRecord(pRecHandle, this);
        if (!record.load()) {
            return null;
        }
        for (ContentRecord rec : records) {
            if (rec.getContentPath().equals(record.getContentPath())) return rec;
        }
        records.add(record);
        return record;
    }

    /**
     * Matches on record id against the given handle and runs cleanup before removal; an unknown
     * handle leaves the list unchanged.
     */
    public void removeRecord(long pRecHandle) {
        int idx = -1;
        for (int i = 0; i < records.size(); i++) {
            ContentRecord record = records.get(i);
            if (record.getRecordId() == pRecHandle) {
                idx = i;
                record.cleanup();

                break;
            }
        }
        if ((idx >= 0) && (idx < records.size()))
            records.remove(idx);
    }

    public Types.RET_CODE deleteRecord(long recHandle) {
        int result = RMSDK_API.library_removeRecord(handle, recHandle);
        // The native int is mapped to RET_CODE by ordinal.
        return Types.RET_CODE.values()[result];
    }

}
