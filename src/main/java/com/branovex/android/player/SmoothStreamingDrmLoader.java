/*
 * Downloads and parses a Smooth Streaming manifest and turns its protection element into DRM init
 * data for video and audio, returned as a SessionPair. Both entries carry the same scheme UUID and
 * protection data and differ only in MIME type. The manifest is read through a data source created
 * from the given request properties.
 */
package com.branovex.android.player;

import android.net.Uri;

import com.branovex.android.drm.SessionPair;
import com.branovex.android.datasource.HttpRequestProperties;

import java.io.IOException;

class SmoothStreamingDrmLoader implements PlayerConfigurator.LoaderFactory {
	@Override
	public SessionPair parseManifest(String url, boolean offline, HttpRequestProperties requestProperties) throws Exception {
		com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest manifest = fetchManifest(url, requestProperties.createDataSource());

		com.google.android.exoplayer2.drm.DrmInitData videoDrmInitData = null;
		com.google.android.exoplayer2.drm.DrmInitData audioDrmInitData = null;
		// If manifest.protectionElement is null, both init data stay null and the returned pair holds two nulls.
		if (manifest.protectionElement != null) {
			com.google.android.exoplayer2.drm.DrmInitData.SchemeData[] videoSchemeDatas = new com.google.android.exoplayer2.drm.DrmInitData.SchemeData[] {
					new com.google.android.exoplayer2.drm.DrmInitData.SchemeData(manifest.protectionElement.uuid, "video/mp4", manifest.protectionElement.data),
			};
			videoDrmInitData = new com.google.android.exoplayer2.drm.DrmInitData(videoSchemeDatas);

			com.google.android.exoplayer2.drm.DrmInitData.SchemeData[] audioSchemeDatas = new com.google.android.exoplayer2.drm.DrmInitData.SchemeData[] {
					new com.google.android.exoplayer2.drm.DrmInitData.SchemeData(manifest.protectionElement.uuid, "audio/mp4", manifest.protectionElement.data),
			};
			audioDrmInitData = new com.google.android.exoplayer2.drm.DrmInitData(audioSchemeDatas);
		}

		return new SessionPair(videoDrmInitData, audioDrmInitData);
	}

	private com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest fetchManifest(String streamUrl, com.google.android.exoplayer2.upstream.DataSource manifestDataSource) throws IOException {
		// Wraps the data source as an InputStream over a DataSpec for the manifest URL.
		com.google.android.exoplayer2.upstream.DataSourceInputStream manifestDataSource2 = new com.google.android.exoplayer2.upstream.DataSourceInputStream(manifestDataSource,
				new com.google.android.exoplayer2.upstream.DataSpec(Uri.parse(streamUrl)));
		try {
			// Opening first makes the data source's URI available for the parse call below.
			manifestDataSource2.open();

			com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser manifestParser = new com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser();

			// The parser receives the URI reported by the opened data source rather than
			// streamUrl.
			return manifestParser.parse(manifestDataSource.getUri(), manifestDataSource2);
		} finally {
			// Closing in finally releases the stream even when parsing throws.
			manifestDataSource2.close();
		}
	}
}
