/*
 * Turns download lifecycle events into local broadcasts delivered on the thread of the Looper
 * given at construction. The package-private send methods post a Message whose what code picks the
 * action and whose obj carries the download id, or an id and exception pair for errors.
 * handleMessage then builds an Intent with the downloads category and id extra and broadcasts it
 * through LocalBroadcastManager. Error events are classified by walking the exception's cause
 * chain, storage events are deduplicated through shared state, and progress events are throttled
 * by one shared timestamp.
 */
package com.branovex.sdk.downloader;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.branovex.analytics.Analytics;
import com.branovex.android.PlayerSDK;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.net.SocketException;

/**
 * This class offers Methods to fire latest Broadcast events
 */
public class DownloadEventHandler implements Handler.Callback {

    /**
     * Message what codes; each send method posts one and handleMessage switches on it.
     */
    private static final int STOPPED = 0;
    private static final int COMPLETED = 1;
    private static final int NO_PENDING = 2;
    private static final int DELETED = 3;
    private static final int CREATED = 4;
    private static final int STARTED = 5;
    private static final int ERROR = 6;
    private static final int STORAGE_LOW = 7;
    private static final int STORAGE_OK = 8;
    private static final int PROGRESS = 9;
    private Handler handler;
    /**
     * Last storage state broadcast: null before any storage event, true after storage_low, false
     * after storage_ok.
     */
    private Boolean storageLow = null;
    /**
     * Time of the last progress broadcast, shared by all download ids; it starts at 0, so the
     * first progress event always goes out.
     */
    private long lastProgressTime;

