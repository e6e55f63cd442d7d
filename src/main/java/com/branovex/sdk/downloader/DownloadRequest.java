/*
 * Base for requests that read download settings from an intent Bundle and then fetch content for a
 * DownloadCallback. create picks a subclass from the content type, either given in the bundle or
 * guessed from the URL, and passes it filter values taken from the bundle or from PlayerSDK
 * defaults. Subclasses call applyParams to copy header and query bundles into the request
 * properties, and addSubtitles to attach external subtitle tracks to the built DownloadInfo.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import com.branovex.android.PlayerSDK;
import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm2.SecurityLevelCheck;
import com.branovex.android.player.PlaybackState;
import com.branovex.android.player.track.TextTrack;

import java.util.ArrayList;
import java.util.Collections;

public abstract class DownloadRequest {

    /**
     * The intent extras this request was built from; subclasses read their own keys from it.
     */
    protected final Bundle args;

    protected DownloadRequest(Bundle intentBundle) {
        this.args = intentBundle;
    }

    abstract void start(Context context, HttpRequestProperties requestProps, DownloadCallback callback);

    void applyParams(HttpRequestProperties httpRequestProperties) {

        final Bundle headers = args.getBundle("INTENT_HEADER_PARAMS_BUNDLE");
        final Bundle queryParams = args.getBundle("INTENT_QUERY_PARAMS_BUNDLE");
        applyBundles(httpRequestProperties, headers, queryParams);
    }

    /**
     * Only String values are copied; keys whose value is missing or not a String are skipped.
     * Headers go through setRequestProperty, query params through setDefaultRequestProperty.
     */
    static void applyBundles(HttpRequestProperties httpRequestProperties, Bundle headers, Bundle queryParams) {
        if (headers != null) {
            for (String paramKey : headers.keySet()) {
                String value = headers.getString(paramKey);
                if (value != null) {
                    httpRequestProperties.setRequestProperty(paramKey, value);
                }
            }
        }

        if (queryParams != null) {
            for (String paramKey : queryParams.keySet()) {
                String value = queryParams.getString(paramKey);
                if (value != null) {
                    httpRequestProperties.setDefaultRequestProperty(paramKey, value);
                }
            }
        }
    }

    static DownloadRequest create(Bundle args) {
        // -1 means the bundle gave no type; it is then guessed from INTENT_URL when one is
        // present.
        int type = args.getInt("INTENT_CONTENT_TYPE", -1);

        DownloadRequest downloader = null;

        if (type == -1) {
            String url = args.getString("INTENT_URL");
            if (url != null) {
                type = PlaybackState.guessFormat(url);
            }
        }

        // hdFilter is true when SecurityLevelCheck does not permit the requested level with the
        // given DRM configuration.
        boolean hdFilter = !SecurityLevelCheck.isPermitted(args.getInt("INTENT_HD_CONTENT_FILTER", PlayerSDK.maxConnections),
                ((DrmConfiguration) args.getParcelable("INTENT_DRM_CONFIGURATION")));

        Point videoSizeFilter = args.getParcelable("INTENT_VIDEO_SIZE_FILTER");
        if (videoSizeFilter == null) {
            videoSizeFilter = PlayerSDK.defaultSize;
        }

        int deviceMode = args.getInt("INTENT_VIDEO_CODEC_FILTER", PlayerSDK.unsupportedDeviceMode);

        // Any type other than 0, 2 or 3, including the -1 left when no URL was given, leaves
        // downloader null, which DownloadBinder reports as no valid downloader.
        switch (type) {

            case 0:
                // DASH: the task that parses an MPD
                downloader = new StreamDownloadTask(args, hdFilter, deviceMode, videoSizeFilter);
                break;
            case 2:
                // Smooth Streaming: the task that parses an SS manifest
                downloader = new MediaDownloadTask(args, hdFilter, deviceMode, videoSizeFilter);
                break;

            case 3:

                // download url as stream
                downloader = new SingleUrlRequest(args, hdFilter);
                break;
        }

        return downloader;
    }

    protected void addSubtitles(DownloadInfo download) {
        // add external subtitles to info
        ArrayList<Bundle> subtitles = args.getParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST");
        if (subtitles != null && subtitles.size() != 0) {

            ArrayList<TextTrack> textTracks = new ArrayList<TextTrack>(subtitles.size());
            ArrayList<TrackDownload> textTrackHandlers = new ArrayList<TrackDownload>(subtitles.size());

            // Subtitle indices count down: the first subtitle gets Integer.MAX_VALUE, the second
            // Integer.MAX_VALUE - 1, and so on.
            int trackIndex = Integer.MAX_VALUE;
            for (Bundle subtitle : subtitles) {

                String name = subtitle.getString("INTENT_SUBTITLE_NAME");
                String language = subtitle.getString("INTENT_SUBTITLE_LANGUAGE");
                String mimeType = subtitle.getString("INTENT_SUBTITLE_MIME_TYPE");
                String url = subtitle.getString("INTENT_SUBTITLE_URL");

                // Create Track
                TextTrack textTrack = new TextTrack();
                textTrack.setLanguage(language);
                textTrack.setMimeType(mimeType);
                textTrack.setName(name);
                textTrack.setUrl(url);
                textTrack.setEnabled(true);
                textTrack.setTrackIndex(trackIndex);

                textTracks.add(textTrack);

                // Each subtitle also gets a TrackDownload with the same index, so a track and its
                // handler can be matched.
                TrackDownload handler = new TrackDownload(textTrack, download.getContentType());
                handler.trackIndex = trackIndex;
                textTrackHandlers.add(handler);

                trackIndex--;
            }

            // Existing tracks are appended after the new subtitle tracks, so subtitles come first
            // in the list passed to setAudioTrackList.
            if (textTracks.size() > 0
                    && download.getAudioTracks() != null) {
                Collections.addAll(textTracks, download.getAudioTracks());
            }

            download.setAudioTrackList(textTracks);

            // Same order for handlers: the new subtitle handlers first, then any the download
            // already had.
            if (textTrackHandlers.size() > 0
                    && download.getTextTrackHandlers() != null) {
                Collections.addAll(textTrackHandlers, download.getTextTrackHandlers());
            }

            download.setTextTrackHandlerList(textTrackHandlers);
        }
    }

    /**
     * Receives the outcome of start: the built DownloadInfo, or the exception that stopped it.
     */
    public interface DownloadCallback {
        void onError(Exception ex);

        void onComplete(DownloadInfo download);
    }
}
