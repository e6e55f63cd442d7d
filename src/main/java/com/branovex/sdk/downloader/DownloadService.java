/*
 * Android service hosting the download engine. onCreate checks that the downloader plugin is
 * registered and opens DownloadStorage in the app-private "downloads-storage" directory. It then
 * wires a DownloadHandler to a DownloadEventHandler on the main looper and registers an inner
 * receiver before scheduling the next download. Clients call the package-private methods to save,
 * start, resume, delete or list downloads; start and resume first make sure the service is started
 * and therefore in the foreground. The receiver reacts to download broadcasts: it refreshes the
 * plugin's notification, stops the service when nothing is pending, and pauses, requeues or
 * reschedules downloads as storage runs low or recovers. State is shared through started,
 * downloadManager and static fields of DownloaderPlugin.
 */
package com.branovex.sdk.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.datasource.CustomDataSourceFactory;
import com.branovex.android.datasource.HttpRequestProperties;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DownloadService extends Service {

    final static String TAG = "DownloadService";

    /**
     * Set to null in onDestroy. Most callers check for null first because broadcasts or binder
     * calls can still arrive after that point.
     */
    private DownloadHandler downloadManager;
    private DownloadStorage downloadStorage;
    /**
     * Always null after onCreate, so getDataSourceFactory builds a new factory on every call.
     */
    private HttpRequestProperties dataSourceFactory;
    private DownloadBinder serviceBinder;
    private DownloadEventHandler notificationHandler;
    /**
     * True once a start has been requested or onStartCommand has run. stopService and onDestroy
     * clear it, which lets ensureServiceStarted send a fresh start intent.
     */
    private boolean started;
    private DownloadEventReceiver localReceiver;

    @Override
    public void onCreate() {

        // Throwing here stops the service from being created at all when the plugin was never
        // registered.
        if (!DownloaderPlugin.registered) {
            Log.e(TAG, "Downloader Plugin is not registered! Please call PlayerSDK.register(new DownloaderPlugin()) before you initialize the SDK");
            throw new RuntimeException("Downloader Plugin is not registered! Please call PlayerSDK.register(new DownloaderPlugin()) before you initialize the SDK");
        }

        dataSourceFactory = null;

        File storageDir = getApplicationContext().getDir("downloads-storage", Context.MODE_PRIVATE);
        downloadStorage = new DownloadStorage(storageDir);

        // Download events are raised on the main looper, the thread that also delivers broadcasts
        // to DownloadEventReceiver.
        notificationHandler = new DownloadEventHandler(Looper.getMainLooper());
        downloadManager = new DownloadHandler(downloadStorage, notificationHandler);

        serviceBinder = new DownloadBinder(this);

        // The receiver is created after downloadManager because start calls
        // downloadManager.findNextDownload.
        localReceiver = new DownloadEventReceiver();
        localReceiver.start();

        // Runs after the receiver is registered, so broadcasts that follow from scheduling are
        // received.
        this.downloadManager.scheduleNext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "Download service started");
        started = true;
        promoteToForeground();
        // START_STICKY asks the system to recreate the service after killing it for resources.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Stopping Download service");
        started = false;
        if (downloadManager != null) {
            downloadManager.stop();
            downloadManager = null;
        }
        localReceiver.stop();
        localReceiver = null;
        try {
            downloadStorage.saveAll();
        } catch (IOException e) {
            Log.e(TAG, "Error while closing storage: " + e.getMessage(), e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new DownloadBinder, separate from serviceBinder, which is the binder
        // passed to the notification plugin.
        return new DownloadBinder(this);
    }

    /**
     * The download is persisted and the whole store saved before the created event is sent. If
     * either step throws IOException, the exception reaches the caller and no event is sent.
     */
    void saveDownload(DownloadInfo downloadInfo) throws IOException {
        downloadStorage.persist(downloadInfo);
        downloadStorage.saveAll();
        this.notificationHandler.sendCreated(downloadInfo.getId());
        Log.i(TAG, "Created and saved download " + downloadInfo.getId());
    }

    /**
     * Starts the service before asking the manager. Here resume maps to requestStart, while
     * startDownload maps to requestResume.
     */
    void resumeDownload(String id) {

        this.ensureServiceStarted();

        if (this.downloadManager != null) {
            this.downloadManager.requestStart(id);
        }
    }

    List<DownloadInfo> getDownloads() throws IOException {
        return downloadStorage.getAllDownloads();
    }

    void deleteDownload(String id) {
        if (this.downloadManager != null) {
            this.downloadManager.requestDelete(id);
        }
    }

    /**
     * Start downloading the download item for a given id.
     *
     * @param id the download item id
     */
    void startDownload(String id) {

        this.ensureServiceStarted();

        if (this.downloadManager != null) {
            this.downloadManager.requestResume(id);
        }
    }

    /**
     * Items in state 0 or 1 are paused with requestPause(id, false, 4). If reading the list fails,
     * the error is logged and nothing is paused.
     */
    private void pauseDownloads() {
        List<DownloadInfo> downloads = null;
        try {
            downloads = getDownloads();
        } catch (IOException e) {
            Log.e(TAG, "Error while getting downloads: " + e.getMessage(), e);
        }
        if (downloads != null) {
            for (DownloadInfo item : downloads) {
                int state = item.getState();
                if (state == 1 || state == 0) {
                    downloadManager.requestPause(item.getId(), false, 4);
                }
            }
        }
    }

    /**
     * Only items in state 1 are touched, passing 0 as the third argument instead of the 4 used by
     * pauseDownloads.
     */
    private void requeueRunningDownloads() {
        List<DownloadInfo> downloads = null;
        try {
            downloads = getDownloads();
        } catch (IOException e) {
            Log.e(TAG, "Error while getting downloads: " + e.getMessage(), e);
        }
        if (downloads != null) {
            for (DownloadInfo item : downloads) {
                if (item.getState() == 1) {
                    downloadManager.requestPause(item.getId(), false, 0);
                }
            }
        }
    }

    HttpRequestProperties getDataSourceFactory() {
        if (this.dataSourceFactory == null) {
            return new CustomDataSourceFactory(getApplicationContext());
        } else {
            return this.dataSourceFactory;
        }
    }

    /**
     * On API 26 and later, startForegroundService obliges the service to call startForeground soon
     * afterwards, which promoteToForeground does from onStartCommand. started is set immediately
     * so repeated calls before onStartCommand do not send more intents.
     */
    private void ensureServiceStarted() {
        if (!this.started) {
            Log.i(TAG, "Starting Download service");
            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                Log.d(TAG, "Starting foreground service");
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            this.started = true;
        }
    }

    /**
     * Both a non-null notification and a positive ID are required, since startForeground does not
     * accept ID 0. Otherwise the service keeps running without being in the foreground.
     */
    private void promoteToForeground() {

        if (DownloaderPlugin.service != null) {
            Notification notification = DownloaderPlugin.service.buildNotification(serviceBinder, getApplicationContext());
            int notificationID = DownloaderPlugin.service.getNotificationId();

            if (notification != null && notificationID > 0) {
                Log.d(TAG, "Promoting to foreground");
                startForeground(notificationID, notification);
            } else {
                Log.e(TAG, "Cannot promote DownloadService to foreground with no notification");
            }
        } else {
            Log.e(TAG, "Cannot promote DownloadService to foreground with no notification");
        }
    }

    private void demoteFromForeground() {
        // Passing true to stopForeground removes the notification. That happens unless the
        // plugin's shouldShow says to keep it, and it also happens when no plugin service is set.
        final boolean keepNotification = (DownloaderPlugin.service != null ? DownloaderPlugin.service.shouldShow(serviceBinder) : false);
        Log.d(TAG, "Stopping foreground");
        stopForeground(!keepNotification);
    }

    /**
     * stopSelf only asks the system to stop. started is cleared so that a later start or resume
     * sends a new start intent.
     */
    private void stopService() {
        stopSelf();
        started = false;
    }

    /**
     * Listens to two sources: local download broadcasts through this receiver, and the system
     * storage-OK broadcast through storageReceiver.
     */
    private class DownloadEventReceiver extends BroadcastReceiver {

        private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case Intent.ACTION_DEVICE_STORAGE_OK:
                            Log.d(TAG, "Received system event: ACTION_DEVICE_STORAGE_OK");
                            // The system's storage-OK signal is forwarded as the downloader's own
                            // storage-OK event, which reaches this receiver's storage_ok branch
                            // through the event handler.
                            notificationHandler.sendStorageOk();
                            break;
                    }
                }

            }
        };
        /**
         * Guards against double registration and against unregistering receivers that were never
         * registered.
         */
        private boolean registered;

        void start() {
            if (!registered) {
                Log.d(TAG, "Starting local broadcast receiver");

                IntentFilter intentFilter = new IntentFilter();
                // Android matches an intent only if all of its categories are in the filter, so
                // intents without a category still match, and so do intents carrying this
                // category.
                intentFilter.addCategory("com.branovex.intent.downloads");
                intentFilter.addAction("com.branovex.downloads.action.no.pending");
                intentFilter.addAction("com.branovex.downloads.action.progress");
                intentFilter.addAction("com.branovex.downloads.action.completed");
                intentFilter.addAction("com.branovex.downloads.action.created");
                intentFilter.addAction("com.branovex.downloads.action.deleted");
                intentFilter.addAction("com.branovex.downloads.action.error");
                intentFilter.addAction("com.branovex.downloads.action.started");
                intentFilter.addAction("com.branovex.downloads.action.stopped");
                intentFilter.addAction("com.branovex.downloads.action.storage_low");
                intentFilter.addAction("com.branovex.downloads.action.storage_ok");
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).registerReceiver(this, intentFilter);

                IntentFilter systemFilter = new IntentFilter();
                systemFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
                getApplicationContext().registerReceiver(storageReceiver, systemFilter);

                // Unless storageLowMode is 2, startup checks whether the next pending download
                // fits on disk and raises a storage-low event if it does not. A failed check is
                // only logged.
                if (DownloaderPlugin.storageLowMode != 2) {
                    try {
                        DownloadInfo pending = downloadManager.findNextDownload(true);
                        if (pending != null) {
                            if (!DiskSpaceUtil.hasEnoughDiskSpace(pending.getLocalBaseFolder())) {
                                notificationHandler.sendStorageLow(false);
                            }
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Unable to check storage for current downloads: " + e.getMessage(), e);
                    }

                }

                registered = true;
            }
        }

        void stop() {
            if (registered) {
                Log.d(TAG, "Stopping local broadcast receiver");
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).unregisterReceiver(this);
                getApplicationContext().unregisterReceiver(storageReceiver);
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Local Broadcast event: " + intent.getAction());
            // An exception from the plugin's shouldHandle is printed and treated as not handled,
            // so no notification update follows.
            boolean handled = false;
            if (DownloaderPlugin.service != null) {
                try {
                    handled = DownloaderPlugin.service.shouldHandle(serviceBinder, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (handled) {
                Notification notification = DownloaderPlugin.service.buildNotification(serviceBinder, getApplicationContext());
                int notificationId = DownloaderPlugin.service.getNotificationId();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.notify(notificationId, notification);
                }
            }

            // Intents without an action only get the notification step above.
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.branovex.downloads.action.no.pending":
                        // Leaves the foreground before stopping, so the plugin decides whether the
                        // notification stays.
                        DownloadService.this.demoteFromForeground();
                        DownloadService.this.stopService();
                        break;
                    // A deletion frees space. If the next pending download now fits, storage-OK is
                    // raised so scheduling can continue, and lookup errors are ignored.
                    case "com.branovex.downloads.action.deleted":
                        if (downloadManager != null) {
                            try {
                                DownloadInfo pending = downloadManager.findNextDownload(true);
                                if (pending != null) {
                                    if (DiskSpaceUtil.hasEnoughDiskSpace(pending.getLocalBaseFolder())) {
                                        notificationHandler.sendStorageOk();
                                    }
                                }
                            } catch (IOException e) {
                            }
                        }
                        break;

                    case "com.branovex.downloads.action.storage_low":
                        // With storageLowMode 2, only running downloads are requeued. Any other
                        // mode pauses items in state 0 or 1.
                        if (DownloaderPlugin.storageLowMode == 2) {
                            requeueRunningDownloads();
                        } else {
                            pauseDownloads();
                        }
                        break;
                    case "com.branovex.downloads.action.storage_ok":
                        downloadManager.scheduleNext();
                        break;
                }
            }
        }
    }
}
