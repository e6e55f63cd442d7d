package com.branovex.android.player;

import android.net.Uri;

import com.branovex.android.drm.SessionPair;
import com.branovex.android.datasource.HttpRequestProperties;

import java.io.IOException;

/**
 * Turns the manifest's protection header into separate DRM init data for video and audio.
 */
class SmoothStreamingDrmLoader implements PlayerConfigurator.LoaderFactory {
	@Override
	public SessionPair parseManifest(String url, boolean offline, HttpRequestProperties requestProperties) throws Exception {
		com.google.android.exoplayer2.g.d.a.a_2 manifest = fetchManifest(url, requestProperties.getDataSource());

		com.google.android.exoplayer2.c.a_2 videoDrmInitData = null;
		com.google.android.exoplayer2.c.a_2 audioDrmInitData = null;
		// If manifest.bjU is null, both init data stay null and the returned pair holds two nulls.
		if (manifest.bjU != null) {
			// Both entries use the same uuid and data. Only the mime type differs, "video/mp4"
			// versus "audio/mp4".
			com.google.android.exoplayer2.c.a_2.a_3[] videoSchemeDatas = new com.google.android.exoplayer2.c.a_2.a_3[] {
					new com.google.android.exoplayer2.c.a_2.a_3(manifest.bjU.uuid, "video/mp4", manifest.bjU.data),
			};
			videoDrmInitData = new com.google.android.exoplayer2.c.a_2(videoSchemeDatas);

			com.google.android.exoplayer2.c.a_2.a_3[] audioSchemeDatas = new com.google.android.exoplayer2.c.a_2.a_3[] {
					new com.google.android.exoplayer2.c.a_2.a_3(manifest.bjU.uuid, "audio/mp4", manifest.bjU.data),
			};
			audioDrmInitData = new com.google.android.exoplayer2.c.a_2(audioSchemeDatas);
		}

		return new SessionPair(videoDrmInitData, audioDrmInitData);
	}

	/**
	 * The stream is closed in finally, so it is released even when open or parsing throws.
	 */
	private com.google.android.exoplayer2.g.d.a.a_2 fetchManifest(String streamUrl, com.google.android.exoplayer2.j.f manifestDataSource) throws IOException {
		com.google.android.exoplayer2.j.h manifestDataSource2 = new com.google.android.exoplayer2.j.h(manifestDataSource,
				new com.google.android.exoplayer2.j.i(Uri.parse(streamUrl)));
		try {
			manifestDataSource2.open();

			com.google.android.exoplayer2.g.d.a.b_2 manifestParser = new com.google.android.exoplayer2.g.d.a.b_2();

			// The parser gets the URI from the underlying data source, read after open, rather
			// than streamUrl.
			return manifestParser.f(manifestDataSource.getUri(), manifestDataSource2);
		} finally {
			manifestDataSource2.close();
		}
	}
}
