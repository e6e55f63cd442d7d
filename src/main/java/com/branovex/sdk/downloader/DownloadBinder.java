/*
 * Gives clients bound to DownloadService a handle that forwards download operations to that
 * service. addDownload first turns the enabled selected tracks into extra chunks on the
 * DownloadInfo, then saves it and, when asked, resumes it, so the added chunks are stored with the
 * download. startDownload builds a DownloadRequest from intent extras and relays its outcome to
 * the caller's callback, which may be null.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.TextTrack;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class DownloadBinder extends Binder {
    private final DownloadService service;

    DownloadBinder(DownloadService service) {
        this.service = service;
    }

    public void deleteDownload(String downloadId) {
        service.deleteDownload(downloadId);
    }

    /**
     * Forwards to the service's startDownload, not to its resumeDownload.
     */
    public void resumeDownload(String downloadId) {
        service.startDownload(downloadId);
    }

    /**
     * Adds a download to the DownloadService
     * @param download The download to add
     * @param autoStart If true, the download will be started
     */
    public void addDownload(DownloadInfo download, boolean autoStart) throws IOException {
        // Runs before saveDownload so the chunks added here are part of what gets saved.
        addSelectedTracks(download);

        service.saveDownload(download);
        if (autoStart) {
            service.resumeDownload(download.getId());
        }
    }

    public void startDownload(Context context, Bundle intentBundle, DownloadRequest.DownloadCallback callback) {
        // create returns null when the content type matches no request kind; that case reaches the
        // caller only as onError below.
        final DownloadRequest downloadTask = DownloadRequest.create(intentBundle);
        if (downloadTask != null) {

            // The wrapper lets callers pass a null callback; the result is then dropped.
            downloadTask.start(context, service.getDataSourceFactory(), new DownloadRequest.DownloadCallback() {
                @Override
                public void onError(Exception ex) {
                    if (callback != null) {
                        callback.onError(ex);
                    }
                }

                @Override
                public void onComplete(DownloadInfo download) {
                    if (callback != null) {
                        callback.onComplete(download);
                    }
                }
            });

        } else {
            if (callback != null) {
                callback.onError(new Exception("No valid downloader found"));
            }
        }
    }

    /**
     * Adds the enabled selected tracks to the Download as chunks to make them accessible offline.
     *
     * @param download The updated Download
     */
    private void addSelectedTracks(DownloadInfo download) {

        final BaseTrack[] tracks = download.getSelectedAudioTracks();
        if (tracks != null && tracks.length > 0) {
            List<DownloadChunk> selectedTracks = new LinkedList<>();

            for (BaseTrack track : tracks) {
                // Every selected track is cast to TextTrack, so any other BaseTrack subtype throws
                // ClassCastException here.
                TextTrack alternate = (TextTrack) track;
                if (alternate.isEnabled()) {

                    DownloadChunk chunk = new DownloadChunk(Uri.parse(alternate.getUrl()), 2, 2, -1, -1, 0, -1);
                    chunk.trackIndex = alternate.getTrackIndex();
                    chunk.index = download.nextSegmentIndex();
                    // The chunk's file is resolved under the download's local base folder.
                    chunk.filePath = DownloadChunk.resolveFile(chunk, download.getLocalBaseFolder().getAbsolutePath(), "").getAbsolutePath();
                    selectedTracks.add(chunk);
                }
            }

            // Only enabled tracks produce chunks; when none are enabled the download's segments
            // are left untouched.
            if (selectedTracks.size() > 0) {
                DownloadChunk[] selected = new DownloadChunk[selectedTracks.size()];
                selectedTracks.toArray(selected);
                download.addSegments(selected);
            }
        }
    }
}
