/*
 * Wraps ExoPlayer's FrameworkMediaDrm for one scheme UUID and forwards key, provisioning and
 * property calls to it. It also tracks the sessions it opened, so that closing one can wake a
 * waiting opener. getInstance builds a new wrapper on each call, but every wrapper for the same
 * UUID shares one semaphore. openSession records each session id's hash. After a busy failure or a
 * non-MediaDrm failure it waits up to five seconds for a permit from any wrapper of that UUID,
 * then retries once. closeSession closes on a background thread and releases a permit only for ids
 * this instance recorded.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a MediaDrm instance and keeps track of its open sessions.
 * <p>
 * One semaphore is shared by all instances for the same scheme UUID. If opening a session fails, the call waits
 * for a released session and then tries once more.
 */
@TargetApi(18)
public class ThrottledMediaDrm {
    /**
     * Guarded by synchronizing on the map itself in getInstance; entries are never removed.
     */
    private final static Map<UUID, Semaphore> SEMAPHORES_BY_UUID = new HashMap<>();

    private final com.google.android.exoplayer2.drm.FrameworkMediaDrm mediaDrm;
    private final UUID schemeUuid;
    /**
     * Permits count closes not yet used by a retry; a permit released while nobody waits stays
     * available, so a later retry can proceed at once.
     */
    private final Semaphore sessionSemaphore;
    /**
     * Holds Arrays.hashCode of each id, because byte arrays compare by identity and could not be
     * found again by content.
     */
    private final Set<Integer> openSessionIds;

    public static ThrottledMediaDrm getInstance(UUID uuid) throws com.google.android.exoplayer2.drm.UnsupportedDrmException {
        synchronized (SEMAPHORES_BY_UUID) {
            Semaphore semaphore = SEMAPHORES_BY_UUID.get(uuid);

            if (semaphore == null) {
                // Starts with zero permits, so a waiter in openSession only proceeds once some
                // close has released one.
                semaphore = new Semaphore(0);
                SEMAPHORES_BY_UUID.put(uuid, semaphore);
            }

            // A new native wrapper is created on every call, even when the semaphore already
            // existed.
            return new ThrottledMediaDrm(uuid, semaphore);
        }
    }

    private ThrottledMediaDrm(UUID schemeUuid, Semaphore semaphore) throws com.google.android.exoplayer2.drm.UnsupportedDrmException {
        this.mediaDrm = com.google.android.exoplayer2.drm.FrameworkMediaDrm.newInstance(schemeUuid);
        this.schemeUuid = schemeUuid;
        this.sessionSemaphore = semaphore;
        this.openSessionIds = new HashSet<>();
    }

    public void addListener(com.google.android.exoplayer2.drm.ExoMediaDrm.OnEventListener listener) {
        this.mediaDrm.setOnEventListener(listener);
    }

    public byte[] openSession() throws NotProvisionedException, ResourceBusyException, MediaDrmException {
        try {
            return openSessionInternal();
        } catch (Exception e) {
            // Not-provisioned errors and MediaDrm errors other than busy propagate at once,
            // because waiting for a close would not help them.
            if (e instanceof NotProvisionedException
                    || (e instanceof MediaDrmException && !(e instanceof ResourceBusyException))) {
                // These are rethrown without a retry
                throw e;
            }

            try {
                // Waits up to 5000 ms for a close on any wrapper of this UUID and uses up its
                // permit. For example, if all sessions are busy and one closes, the retry runs
                // right away.
                if (sessionSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                    // If the retry fails, that second exception propagates instead of the first.
                    return openSessionInternal();
                }
            } catch (InterruptedException ignored) {
            }

            // Reached on timeout or interruption; the first failure is rethrown.
            throw e;
        }
    }

    public void closeSession(final byte[] sessionId) {
        // Returns before the session is actually closed; any error happens on the background
        // thread.
        closeSessionAsync(sessionId);
    }

    public void doCloseSession(final byte[] sessionId) {
        try {
            // If the framework close throws, the id stays recorded and no permit is released.
            mediaDrm.closeSession(sessionId);
        } catch (Exception e) {
            Log.e("BranovexMediaDrm", "Error closing the DRM session: " + e.getMessage());

            throw e;
        }

        boolean removed;

        synchronized (openSessionIds) {
            removed = openSessionIds.remove(Arrays.hashCode(sessionId));
        }

        // Only ids this instance opened release a permit, so closing twice or closing a foreign id
        // logs and leaves the count unchanged.
        if (removed) {
            sessionSemaphore.release();
        } else {
            Log.e("BranovexMediaDrm", "Trying to close DRM session with invalid sessionId");
        }
    }

    public com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init,
                                                final String mimeType, int keyType, HashMap<String, String> optionalParameters)
            throws NotProvisionedException {
        // Wraps init as a single SchemeData for this scheme and MIME type; a null init passes a
        // null list.
        return mediaDrm.getKeyRequest(scope, init == null ? null : java.util.Collections.singletonList(
                new com.google.android.exoplayer2.drm.DrmInitData.SchemeData(schemeUuid, mimeType, init)), keyType, optionalParameters);
    }

    public byte[] provideKeyResponse(byte[] scope, byte[] response) throws NotProvisionedException, DeniedByServerException {
        return mediaDrm.provideKeyResponse(scope, response);
    }

    public com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest getProvisionRequest() {
        return mediaDrm.getProvisionRequest();
    }

    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        mediaDrm.provideProvisionResponse(response);
    }

    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        return mediaDrm.queryKeyStatus(sessionId);
    }

    public void release() {
        // Releases the wrapped instance only; recorded ids and the shared semaphore are left as
        // they are.
        mediaDrm.release();
    }

    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        mediaDrm.restoreKeys(sessionId, keySetId);
    }

    public String getPropertyString(String name) {
        return mediaDrm.getPropertyString(name);
    }

    public void setPropertyString(String name, String value) {
        mediaDrm.setPropertyString(name, value);
    }

    public com.google.android.exoplayer2.drm.FrameworkMediaCrypto createMediaCrypto(byte[] sessionId) throws MediaCryptoException {
        return mediaDrm.createMediaCrypto(sessionId);
    }

    private byte[] openSessionInternal() throws NotProvisionedException, ResourceBusyException, MediaDrmException {
        // Nothing is recorded if the framework open throws.
        byte[] sessionId = mediaDrm.openSession();

        synchronized (openSessionIds) {
            openSessionIds.add(Arrays.hashCode(sessionId));
        }

        return sessionId;
    }

    private void closeSessionAsync(final byte[] sessionId) {
        // AsyncTask.execute runs tasks one at a time on AsyncTask's default serial executor, so
        // queued closes finish in order.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                doCloseSession(sessionId);
            }
        });
    }
}
