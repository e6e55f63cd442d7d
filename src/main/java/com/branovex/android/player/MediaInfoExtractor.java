/*
 * Reads an MP4 stream from the given URL only until the fragmented MP4 extractor reports a track
 * format, then returns that format's DRM init data wrapped in a SessionPair. The class acts as its
 * own track output provider and track output: track() hands back this object, format() stores the
 * reported format in sampleFormat, and the sample callbacks discard sample content. parseManifest
 * clears sampleFormat, repeatedly calls read() until a format arrives or the input ends, and
 * closes the data source in a finally block.
 */
package com.branovex.android.player;

import android.net.Uri;

import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.drm.SessionPair;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.source.chunk.BundledChunkExtractor;
import com.google.android.exoplayer2.source.chunk.ChunkExtractor;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

/**
 * Helper class that reads an MP4 stream until the first sample format is known in order to
 * extract its DRM init data without the need to build a complete player here.
 */
class MediaInfoExtractor implements PlayerConfigurator.LoaderFactory, TrackOutput, ChunkExtractor.TrackOutputProvider {

    private Format sampleFormat;

    @Override
    public SessionPair parseManifest(String channelId, boolean isHsep, HttpRequestProperties httpRequestProperties) throws Exception {
        final DataSource dataSource = httpRequestProperties.createDataSource();
        // Parse the URL to an actual URI
        final DataSpec dataSpec = new DataSpec(Uri.parse(channelId), 0);

        final BundledChunkExtractor fragmentedMp4Extractor = new BundledChunkExtractor(new FragmentedMp4Extractor(),
                2, new Format.Builder().setContainerMimeType("video/mp4").setSelectionFlags(0).build()
        );

        // Cleared first because the field survives between calls; otherwise a stream that yields
        // no format could return init data left over from an earlier URL.
        sampleFormat = null;
        try {
            int result = 0;
            DefaultExtractorInput is = new DefaultExtractorInput(dataSource, dataSpec.absoluteStreamPosition,
                    dataSource.open(dataSpec));
            // Both times are ExoPlayer's unset-time value, so no start or end bound is applied
            // while reading.
            fragmentedMp4Extractor.init(this, -9223372036854775807L, -9223372036854775807L);

            // The loop stops as soon as format() has stored a format, or when read() returns
            // false, which sets result to -1.
            while (result == 0 && sampleFormat == null) {
                result = fragmentedMp4Extractor.read(is) ? 0 : -1;
            }
        } finally {
            Util.closeQuietly(dataSource);
        }

        // If the input ends before any format is reported, the pair carries null init data.
        return new SessionPair(sampleFormat != null ? sampleFormat.drmInitData : null, null);
    }

    @Override
    public TrackOutput track(int id, int type) {
        // Every track, whatever its id or type, shares this single output, so the first format
        // from any track ends the read loop.
        return this;
    }

    @Override
    public void format(Format format) {
        sampleFormat = format;
    }

    @Override
    public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
        // Only the format is wanted here, so sample bytes are not kept.
        return length;
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, TrackOutput.CryptoData cryptoData) {

    }

    @Override
    public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {

    }
}
