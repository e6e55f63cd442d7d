package com.branovex.android.drm;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Serializes DRM provisioning: only one request runs at a time, and callers arriving meanwhile are
 * only notified when it ends. A handler thread is created for a request and shut down after it.
 */
public final class ProvisioningManager {

    private static final Object lock = new Object();

    private static final List<ProvisioningCallback> pendingCallbacks
            = new ArrayList<ProvisioningCallback>();

    private static HandlerThread handlerThread;

    private static ProvisioningHandler handler;

    /**
     * Read and written only under lock. It is true from the moment a request is accepted until its
     * handler has notified every callback.
     */
    private static boolean provisioning = false;

    private static void startProvisioningThread() {
        if (handler == null) {
            handlerThread = new HandlerThread("DrmProvisioningHandler");
            handlerThread.start();
            handler = new ProvisioningHandler(handlerThread.getLooper());
        }
    }

    /** Called under lock from the handler thread once every callback has been notified. */
    private static void stopProvisioningThread() {
        // quitSafely exists only from API 18. Either way the thread ends after this one
        // request, and the next provision call creates a new one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quit();
        } else {
            handlerThread.quitSafely();
        }
        handlerThread = null;
        handler = null;
        provisioning = false;
    }

    /**
     * Starts provisioning with the given DRM UUID. If a provisioning is already running and
     * this method is called we will register an additional callback which gets triggered as soon
     * as the currently running provisioning is finished. However an additional request will NOT be
     * started.
     *
     * @param drmUuid          The UUID of the DRM scheme to provision
     * @param mediaDrm         The media DRM that creates the provisioning request
     * @param mediaDrmCallback The callback that executes the provisioning request
     * @param callback         A callback which gets notified when a provisioning finishes. You will
     *                         be notified if your provisioning was started or not via the
     *                         return value of this method. Callbacks are invoked on the
     *                         provisioning thread; registered additional callbacks receive
     *                         <code>null</code>.
     * @return <code>true</code> if you triggered a new provisioning attempt or <code>false</code>
     * if an already running provisioning has been registered to receive your callback
     * as soon as it has finished.
     */
    public static boolean provision(UUID drmUuid, ThrottledMediaDrm mediaDrm, com.google.android.exoplayer2.drm.MediaDrmCallback
            mediaDrmCallback, ProvisioningCallback callback) {
        synchronized (lock) {
            if (provisioning) {
                // This callback gets onSuccess(null) or onError(null), never the provisioning data
                // or the real exception.
                pendingCallbacks.add(callback);
                return false;
            }
            provisioning = true;
        }
        // getProvisionRequest runs on the calling thread. Only the network exchange runs on the
        // handler thread.
        com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest provisionRequest;
        try {
            provisionRequest = mediaDrm.getProvisionRequest();
        } catch (RuntimeException e) {
            synchronized (lock) {
                for (ProvisioningCallback next : pendingCallbacks) {
                    next.onError(null);
                }
                pendingCallbacks.clear();
                provisioning = false;
            }
            throw e;
        }
        startProvisioningThread();
        handler.obtainMessage(0, new ProvisioningRequest(drmUuid, provisionRequest,
                callback, mediaDrmCallback)).sendToTarget();
        return true;
    }

    @SuppressLint("HandlerLeak")
    private static class ProvisioningHandler extends Handler {

        ProvisioningHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ProvisioningRequest request = (ProvisioningRequest) msg.obj;
            try {
                byte[] data = request.mediaDrmCallback.executeProvisionRequest(request.uuid, request.provisionRequest);
                // The requesting callback is notified first and outside the lock. Queued callbacks
                // follow under it.
                request.callback.onSuccess(data);
                synchronized (lock) {
                    for (ProvisioningCallback next : pendingCallbacks) {
                        next.onSuccess(null);
                    }
                    pendingCallbacks.clear();
                    stopProvisioningThread();
                }
            } catch (Exception e) {
                request.callback.onError(e);
                synchronized (lock) {
                    for (ProvisioningCallback next : pendingCallbacks) {
                        next.onError(null);
                    }
                    pendingCallbacks.clear();
                    stopProvisioningThread();
                }
            }
        }
    }

    private static class ProvisioningRequest {

        private final UUID uuid;

        private final com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest provisionRequest;

        private final ProvisioningCallback callback;

        private final com.google.android.exoplayer2.drm.MediaDrmCallback mediaDrmCallback;


        private ProvisioningRequest(UUID uuid, com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest
                provisionRequest, ProvisioningCallback callback, com.google.android.exoplayer2.drm.MediaDrmCallback
                                            mediaDrmCallback) {
            this.uuid = uuid;
            this.provisionRequest = provisionRequest;
            this.callback = callback;
            this.mediaDrmCallback = mediaDrmCallback;
        }
    }

    public interface ProvisioningCallback {

        void onError(Exception e);

        void onSuccess(Object info);
    }
}
