/*
 * Routes each DataSpec to a file, asset, content, zip or network source by its URI, after first
 * swapping a network URI for an existing file in the player's download folder. When the network
 * source fails to open or read, and low-latency mode is on with a player controller present, the
 * calling thread checks connectivity. If the network is down, the thread blocks on a shared lock
 * until a connectivity broadcast, handled on a private HandlerThread, or a controller detach wakes
 * it. A regained connection makes open try once more, and every open must be followed by close
 * before the next open.
 */
package com.branovex.android.datasource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.io.ZipDataSource;
import com.branovex.android.player.OfflineKeyStore;
import com.branovex.android.player.PlaybackState;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.PlayerListenerAdapter;
import com.branovex.util.UriUtils;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;

public class ConnectivityAwareDataSource implements DataSource {

    private final DataSource primarySource;
    private final DataSource fileSource;
    private final DataSource assetSource;
    private final DataSource contentSource;
    private final ZipDataSource zipSource;
    /**
     * Source chosen by the latest open; null before the first open and after close. open asserts
     * it is null, so a failed open still needs a close.
     */
    private DataSource upstream;
    /**
     * Set while a connectivity receiver is registered and cleared on unregister;
     * waitForConnectivity treats a non-null value as another wait already in progress.
     */
    private ConnectivityReceiver receiver;
    private final OfflineKeyStore playerController;
    private Uri lastUri;
    /**
     * Created lazily by registerConnectivityListener to deliver the connectivity broadcast off the
     * waiting thread, and quit on unregister.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Guards receiver, the handler fields and detached, and is the monitor the opening or reading
     * thread waits on; onReceive and onDetach notify it.
     */
    private final Object lock = new Object();

    /**
     * Set under the lock when the player controller is released during a wait.
     */
    private boolean detached;

    /**
     * Registered with the controller only while a wait is set up; on release it marks detached,
     * removes the receiver and wakes the waiting thread, which then returns without a retry.
     */
    private final PlayerListener listener = new PlayerListenerAdapter() {
        @Override
        public void onDetach(OfflineKeyStore controller) {
            synchronized (lock) {
                detached = true;
                try {
                    Log.i("DataSource", "PlayerController released, removing connectivity change listener");
                    unregisterConnectivityListener(controller);
                } finally {
                    lock.notifyAll();
                }
            }
        }

    };

