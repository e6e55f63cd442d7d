/*
 * Fetches DRM licenses ahead of playback without playing anything. The Builder checks the URL and
 * DRM configuration, resolves the content type, guessing it when unset, and picks the first player
 * plugin that accepts it; the loader then starts its own handler thread. load() asks that plugin's
 * manifest loader to parse the content, and once it reports success the loader thread reads DRM
 * init data through the plugin's loader factory, hands it to the OfflineKeyStore and tells the
 * LoaderListener. A fetch attempt destroys the store, and a fetch or a reported error makes the
 * thread quit.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.SessionPair;
import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.player.RendererCapabilitiesProvider.RendererBinding;
import com.branovex.android.player.error.PlayerException;

import java.util.List;

public class LicenseLoader2 {

    private final PlayerConfigurator plugin;
    private final OfflineKeyStore session;
    private final String contentUrl;
    private final boolean secureDecoding;
    private final DrmConfiguration drmConfig;
    private final LoaderListener listener;
    private final Handler handler;

    private HandlerThread loaderThread;

    private LicenseLoader2(PlayerConfigurator plugin, OfflineKeyStore session, String contentUrl, boolean secureDecoding,
                           DrmConfiguration drmConfig, final LoaderListener listener) {
        this.plugin = plugin;
        this.session = session;
        this.contentUrl = contentUrl;
        this.secureDecoding = secureDecoding;
        this.drmConfig = drmConfig;
        this.listener = listener;

        // The thread starts in the constructor, so each built loader owns a running thread until
        // close is handled; fetchLicense runs on it, off the caller's thread.
        loaderThread = new HandlerThread("license-loader");
        loaderThread.start();
        handler = new Handler(loaderThread.getLooper(), new LoaderCallback());

        // Errors the store raises to its player listeners reach the loader's listener and end the
        // loader.
        session.addPlayerListener(new PlayerEventAdapter() {
            @Override
            public void onError(PlayerException error) {
                listener.onError(error);
                LicenseLoader2.this.close();
            }
        });
    }

    /**
     * Start the async load of content and DRM license.
     */
    public void load() {
        // Only the success signal is used; the media source and renderer bindings the plugin built
        // are discarded, and message 1 moves the work to the loader thread.
        plugin.getManifestLoader().loadManifest(contentUrl, session, drmConfig, new PlayerConfigurator.ManifestCallback() {
            @Override
            public void onManifestParsed(com.google.android.exoplayer2.source.MediaSource manifest, List<RendererBinding> renderers) {
                handler.obtainMessage(1).sendToTarget();
            }
        });
    }

    private void close() {
        // Message 0 quits the looper; once it is handled, fetch messages still queued or sent
        // later never run.
        handler.obtainMessage(0).sendToTarget();
    }

    private void fetchLicense() {
        try {
            PlayerConfigurator.LoaderFactory ll = plugin.getLoaderFactory();
            com.google.android.exoplayer2.drm.DrmInitData video = null;
            com.google.android.exoplayer2.drm.DrmInitData audio = null;
            if (ll != null) {

                // A null loader factory leaves both init data null, and checkDrmInit is still
                // called with them.
                SessionPair info = ll.parseManifest(contentUrl, secureDecoding, session.getHttpProperties());
                video = info.first;
                audio = info.second;
            }

            session.checkDrmInit(video, audio);
            listener.onLicenseLoaded();
        } catch (Exception e) {
            listener.onError(new PlayerException(2, 16, "Error while fetching license", e));
        } finally {
            // The store is destroyed and the thread told to quit on success and failure alike, so
            // each loader performs at most one fetch.
            session.destroy();
            close();
        }
    }

    private class LoaderCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the loader thread; unknown codes return false so the Handler's own
            // handleMessage gets them.
            switch (msg.what) {
                case 0:
                    loaderThread.quit();
                    return true;
                case 1:
                    fetchLicense();
                    return true;
            }

            return false;
        }
    }

    /**
     * Returns the first plugin in PlayerSDK's list that accepts the type and configuration, or
     * null when none does.
     */
    private static PlayerConfigurator findPlugin(int contentType, DrmConfiguration configuration) {
        for (final PlayerConfigurator configurator : PlayerSDK.getPlayerPlugins()) {
            if (configurator.isSupported(contentType, configuration)) {
                return configurator;
            }
        }

        return null;
    }

    public static class Builder {
        private final DrmConfiguration drmConfig;
        private final LoaderListener listener;
        private final OfflineKeyStore session;
        private final String contentUrl;

        private int contentType;
        private boolean secureDecoding;

        public Builder(Context context, String contentUrl, DrmConfiguration configuration, LoaderListener listener) {
            this.contentUrl = contentUrl;
            this.drmConfig = configuration;
            this.listener = listener;

            // -1 requests auto-detection in build; secure decoding defaults to the SDK-wide
            // hardware-decode flag.
            contentType = -1;
            secureDecoding = PlayerSDK.hardwareDecodeEnabled;

            // The store is made here, so addSource writes into it before build and every loader
            // built from this builder shares it.
            this.session = new OfflineKeyStore(context);
        }

        public Builder setContentType(int type) {
            this.contentType = type;
            return this;
        }

        public Builder setSecureDecoding(boolean secure) {
            this.secureDecoding = secure;
            return this;
        }

        public Builder addSource(HttpRequestProperties properties) {
            session.setHttpProperties(properties);
            return this;
        }

        public LicenseLoader2 build() throws IllegalArgumentException, NullPointerException {
            // Checks run in this order; customData need only be non-null, its content is not
            // examined.
            if (contentUrl == null) {
                throw new NullPointerException("No URL to content specified");
            }

            if (drmConfig == null) {
                throw new NullPointerException("No DRM configuration specified");
            }

            if (drmConfig.customData == null) {
                throw new IllegalArgumentException("No offline ID specified in DRM configuration");
            }

            if (contentType == -1) {
                // Auto-detection mode.
                contentType = PlaybackState.guessFormat(contentUrl);
            }

            final PlayerConfigurator configurator = findPlugin(contentType, drmConfig);
            if(configurator == null) {
                throw new IllegalArgumentException("No plugin found for " + drmConfig + " and " + contentUrl);
            }

            return new LicenseLoader2(configurator, session, contentUrl, secureDecoding, drmConfig, listener);
        }
    }

    public interface LoaderListener {
        /**
         * Both are called on the loader thread when they come from fetchLicense.
         */
        void onLicenseLoaded();
        void onError(PlayerException e);
    }
}
