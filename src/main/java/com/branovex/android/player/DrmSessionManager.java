/*
 * Manages DRM sessions for one scheme UUID and hands itself out as the DrmSession for every
 * encrypted format it accepts. The first acquireSession call binds ControlHandler and EventHandler
 * to the caller's looper and starts a DrmRequestHandler on its own thread. openSessionFor then
 * opens a MediaDrm session and builds a key request, the request thread runs it through
 * loadCallback, and EventHandler feeds the response back to MediaDrm on the player looper. Later
 * init data, such as key rotation, opens extra shared sessions, and MediaCrypto moves to each one
 * once it receives keys. Offline key set IDs are saved and restored under drmConfig.customData,
 * onSessionsOpened offers a separate synchronous license path, and openCount reference-counts
 * everything so the last release tears it down.
 */
package com.branovex.android.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkUtils;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtil;
import com.branovex.android.drm.LicenseCallback;
import com.branovex.android.drm.ProvisioningManager;
import com.branovex.android.drm.SessionCallback;
import com.branovex.android.drm.ThrottledMediaDrm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Android 4.3+ compatible Session manager which builds a DRM Session for
 * the given initialization data. Will make a key request to the given license server
 * and will manage renewals of the key.
 * <p>
 * Offline key storage can be enabled by setting the offline ID via the DRM configuration and providing a valid
 * offline storage backend.
 * <p>
 * Key-Rotation is also supported.
 */
@TargetApi(18)
class DrmSessionManager implements SessionCallback<com.google.android.exoplayer2.drm.FrameworkMediaCrypto>, com.google.android.exoplayer2.drm.DrmSession, com.branovex.android.drm.KeyStorageListener {

    /**
     * The UUID of the DRM scheme.
     */
    final UUID uuid;
    /**
     * Supplies the key storage and the player event dispatcher; when non-null the constructor
     * registers this manager with it as a session callback, which is how onSessionsOpened gets
     * called. hasOfflineStorage, requestLicense and onKeyResponse call into it directly, so those
     * paths need a non-null store.
     */
    private final OfflineKeyStore offlineKeyStore;

    /**
     * Handler on handlerThread that runs license network requests away from the player looper;
     * created on the first acquisition and set to null on final release, so sendKeyRequest can
     * only run while the manager is acquired.
     */
    private Handler requestHandler;
    /**
     * Reference count of acquisitions: acquire, acquireSession and (when zero) onSessionsOpened
     * raise it, and release and close lower it through releaseSession, which tears everything down
     * when it reaches zero. ControlHandler ignores DRM events while it is zero.
     */
    private int openCount;
    /**
     * The session used by queryKeyStatus, offline key restore, storeKeySetId and the
     * onSessionsOpened requests. It starts as the first non-shared session and moves to each
     * shared session once that session receives keys.
     */
    private byte[] sessionId;
    /**
     * The first session opened without sharing; while it is set and sessionSharing is on,
     * openSessionFor opens further sessions as shared ones instead of replacing it.
     */
    private byte[] provisionSessionId;
    /**
     * The most recent shared session that received keys; onKeyResponse closes the previous one
     * when a newer shared session gets its keys.
     */
    private byte[] offlineSessionId;
    private final com.branovex.android.drm.ThrottledMediaDrm mediaDrm;
    /**
     * License transport chosen in the constructor from the configuration type; null when no
     * configuration was given, in which case the request thread, onSessionsOpened and
     * requestLicense do nothing.
     */
    final com.google.android.exoplayer2.drm.MediaDrmCallback loadCallback;
    /**
     * Looper of the first acquirer. It is set once and not cleared on release, so every later
     * acquisition must come from the same looper or checkState fails. Whether its thread is alive
     * decides if posts from background callbacks still happen.
     */
    private Looper looper;
    /**
     * Thread behind requestHandler; quit on final release and recreated on the next first
     * acquisition.
     */
    private HandlerThread handlerThread;
    /**
     * Whether later init data opens extra sessions next to the first one. Stays true on API 23 and
     * above; below that it follows drmConfig.keepAlive.
     */
    private boolean sessionSharing = true;

    private final HashMap<String, String> optionalParams;
    /**
     * Track this manager serves; onSessionsOpened uses it to choose video or audio init data, and
     * later acquisitions skip new init data when it is Other.
     */
    private final RendererCapabilitiesProvider.TrackType trackType;

    // Configs
    private com.branovex.android.drm.DrmConfiguration drmConfig;
    /**
     * Set only when drmConfig is a DrmTodayConfiguration; its merchant value goes into the header
     * generated for drmUuidPrimary from drmUuidSecondary data.
     */
    private com.branovex.android.drm.DrmTodayConfiguration widevineConfig;

    /**
     * Player Specific Controlling code. Used to control internal state of this DRM manager.
     */
    ControlHandler controlHandler;

    /**
     * Event Handler for incoming events.
     */
    EventHandler eventHandler;

    /**
     * MediaCrypto bound to the session the decoder should use. It is replaced whenever a new first
     * session opens, and also when switching to a shared or already keyed session, but that switch
     * happens only on API 23 and above.
     */
    private com.google.android.exoplayer2.drm.FrameworkMediaCrypto mediaCrypto;
    /**
     * One SessionState per distinct DrmInitData, keyed by DrmInitData equality; cleared on final
     * release.
     */
    private final Map<com.google.android.exoplayer2.drm.DrmInitData, SessionState> sessions;
    /**
     * The drmConfig.customData value whose offline keys were already restored into sessionId, so
     * later sessions for the same ID are marked keyed without another restoreKeys call.
     */
    private String restoredSessionId;


