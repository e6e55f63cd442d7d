/*
 * Serves one entry of a zip archive to ExoPlayer as a data source; the archive path comes from the
 * URI path and the entry name from its fragment. open finds the entry, skips to the requested
 * position and works out how many bytes remain. read hands out at most that many and counts them
 * down. close releases the stream and archive, and ends the transfer only if open got as far as
 * starting it.
 */
package com.branovex.android.io;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads one entry of a local zip archive: zip:///path/to/archive.zip#entry/name.
 */
public class ZipDataSource extends BaseDataSource {

    private Uri uri;
    private ZipFile zipFile;
    private InputStream inputStream;
    private long bytesRemaining;
    private boolean opened;

    public ZipDataSource() {
        // false marks this as a non-network source for transfer listeners.
        super(false);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        String entryName = uri.getFragment();
        zipFile = new ZipFile(uri.getPath());
        // A URI with no fragment has no entry name and fails like a missing entry.
        ZipEntry entry = entryName == null ? null : zipFile.getEntry(entryName);
        if (entry == null) {
            throw new IOException("No entry " + entryName + " in " + uri.getPath());
        }
        inputStream = zipFile.getInputStream(entry);
        long skipped = inputStream.skip(dataSpec.position);
        // A short skip is treated as the end of the data.
        if (skipped < dataSpec.position) {
            throw new java.io.EOFException();
        }
        long size = entry.getSize();
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = dataSpec.length;
        } else {
            // With no requested length, the remainder comes from the entry size: size 1000 at
            // position 200 leaves 800. An unknown size (-1) leaves the length unset, so read
            // passes data through until the stream ends.
            bytesRemaining = size < 0 ? C.LENGTH_UNSET : size - dataSpec.position;
        }
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        // The cast stays within int range because the minimum never exceeds readLength.
        int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(bytesRemaining, readLength);
        int read = inputStream.read(buffer, offset, toRead);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (zipFile != null) {
                zipFile.close();
            }
        } finally {
            inputStream = null;
            zipFile = null;
            // If open threw before transferStarted, opened is still false, so transferEnded is
            // skipped while the archive is still closed.
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
