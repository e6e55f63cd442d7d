/*
 * Adapts an ExoPlayer DataSource to the InputStream interface so stream-based parsers can read
 * from it, counting every byte delivered so callers can ask how far reading has got. The optional
 * length is only stored and handed back.
 */
package com.branovex.sdk.downloader;

import java.io.IOException;
import java.io.InputStream;

class DataSourceInputStream extends InputStream {

    private final com.google.android.exoplayer2.upstream.DataSource dataSource;
    private final long length;

    /**
     * Lazily created one-byte scratch array reused by every single-byte read.
     */
    private byte[] buffer;
    private long bytesRead = 0;

    DataSourceInputStream(com.google.android.exoplayer2.upstream.DataSource dataSource) {
        this(dataSource, -1);
    }

    DataSourceInputStream(com.google.android.exoplayer2.upstream.DataSource dataSource, long length) {
        this.dataSource = dataSource;
        this.length = length;
    }

    @Override
    public int read() throws IOException {
        if (buffer == null) {
            buffer = new byte[1];
        }
        int read = dataSource.read(buffer, 0, 1);
        // Any non-positive count from the source is reported as end of stream, and bytesRead is
        // left unchanged.
        if (read <= 0) {
            return -1;
        }
        bytesRead++;
        return 0xFF & buffer[0];
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = dataSource.read(buffer, offset, length);
        if (read <= 0) {
            return -1;
        }
        bytesRead += read;
        return read;
    }

    @Override
    public void close() throws IOException {
        dataSource.close();
        super.close();
    }

    public long getPosition() {
        return bytesRead;
    }

    public long getLength() {
        return length;
    }
}