    /**
     * Picks the license callback first, then creates the MediaDrm. An unsupported scheme becomes
     * UnsupportedDrmException reason 1 and any other failure reason 2. The event listener is added
     * last, once mediaDrm is known to exist.
     */
    public DrmSessionManager(UUID uuid, OfflineKeyStore offlineKeyStore, com.branovex.android.drm.DrmConfiguration drmConfig, HashMap<String, String> optionalParams, RendererCapabilitiesProvider.TrackType trackType) throws com.google.android.exoplayer2.drm.UnsupportedDrmException {
        this.uuid = uuid;
        this.offlineKeyStore = offlineKeyStore;
        this.drmConfig = drmConfig;
        this.trackType = trackType;
        sessions = new HashMap<>();

        if (offlineKeyStore != null) {
            this.offlineKeyStore.addSessionCallback(this);
        }
        // Setup License Callback
        if (drmConfig != null) {
            if (drmConfig instanceof DrmTodayConfiguration) {
                widevineConfig = ((DrmTodayConfiguration) drmConfig);
                // For DrmTodayConfiguration the callback depends on the scheme: drmUuidPrimary
                // uses DrmTodayLicenseCallback, any other UUID TodayDrmCallback.
                if (SdkUtils.drmUuidPrimary.equals(uuid)) {
                    loadCallback = new DrmTodayLicenseCallback(widevineConfig);
                } else {
                    loadCallback = new TodayDrmCallback(widevineConfig);
                }
            } else {
                loadCallback = new LicenseCallback(drmConfig);
            }
        } else {
            loadCallback = null;
        }
        this.optionalParams = optionalParams;
        // Setup DRM
        try {
            mediaDrm = DrmUtil.createMediaDrm(uuid);
            // Below API 23 sharing is opt-in through keepAlive and has to be switched on through
            // the sessionSharing property. That property needs API 19, so on API 18 it is never
            // set even though the sessionSharing field still follows keepAlive.
            if (Build.VERSION.SDK_INT < 23) {
                sessionSharing = this.drmConfig.keepAlive;
                if (sessionSharing) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mediaDrm.setPropertyString("sessionSharing", "enable");
                        Log.i("DrmSessionManager", "Enabled Key-Rotation via session sharing");
                    } else {
                        Log.w("DrmSessionManager", "Unable to enable session sharing on API < 19! Key-Rotation is not supported on this device!");
                    }
                } else {
                    Log.i("DrmSessionManager", "Key-Rotation support not enabled");
                }
            }
        } catch (UnsupportedSchemeException e) {
            // 1: scheme unsupported
            throw new com.google.android.exoplayer2.drm.UnsupportedDrmException(1, e);
        } catch (Exception e) {
            // 2: DRM system error
            throw new com.google.android.exoplayer2.drm.UnsupportedDrmException(2, e);
        }

        // KeyRequestCallback routes framework DRM events into controlHandler, except key expiry,
        // which it reports directly.
        mediaDrm.addListener(new KeyRequestCallback());
    }

    /**
     * Reports the least advanced state of all sessions, relying on the STATE_ constants being
     * ordered by progress. For example, sessions in STATE_OPENED_WITH_KEYS (4) and
     * STATE_PROVISIONING (2) give 2; with no sessions yet it reports provisioning.
     */
    @Override
    public final int getState() {
        if (sessions.size() == 0) {
            return STATE_PROVISIONING;
        }
        int state = STATE_OPENED_WITH_KEYS;
        for (SessionState sessionState : sessions.values()) {
            state = Math.min(sessionState.state, state);
        }
        return state;
    }

    /**
     * Converts the key ID bytes to a UUID and returns keyed as soon as any keyed session lists
     * that ID in keyIds, so one lagging session does not hide a usable key. Otherwise, or for a
     * null ID, it falls back to the aggregate getState.
     */
    public int getStateForKeyId(byte[] keyId) {
        if (keyId != null) {
            UUID uuid = DrmUtil.bytesToUuid(keyId);
            for (SessionState sessionState : sessions.values()) {
                if (sessionState.state == STATE_OPENED_WITH_KEYS) {
                    if (sessionState.hasKeyId(uuid)) {
                        return STATE_OPENED_WITH_KEYS;
                    }
                }
            }
        }
        return getState();
    }


    /**
     * Null until the first session opens and again after final release.
     */
    public final com.google.android.exoplayer2.drm.FrameworkMediaCrypto getMediaCrypto() {
        return mediaCrypto;
    }

    /**
     * Written in postError and read in getError(), both under this object's lock.
     */
    private com.google.android.exoplayer2.drm.DrmSession.DrmSessionException error;

    /**
     * Only the latest posted error is kept; reading it does not clear it, final release does.
     */
    @Override
    public final com.google.android.exoplayer2.drm.DrmSession.DrmSessionException getError() {
        synchronized (this) {
            return error;
        }
    }

    /**
     * Reports key status of the main sessionId, not of individual shared sessions; throws
     * IllegalStateException before any session has been opened.
     */
    public Map<String, String> queryKeyStatus() {
        byte[] sessionId = this.sessionId;
        if (sessionId == null) {
            throw new IllegalStateException();
        }
        return mediaDrm.queryKeyStatus(sessionId);
    }

    /**
     * Null for unencrypted formats. Otherwise FrameworkMediaCrypto when canAcquireSession accepts
     * the init data and UnsupportedMediaCrypto when it does not, so support is known before
     * acquiring.
     */
    @Override
    public Class<? extends com.google.android.exoplayer2.drm.ExoMediaCrypto> getExoMediaCryptoType(com.google.android.exoplayer2.Format format) {
        if (format.drmInitData == null) {
            return null;
        }
        return canAcquireSession(format.drmInitData) ? com.google.android.exoplayer2.drm.FrameworkMediaCrypto.class
                : com.google.android.exoplayer2.drm.UnsupportedMediaCrypto.class;
    }

    /**
     * Unencrypted formats get no session; the event dispatcher is not used.
     */
    @Override
    public com.google.android.exoplayer2.drm.DrmSession acquireSession(Looper acquirerLooper,
            com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher eventDispatcher,
            com.google.android.exoplayer2.Format format) {
        if (format.drmInitData == null) {
            return null;
        }
        return acquireSession(acquirerLooper, format.drmInitData);
    }

    @Override
    public UUID getSchemeUuid() {
        return uuid;
    }

    /**
     * Returns the stored key set ID for drmConfig.customData when offline storage is configured,
     * else null.
     */
    @Override
    public byte[] getOfflineLicenseKeySetId() {
        return hasOfflineStorage() ? offlineKeyStore.getKeyStorage().load(drmConfig.customData) : null;
    }

    /**
     * Raises the reference count only; no session work happens here, and each call is balanced by
     * one release.
     */
    @Override
    public void acquire(com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher eventDispatcher) {
        openCount++;
    }

    /**
     * Every release lowers the shared count, whichever session it names; resources go away only
     * when the count reaches zero.
     */
    @Override
    public void release(com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher eventDispatcher) {
        releaseSession(this);
    }

    /**
     * Returns the first scheme data entry that matches the UUID, or null.
     */
    private static com.google.android.exoplayer2.drm.DrmInitData.SchemeData schemeDataFor(com.google.android.exoplayer2.drm.DrmInitData initData, UUID uuid) {
        for (int i = 0; i < initData.schemeDataCount; i++) {
            if (initData.get(i).matches(uuid)) {
                return initData.get(i);
            }
        }
        return null;
    }

    /**
     * Init data is acceptable when it carries data for this UUID directly or data that
     * getInitDataForUuid can convert. The cbc1, cbcs and cens scheme types need API 24, so cbcs on
     * API 23 returns false; any scheme type not listed here is accepted.
     */
    private boolean canAcquireSession(com.google.android.exoplayer2.drm.DrmInitData initData) {
        if (schemeDataFor(initData, uuid) != null || getInitDataForUuid(initData) != null) {
            String mimeType = initData.schemeType;
            if (mimeType == null || mimeType.equals("cenc")) {
                return true;
            } else if (mimeType.equals("cbc1") || mimeType.equals("cbcs") || mimeType.equals("cens")) {
                // check for new encryption scheme support
                return com.google.android.exoplayer2.util.Util.SDK_INT >= 24;
            }
            return true;
        }
        return false;
    }

    /**
     * The first acquisition sets up the handlers and request thread and opens the first session
     * with provisioning allowed. Later acquisitions only add a reference, and register new init
     * data only when ads are disabled and the track type is not Other.
     */
    private com.google.android.exoplayer2.drm.DrmSession acquireSession(Looper acquirerLooper, com.google.android.exoplayer2.drm.DrmInitData initData) {
        // The handlers are bound to the first looper, so acquiring from a different looper is
        // rejected.
        com.google.android.exoplayer2.util.Assertions.checkState(looper == null || looper == acquirerLooper);
        openCount++;

        if (openCount != 1) {
            if (!PlayerSDK.adsEnabled && this.trackType != RendererCapabilitiesProvider.TrackType.Other) {
                acquireExistingSession(initData);
            }
            return this;
        }
        // First acquisition
        if (looper == null) {
            // We start working with the first acquisition. Therefore we initialize here all the handler etc.
            looper = acquirerLooper;
            // Event loops
            controlHandler = new ControlHandler(acquirerLooper);
            eventHandler = new EventHandler(acquirerLooper);
        }
        // Checked separately from looper because final release drops the request thread while
        // keeping the looper and handlers.
        if (requestHandler == null) {
            handlerThread = new HandlerThread("DrmRequestHandler");
            handlerThread.start();
            requestHandler = new DrmRequestHandler(handlerThread.getLooper());
        }

        // Find which data to use to construct the session.
        com.google.android.exoplayer2.drm.DrmInitData.SchemeData schemeData = getInitDataForUuid(initData);
        // With no usable data the error is posted and this is still returned, so the caller learns
        // of it through getError.
        if (schemeData == null) {
            postError(new IllegalStateException("Media does not support uuid: " + uuid));
            return this;
        }
        // Save session state
        SessionState state = new SessionState(schemeData);
        // Registered before opening so renewKeys and getState see the state even if opening fails
        // or waits for provisioning.
        sessions.put(initData, state);
        // Build a new session
        Log.i("DrmSessionManager", "Acquire DRM session for initial init data");
        openSessionFor(true, state);
        return this;
    }

    /**
     * Reuses or opens a session for init data seen after the first acquisition. No new session is
     * opened when a live session already lists the init data's key ID, which only works once
     * keyIds have been filled from DrmSchemeSupport. New sessions open without provisioning, so a
     * provisioning failure here becomes an error.
     */
    private void acquireExistingSession(com.google.android.exoplayer2.drm.DrmInitData initData) {
        if (initData == null) {
            return;
        }
        // If a DRM session exists for the given init data yet, we
        // are done, since we can reuse the session
        SessionState state = sessions.get(initData);
        if (state == null || state.state == STATE_CLOSED || state.state == STATE_ERROR) {
            // Before we create a new session lets first check if there probably is a matching and already existing
            // session by comparing with the KID. If so we will not create a session.
            // In this case we can share KIDs from the existing session with this one.
            for (SessionState session : sessions.values()) {
                if (session.state != STATE_CLOSED && session.state != STATE_ERROR) {
                    if (session.matchesInitData(initData)) {
                        // A matching session has been found!
                        return;
                    }
                }
            }
            com.google.android.exoplayer2.drm.DrmInitData.SchemeData schemeData = getInitDataForUuid(initData);
            if (schemeData == null) {
                postError(new IllegalStateException("Media does not support uuid: " + uuid));
            } else {
                // Add new session
                state = new SessionState(schemeData);
                sessions.put(initData, state);
                openSessionFor(false, state);
            }
        } else if (state.state == STATE_OPENED_WITH_KEYS) {
            // When the init data already has a keyed session, MediaCrypto is pointed back at that
            // session; switching MediaCrypto needs API 23, so below that nothing changes.
            if (state.sessionId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Ensure media crypto is using the correct session
                try {
                    mediaCrypto = mediaDrm.createMediaCrypto(state.sessionId);
                } catch (MediaCryptoException e) {
                    onSessionError(e, state);
                }
            }
        }
    }

    /**
     * Key expiry goes straight to postError from the listener's thread, which is why postError
     * locks. Other events reach controlHandler only while the player looper's thread is alive.
     */
    private class KeyRequestCallback implements com.google.android.exoplayer2.drm.ExoMediaDrm.OnEventListener {
        @Override
        public void onEvent(com.google.android.exoplayer2.drm.ExoMediaDrm md, byte[] sessionID, int event, int extra, byte[] data) {
            if (event == MediaDrm.EVENT_KEY_EXPIRED) {
                // Keys expired: signal to the player that it needs to reinitialize with a new session
                postError(new com.google.android.exoplayer2.drm.KeysExpiredException());
            } else if (looper.getThread().isAlive()) {
                controlHandler.sendEmptyMessage(event);
            }
        }
    }

    /**
     * Synchronous license path driven by the offline key store. It opens the main session if there
     * is none, provisioning inline through loadCallback on NotProvisionedException, then requests
     * licenses on the calling thread instead of through requestHandler. Keys are requested as
     * offline when offline storage is configured.
     */
    @Override
    public void onSessionsOpened(com.google.android.exoplayer2.drm.DrmInitData videoInitData, com.google.android.exoplayer2.drm.DrmInitData audioInitData) throws Exception {
        if (loadCallback == null) {
            Log.e("DrmSessionManager", "Unable to store offline key: no loader callback specified!");
            // no callback
            return;
        }

        if (sessionId == null) {
            // Open the session
            try {
                // Counts as an acquisition only when none exists, so ControlHandler, which ignores
                // events at zero, handles DRM events for this session.
                if (openCount == 0) {
                    openCount++;
                }
                sessionId = mediaDrm.openSession();
                mediaCrypto = mediaDrm.createMediaCrypto(sessionId);
            } catch (NotProvisionedException e) {
                // Retry with provisioning
                com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest provisionRequest = mediaDrm.getProvisionRequest();
                byte[] response = loadCallback.executeProvisionRequest(uuid, provisionRequest);
                mediaDrm.provideProvisionResponse(response);
                sessionId = mediaDrm.openSession();
                mediaCrypto = mediaDrm.createMediaCrypto(sessionId);
            }
        }
        int type = hasOfflineStorage() ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING;
        Log.d("DrmSessionManager", "License request key type: " + (type == MediaDrm.KEY_TYPE_OFFLINE ? "offline" : "streaming"));
        boolean licenseSuccess = false;
        // Video data is used unless this manager serves audio, and audio data only when it serves
        // audio or the track type is null. If neither succeeded and the stream is audio-only,
        // audio is tried anyway: a Video manager given only audio data still licenses it through
        // the last branch.
        if (videoInitData != null && trackType != RendererCapabilitiesProvider.TrackType.Audio) {
            Log.i("DrmSessionManager", "Load license with video init data");
            licenseSuccess |= requestLicense(videoInitData, type);
        }
        if (audioInitData != null && (trackType == null || trackType == RendererCapabilitiesProvider.TrackType.Audio)) {
            Log.i("DrmSessionManager", "Load license with audio init data");
            licenseSuccess |= requestLicense(audioInitData, type);
        }

        if (!licenseSuccess && videoInitData == null && audioInitData != null) {
            Log.i("DrmSessionManager", "Load license with audio-only init data");
            licenseSuccess |= requestLicense(audioInitData, type);
        }
        if (licenseSuccess) {
            Log.i("DrmSessionManager", "License data loaded");
        }
    }


    /**
     * Performs a whole key exchange on the calling thread against the main sessionId: it builds
     * the key request, sends it through loadCallback and feeds the response to MediaDrm. It
     * returns false only when there is no callback or no usable init data. A storing failure is
     * logged but still counts as success, and other failures throw.
     */
    private boolean requestLicense(com.google.android.exoplayer2.drm.DrmInitData initData, int type) throws Exception {
        if (loadCallback == null) {
            Log.e("DrmSessionManager", "Unable to store offline key: no loader callback specified!");
            return false;
        }
        com.google.android.exoplayer2.drm.DrmInitData.SchemeData schemeData = getInitDataForUuid(initData);
        if (schemeData == null) {
            Log.e("DrmSessionManager", "Unable to store offline key: no init data found!");
            return false;
        }

        com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, schemeData.data, schemeData.mimeType, type, optionalParams);
        final byte[] licenseData = loadCallback.executeKeyRequest(uuid, request);

        final byte[] keySetId = mediaDrm.provideKeyResponse(sessionId, licenseData);

        // Render-ready is signalled before the store attempt, so playback does not wait on
        // storage.
        offlineKeyStore.getPlayerEventDispatcher().dispatchRenderReady();
        if (!storeKeySetId(keySetId)) {
            Log.e("DrmSessionManager", "Failed to store license");
        }
        return true;
    }

    @Override
    public void close() {
        releaseSession((com.google.android.exoplayer2.drm.DrmSession) null);
    }

    /**
     * Finds init data for this manager's UUID, building it from the other scheme when only that
     * one is present, then adapts it to platform quirks and logs the key ID. Returns null when
     * neither direct nor converted data exists.
     */
    private com.google.android.exoplayer2.drm.DrmInitData.SchemeData getInitDataForUuid(com.google.android.exoplayer2.drm.DrmInitData initData) {
        com.google.android.exoplayer2.drm.DrmInitData.SchemeData schemeData = schemeDataFor(initData, uuid);
        // Primary UUID with only secondary data: the key ID is parsed from the secondary payload,
        // or from the raw data when it is not a PSSH atom. A header is built with
        // DrmUtil.buildProvisionRequest using the configured merchant or a fixed default, then
        // wrapped in a PSSH atom for drmUuidPrimary.
        if (schemeData == null && uuid.equals(SdkUtils.drmUuidPrimary)) {
            com.google.android.exoplayer2.drm.DrmInitData.SchemeData playReady = schemeDataFor(initData, SdkUtils.drmUuidSecondary);
            if (playReady != null) {
                byte[] playreadyPssh = playReady.data;
                byte[] playreadyKeyData = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.parseSchemeSpecificData(playreadyPssh, SdkUtils.drmUuidSecondary);
                if (playreadyKeyData == null) {
                    playreadyKeyData = playreadyPssh;
                }
                UUID kid = DrmUtil.parseKidFromPssh(playreadyKeyData);
                Log.i("DrmSessionManager", "Generating Widevine Header for KID: " + kid);
                byte[] widevineHeader = DrmUtil.buildProvisionRequest(kid, widevineConfig == null ? "examplemerchant" : widevineConfig.merchant);
                byte[] pssh = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.buildPsshAtom(SdkUtils.drmUuidPrimary, widevineHeader);
                schemeData = new com.google.android.exoplayer2.drm.DrmInitData.SchemeData(this.uuid, playReady.mimeType, pssh);
            }
        } else if (schemeData == null && uuid.equals(SdkUtils.drmUuidSecondary)) {
            // Secondary UUID with only primary data: the payload is converted using drmConfig.url;
            // if the conversion yields null, the method returns null.
            com.google.android.exoplayer2.drm.DrmInitData.SchemeData widevine = schemeDataFor(initData, SdkUtils.drmUuidPrimary);
            if (widevine != null) {
                Log.i("DrmSessionManager", "Generating Playready header");
                // we are looking for PlayReady DRM and need to generate playready data...
                byte[] wvData = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.parseSchemeSpecificData(widevine.data, SdkUtils.drmUuidPrimary);
                if (wvData == null) {
                    wvData = widevine.data;
                }
                byte[] pr = DrmUtil.convertWidevineToPlayReady(wvData, drmConfig.url);
                if (pr == null) {
                    Log.w("DrmSessionManager", "Unable to create Playready header from Widevine data!");
                } else {
                    byte[] pssh = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.buildPsshAtom(SdkUtils.drmUuidSecondary, pr);
                    schemeData = new com.google.android.exoplayer2.drm.DrmInitData.SchemeData(this.uuid, widevine.mimeType, pssh);
                }
            }
        }
        if (schemeData == null) {
            return null;
        }

        // Strip the PSSH box below Lollipop
        if (com.google.android.exoplayer2.util.Util.SDK_INT < Build.VERSION_CODES.LOLLIPOP && SdkUtils.drmUuidPrimary.equals(uuid)) {
            // Below API 21 the framework for drmUuidPrimary is given the bare payload instead of
            // the full PSSH atom; data that is already bare parses to null and is kept as it is.
            byte[] stripped = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkUtils.drmUuidPrimary);
            if (stripped != null) {
                schemeData = new com.google.android.exoplayer2.drm.DrmInitData.SchemeData(uuid, schemeData.mimeType, stripped);
            }
        }

        // The same stripping applies to drmUuidSecondary on the device make and model family
        // tested here.
        if (SdkUtils.drmUuidSecondary.equals(uuid) && Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT")) {
            // Strip the PSSH box on Amazon Fire TV devices
            byte[] stripped = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkUtils.drmUuidSecondary);
            if (stripped != null) {
                schemeData = new com.google.android.exoplayer2.drm.DrmInitData.SchemeData(uuid, schemeData.mimeType, stripped);
            }
        }

        // Used only for logging; failures to read the key ID are caught so they never stop session
        // setup.
        if (SdkUtils.drmUuidPrimary.equals(uuid)) {
            // Log the Widevine KID
            byte[] wvData = com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil.parseSchemeSpecificData(schemeData.data, SdkUtils.drmUuidPrimary);
            if (wvData == null) {
                wvData = schemeData.data;
            }
            try {
                UUID kid = DrmUtil.extractWidevineKeyId(wvData);
                if (kid != null) {
                    Log.i("DrmSessionManager", "Widevine KID: " + kid.toString());
                } else {
                    Log.w("DrmSessionManager", "Unable to extract KID from Widevine header!");
                }
            } catch (Exception e) {
                Log.w("DrmSessionManager", "Unable to read Widevine KID: " + e.getMessage());
            }
        }

        return schemeData;
    }

    /**
     * At zero references it drops queued messages, stops the request thread, forgets all sessions
     * and the error, closes the tracked offline and provision sessions and resets the callback.
     * The parameter is ignored, and looper, controlHandler and eventHandler are kept for a later
     * acquisition.
     */
    private void releaseSession(com.google.android.exoplayer2.drm.DrmSession drmSession) {
        if (--openCount != 0) {
            // There are still some open acquisitions
            return;
        }
        // Pending messages are dropped before the state they refer to is cleared.
        if (controlHandler != null) {
            controlHandler.removeCallbacksAndMessages(null);
        }
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
        }
        if (requestHandler != null) {
            this.requestHandler.removeCallbacksAndMessages(null);
            this.requestHandler = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        sessions.clear();
        // Release DRM related stuff
        mediaCrypto = null;
        error = null;
        if (offlineSessionId != null) {
            mediaDrm.closeSession(offlineSessionId);
            this.offlineSessionId = null;
        }
        if (provisionSessionId != null) {
            mediaDrm.closeSession(provisionSessionId);
            this.provisionSessionId = null;
        }
        if (loadCallback != null && loadCallback instanceof DrmSchemeSupport) {
            ((DrmSchemeSupport) loadCallback).reset();
        }
        restoredSessionId = null;
    }

    /**
     * Opens the DRM session for one SessionState and at once starts its key request. With an
     * existing first session and sharing on, the new session is an extra one and is marked shared;
     * otherwise it replaces the first session and becomes the main sessionId with a fresh
     * MediaCrypto. NotProvisionedException starts provisioning only when provision is true; other
     * failures set STATE_ERROR and post the error.
     */
    private void openSessionFor(boolean provision, SessionState state) {
        try {
            if (provisionSessionId != null && sessionSharing) {
                // Support for Session Sharing Key-Rotation
                state.sessionId = mediaDrm.openSession();
                state.sharedSession = true;
            } else {
                // Without sharing only one session is kept open, so the previous first session is
                // closed before the new one takes its place.
                if (provisionSessionId != null) {
                    // Clean up old session
                    mediaDrm.doCloseSession(provisionSessionId);
                }
                provisionSessionId = state.sessionId = mediaDrm.openSession();
                mediaCrypto = mediaDrm.createMediaCrypto(provisionSessionId);
                sessionId = provisionSessionId;
            }
            state.state = STATE_OPENED;
            sendKeyRequest(state, optionalParams);
        } catch (NotProvisionedException e) {
            if (provision) {
                // Try to provision the device.
                state.state = STATE_PROVISIONING;
                provisionDevice();
            } else {
                state.state = STATE_ERROR;
                postError(e);
            }
        } catch (Exception e) {
            state.state = STATE_ERROR;
            postError(e);
        }
    }

    /**
     * Provisioning runs through ProvisioningManager. Both outcomes are posted to eventHandler as
     * EVENT_PROVISION_RESPONSE and dropped if the player looper's thread has died.
     */
    private void provisionDevice() {
        ProvisioningManager.provision(uuid, mediaDrm, loadCallback, new ProvisioningManager.ProvisioningCallback() {
            @Override
            public void onError(Exception e) {
                if (looper.getThread().isAlive()) {
                    eventHandler.obtainMessage(EVENT_PROVISION_RESPONSE, e).sendToTarget();
                }
            }

            @Override
            public void onSuccess(Object response) {
                if (looper.getThread().isAlive()) {
                    eventHandler.obtainMessage(EVENT_PROVISION_RESPONSE, response).sendToTarget();
                }
            }
        });
    }

    /**
     * Runs on the player looper. A null response needs only a key renewal, an Exception is posted
     * as the error, and byte data is handed to MediaDrm before renewing; a server denial is posted
     * as the error.
     */
    private void onProvisionResponse(Object response) {
        if (response == null) {
            // Provisioning completed. Reset all sessions and open again.
            renewKeys();
            return;
        }
        if (response instanceof Exception) {
            // Something went wrong
            postError((Exception) response);
            return;
        }
        // Provision request result needs to provide to DRM lib
        try {
            mediaDrm.provideProvisionResponse((byte[]) response);
            // Provisioning completed. Reset all sessions and open again.
            renewKeys();
        } catch (DeniedByServerException e) {
            postError(e);
        }
    }


    /**
     * Offline restore is tried first. Only if it does not apply is the key request built here, on
     * the player looper, and handed to the request thread, which exists only while the manager is
     * acquired.
     */
    private void sendKeyRequest(SessionState state, HashMap<String, String> optionalParameters) {
        try {
            if (restoreOfflineSession(state)) {
                // Already restored keys from local storage
                return;
            }
            int type = hasOfflineStorage() ? MediaDrm.KEY_TYPE_OFFLINE : MediaDrm.KEY_TYPE_STREAMING;
            LicenseRequest request = LicenseRequest.create(mediaDrm, state, type, optionalParameters);
            requestHandler.obtainMessage(EVENT_KEY_REQUEST, request).sendToTarget();
        } catch (NotProvisionedException e) {
            onSessionError(e, state);
        }
    }

    /**
     * Called after provisioning and on MediaDrm's key-required event. Sessions waiting for
     * provisioning and keyed sessions get a new request on their existing session, or a newly
     * opened one when they have none. Keyed sessions first lose their key ID list so the request
     * thread's duplicate check does not match against old IDs. Sessions in STATE_OPENED,
     * STATE_CLOSED or STATE_ERROR are left alone.
     */
    private void renewKeys() {
        for (SessionState state : sessions.values()) {
            if (state.state == STATE_PROVISIONING) {
                if (state.sessionId != null) {
                    sendKeyRequest(state, optionalParams);
                } else {
                    // Reopen session since it is gone
                    openSessionFor(false, state);
                }
            } else if (state.state == STATE_OPENED_WITH_KEYS) {
                Log.i("DrmSessionManager", "Requesting license after license renewal");
                if (state.keyIds != null) {
                    Log.d("DrmSessionManager", "Clear supported KIDs for existing session");
                    state.keyIds.clear();
                }
                if (state.sessionId != null) {
                    // Key renewal
                    sendKeyRequest(state, optionalParams);
                } else {
                    // Reopen session since it is gone
                    openSessionFor(false, state);
                }
            }
        }
    }

    /**
     * Runs on handlerThread and does the blocking license exchange. Before the network call it
     * looks for a live session that already lists the request's key ID. If one exists, the request
     * is dropped and that matching state goes to eventHandler as EVENT_SESSION_CLOSED, which
     * closes it only if it is shared. The result or exception travels back in the same
     * LicenseRequest, with the key IDs the callback reports as supported.
     */
    @SuppressLint("HandlerLeak")
    private class DrmRequestHandler extends Handler {
        public DrmRequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (loadCallback == null) {
                return;
            }
            LicenseRequest request = (LicenseRequest) msg.obj;
            com.google.android.exoplayer2.drm.DrmInitData.SchemeData schemeData = request.sessionState.schemeData;
            for (SessionState state : sessions.values()) {
                if (state.state != STATE_CLOSED && state.state != STATE_ERROR) {
                    if (state.matchesKeyId(schemeData)) {
                        eventHandler.obtainMessage(EVENT_SESSION_CLOSED, state).sendToTarget();
                        return;
                    }
                }
            }
            Object response;
            try {
                switch (msg.what) {
                    case EVENT_KEY_REQUEST:
                        // The request is executed on the request thread. The result
                        // is posted as a message to the eventHandler
                        response = loadCallback.executeKeyRequest(uuid, request.keyRequest);
                        break;
                    default:
                        // Unknown message codes fall into the catch below and are posted back with
                        // their own code, which EventHandler ignores.
                        throw new RuntimeException();
                }
            } catch (Exception e) {
                response = e;
            }
            if (looper.getThread().isAlive()) {
                request.response = response;
                if (loadCallback instanceof DrmSchemeSupport) {
                    request.sessionState.keyIds = ((DrmSchemeSupport) loadCallback).getSupportedUuids();
                }
                eventHandler.obtainMessage(msg.what, request).sendToTarget();
            }
        }
    }


    /**
     * Called when key response was received from the license server.
     *
     * @param request The request
     */
    private void onKeyResponse(LicenseRequest request) {
        // Runs on the player looper. It feeds the license into the request's own session, stores
        // the key set ID when offline storage is set and marks the state keyed. Any failure goes
        // through onSessionError, so NotProvisionedException restarts provisioning.
        if (mediaDrm == null) {
            return;
        }

        if (request.response instanceof Exception) {
            onSessionError((Exception) request.response, request.sessionState);
            return;
        }
        try {
            byte[] keySetId = mediaDrm.provideKeyResponse(request.sessionState.sessionId, (byte[]) request.response);
            if (hasOfflineStorage()) {
                // storing license. If storing the license fails we will still continue.
                Log.i("DrmSessionManager", "Offline storage requested. Trying to store license.");
                if (!storeKeySetId(keySetId)) {
                    Log.e("DrmSessionManager", "Failed to store license");
                }
            }
            request.sessionState.state = STATE_OPENED_WITH_KEYS;

            // Key rotation: the newly keyed shared session becomes the main session. With first
            // session A, shared session B becomes main once keyed; when shared session C is keyed,
            // B's state and B's session are closed and sessionId becomes C.
            if (request.sessionState.sharedSession) {
                // Support for Session Sharing Key-Rotation
                if (offlineSessionId != null) {
                    for (SessionState state : sessions.values()) {
                        if (Arrays.equals(state.sessionId, offlineSessionId)) {
                            state.state = STATE_CLOSED;
                            break;
                        }
                    }
                    mediaDrm.closeSession(offlineSessionId);
                }
                sessionId = offlineSessionId = request.sessionState.sessionId;
                // Moving MediaCrypto to another session needs API 23; below that the decoder stays
                // on the session it had.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Switch the media crypto to the new session
                    mediaCrypto = mediaDrm.createMediaCrypto(offlineSessionId);
                }
            }

            // Logs the main session, which after a shared switch is the session that just received
            // keys.
            for (Map.Entry<String, String> en : queryKeyStatus().entrySet()) {
                Log.i("DrmSessionManager", "License Key Status: " + en.getKey() + " -> " + en.getValue());
            }
            offlineKeyStore.getPlayerEventDispatcher().dispatchRenderReady();

        } catch (Exception e) {
            onSessionError(e, request.sessionState);
        }
    }

    /**
     * Tries to satisfy a session from stored keys instead of the network. If the configured
     * offline ID was already restored, the state is just marked keyed, and a shared session opened
     * for it is closed because the keys live in the main session. Otherwise the stored key set ID
     * is restored into the main sessionId; a missing ID or any restore failure returns false so a
     * network request follows.
     */
    private boolean restoreOfflineSession(SessionState sessionState) {
        if (!hasOfflineStorage()) {
            return false;
        }
        if (restoredSessionId != null && restoredSessionId.equals(drmConfig.customData)) {
            sessionState.state = STATE_OPENED_WITH_KEYS;
            if (sessionState.sharedSession) {
                // Close the shared session opened for this state
                mediaDrm.closeSession(sessionState.sessionId);
            }
            return true;
        }
        byte[] keyId = offlineKeyStore.getKeyStorage().load(drmConfig.customData);
        if (keyId == null) {
            return false;
        }
        try {
            mediaDrm.restoreKeys(sessionId, keyId);
            sessionState.state = STATE_OPENED_WITH_KEYS;
            restoredSessionId = drmConfig.customData;
            Log.d("DrmSessionManager", "Restored keys for " + drmConfig.customData);
            for (Map.Entry<String, String> en : queryKeyStatus().entrySet()) {
                Log.i("DrmSessionManager", "License Key Status for restored Offline License: " + en.getKey() + " -> " + en.getValue());
            }
            offlineKeyStore.getPlayerEventDispatcher().dispatchRenderReady();
        } catch (Exception e) {
            Log.e("DrmSessionManager", "Error while restoring Keys. Trying to send a new key request!", e);
            return false;
        }

        return true;
    }

    /**
     * Offline mode needs a non-empty customData, used as the storage key, and key storage from the
     * offline key store; offlineKeyStore itself must be non-null here.
     */
    private boolean hasOfflineStorage() {
        return drmConfig != null && drmConfig.customData != null && !drmConfig.customData.isEmpty() && offlineKeyStore.getKeyStorage() != null;
    }

    /**
     * Saves the key set ID under drmConfig.customData. Returns false for a null ID or missing
     * storage. For drmUuidPrimary it also returns false when the main session's key status has a
     * PersistAllowed entry other than True, ignoring case: an absent entry allows storing, "false"
     * refuses it.
     */
    private boolean storeKeySetId(byte[] keySetId) {
        if (keySetId == null) {
            Log.e("DrmSessionManager", "Unable to store offline key: no keySetID");
            // no key set id to store
            return false;
        }
        if (!hasOfflineStorage()) {
            Log.e("DrmSessionManager", "Unable to store offline key: no offline storage supported! " +
                    "Offline ID: " + (drmConfig == null || drmConfig.customData == null ? "<not-specified>" : drmConfig.customData) +
                    " KeyStore: " + (offlineKeyStore.getKeyStorage() == null ? "no" : "yes"));

            // no storage
            return false;
        }

        boolean allowedStore = true;
        if (SdkUtils.drmUuidPrimary.equals(uuid)) {
            // we are playing WV
            Map<String, String> result = mediaDrm.queryKeyStatus(sessionId);
            allowedStore = !result.containsKey("PersistAllowed") || result.get("PersistAllowed").equalsIgnoreCase("True");
        }

        if (!allowedStore) {
            Log.e("DrmSessionManager", "Unable to store offline key: Widevine license does not permit storage!");
            return false;
        }
        Log.d("DrmSessionManager", "Storing key set ID for " + drmConfig.customData);
        // Now store offline
        offlineKeyStore.getKeyStorage().save(drmConfig.customData, keySetId);
        for (Map.Entry<String, String> en : queryKeyStatus().entrySet()) {
            Log.i("DrmSessionManager", "License Key Status for stored License: " + en.getKey() + " -> " + en.getValue());
        }
        return true;
    }

    /**
     * NotProvisionedException moves the state back to provisioning and starts provisioning, after
     * which renewKeys picks the state up again. Any other error is final for that state.
     */
    private void onSessionError(Exception e, SessionState state) {
        if (e instanceof NotProvisionedException) {
            state.state = STATE_PROVISIONING;
            // Try to provision the device.
            provisionDevice();
        } else {
            state.state = STATE_ERROR;
            postError(e);
        }
    }

    /**
     * Callable from any thread, since the MediaDrm listener uses it; the lock it shares with
     * getError hands the exception over between threads. A later error replaces an earlier one.
     */
    private void postError(Exception e) {
        synchronized (this) {
            error = new com.google.android.exoplayer2.drm.DrmSession.DrmSessionException(e);
        }
    }

    /**
     * Runs on the player looper and applies results produced on other threads: key responses,
     * provisioning results and the closing of shared sessions made redundant by a matching key ID.
     */
    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_KEY_REQUEST:
                    onKeyResponse((LicenseRequest) msg.obj);
                    break;
                case EVENT_PROVISION_RESPONSE:
                    onProvisionResponse(msg.obj);
                    break;
                case EVENT_SESSION_CLOSED:
                    SessionState state = (SessionState) msg.obj;
                    if (mediaDrm != null && state.sessionId != null && state.sharedSession) {
                        Log.d("DrmSessionManager", "Closing stale DRM session");
                        mediaDrm.closeSession(state.sessionId);
                    }
                    break;
            }
        }
    }

    class SessionState {

        // The current state of the session, as a State value.
        int state;
        /**
         * Init data the session's key request is built from; fixed for the life of the state.
         */
        final com.google.android.exoplayer2.drm.DrmInitData.SchemeData schemeData;
        /**
         * The DRM session opened for this state, either the main session or a shared one; null
         * before opening.
         */
        byte[] sessionId;
        /**
         * Key IDs the license callback reported as supported after this state's request; null
         * until then and cleared on renewal. Drives hasKeyId and duplicate detection.
         */
        List<UUID> keyIds;
        /**
         * True when opened next to the first session under session sharing; only shared sessions
         * are closed as stale or promoted to main after keys arrive.
         */
        boolean sharedSession;

        /**
         * New states begin in STATE_PROVISIONING, so renewKeys treats states whose session never
         * opened as still needing a request.
         */
        SessionState(com.google.android.exoplayer2.drm.DrmInitData.SchemeData schemeData) {
            this.schemeData = schemeData;
            state = STATE_PROVISIONING;

        }

        public boolean hasKeyId(UUID kid) {
            if (kid != null && keyIds != null) {
                for (UUID keyId : keyIds) {
                    if (kid.equals(keyId)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Matches against this manager's own UUID only; init data without a direct entry for that
         * UUID never matches.
         */
        public boolean matchesInitData(com.google.android.exoplayer2.drm.DrmInitData initData) {
            com.google.android.exoplayer2.drm.DrmInitData.SchemeData schemeData = schemeDataFor(initData, uuid);
            return matchesKeyId(schemeData);
        }

        /**
         * Extracts the key ID from the PSSH payload with the parser for this manager's scheme. For
         * any other UUID, or when extraction yields nothing, the result is false.
         */
        public boolean matchesKeyId(com.google.android.exoplayer2.drm.DrmInitData.SchemeData schemeData) {
            if (schemeData == null || keyIds == null) {
                return false;
            }
            UUID keyId = null;
            if (uuid.equals(SdkUtils.drmUuidPrimary)) {
                byte[] pssh = DrmUtil.extractSchemeData(SdkUtils.drmUuidPrimary, schemeData.data);
                if (pssh != null) {
                    keyId = DrmUtil.extractWidevineKeyId(pssh);
                }
            } else if (uuid.equals(SdkUtils.drmUuidSecondary)) {
                byte[] pssh = DrmUtil.extractSchemeData(SdkUtils.drmUuidSecondary, schemeData.data);
                if (pssh != null) {
                    keyId = DrmUtil.parseKidFromPssh(pssh);
                }
            }
            return hasKeyId(keyId);
        }
    }

    /**
     * Carries one key request from the player looper to the request thread, and carries its
     * response, a byte array or an Exception, back again; response is written before the message
     * is posted back.
     */
    private static class LicenseRequest {
        final com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest keyRequest;
        final SessionState sessionState;
        Object response;
        final HashMap<String, String> optionalParams;
        final int requestType;


        private LicenseRequest(final com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest keyRequest, final SessionState sessionState, HashMap<String, String> optionalParams, int requestType) {
            this.keyRequest = keyRequest;
            this.sessionState = sessionState;
            this.optionalParams = optionalParams;
            this.requestType = requestType;
        }

        /**
         * Calls getKeyRequest on the caller's thread, so NotProvisionedException surfaces in
         * sendKeyRequest rather than on the request thread.
         */
        static LicenseRequest create(ThrottledMediaDrm mediaDrm, SessionState sessionState, int type, HashMap<String, String> optionalParameters) throws NotProvisionedException {
            com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionState.sessionId, sessionState.schemeData.data, sessionState.schemeData.mimeType, type, optionalParameters);
            return new LicenseRequest(request, sessionState, optionalParameters, type);
        }
    }

    /**
     * Receives MediaDrm event codes on the player looper: provisioning-required starts
     * provisioning and key-required renews keys for all sessions.
     */
    @SuppressLint("HandlerLeak")
    private class ControlHandler extends Handler {
        public ControlHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (openCount == 0) {
                // Closed in the mean time
                return;
            }
            switch (msg.what) {
                case MediaDrm.EVENT_PROVISION_REQUIRED:
                    provisionDevice();
                    break;
                case MediaDrm.EVENT_KEY_REQUIRED:
                    renewKeys();
                    break;
                case MediaDrm.EVENT_KEY_EXPIRED:
                    // Signal to the player that it needs to reinitialize with a new session
                    postError(new com.google.android.exoplayer2.drm.KeysExpiredException());
                    break;
            }
        }
    }

    /**
     * Message codes for eventHandler and requestHandler; EVENT_KEY_REQUEST marks both the outgoing
     * request and its response. ControlHandler uses MediaDrm's own event codes on a separate
     * handler, so the values may overlap.
     */
    private static final int EVENT_PROVISION_RESPONSE = 0;
    private static final int EVENT_KEY_REQUEST = 1;
    private static final int EVENT_SESSION_CLOSED = 2;


    /**
     * Ordered by progress so getState can take the minimum; states 0 and 1 are skipped when
     * matching key IDs.
     */
    private static final int STATE_CLOSED = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_PROVISIONING = 2;
    private static final int STATE_OPENED = 3;
    private static final int STATE_OPENED_WITH_KEYS = 4;

    /**
     * Factories for the two supported scheme UUIDs; neither passes optional key request
     * parameters.
     */
    public static DrmSessionManager createWidevine(OfflineKeyStore offlineKeyStore, com.branovex.android.drm.DrmConfiguration drmConfiguration, RendererCapabilitiesProvider.TrackType trackType) throws com.google.android.exoplayer2.drm.UnsupportedDrmException {
        return new DrmSessionManager(SdkUtils.drmUuidPrimary, offlineKeyStore, drmConfiguration, null, trackType);
    }

    public static DrmSessionManager createPlayReady(OfflineKeyStore offlineKeyStore, com.branovex.android.drm.DrmConfiguration drmConfiguration, RendererCapabilitiesProvider.TrackType trackType) throws com.google.android.exoplayer2.drm.UnsupportedDrmException {
        return new DrmSessionManager(SdkUtils.drmUuidSecondary, offlineKeyStore, drmConfiguration, null, trackType);
    }

}
