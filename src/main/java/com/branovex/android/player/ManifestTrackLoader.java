/*
 * Pulls DRM initialization data for the video and audio tracks out of a DASH manifest so licenses
 * can be fetched before playback. parseManifest downloads and parses the MPD, looks at the first
 * period only and reads the drmInitData of the first representation in the first video and the
 * first audio adaptation set. Only when neither has any does it download those representations'
 * initialization segments and let an MP4 or Matroska extractor report the format, whose DRM data
 * is used instead. One DataSource, built from the caller's HttpRequestProperties, serves the
 * manifest and then each segment request in turn.
 */
package com.branovex.android.player;

import android.net.Uri;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.SessionPair;
import com.branovex.android.datasource.HttpRequestProperties;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.Format;

import java.io.IOException;

class ManifestTrackLoader implements PlayerConfigurator.LoaderFactory {
    private final int reserved;

    ManifestTrackLoader() {
        reserved = 0;
    }

    @Override
    public SessionPair parseManifest(String url, boolean secureDecoding, HttpRequestProperties properties) throws Exception {
        com.google.android.exoplayer2.upstream.DataSource dataSource = properties.createDataSource();

        final com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest = loadManifest(url, secureDecoding, dataSource);
        com.google.android.exoplayer2.drm.DrmInitData videoSessionInfo = null;
        com.google.android.exoplayer2.drm.DrmInitData audioSessionInfo = null;

        // A manifest without periods returns a pair of two nulls.
        if (manifest.getPeriodCount() > 0) {
            final com.google.android.exoplayer2.source.dash.manifest.Period period = manifest.getPeriod(0);

            // Types 2 and 1 are ExoPlayer's video and audio track types.
            videoSessionInfo = findTrackFormat(period, 2);
            audioSessionInfo = findTrackFormat(period, 1);

            // No DRM data in the manifest, read it from the initialization segments
            if (videoSessionInfo == null && audioSessionInfo == null) {
                // Segments are fetched only when both are null; if the manifest carries data for
                // one track, the other stays null without any download.
                videoSessionInfo = findTrackFormatByLoading(dataSource, period, 2);
                audioSessionInfo = findTrackFormatByLoading(dataSource, period, 1);

            }
        }

        return new SessionPair(videoSessionInfo, audioSessionInfo);
    }

    private com.google.android.exoplayer2.drm.DrmInitData findTrackFormat(com.google.android.exoplayer2.source.dash.manifest.Period period, int type) {
        // getAdaptationSetIndex gives the first set of the type or -1; only that set's first
        // representation is read, so other sets or representations are never looked at.
        int index = period.getAdaptationSetIndex(type);
        if (index != -1) {
            com.google.android.exoplayer2.source.dash.manifest.AdaptationSet ada = period.adaptationSets.get(index);
            if (!ada.representations.isEmpty()) {
                final com.google.android.exoplayer2.source.dash.manifest.Representation firstRep = ada.representations.get(0);
                return firstRep.format.drmInitData;
            }
        }

        return null;
    }

    private com.google.android.exoplayer2.drm.DrmInitData findTrackFormatByLoading(com.google.android.exoplayer2.upstream.DataSource dataSource,
            com.google.android.exoplayer2.source.dash.manifest.Period period, int type) throws IOException, InterruptedException {
        final int index = period.getAdaptationSetIndex(type);
        if (index != -1) {
            com.google.android.exoplayer2.source.dash.manifest.AdaptationSet ada = period.adaptationSets.get(index);
            if (!ada.representations.isEmpty()) {
                final com.google.android.exoplayer2.source.dash.manifest.Representation firstRep = ada.representations.get(0);
                // Null here means the representation has no init URI or the extractor reported no
                // track.
                Format rep = loadSegmentFormat(dataSource, type, firstRep);
                if (rep != null) {
                    return rep.drmInitData;
                }
            }
        }

        return null;
    }

    private com.google.android.exoplayer2.source.dash.manifest.DashManifest loadManifest(String url, boolean secureDecoding,
            com.google.android.exoplayer2.upstream.DataSource dataSource) throws IOException {
        final com.google.android.exoplayer2.upstream.DataSourceInputStream inputStream = new com.google.android.exoplayer2.upstream.DataSourceInputStream(dataSource,
                new com.google.android.exoplayer2.upstream.DataSpec(Uri.parse(url)));

        try {
            inputStream.open();
            // The parser gets the URI the data source reports after opening, so relative URLs in
            // the MPD resolve against where the request ended up, including after redirects.
            return new BranovexMpdParser(PlayerSDK.verboseLogging, secureDecoding).parse(dataSource.getUri(), inputStream);
        } finally {
            // Closing the stream also closes the data source, leaving it free for the segment
            // loads that follow.
            inputStream.close();
        }
    }

    private Format loadSegmentFormat(com.google.android.exoplayer2.upstream.DataSource dataSource, int type,
            com.google.android.exoplayer2.source.dash.manifest.Representation rep) throws IOException, InterruptedException {
        final com.google.android.exoplayer2.source.dash.manifest.RangedUri loadable = rep.getInitializationUri();

        if (loadable != null) {
            // Requests only the init segment's byte range, resolved against the representation's
            // base URL and keyed by its cache key.
            final com.google.android.exoplayer2.upstream.DataSpec dataSpec = new com.google.android.exoplayer2.upstream.DataSpec(loadable.resolveUri(rep.baseUrl),
                    loadable.start, loadable.length, rep.getCacheKey());
            final com.google.android.exoplayer2.source.chunk.BundledChunkExtractor extractor = createExtractor(type, rep.format);
            final com.google.android.exoplayer2.source.chunk.InitializationChunk initializationChunk = new com.google.android.exoplayer2.source.chunk.InitializationChunk(
                    dataSource, dataSpec, rep.format, 0, null, extractor);
            // Blocks the calling thread until the range has been read and fed through the
            // extractor.
            initializationChunk.load();

            // Only the first sample format is used.
            if (extractor.getSampleFormats() != null && extractor.getSampleFormats().length > 0) {
                return extractor.getSampleFormats()[0];
            }
        }
        return null;
    }

    private com.google.android.exoplayer2.source.chunk.BundledChunkExtractor createExtractor(int type, Format format) {
        // A container MIME starting with video/webm or audio/webm selects Matroska; anything else
        // is read as fragmented MP4.
        boolean isWebm = format.containerMimeType.startsWith("video/webm") ||
                format.containerMimeType.startsWith("audio/webm");
        Extractor extractor = isWebm ? new com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor() : new com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor();
        return new com.google.android.exoplayer2.source.chunk.BundledChunkExtractor(extractor, type, format);
    }
}