    DownloadEventHandler(Looper looper){
        handler = new Handler(looper, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the looper thread; storageLow and lastProgressTime are read and written only
        // here.
        switch (msg.what) {
            case STOPPED:
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).
                        sendBroadcast(createIntent("com.branovex.downloads.action.stopped", msg));
                return true;
            case COMPLETED:
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).
                        sendBroadcast(createIntent("com.branovex.downloads.action.completed", msg));
                return true;
            case NO_PENDING:
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).
                        sendBroadcast(createIntent("com.branovex.downloads.action.no.pending", msg));
                return true;
            case DELETED:
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).
                        sendBroadcast(createIntent("com.branovex.downloads.action.deleted", msg));
                return true;
            case CREATED:
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).
                        sendBroadcast(createIntent("com.branovex.downloads.action.created", msg));
                return true;
            case STARTED:
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).
                        sendBroadcast(createIntent("com.branovex.downloads.action.started", msg));
                return true;
            case ERROR: {
                // Error messages carry Object[]{id, exception} rather than a String, so they
                // cannot go through createIntent, which casts obj to String.
                String id = (String) ((Object[]) msg.obj)[0];
                Exception throwable = (Exception) ((Object[]) msg.obj)[1];

                Intent intent = new Intent("com.branovex.downloads.action.error");
                intent.addCategory("com.branovex.intent.downloads");
                intent.putExtra("com.branovex.intent.download_id", id);
                intent.putExtra("com.branovex.intent.error", throwable.getMessage());
                // Error type starts at 0 and may be overwritten below: 1 for HTTP failures, 2 for
                // failures while opening a connection and for socket errors.
                intent.putExtra("com.branovex.intent.error.type", 0);

                // Analyze exception
                Throwable ex = throwable;
                // Walks from the exception down its causes until a response-code or socket error
                // ends the search or the chain runs out; later matches overwrite extras set by
                // earlier ones.
                while (ex != null) {
                    if (ex instanceof HttpDataSource.HttpDataSourceException) {
                        HttpDataSource.HttpDataSourceException httpEx = (HttpDataSource.HttpDataSourceException) ex;
                        intent.putExtra("com.branovex.intent.error.type", 1);
                        if (httpEx.type == HttpDataSource.HttpDataSourceException.TYPE_OPEN) {
                            intent.putExtra("com.branovex.intent.error.type", 2);
                        }

                        // Analyze HTTP Error code
                        int responseCode = -1;

                        // Status -1 marks an HTTP error with no known response code; a
                        // response-code error met later replaces it.
                        intent.putExtra("com.branovex.intent.error.http_status", responseCode);
                        DataSpec dataSpec = httpEx.dataSpec;
                        if (dataSpec != null && dataSpec.uri != null) {
                            String url = dataSpec.uri.toString();
                            intent.putExtra("com.branovex.intent.error.http_url", url);
                            Analytics.log("CL-Downloader-Plugin-Error", "Download error for " + url);
                        } else {
                            intent.putExtra("com.branovex.intent.error.http_url", "Unknown");
                        }
                    }
                    // InvalidResponseCodeException is a subclass of HttpDataSourceException, so
                    // both blocks run for it. Example: a 404 raised while opening first sets type
                    // 2, status -1 and the URL, then this block resets type to 1 and status to 404
                    // and stops the walk.
                    if (ex instanceof HttpDataSource.InvalidResponseCodeException) {
                        int responseCode = ((HttpDataSource.InvalidResponseCodeException) ex).responseCode;
                        intent.putExtra("com.branovex.intent.error.type", 1);

                        // Analyze HTTP Error code
                        intent.putExtra("com.branovex.intent.error.http_status", responseCode);

                        Analytics.log("CL-Downloader-Plugin-Error", "Download error response code " + responseCode);
                        break;
                    } else if (ex instanceof SocketException) {
                        intent.putExtra("com.branovex.intent.error.type", 2);

                        Analytics.log("CL-Downloader-Plugin-Error", "Download error: Connection error");

                        break;
                    }

                    // No stopping type matched, so the walk moves to the cause; a network error
                    // wrapped in another exception is still found.
                    ex = ex.getCause();
                }

                // Send out event
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(intent);
                return true;
            }
            case STORAGE_LOW: {
                // The flag arrives in arg1 as 1 or 0.
                boolean forcePause = msg.arg1 != 0;
                // Broadcasts on the first storage report, on a change from ok to low, or whenever
                // a forced pause is requested; repeated unforced low reports are dropped.
                if (storageLow == null
                        || !storageLow
                        || forcePause) {
                    LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createIntent("com.branovex.downloads.action.storage_low", msg));
                    storageLow = true;
                }
                return true;
            }
            case STORAGE_OK: {
                // Broadcasts on the first storage report or on a change from low to ok; repeated
                // ok reports are dropped.
                if (storageLow == null
                        || storageLow) {
                    LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createIntent("com.branovex.downloads.action.storage_ok", msg));
                    storageLow = false;
                }
                return true;
            }
            case PROGRESS: {
                long now = System.currentTimeMillis();

                if (now - lastProgressTime >= 1000) { // we send/handle PROGRESS only once per second
                    LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createIntent("com.branovex.downloads.action.progress", msg));
                    // Example: with the mark at 5000 ms, an event at 5400 is dropped and one at
                    // 6000 is sent and becomes the new mark. Because the mark is shared, an event
                    // for one download can be dropped right after another download's event.
                    lastProgressTime = now;
                }
                return true;
            }
            default:
                // Unknown codes return false so the Handler's own handleMessage can process them.
                return false;
        }
    }

    private Intent createIntent(String action, Message msg) {
        Intent intent = new Intent(action);
        intent.addCategory("com.branovex.intent.downloads");
        // Messages without an id, such as no-pending and storage events, produce no download_id
        // extra.
        if (msg.obj != null) {
            intent.putExtra("com.branovex.intent.download_id", (String) msg.obj);
        }
        return intent;
    }


    void sendStopped(String id) {
        // obtainMessage takes a Message bound to this handler; sendToTarget queues it for
        // handleMessage on the looper thread.
        Message msg = handler.obtainMessage(STOPPED);
        msg.obj = id;
        msg.sendToTarget();
    }

    void sendCompleted(String id) {
        Message msg = handler.obtainMessage(COMPLETED);
        msg.obj = id;
        msg.sendToTarget();
    }

    void sendNoPending() {
        Message msg = handler.obtainMessage(NO_PENDING);
        msg.sendToTarget();
    }

    void sendDeleted(String id) {
        Message msg = handler.obtainMessage(DELETED);
        msg.obj = id;
        msg.sendToTarget();
    }

    void sendCreated(String id) {
        Message msg = handler.obtainMessage(CREATED);
        msg.obj = id;
        msg.sendToTarget();
    }

    void sendStarted(String id) {
        Message msg = handler.obtainMessage(STARTED);
        msg.obj = id;
        msg.sendToTarget();
    }

    void sendError(String id, Exception error) {
        Message msg = handler.obtainMessage(ERROR);
        // Packs id and exception together because Message.obj holds one object; handleMessage
        // unpacks them by position.
        msg.obj = new Object[] {id, error};

        msg.sendToTarget();
    }

    void sendStorageLow(boolean forcePause) {
        Message msg = handler.obtainMessage(STORAGE_LOW);
        // Message fields hold ints, so the flag travels as 1 or 0.
        msg.arg1 = forcePause ? 1 : 0;
        msg.sendToTarget();
    }

    void sendStorageOk() {
        Message msg = handler.obtainMessage(STORAGE_OK);
        msg.sendToTarget();
    }

    void sendProgress(String id) {
        Message msg = handler.obtainMessage(PROGRESS);
        msg.obj = id;
        msg.sendToTarget();
    }

}