    /**
     * Only primarySource is required; the local sources are built here, and a non-null listener is
     * attached to all five sources.
     */
    public ConnectivityAwareDataSource(Context context, TransferListener listener, DataSource primarySource, OfflineKeyStore playerController) {
        this.primarySource = Assertions.checkNotNull(primarySource);
        this.fileSource = new FileDataSource();
        this.assetSource = new AssetDataSource(context);
        this.contentSource = new ContentDataSource(context);
        this.zipSource = new ZipDataSource();
        this.playerController = playerController;
        if (listener != null) {
            addTransferListener(listener);
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        primarySource.addTransferListener(transferListener);
        fileSource.addTransferListener(transferListener);
        assetSource.addTransferListener(transferListener);
        contentSource.addTransferListener(transferListener);
        zipSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Fails if the previous open was not closed; upstream stays set even when open throws.
        Assertions.checkState(upstream == null);
        // Substitution runs before the scheme dispatch, so a replaced file URI is routed to
        // fileSource below.
        DataSpec lespec = resolveLocalCopy(dataSpec);
        if (lespec != null) {
            dataSpec = lespec;
        }

        lastUri = dataSpec.uri;
        String scheme = dataSpec.uri.getScheme();
        // Local file URIs are those with a file scheme or none; a path under /android_asset/ is
        // read from app assets instead of the file system.
        if (Util.isLocalFileUri(dataSpec.uri)) {
            if (dataSpec.uri.getPath().startsWith("/android_asset/")) {
                this.upstream = assetSource;
            } else {
                this.upstream = fileSource;
            }
        } else if ("asset".equals(scheme)) {
            this.upstream = assetSource;
        } else if ("content".equals(scheme)) {
            this.upstream = contentSource;
        } else if ("zip".equals(scheme)) {
            this.upstream = zipSource;
        } else {
            this.upstream = primarySource;
        }
        try {
            return upstream.open(dataSpec);
        } catch (IOException e) {
            // If this is the network source, try waiting till we regained connectivity
            try {
                waitForConnectivity();
            } catch (ConnectivityRetryException cre) {
                Log.w("DataSource", "Connectivity regained, re-opening connection");
                // Reached only when waitForConnectivity saw the connection come back; this second
                // open is not caught, so its failure propagates.
                return upstream.open(dataSpec);
            }
            // No retry signal means waiting was skipped, interrupted or ended by a detach, so the
            // original failure is reported.
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        try {
            return upstream.read(buffer, offset, readLength);
        } catch (IOException ioe) {
            // May block until connectivity returns; in that case the ConnectivityRetryException
            // leaves read in place of ioe, and read itself never retries.
            waitForConnectivity();
            throw ioe;
        }
    }

    private DataSpec resolveLocalCopy(DataSpec dataSpec) {
        if (Util.isLocalFileUri(dataSpec.uri)) {
            return null;
        }
        if (playerController == null) {
            return null;
        }
        PlaybackState state = playerController.getPlaybackState();
        if (state == null || state.downloadFolder == null) {
            return null;
        }
        String prefix;
        if (state.downloadFolder.startsWith("file://")) {
            prefix = state.downloadFolder;
        } else {
            prefix = "file://" + state.downloadFolder;

        }
        // Only use local copies when the played content is located in the download folder
        if (!state.url.startsWith(prefix)) {
            return null;
        }
        String relativePath = UriUtils.relativePath(dataSpec.uri);
        // Prefix and relative path are joined as plain text, so any separating slash must come
        // from relativePath.
        Uri newLocation = Uri.parse(prefix + relativePath);
        if (new File(newLocation.getPath()).exists()) {
            // Position, length, key, flags and body are kept, so a range request reads the same
            // bytes from the local file.
            return new DataSpec(newLocation, dataSpec.httpBody,
                    dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
        }
        return null;
    }

    /**
     * Returns normally when waiting does not apply or ends without connectivity, and throws
     * ConnectivityRetryException only after a broadcast reported the network back.
     */
    private void waitForConnectivity() throws ConnectivityRetryException {
        if (!PlayerSDK.lowLatencyEnabled) {
            // We don't do connectivity checking unless low latency mode is enabled
            return;
        }

        if (this.upstream != primarySource) {
            // Only the primary (network) source depends on connectivity
            return;
        }


        if (this.playerController == null) {
            // We don't listen to network since we don't have a player controller
            return;
        }
        // Checking and registering under the lock keeps onReceive or onDetach from notifying
        // before this thread is actually waiting.
        synchronized (lock) {
            if (receiver != null) {
                // If we already have a receiver, it's very likely that we already waiting for
                // connectivity to be regained to re-open the connection
                return;
            }
            if (isNetworkConnected()) {
                // If we are connected, the exception we caught probably has not much to do
                // with connectivity so we ignore it
                return;
            }
            // Suspend offline timer
            playerController.getOfflineSession().suspendOffline();
            Log.w("DataSource", "No network connection available, registering connectivity listener and waiting...");
            // Listen to connectivity changes and wait for it to change again if we are still not connected
            detached = false;
            registerConnectivityListener(playerController);
            try {
                // Releases the lock while blocked so onReceive or onDetach can take it; there is
                // no timeout, so the thread stays here until one of them or an interrupt wakes it.
                lock.wait();
            } catch (InterruptedException iex) {
                // On interrupt the receiver and controller listener are removed, and the caller
                // rethrows its own exception.
                unregisterConnectivityListener(playerController);
                return;
            }
            if (detached) {
                // Woken by the controller release, not by regained connectivity
                return;
            }
            Log.i("DataSource", "Connectivity regained!");
            // Resume offline timer
            playerController.getOfflineSession().resumeOffline();

            // Thrown to tell the catch in open() to reopen the request.
            throw new ConnectivityRetryException();
        }
    }

    @Override
    public Uri getUri() {
        return upstream == null ? null : upstream.getUri();
    }

    @Override
    public void close() throws IOException {
        if (upstream != null) {
            try {
                // Any throwable from close is logged and swallowed, and finally clears upstream so
                // the next open passes its assertion.
                upstream.close();
            } catch (Throwable t) {
                Log.e("DataSource", "Error while closing source: " + t.getMessage());
            } finally {
                this.upstream = null;
            }
        }
    }

    private boolean isNetworkConnected() {
        // A checker installed on PlayerSDK takes precedence; otherwise a new
        // NetworkConnectivityChecker, which also resolves a fixed host name, is built on each
        // call.
        ConnectivityChecker checker = PlayerSDK.connectivityChecker;
        if (checker == null) {
            checker = new NetworkConnectivityChecker(PlayerSDK.getContext(), "google.com");
        }
        return checker.isConnected();
    }

    /**
     * Every caller in this class holds lock. Each step checks for null, so a second call after
     * teardown only clears fields and removes the listener again.
     */
    private void unregisterConnectivityListener(OfflineKeyStore controller) {
        if (controller == null) {
            return;
        }
        if (this.receiver != null) {
            controller.getContext().unregisterReceiver(receiver);
        }
        if (this.handlerThread != null) {
            // quit stops the handler thread's looper; both fields are set to null so the next
            // registration starts a new thread.
            this.handlerThread.quit();
        }
        this.handler = null;
        this.handlerThread = null;
        this.receiver = null;
        controller.removeControllerListener(listener);
    }

    private void registerConnectivityListener(OfflineKeyStore controller) {
        if (controller == null) {
            return;
        }
        if (receiver != null) {
            unregisterConnectivityListener(controller);
        }
        // handler is null after every unregister, so each wait gets a freshly started thread.
        if (handler == null) {
            handlerThread = new HandlerThread("Connectivity-Checker", 1);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        receiver = new ConnectivityReceiver();
        // The broadcast is delivered on handler's thread, and the controller listener is added so
        // that a release during the wait can end it.
        controller.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, handler);
        controller.addControllerListener(listener);
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the handler thread and needs the lock, which the waiting thread gives up
            // inside wait; updates that still show no connection leave the waiter blocked.
            synchronized (lock) {
                // We are getting an update
                // Check if we have connectivity now:
                if (isNetworkConnected()) {
                    try {
                        unregisterConnectivityListener(playerController);
                    } finally {
                        lock.notifyAll();
                    }
                }
            }

        }
    }
}
