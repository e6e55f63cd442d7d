/*
 * Downloads a lent audiobook through an SDK download service and stores it on the device. run()
 * registers a local broadcast receiver and binds the service. The bind callback starts a promise
 * chain: it fetches the formats, picks the first audio format, gets its link, and fetches DRM
 * credentials for every part. queueParts checks disk space and hands the parts to a single-thread
 * executor, where a two-permit semaphore limits how many parts are started ahead of completion.
 * The receiver, a polling loop and the background DownloadMonitor share the downloads list. They
 * track resumes, progress, free space and failures. When every part has completed, the cover is
 * fetched and the sorted parts are inserted into on-device storage.
 */
package de.lorbevex.ekz.onleihe.util.services;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.branovex.sdk.downloader.DownloadService;
import com.branovex.sdk.downloader.DownloadBinder;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.backend.request.DownloadLinkRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.DownloadFormatResponse;
import de.lorbevex.ekz.onleihe.backend.response.MediaInformationResponse;
import de.lorbevex.ekz.onleihe.backend.response.MediaLinkResponse;
import de.lorbevex.ekz.onleihe.model.DRMCredentials;
import de.lorbevex.ekz.onleihe.model.DownloadLink;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.AudioStorage;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;
import de.lorbevex.ekz.onleihe.util.SettledPromise;
import de.lorbevex.ekz.onleihe.util.TaskRunner;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.jdeferred.Promise;

/**
 * download audio files.
 */
public class AudioDownloader extends MediaOperationQueue.MediaOperation<String[]> {

    public static final String TAG = "de.lorbevex.ekz.onleihe.util.services.c";
    /**
     * Supplies the download formats, the download links and the DRM credentials; each call is
     * wrapped by TaskRunner.submit into a promise.
     */
    private final DownloadService2 backendApi;
    final Context mContext;
    private final OnDeviceStorage mOnDeviceStorage;
    /**
     * Resolved once in the constructor; availableSpace reads the free bytes of the filesystem that
     * holds this directory.
     */
    private File cacheDir;
    /**
     * Two non-fair permits. downloadPart takes one before starting a part, onDownloadCompleted
     * returns one, and cancelAll returns two so a waiting executor thread is released.
     */
    private final Semaphore slots = new Semaphore(2, false);
    /**
     * Stays zero until queueParts sets it to the number of parts. Completion counts and the
     * monitor compare against it.
     */
    int partCount = 0;
    /**
     * Set in onServiceConnected and nulled on disconnect; every SDK call checks it for null first.
     */
    DownloadBinder downloadService;
    /**
     * Created lazily by the first trackDownload call, so each operation starts at most one
     * monitor.
     */
    private DownloadMonitor monitor;
    /**
     * Ensures unbindService runs at most once across fetchCover, onFailure and the disconnect
     * callback; each clears it before unbinding.
     */
    boolean bound = false;
    private final TopicRegistry topicRegistry;
    /**
     * Sum of the part sizes in bytes, or null once any part lacks a size. Null disables both
     * free-space checks and switches progress to finished-part fractions.
     */
    private Long totalSize;
    /**
     * Filled by SDK callbacks in whatever order parts finish setup; storeAudioData sorts it by
     * track number before storing.
     */
    final OnDeviceStorage.OnDeviceAudioDataList audioDataList =
            new OnDeviceStorage.OnDeviceAudioDataList();

    /**
     * creates a new {@link AudioDownloader} instance.
     *
     * @param context         the current context.
     * @param backendApi      the backend api for downloading the links.
     * @param onDeviceStorage the local storage for downloaded titles.
     * @param topicRegistry   the registry for invalidating changed topics.
     * @param library         the library to use.
     * @param item            the mobilesearchentry for the item to download.
     */
    public AudioDownloader(Context context,
                           DownloadService2 backendApi,
                           OnDeviceStorage onDeviceStorage,
                           TopicRegistry topicRegistry,
                           CurrentLibrary library,
                           MobileSearchEntry item) {
        // The library and entry fields read throughout this class come from the superclass.
        super(library, item);
        this.mContext = context;
        this.backendApi = backendApi;
        this.cacheDir = AudioStorage.getAudioDirectory(mContext);
        this.topicRegistry = topicRegistry;
        this.mOnDeviceStorage = onDeviceStorage;
    }

