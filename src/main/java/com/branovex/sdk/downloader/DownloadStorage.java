/*
 * Keeps DownloadInfo objects in step with files in one directory: storage.dat holds the list of
 * known download ids and <id>.dat holds each download's ManifestData as protobuf bytes. A
 * ConcurrentHashMap caches DownloadInfo objects; lookups try it first and otherwise read and
 * convert the manifest, caching the result. The id list is loaded lazily once, changed in memory
 * and written back when a save path runs. A fair read-write lock orders reads and writes of the
 * list and files; a writer may also take the read lock but a reader cannot upgrade.
 */
package com.branovex.sdk.downloader;

import android.util.Log;

import com.branovex.util.IoUtils;
import com.google.protobuf.nano.MessageNano;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class is a bridge between datastorage and Download instances
 */
class DownloadStorage {

    /**
     * Fair read-write lock around the storage index and the manifest files. The in-memory map is a
     * concurrent map used next to it.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();
    private final File directory;
    private final Map<String, DownloadInfo> downloads;

    /**
     * Cached id list from storage.dat, null until getStorage first loads it; volatile so a list
     * set by one thread is seen by others.
     */
    private volatile DownloadProtos.StringList storageMeta;

    DownloadStorage(File directory) {
        this.directory = directory;

        downloads = new ConcurrentHashMap<>();
    }

    /**
     * Caches the download, then writes its manifest, adds its id to the list and writes
     * storage.dat; a null download throws before anything changes.
     */
    void persist(DownloadInfo download) throws IOException {
        if (download == null) {
            throw new NullPointerException("NULL download can not be persisted");
        }
        downloads.put(download.getId(), download);

        saveDownload(download, true, true);
    }

    DownloadInfo getDownload(String id) throws IOException {
        boolean locked = false;
        try {
            DownloadInfo download = downloads.get(id);
            // A cache hit returns without locking; only a miss reads the manifest under the read
            // lock.
            if (download != null) {
                return download;
            }

            locked = true;
            readLock.lock();
            final DownloadProtos.ManifestData dump = readMeta(id);

            // Only a non-null result is cached, so a download that is not found is looked up on
            // disk again next time.
            download = DownloadMapper.toDownloadInfo(dump);
            if (download != null) {
                downloads.put(id, download);
            }

            return download;
        } finally {
            if (locked) {
                readLock.unlock();
            }
        }
    }

    boolean deleteDownload(String id) throws IOException {
        writeLock.lock();

        boolean deleted = false;
        try {
            // The cache entry is dropped even when no file exists or deleting it fails.
            downloads.remove(id);

            final File file = getDownloadFile(id);

            if (file.exists()) {
                deleted = file.delete();
            }

            // The id stays in storage.dat unless the manifest file was actually deleted; a missing
            // file returns false.
            if (deleted) {
                getStorage().values = removeId(getStorage().values, id);
                saveStorage();
            }

        } finally {
            writeLock.unlock();
        }
        return deleted;
    }

