/*
 * Prepares a download away from the main thread. It opens the remote URI, lets the listener build
 * a DownloadInfo from the opened stream, and appends one extra segment for each resource the DRM
 * resource providers report. The outcome is then delivered to the listener on the main thread.
 * Work runs through a handler on either a caller-supplied looper or a private HandlerThread: start
 * posts message 0, handleMessage runs initialize, and both outcome paths end in stop. When the
 * instance owns its thread, that thread is quit after the first outcome, so the instance serves a
 * single start call.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.branovex.android.PlayerSDK;
import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.plugin.DownloadResource;
import com.branovex.android.plugin.ResourceProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Initializes downloads.
 */
class DownloadInitializer implements Handler.Callback {

    private final Handler mainHandler;
    private final Bundle params;
    private final Context context;
    private final HttpRequestProperties dataSourceFactory;
    private final DownloadListener listener;
    /**
     * Handler that runs initialize, on the worker thread or on the supplied looper.
     */
    private final Handler handler;
    /**
     * Null when a looper was supplied; stop then leaves that looper running, because its owner is
     * elsewhere.
     */
    private final HandlerThread workerThread;

    public interface DownloadListener {
        DownloadInfo createDownload(String uri, DataSourceInputStream inputStream) throws IOException, InterruptedException;

        void onReady(DownloadInfo downloadInfo);

        void onFailure(Exception e);
    }

    DownloadInitializer(Context context, HttpRequestProperties dataSourceFactory, DownloadListener listener, Bundle params, Looper looper) {
        this.context = context.getApplicationContext();
        this.params = params;
        if (looper == null) {
            this.workerThread = new HandlerThread("downloads", 4);
            this.workerThread.start();
            handler = new Handler(this.workerThread.getLooper(), this);
        } else {
            this.workerThread = null;
            handler = new Handler(looper, this);
        }

        this.dataSourceFactory = dataSourceFactory;
        this.listener = listener;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns at once. The URI travels in Message.obj and is handled later on the handler's
     * thread.
     */
    void start(String remoteUri) {
        Message m = handler.obtainMessage(0);
        m.obj = remoteUri;
        m.sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                initialize((String) msg.obj);
                break;
            }
        }
        // Every message is reported as handled, including unknown what values, so none falls
        // through to a default handler.
        return true;
    }

    private void stop() {
        if (this.workerThread != null) {
            this.workerThread.quit();
        }
    }

    /**
     * Only the DataSource is closed in finally. The DataSourceInputStream handed to the listener
     * wraps that same source, so the listener must finish reading inside createDownload.
     */
    private void initialize(String remoteUri) {
        DataSource fetcher = null;
        DataSourceInputStream inputStream = null;
        try {
            // Runs inside the try, so an initialization failure is reported through onFailure
            // instead of escaping the handler thread.
            PlayerSDK.ensureInitialized();

            fetcher = dataSourceFactory.createDataSource();
            final Uri uri = Uri.parse(remoteUri);
            final DataSpec spec = new DataSpec(uri);
            // The length returned by open is passed on so the wrapping stream knows how many bytes
            // to expect.
            long length = fetcher.open(spec);
            inputStream = new DataSourceInputStream(fetcher, length);

            final DownloadInfo downloadInfo = listener.createDownload(remoteUri, inputStream);

            final DownloadChunk[] chunks = createChunks(downloadInfo);

            // createChunks returns null rather than an empty array when no provider reports
            // resources, hence the guard.
            if (chunks != null) {
                downloadInfo.addSegments(chunks);
            }

            notifySuccess(downloadInfo);

        } catch (final Exception e) {
            notifyError(e);
        } catch (Throwable t) {
            notifyError(new RuntimeException("Unable to initialize SDK!", t));
        } finally {
            closeSource(fetcher);
        }

    }

    private DownloadChunk[] createChunks(DownloadInfo downloadInfo) {

        List<DownloadChunk> chunks = new ArrayList<>();
        // Every resource provider is asked in turn, and each non-null result contributes one chunk
        // per resource. Each chunk takes its index from downloadInfo.nextSegmentIndex(), in
        // provider and resource order.
        for (ResourceProvider plugin : PlayerSDK.getDrmSystems()) {
            DownloadResource[] sources = plugin.getDownloadResources(downloadInfo.getRemoteUrl(), downloadInfo.getLocalBaseFolder(), params);
            if (sources != null) {
                for (DownloadResource source : sources) {
                    DownloadChunk newChunk = new DownloadChunk(
                            source.uri,
                            4,
                            source.type,
                            -1,
                            -1,
                            0,
                            source.length);
                    newChunk.index = downloadInfo.nextSegmentIndex();
                    newChunk.filePath = source.filePath;
                    chunks.add(newChunk);
                }
            }

        }

        // An empty list becomes null, which initialize treats as nothing to add.
        DownloadChunk[] ret = null;
        if (chunks.size() != 0) {
            ret = new DownloadChunk[chunks.size()];
            chunks.toArray(ret);
        }

        return ret;
    }

    private void closeSource(DataSource source) {
        if (source != null) {
            try {
                // A close failure is swallowed so that it cannot replace the success or failure
                // already reported.
                source.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * The callback is posted to the main looper before stop quits the worker thread. Quitting that
     * thread does not cancel the posted callback.
     */
    private void notifySuccess(final DownloadInfo downloadInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady(downloadInfo);
            }
        });
        stop();
    }

    private void notifyError(final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(e);
            }
        });
        stop();
    }
}