    /**
     * Nothing is downloaded here; startDownload runs only after onServiceConnected. The receiver
     * is registered before binding, so it is in place before any part can start.
     */
    @Override
    protected void run() {
        // register download finished receiver:
        final IntentFilter downloadFilter = new IntentFilter();
        // An incoming broadcast with categories matches only if each of them is listed in this
        // filter.
        downloadFilter.addCategory(
                "com.branovex.intent.downloads");
        downloadFilter.addAction("com.branovex.downloads.action.error");
        //Action that lists that a download has completed and is available
        //offline.
        downloadFilter
                .addAction("com.branovex.downloads.action.completed");
        LocalBroadcastManager.getInstance(mContext)
                .registerReceiver(downloadReceiver, downloadFilter);
        Intent downloadServiceIntent =
                new Intent(mContext,
                        DownloadService.class);
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives asynchronously in
        // serviceConnection.
        mContext
                .bindService(downloadServiceIntent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
    }


    @Override
    public void cancel() {
        // Stops the monitor, deletes the SDK downloads and frees the permits before the superclass
        // records the cancellation.
        cancelAll();
        super.cancel();
    }

    /**
     * Runs once every part has completed. It unbinds and unregisters first because no further SDK
     * events are needed. Every outcome of the image request, including a network failure or a
     * non-success status, still stores the audio, with a null cover when the image is missing.
     */
    private void fetchCover() {
        if (bound) {
            bound = false;
            mContext.unbindService(serviceConnection);
        }

        LocalBroadcastManager.getInstance(mContext)
                .unregisterReceiver(downloadReceiver);
        final OkHttpClient httpClient = new OkHttpClient.Builder().build();
        Request request = new Request.Builder()
                .url(AppUtils.getLargestImageUrl(entry))
                .build();
        // enqueue runs the callbacks on OkHttp's own threads, not the main thread.
        httpClient.newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // This is the callback's own onFailure, not the operation's; the title is
                        // still stored without a cover.
                        Log.e(TAG, "Error fetching image", e);
                        storeAudioData(null);
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) {
                        try {
                            // The body is read even for non-success responses but only kept when
                            // isSuccessful. A read error falls through to the callback's
                            // onFailure.
                            byte[] data = response.body().bytes();
                            storeAudioData(response.isSuccessful() ? data : null);
                        } catch (IOException e) {
                            onFailure(call, e);
                        }
                    }
                });
    }

    private static int compareByTrack(OnDeviceStorage.OnDeviceAudioData lhs, OnDeviceStorage.OnDeviceAudioData rhs) {
        // Orders the parts by ascending track number; Integer.compare avoids the overflow that
        // subtraction could cause.
        return Integer.compare(lhs.mTracknumber, rhs.mTracknumber);
    }

    void storeAudioData(byte[] data) {

        // Sorts in place, so parts that finished as 2, 1, 3 are stored as 1, 2, 3.
        Collections.sort(audioDataList,
                (lhs, rhs) -> compareByTrack(lhs, rhs));
        // A successful insert continues in onItemStored, and a rejected insert goes to the
        // operation's onFailure.
        mOnDeviceStorage.insert(library.cid,
                library.lid,
                this.entry,
                audioDataList,
                data)
                .done((org.jdeferred.DoneCallback<OnDeviceStorage.OnDeviceItem>) item -> onItemStored(item))
                .fail((org.jdeferred.FailCallback<Throwable>) this::onFailure);

    }

    private void onItemStored(OnDeviceStorage.OnDeviceItem item) {
        // Notifies listeners and invalidates the OnDevice topic so that on-device lists reload,
        // then reports success with a null result.
        topicRegistry.notifyUpdateOnDeviceTitle();
        topicRegistry.invalidate(SearchRequest.TopicEnum.OnDevice);
        onSuccess(null);
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.e(TAG, "Download failed", throwable);
        // Cleanup and unbinding always happen; only the superclass notification is skipped when
        // getState() returns 3.
        cancelAll();
        if (bound) {
            bound = false;
            mContext.unbindService(serviceConnection);
        }
        if (getState() == 3)
            return;
        super.onFailure(throwable);
    }


    /**
     * Called from onServiceConnected, so downloadService is set when the chain begins.
     */
    void startDownload() {
        // Removes any stored audio for this lending ID before new parts are fetched.
        AudioStorage.deleteAudioFile(mContext, entry.status.lendingId);
        // Must start at zero, not null, so that queueParts can add the part sizes.
        totalSize = 0l;
        // Each stage pipes into the next; a rejection at any stage skips the rest and ends in
        // onFailure.
        requestFormats()
                .then((org.jdeferred.DonePipe<List<DownloadFormatResponse>, DownloadFormatResponse, Throwable, Void>) formats -> selectFormat(formats))
                .then((org.jdeferred.DonePipe<DownloadFormatResponse, MediaLinkResponse, Throwable, Void>) bestFormat -> downloadLinkFor(bestFormat))
                .then((org.jdeferred.DonePipe<MediaLinkResponse, org.jdeferred.multiple.MultipleResults, Throwable, Void>) linkResponse -> buildDownloadChain(linkResponse))
                .done((org.jdeferred.DoneCallback<org.jdeferred.multiple.MultipleResults>) results -> queueParts(results))
                .fail((org.jdeferred.FailCallback<Throwable>) this::onFailure);
    }


    private org.jdeferred.Promise downloadLinkFor(DownloadFormatResponse format) {
        return requestDownloadLink(format.id);
    }

    /**
     * Starts one credentials request per part, all at once. when() resolves with MultipleResults
     * indexed in part order, or rejects with the first failing part.
     */
    private org.jdeferred.Promise buildDownloadChain(final MediaLinkResponse linkInformation) {
        List<org.jdeferred.Promise> mediaRequests =
                CollectionUtils
                        .mapList(linkInformation.getParts(),
                                (CollectionUtils.Mapper<DownloadLink, Promise>) e -> fetchMediaInfo(e));
        return new org.jdeferred.impl.DefaultDeferredManager()
                .when(mediaRequests.toArray(new org.jdeferred.Promise[0]))
                .then(new org.jdeferred.impl.FilteredPromise.NoOpDoneFilter<>(), e -> extractError(e));
    }

    private static Throwable extractError(org.jdeferred.multiple.OneReject e) {
        return (Throwable) e.getReject();
    }

    /**
     * Runs when all credentials have arrived, so partCount and totalSize are set before any part
     * starts or any monitor is created.
     */
    private void queueParts(org.jdeferred.multiple.MultipleResults results) {
        final File tmpName = AudioStorage.getAudioSubdirectory(mContext,
                entry.status.lendingId);

        partCount = results.size();
        final List<Pair<DownloadLink, MediaInformationResponse>> parts =
                new ArrayList<Pair<DownloadLink, MediaInformationResponse>>();

        for (int i = 0; i < results.size(); ++i) {
            final Pair<DownloadLink, MediaInformationResponse> part =
                    (Pair<DownloadLink, MediaInformationResponse>) results.get(i).getResult();
            // Once null, totalSize stays null. For sizes 100, 200, 300 it reaches 600; for sizes
            // 100, null, 300 it becomes null at the second part and the 300 is never added.
            if (totalSize != null) {
                if (part.first.size != null) {
                    totalSize += part.first.size;
                } else {
                    totalSize = null;
                }
            }
            parts.add(part);

        }
        // Fails before any SDK download starts if the known total exceeds the free space; for
        // example, 600 bytes needed against 500 free.
        if (this.totalSize != null && this.totalSize > availableSpace()) {
            onFailure(new Exception(mContext.getString(R.string.action_audio_download_notenoughspacefailure)));
        } else {

            for (Pair<DownloadLink, MediaInformationResponse> part : parts) {
                // The parts run one after another on the executor's single thread. Each blocks in
                // downloadPart until a permit is free.
                executor.execute(() -> downloadPart(tmpName, part));
            }
            // Already-queued tasks still run after shutdown, but this executor accepts no further
            // tasks.
            executor.shutdown();
        }
    }

    /**
     * With two permits, parts 1 and 2 start at once and part 3 waits until a completion broadcast
     * releases a permit. On interrupt the part is only logged and not started.
     */
    private void downloadPart(File tmpName, Pair<DownloadLink, MediaInformationResponse> part) {
        try {
            slots.acquire();
            startSdkDownload(tmpName,
                    part.first,
                    part.second.getDrmInformationResponse());
        } catch (InterruptedException e) {
            Log.e(TAG, "Download setup interrupted", e);
        }
    }

    /**
     * Keeps the formats accepted by isAudioFormat and takes the first in backend order. An empty
     * result rejects with NoDownloadLinkException, which ends in onFailure.
     */
    private org.jdeferred.Promise<DownloadFormatResponse, Throwable, Void> selectFormat(List<DownloadFormatResponse> formats) {
        final List<DownloadFormatResponse> formatsCollection =
                CollectionUtils.filter(formats, AudioDownloader::isAudioFormat);
        if (formatsCollection.isEmpty()) {
            return SettledPromise.rejected(new NoDownloadLinkException());
        }
        return SettledPromise.resolved(formatsCollection.get(0));
    }

    private static boolean isAudioFormat(DownloadFormatResponse input) {
        // Calling equals on the literal makes a null type compare as false rather than throw.
        return "430015".equals(input.type);
    }

    /**
     * @return promise of the MediaLinkResponse
     * <p/>
     * this method requests the download link from the backend
     */
    private org.jdeferred.Promise<MediaLinkResponse, Throwable, Void> requestDownloadLink(String downloadFormatId) {
        // The request combines the library cid, the chosen format id and the app's language code.
        final DownloadLinkRequest request = new DownloadLinkRequest();
        request.cid = library.cid;
        request.downloadFormatId = downloadFormatId;
        request.lang = TaskRunner.getLanguageCode(mContext);
        return TaskRunner.submit(backendApi.mediaDownload(request));
    }


    /**
     * @return List<DownloadFormatResponse>
     * <p/>
     * this method requests the download formats from the backend
     */
    private org.jdeferred.Promise<List<DownloadFormatResponse>, Throwable, Void> requestFormats() {
        // Formats are looked up for this library and lending ID in the app's language.
        return TaskRunner.submit(backendApi.getDownloadFormats(library.cid, library.lid,
                TaskRunner.getLanguageCode(mContext), entry.status.lendingId));
    }

    /**
     * Pairs each part's link with its credentials, so queueParts knows which DownloadLink each DRM
     * response belongs to.
     */
    private org.jdeferred.Promise<Pair<DownloadLink, MediaInformationResponse>, Throwable, Void> fetchMediaInfo(DownloadLink
                                                                                                          link) {
        return new org.jdeferred.android.AndroidDeferredManager()
                .when(TaskRunner.submit(backendApi.getDrmCredentials(link.url))
                        .then((MediaInformationResponse mediaInformationResponse) -> pairWithInfo(link,
                                mediaInformationResponse)));

    }

    /**
     * Returns an already-resolved promise so that then() can pipe the pair onward.
     */
    private static org.jdeferred.Promise pairWithInfo(DownloadLink link, MediaInformationResponse result) {
        return SettledPromise
                .resolved(new Pair<DownloadLink, MediaInformationResponse>(link,
                        result));
    }

    /**
     * Builds the license configuration from the credentials. The variant and the token are set
     * only when non-empty, and the download ID becomes the custom data, tying the license to
     * "lendingId-partNumber".
     */
    private com.branovex.android.drm.DrmTodayConfiguration buildDrmConfig(DRMCredentials drm, String uniqueId) {
        final com.branovex.android.drm.DrmTodayConfiguration.Builder builder = new com.branovex.android.drm.DrmTodayConfiguration
                .Builder(drm.drmTodayBaseUrl,
                drm.customData.userId,
                drm.customData.sessionId,
                drm.customData.merchant,
                drm.assetId,
                com.branovex.android.drm.DrmType.Widevine);
        if (!TextUtils.isEmpty(drm.variantId)) {
            builder.setVariantId(drm.variantId);
        }
        if (!TextUtils.isEmpty(drm.authenticationToken)) {
            builder.setAuthToken(drm.authenticationToken);
        }
        builder.setCustomData(uniqueId);
        return builder.build();
    }


    private void startSdkDownload(File tmpName,
                                  DownloadLink link,
                                  DRMCredentials drm) {
        final String downloadId;

        // A missing partNo counts as part 1. The long is narrowed to int for the id and the folder
        // name.
        final int partNumber = (int) (link.partNo == null ? 1l : link.partNo);

        // For lending ID L7 and part 2 the id is "L7-2", and the folder is tmpName/2.
        downloadId = downloadIdFor(partNumber);
        com.branovex.android.drm.DrmTodayConfiguration drmConf = buildDrmConfig(drm, downloadId);
        // create destination folder if necessary:
        File dest = new File(tmpName, String.valueOf(partNumber));
        // Also creates tmpName if it is missing; the return value is not checked.
        dest.mkdirs();
        // The binder can be lost after queueParts dispatched the part; the operation then fails
        // instead of starting the part.
        if (downloadService == null) {
            this.onFailure(new Exception(mContext.getString(R.string.error)));
            return;
        }
        final Bundle downloadArguments = new Bundle();
        downloadArguments.putString("INTENT_DOWNLOAD_FOLDER",
                dest.getPath());
        downloadArguments.putString("INTENT_URL",
                drm.manfifests.dash);
        downloadArguments.putString("INTENT_DOWNLOAD_ID",
                downloadId);
        downloadArguments.putParcelable("INTENT_DRM_CONFIGURATION",
                drmConf);


        // The SDK receives the folder, the manifest URL, the id and the DRM configuration through
        // these bundle keys.
        downloadService
                .startDownload(mContext,
                        downloadArguments,
                        new com.branovex.sdk.downloader.DownloadRequest.DownloadCallback() {

                            @Override
                            public void onError(Exception e) {
                                // onFailure's cancelAll releases two permits, so the part's own
                                // permit is not returned separately here.
                                AudioDownloader.this.onFailure(e);
                                Log.e(TAG, "Error in branovex sdk:", e);
                            }

                            @Override
                            public void onComplete(com.branovex.sdk.downloader.DownloadInfo info) {
                                try {

                                    com.branovex.android.player.track.AudioTrack[] tracks = info.getVideoTracks();
                                    // A null track array is treated as empty, which leaves the
                                    // selection empty.
                                    if (tracks == null) {
                                        tracks = new com.branovex.android.player.track.AudioTrack[0];
                                    }
                                    // Selects every reported track index, so each track is
                                    // downloaded.
                                    int[] trackIndices = new int[tracks.length];
                                    for (int i = 0; i < tracks.length; i++) {
                                        trackIndices[i] =
                                                tracks[i].getTrackIndex();
                                    }
                                    info.setSelectedVideoTrackIndices(
                                            trackIndices);
                                    // If the binder was lost meanwhile, the part is neither
                                    // registered nor recorded and no error is raised here.
                                    if (downloadService != null) {
                                        // Locks the same DownloadInfo object that cancelAll and
                                        // pollDownloadState lock around their SDK calls.
                                        synchronized (info) {
                                            try {
                                                downloadService
                                                        .addDownload(info,
                                                                false);
                                            } catch (Exception e) {
                                                // The download is passed to deleteDownload before the exception
                                                // is rethrown. The outer catch then reports the
                                                // failure.
                                                downloadService.deleteDownload(
                                                        info.getId());
                                                // The rethrow reaches the outer catch, which reports
                                                // the failure through onFailure.
                                                throw e;
                                            }
                                        }
                                        // The dash value is overwritten with info.getLocalUrl() before the
                                        // audio data is created, so the stored entry carries that
                                        // value instead of the original manifest URL.
                                        drm.manfifests.dash = info.getLocalUrl();

                                        // A null duration makes intValue throw and ends in
                                        // onFailure; a null size is recorded as zero.
                                        audioDataList.add(
                                                OnDeviceStorage.OnDeviceAudioData.create(
                                                        drm,
                                                        partNumber,
                                                        link.duration.intValue(),
                                                        link.size == null ? 0L : link.size.longValue(),
                                                        entry.title));
                                        // Registers the part with the monitor and starts polling
                                        // its state.
                                        trackDownload(info);
                                    }

                                } catch (Exception e) {
                                    AudioDownloader.this
                                            .onFailure(e);
                                }
                            }
                        });
    }

    /**
     * The synchronized method ensures that only one monitor is created when two parts finish setup
     * concurrently. The monitor captures partCount and totalSize when it is created.
     */
    synchronized void trackDownload(com.branovex.sdk.downloader.DownloadInfo info) {
        downloads.add(info);
        try {
            if (monitor == null) {
                monitor = new DownloadMonitor(downloads, partCount, totalSize, new WeakReference<>(
                        mContext), this);
                monitor.execute();
            }
            pollDownload(info);
        } catch (Exception e) {
            this.onFailure(e);
        }
    }

    /**
     * Each completion frees a permit so the next queued part can start. With three parts,
     * fetchCover runs on the third completion.
     */
    synchronized void onDownloadCompleted(com.branovex.sdk.downloader.DownloadInfo info) {
        this.completedDownloads.add(info);
        slots.release();
        if (completedDownloads.size() == partCount) {
            fetchCover();
        }
    }

    private String downloadIdFor(int partNumber) {
        // Joins the lending ID and the part number with a hyphen; the result is used both as the
        // SDK download id and as DRM custom data.
        return new StringBuilder()
                .append(entry.status.lendingId)
                .append("-")
                .append(partNumber)
                .toString();
    }

    long availableSpace() {
        // StatFs reports the bytes available to the app on the filesystem that holds the audio
        // directory.
        final StatFs stats = new StatFs(cacheDir.getPath());
        return stats.getAvailableBytes();
    }

    private void cancelAll() {
        // Reads the field once, so a later change does not affect this cancel.
        final DownloadMonitor monitor = this.monitor;
        if (monitor != null) {
            // cancel(true) interrupts the monitor's sleep, which ends its loop without reporting a
            // failure.
            monitor.cancel(true);
        }
        if (downloadService != null) {
            // Iterating a synchronized list requires holding its lock by hand. Each delete error
            // is logged, and the loop continues with the next download.
            synchronized (downloads) {
                for (com.branovex.sdk.downloader.DownloadInfo d : downloads) {
                    try {
                        synchronized (d) {
                            downloadService.deleteDownload(d.getId());
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Error while deleting download", e);
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(mContext)
                .unregisterReceiver(downloadReceiver);
        // Adds two permits, so a downloadPart call blocked in acquire no longer waits.
        slots.release(2);
    }

    private android.content.ServiceConnection serviceConnection =
            new android.content.ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // The chain starts only once the binder is available.
                    downloadService = (DownloadBinder) service;
                    bound = true;
                    startDownload();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // bound is cleared before onFailure runs, so onFailure does not unbind a
                    // second time. The failure is raised only if the service was bound and the
                    // state is neither 3 nor 2.
                    boolean wasBound = bound;
                    bound = false;
                    if (wasBound &&
                            getState() != 3 &&
                            getState() != 2) {
                        onFailure(new Exception(mContext.getString(R.string.error)));
                    }
                    downloadService = null;
                }
            };

    /**
     * Counts non-connection errors per download for onDownloadFailed. It is synchronized because
     * the receiver and the failure path run on different threads.
     */
    final Map<com.branovex.sdk.downloader.DownloadInfo, Integer> failureCounts =
            Collections.synchronizedMap(
                    new HashMap<com.branovex.sdk.downloader.DownloadInfo, Integer>());
    /**
     * The same list object is passed to the monitor. Every loop over it holds its lock, which is
     * also the lock used by add.
     */
    final List<com.branovex.sdk.downloader.DownloadInfo> downloads =
            Collections.synchronizedList(new ArrayList<>());
    private final List<com.branovex.sdk.downloader.DownloadInfo> completedDownloads =
            Collections.synchronizedList(new ArrayList<>());
    /**
     * Having a single thread means queued parts start in order, each waiting in turn for a permit.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    /**
     * Every 250 ms, the background loop resumes at most one download in state 2 or 4 and sums
     * getTotalSize over all downloads. It counts those in state 3 and publishes progress,
     * returning an exception when the remaining bytes exceed the free space. onPostExecute hands a
     * non-null result to the controller.
     */
    private static class DownloadMonitor
            extends AsyncTask<Void, Float, Exception> {

        private final List<com.branovex.sdk.downloader.DownloadInfo> downloads;
        private int partCount;
        private final Long totalSize;
        /**
         * Only the context is held weakly; the controller is held strongly for the task's
         * lifetime.
         */
        private final WeakReference<Context> contextRef;
        private final AudioDownloader controller;

        DownloadMonitor(List<com.branovex.sdk.downloader.DownloadInfo> downloads,
                        int partCount,
                        Long totalSize,
                        WeakReference<Context> contextRef,
                        AudioDownloader controller) {
            this.downloads = downloads;
            this.partCount = partCount;
            this.totalSize = totalSize;
            this.contextRef = contextRef;
            this.controller = controller;
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            // The last published byte sum, so byte progress is published only when it grows.
            long currentBytesLoaded = 0;
            try {
                while (true) {
                    boolean foundStopped = false;
                    int finished = 0;
                    long bytesLoaded = 0;
                    long remaining;
                    long remainingDiskSpace;
                    synchronized (downloads) {

                        // Only the first download in state 2 or 4 in each pass is handed to
                        // pollDownload; any others wait for later passes.
                        for (com.branovex.sdk.downloader.DownloadInfo d : downloads) {
                            if (!foundStopped && ((d.getState() == 2) ||
                                    (d.getState() == 4))) {
                                foundStopped = true;
                                Log.d(TAG,
                                        "Download " + d.getId() +
                                                " resumed. Reason: " +
                                                d.getState());
                                controller.pollDownload(d);
                            }
                            bytesLoaded += d.getTotalSize();
                            if (d.getState() == 3) {
                                finished++;
                            }
                        }

                    }
                    // done is computed before the sleep, so the loop exits only after one further
                    // 250 ms sleep.
                    final boolean done = finished == partCount;
                    if (totalSize != null) {
                        // For a total of 1000 with 400 summed, remaining is 600; with only 500
                        // bytes free, the monitor stops with an exception.
                        remaining = totalSize - bytesLoaded;
                        if (remaining < 0) {
                            // When the summed sizes exceed the expected total, progress falls back
                            // to the finished-part fraction; for example, 1 of 3 gives 0.333.
                            publishProgress(
                                    ((float) finished / partCount));
                        } else {
                            remainingDiskSpace = controller.availableSpace();
                            if (remaining > remainingDiskSpace) {
                                String msg =
                                        "bytes left to download:" + remaining +
                                                ", remaining space: " +
                                                remainingDiskSpace;
                                Log.i(TAG,
                                        msg);
                                final Context context = contextRef.get();
                                if (context != null) {
                                    // The localized message is used only while the context is
                                    // still reachable; otherwise the log text becomes the message.
                                    msg = context
                                            .getString(
                                                    R.string.action_audio_download_notenoughspacefailure);
                                }
                                return new Exception(msg);
                            }
                            if (currentBytesLoaded < bytesLoaded) {
                                // 400 of 1000 is divided with 16-digit decimal precision before
                                // being turned into the float 0.4.
                                float progress =
                                        BigDecimal.valueOf(bytesLoaded).divide(
                                                BigDecimal.valueOf(totalSize),
                                                MathContext.DECIMAL64)
                                                .floatValue();
                                publishProgress(progress);
                                currentBytesLoaded = bytesLoaded;
                            }
                        }
                    } else {
                        // Without a known total, progress moves in whole-part steps; 1 of 4
                        // finished gives 0.25.
                        publishProgress(
                                ((float) finished / partCount));
                    }
                    // An interrupt from cancel(true) lands here and is caught below, so
                    // cancellation returns null.
                    Thread.sleep(250);
                    if (done || isCancelled()) {
                        break;
                    }
                }
                // The final 1.0 is published only for a normal finish, not after cancellation.
                if (!isCancelled()) {
                    publishProgress(1f);
                }
                return null;
            } catch (InterruptedException ie) {
                Log.d(TAG,
                        "Download thread interrupted.");
                return null;
            } catch (Exception e) {
                // Any other exception becomes the task result and reaches controller.onFailure
                // through onPostExecute.
                return e;
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // Runs on the main thread; only the first published value is used.
            float progress = values[0];
            Log.i(TAG,
                    "download progress:" +
                            progress);
            controller.setProgress(progress);
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // A null result means success or interruption; AsyncTask does not call onPostExecute
            // for a cancelled task.
            if (exception != null) {
                controller.onFailure(exception);
            }
        }


    }

    private final BroadcastReceiver downloadReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The id is matched against the tracked downloads, so broadcasts for unknown
                    // ids are ignored.
                    final String id =
                            intent.getStringExtra("com.branovex.intent.download_id");
                    final String action = intent.getAction();
                    if ("com.branovex.downloads.action.completed".equals(action)) {
                        // The downloads lock is held while onDownloadCompleted runs, so a
                        // concurrent trackDownload add waits for it.
                        synchronized (downloads) {
                            for (com.branovex.sdk.downloader.DownloadInfo downloadInfo : downloads) {
                                if (downloadInfo.getId().equals(id)) {
                                    onDownloadCompleted(downloadInfo);
                                    break;
                                }
                            }
                        }
                        return;
                    }
                    if ("com.branovex.intent.error".equals(action) ||
                            "com.branovex.downloads.action.error".equals(
                                    action)) {
                        final String error =
                                intent.getStringExtra("com.branovex.intent.error");
                        // connection problems are not counted as failures
                        if (error.contains("connect") ||
                                error.contains(
                                        "SocketTimeoutException") ||
                                error.contains("Connection timed out")) {
                            return;
                        }
                        synchronized (downloads) {
                            for (final com.branovex.sdk.downloader.DownloadInfo downloadInfo : downloads) {
                                if (downloadInfo.getId().equals(id)) {
                                    onDownloadFailed(downloadInfo,
                                            error);
                                    break;
                                }
                            }
                        }
                    }
                }
            };

    /**
     * Ensures that attempts to load the download are repeated in the UI thread
     */
    void pollDownload(final com.branovex.sdk.downloader.DownloadInfo info) {
        // On the main thread polling starts directly; from other threads it is posted to the main
        // looper. Both paths begin with a 100 ms delay.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            pollDownloadState(info, 100);
        } else {
            new android.os.Handler(Looper.getMainLooper())
                    .post(() -> pollDownloadNow(info));
        }
    }

    private void pollDownloadNow(com.branovex.sdk.downloader.DownloadInfo info) {
        pollDownloadState(info, 100);
    }

    /**
     * Resumes the given download and keeps polling its state with a growing delay
     * while this operation is in state 1.
     *
     * @param info used to check the download state
     */
    private void pollDownloadState(final com.branovex.sdk.downloader.DownloadInfo info, final long wait) {
        // Without a network or a binder, the state is taken as 4 so polling continues.
        int bestState = 4;
        if (isNetworkAvailable()) {
            if (downloadService != null) {
                synchronized (info) {
                    // Asks the SDK to resume the download under the DownloadInfo lock, then reads
                    // the state it reports.
                    downloadService.resumeDownload(info.getId());
                }
                bestState = info.getState();
            }
        }
        // Polling stops once the download is in state 1 or 3, or when this operation leaves state
        // 1.
        if (bestState != 1 &&
                bestState != 3 &&
                getState() == 1) {
            new android.os.Handler(Looper.getMainLooper()).postDelayed(
                    () -> pollDownloadBackoff(info, wait), wait);
        }
    }

    private void pollDownloadBackoff(com.branovex.sdk.downloader.DownloadInfo info, long wait) {
        // The delay doubles up to a 10000 ms cap: 100, 200, 400, 800, 1600, 3200, 6400, then 10000
        // on every later pass.
        pollDownloadState(info, Math.min(wait * 2, 10000));
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active default network counts, whether or not it is fully connected.
        return connectivityManager != null &&
                connectivityManager.getActiveNetworkInfo() != null;
    }

    private void onDownloadFailed(com.branovex.sdk.downloader.DownloadInfo info, String error) {
        Log.e(TAG,
                "Download (" + info.getId() + ") failed",
                new Exception(error));
        // The failure count is tracked per DownloadInfo object and starts at zero.
        Integer failures = failureCounts.get(info);
        if (failures == null) {
            failures = 0;
        }
        // The first ten reported errors are only counted, while the eleventh fails the whole
        // operation. Retrying is left to the monitor and the polling, which resume stopped
        // downloads.
        if (failures < 10) {
            failureCounts.put(info, failures + 1);
        } else {
            onFailure(new Exception(error));
        }
    }
}
