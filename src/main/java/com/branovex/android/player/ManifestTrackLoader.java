package com.branovex.android.player;

import android.net.Uri;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.SessionPair;
import com.branovex.android.datasource.HttpRequestProperties;
import com.google.android.exoplayer2.d.e_2;
import com.google.android.exoplayer2.i_2;

import java.io.IOException;

/**
 * Resolves DRM init data for the video and audio slots of a manifest. It reads the manifest first
 * and, if both slots are empty, each slot's first initialization segment.
 */
class ManifestTrackLoader implements PlayerConfigurator.LoaderFactory {
    private final int reserved;

    ManifestTrackLoader() {
        reserved = 0;
    }

    @Override
    public SessionPair parseManifest(String url, boolean secureDecoding, HttpRequestProperties properties) throws Exception {
        // The manifest request and any initialization-segment loads below share this one data
        // source, built from the same request properties.
        com.google.android.exoplayer2.j.f dataSource = properties.createDataSource();

        final com.google.android.exoplayer2.g.b.a.b_2 manifest = loadManifest(url, secureDecoding, dataSource);
        com.google.android.exoplayer2.c.a_2 videoSessionInfo = null;
        com.google.android.exoplayer2.c.a_2 audioSessionInfo = null;

        // Only the first period is inspected. With no period, both slots stay null and the
        // returned pair holds two nulls.
        if (manifest.xe() > 0) {
            final com.google.android.exoplayer2.g.b.a.e period = manifest.ik(0);

            videoSessionInfo = findTrackFormat(period, 2);
            audioSessionInfo = findTrackFormat(period, 1);

            // No DRM data in the manifest, read it from the initialization segments
            if (videoSessionInfo == null && audioSessionInfo == null) {
                videoSessionInfo = findTrackFormatByLoading(dataSource, period, 2);
                audioSessionInfo = findTrackFormatByLoading(dataSource, period, 1);

            }
        }

        return new SessionPair(videoSessionInfo, audioSessionInfo);
    }

    /**
     * Returns the value held by the first representation of the matched adaptation set. Returns
     * null when index is -1 or the set has no representations.
     */
    private com.google.android.exoplayer2.c.a_2 findTrackFormat(com.google.android.exoplayer2.g.b.a.e period, int type) {
        int index = period.in(type);
        if (index != -1) {
            com.google.android.exoplayer2.g.b.a.a_2 ada = period.aHq.get(index);
            if (!ada.aGV.isEmpty()) {
                final com.google.android.exoplayer2.g.b.a.g firstRep = ada.aGV.get(0);
                return firstRep.aAi.aMg;
            }
        }

        return null;
    }

    private com.google.android.exoplayer2.c.a_2 findTrackFormatByLoading(com.google.android.exoplayer2.j.f dataSource,
            com.google.android.exoplayer2.g.b.a.e period, int type) throws IOException, InterruptedException {
        final int index = period.in(type);
        if (index != -1) {
            com.google.android.exoplayer2.g.b.a.a_2 ada = period.aHq.get(index);
            if (!ada.aGV.isEmpty()) {
                final com.google.android.exoplayer2.g.b.a.g firstRep = ada.aGV.get(0);
                // A null result from the segment load leaves this slot null instead of failing.
                i_2 rep = loadSegmentFormat(dataSource, type, firstRep);
                if (rep != null) {
                    return rep.aMg;
                }
            }
        }

        return null;
    }

    private com.google.android.exoplayer2.g.b.a.b_2 loadManifest(String url, boolean secureDecoding,
            com.google.android.exoplayer2.j.f dataSource) throws IOException {
        final com.google.android.exoplayer2.j.h inputStream = new com.google.android.exoplayer2.j.h(dataSource,
                new com.google.android.exoplayer2.j.i(Uri.parse(url)));

        try {
            // The finally block closes the stream even when opening or parsing throws.
            inputStream.open();
            // The parser receives the data source's URI after opening, not the url argument.
            final com.google.android.exoplayer2.g.b.a.b_2 manifest = new BranovexMpdParser(PlayerSDK.verboseLogging, secureDecoding).a(dataSource.getUri(), inputStream);
            return manifest;
        } finally {
            inputStream.close();
        }
    }

    private i_2 loadSegmentFormat(com.google.android.exoplayer2.j.f dataSource, int type,
            com.google.android.exoplayer2.g.b.a.g rep) throws IOException, InterruptedException {
        // Without an initialization loadable nothing is fetched and null is returned.
        final com.google.android.exoplayer2.g.b.a.f loadable = rep.AC();

        if (loadable != null) {
            final com.google.android.exoplayer2.j.i dataSpec = new com.google.android.exoplayer2.j.i(loadable.be(rep.aHw),
                    loadable.aHr, loadable.length, rep.AF());
            final com.google.android.exoplayer2.g.a.d extractor = createExtractor(type, rep.aAi);
            final com.google.android.exoplayer2.g.a.k initializationChunk = new com.google.android.exoplayer2.g.a.k(
                    dataSource, dataSpec, rep.aAi, 0, null, extractor);
            // Exceptions from this load propagate out through parseManifest to its caller.
            initializationChunk.load();

            // Only the first entry is used; a null or empty array yields null.
            if (extractor.Ao() != null && extractor.Ao().length > 0) {
                final i_2 format = extractor.Ao()[0];
                return format;
            }
        }
        return null;
    }

    private com.google.android.exoplayer2.g.a.d createExtractor(int type, i_2 format) {
        // Only mime types starting with video/webm or audio/webm pick the first extractor; every
        // other type gets the second.
        boolean isWebm = format.aMc.startsWith("video/webm") ||
                format.aMc.startsWith("audio/webm");
        e_2 extractor = isWebm ? new com.google.android.exoplayer2.d.b.d() : new com.google.android.exoplayer2.d.d.e();
        return new com.google.android.exoplayer2.g.a.d(extractor, type, format);
    }
}