    DownloadInfo findByState(int state) throws IOException {
        readLock.lock();
        try {
            String[] values = getStorage().values;
            // Ids are checked in list order and the first match wins; a cached object's state
            // takes precedence over its file.
            for (String value : values) {

                DownloadInfo inMem = downloads.get(value);
                if (inMem != null) {
                    if (inMem.getState() == state) {
                        return inMem;
                    }
                } else {

                    final DownloadProtos.ManifestData inData = readMeta(value);
                    // Downloads read from disk are cached only when their state matches.
                    if (inData != null && inData.state == state) {

                        DownloadInfo download = DownloadMapper.toDownloadInfo(inData);
                        if (download != null) {
                            downloads.put(value, download);
                        }
                        return download;
                    }
                }

            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    void addProgress(String id, boolean persist, int progress) throws IOException {
        boolean locked = false;
        try {
            final DownloadInfo download = getDownload(id);
            if (download != null) {
                // The byte count changes in memory every time, but the file is written only when
                // persist is true.
                download.setDownloadedBytes(download.getDownloadedBytes() + progress);

                if (persist) {
                    // getDownload has already released its read lock here; taking the write lock
                    // while still holding the read lock would block forever.
                    locked = true;
                    writeLock.lock();
                    saveDownload(download, false, true);
                }
            }
        } finally {
            if (locked) {
                writeLock.unlock();
            }
        }
    }

    List<DownloadInfo> getAllDownloads() throws IOException {
        List<DownloadInfo> downloads = new ArrayList<>();
        // Reads the id list without locking; ids with no readable manifest are left out of the
        // result.
        final String[] values = getStorage().values;
        for (String value : values) {

            DownloadInfo download = getDownload(value);
            if (download != null) {
                downloads.add(download);
            }
        }
        return downloads;
    }

    void markChunkDone(String id, int index) throws IOException {

        writeLock.lock();
        try {
            final DownloadInfo download = downloads.get(id);
            DownloadProtos.ManifestData inData = null;

            if (download != null) {
                // Negative or out-of-range indices are ignored, but the manifest is still
                // rewritten.
                if (index >= 0 && download.getSegments() != null && index < download.getSegments().length) {
                    download.getSegments()[index].completed = true;
                }

                inData = DownloadMapper.toManifestData(download);
            } else {
                inData = readMeta(id);
            }

            if (inData != null) {
                if (index >= 0 && index < inData.chunks.length) {
                    // On disk the chunk at the same index is marked by setting keyFrame.
                    inData.chunks[index].keyFrame = true;
                }

                // The write lock is already held, so saveDownloadMeta is told not to take it.
                saveDownloadMeta(inData, false, true);
            }

        } finally {
            writeLock.unlock();
        }
    }

    void setState(String id, int state) throws IOException {
        writeLock.lock();
        try {
            final DownloadInfo download = downloads.get(id);
            DownloadProtos.ManifestData inData = null;

            if (download != null) {
                download.setState(state);

                inData = DownloadMapper.toManifestData(download);
            } else {
                inData = readMeta(id);

                // An uncached download already in this state is not rewritten; a cached one always
                // is.
                if (inData != null && inData.state == state) {
                    return;
                }
            }

            if (inData != null) {
                inData.state = state;

                saveDownloadMeta(inData, false, true);
            }

        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Writes storage.dat first, then each cached download's manifest; downloads known only on disk
     * are not rewritten.
     */
    void saveAll() throws IOException {
        // Save storage
        saveStorage();

        // save Downloads
        for (DownloadInfo download : downloads.values()) {

            saveDownload(download, true, true);
        }
    }

    File getDownloadFile(String id) {
        // Example: id abc maps to abc.dat in the storage directory.
        return new File(directory, id + ".dat");
    }

    // -------------------------------------------------------------------------
    //                   private methods
    // -------------------------------------------------------------------------

    private void saveDownload(DownloadInfo download, boolean addToStorage, boolean persist) throws IOException {
        // With persist, the manifest and storage.dat are written; the write lock is taken inside
        // only when addToStorage is true, so callers passing false must already hold it.
        if (persist) {
            saveDownloadMeta(DownloadMapper.toManifestData(download), addToStorage, true);
            return;
        }

        // Without persist, the download is cached and its id added to the in-memory list, but no
        // file is written.
        if (addToStorage) {
            writeLock.lock();
        }
        downloads.put(download.getId(), download);
        try {
            getStorage().values = addId(getStorage().values, download.getId());
        } finally {
            if (addToStorage) {
                writeLock.unlock();
            }

        }
    }

    private void saveDownloadMeta(DownloadProtos.ManifestData meta, boolean addToStorage, boolean write) throws IOException {
        if (addToStorage) {
            writeLock.lock();
        }

        try {
            // The id is added before writing so the storage.dat written next already lists it;
            // addId leaves the list unchanged if the id is present.
            getStorage().values = addId(getStorage().values, meta.id);

            if (write) {
                writeStorage(meta, getDownloadFile(meta.id));
                saveStorage();
            }

        } finally {
            if (addToStorage) {
                writeLock.unlock();
            }
        }
    }

    private DownloadProtos.StringList getStorage() {
        // Double-checked loading: several threads may read the file, but the synchronized block
        // keeps only the first loaded list.
        if (storageMeta == null) {
            // Callers holding the write lock can still enter here, since a ReentrantReadWriteLock
            // writer may also take the read lock.
            readLock.lock();
            try {
                final DownloadProtos.StringList loaded = new DownloadProtos.StringList();
                final File file = new File(directory, "storage.dat");
                if (file.exists()) {
                    try {
                        final byte[] storageBytes = readFile(file);
                        MessageNano.mergeFrom(loaded, storageBytes);
                    } catch (IOException e) {
                        // A storage.dat that cannot be read is logged and the list starts empty
                        // instead of failing the call.
                        Log.e("ContentValues", "Error while loading storage meta-data: " + e.getMessage(), e);
                    }
                }
                synchronized (this) {
                    if (storageMeta == null) {
                        storageMeta = loaded;
                    }
                }
            } finally {
                readLock.unlock();
            }
        }

        return storageMeta;
    }

    private void saveStorage() throws IOException {
        final DownloadProtos.StringList storage = getStorage();
        final File file = new File(directory, "storage.dat");
        writeStorage(storage, file);
    }

    private byte[] readFile(File file) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        return IoUtils.readBytes(in);
    }

    private void writeStorage(MessageNano meta, File file) throws IOException {
        final byte[] bytes = MessageNano.toByteArray(meta);
        // FileOutputStream truncates the file, so each write replaces its whole content.
        OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
        try {
            output.write(bytes);
        } finally {
            IoUtils.closeQuietly(output);
        }
    }

    private DownloadProtos.ManifestData readMeta(String id) throws IOException {
        final File metaFile = getDownloadFile(id);
        if (metaFile.exists()) {
            final byte[] bytes = readFile(metaFile);
            // Missing or empty files give null instead of a parse error.
            if (!(bytes == null || bytes.length == 0)) {
                return DownloadProtos.ManifestData.parseFrom(bytes);
            }
        }
        return null;
    }


    /**
     * Returns the same array when value is absent, otherwise a copy one shorter. Example: removing
     * b from [a, b, c] copies a, then c into position 1, giving [a, c].
     */
    private static String[] removeId(String[] array, String value) {
        int index = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return array;
        }

        String[] newArray = new String[array.length - 1];
        System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(array, index + 1, newArray, index, array.length - index - 1);

        return newArray;
    }

    /**
     * Returns the same array when value is already present, so ids never repeat; otherwise a copy
     * with value appended at the end, keeping insertion order.
     */
    private static String[] addId(String[] array, String value) {

        int index = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            return array;
        }

        String[] newArray = new String[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);

        newArray[newArray.length - 1] = value;
        return newArray;
    }
}
