/*
 * Controls one ExoPlayer instance per opened stream: it takes a Bundle or PlaybackState, builds
 * the player asynchronously, applies track-selection, HTTP, buffer and DRM settings, and reports
 * state, position, format and error events through the shared PlayerEventDispatcher. Control runs
 * open(Bundle) → openState → prepareIfNeeded, which picks the first PlayerConfigurator that
 * supports the format and DRM and starts SdkInitTask. Once the SDK is initialized, SdkInitTask
 * loads the manifest, and its onManifestParsed callback builds the player in prepareExoPlayer.
 * PlaybackListener maps player events to PlaybackInfo, drives the once-a-second progress loop,
 * starts server registration and turns player errors into PlayerException before releasing.
 * release() frees the player but leaves the controller reusable, while destroy() also detaches
 * components, the route callback and all listeners.
 */
package com.branovex.android.player;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.branovex.LicenseLoader;
import com.branovex.analytics.AnalyticsData;
import com.branovex.analytics.AnalyticsListener;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.analytics.Analytics;
import com.branovex.android.Plugin;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkUtils;
import com.branovex.android.ads.AdView;
import com.branovex.android.ads.AdParams;
import com.branovex.android.ads.AdSession;
import com.branovex.android.content.ContentParser;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmUtil;
import com.branovex.android.drm.KeyStorage;
import com.branovex.android.drm.KeyStorageListener;
import com.branovex.android.drm.SessionCallback;
import com.branovex.android.drm2.SecurityLevelCheck;
import com.branovex.android.datasource.CustomDataSourceFactory;
import com.branovex.android.datasource.HttpRequestProperties;
import com.branovex.android.datasource.ModifierDataSourceFactory;
import com.branovex.android.datasource.RequestModifier;
import com.branovex.android.subtitle.CaptionStyle;
import com.branovex.android.subtitle.CaptionStyleListener;
import com.branovex.android.subtitle.SubtitleViewStyler;
import com.branovex.android.player.error.FilterException;
import com.branovex.android.player.error.HttpException;
import com.branovex.android.player.error.PlayerException;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.BaseTrack;
import com.branovex.android.player.track.TextTrack;
import com.branovex.android.player.track.Thumbnail;
import com.branovex.android.player.track.TrackModel;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.player.track.VideoTrack;
import com.branovex.util.CodecNames;
import com.branovex.util.FormatUtils;
import com.branovex.util.IoUtils;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class OfflineKeyStore {

	/**
	 * The current state of the player.
	 */
	public enum PlaybackInfo {
		/**
		 * The player is inactive
		 */
		Idle,

		/**
		 * The player is preparing the content source
		 */
		Preparing,

		/**
		 * The player is buffering
		 */
		Buffering,

		/**
		 * The player is paused
		 */
		Pausing,

		/**
		 * The player is playing
		 */
		Playing,

		/**
		 * The playback has finished.
		 */
		Finished
	}

	private static final String TAG = "PlayerController";

	private final Context context;
	private final PlayerEventDispatcher playerEventDispatcher;
	private List<com.google.android.exoplayer2.Renderer> trackRenderers;
	private TrackModel trackModel;
	final List<SessionCallback> sessionCallbacks;
	/**
	 * Guards prepareExoPlayer: it is true from construction and after release(), and false only
	 * once prepareIfNeeded has found a configurator, so a manifest callback that arrives after
	 * release() is ignored.
	 */
	private boolean disposed;
	/**
	 * One listener per registered provider, created in the constructor; open, openState and
	 * destroy forward to each of them in list order, and an exception from one is logged without
	 * stopping the others.
	 */
	private final List<PlaybackStateListenerProvider.PlaybackStateListener> componentList;
	private View[] subtitleViews;
	private CaptionStyleListener captionStyleListener;
	private final List<RequestModifier> requestModifiers;
	private DisplayHelper.RouteCallback routeCallback;
	private final OfflineSession offlineSession = new OfflineSession();
	private boolean secureSurface;

	public OfflineSession getOfflineSession() {
		return offlineSession;
	}

	/**
	 * Maps a track type number to a log label, and any value outside 0 to 4 falls through to the
	 * default; for example 7 yields "Unknown-Track-7".
	 */
	public static String trackLabel(int trackType) {
		switch (trackType) {
			case 0:
				return "Video-Track";
			case 1:
				return "Audio-Track";
			case 2:
				return "Text-Track";
			case 3:
				return "Metadata-Track";
			case 4:
				return "DTS-Track";
			default:
				return "Unknown-Track-" + trackType;
		}
	}

	private PlayerComponent playerComponent;

	private ExoPlayer player;
	private com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter;

	private PlaybackInfo state = PlaybackInfo.Idle;

	private PlaybackState playbackState;
	private ExtendedTrackSelector trackSelector;
	/**
	 * Boxed on purpose: null means neither play() nor pause() has been called since the last
	 * release(), and prepareExoPlayer then falls back to the opened state's startPlaying flag.
	 */
	private Boolean playWhenReady;

	private HttpRequestProperties httpProperties;
	private DefaultCodecSelector codecSelector;

	private boolean looping;
	private int hdContentFilter = PlayerSDK.maxConnections;

	private float volume = 1;
	private KeyStorage keyStorage;
	/**
	 * Set by the track selector's onSelectionCreated and reset by openState; once set,
	 * getPlaybackState reports -1 for a track kind that has no selected track instead of the
	 * indices from the opened state.
	 */
	private boolean trackSelectionBlocked;
	private VideoTrack selectedVideoTrack;
	private AudioTrack audioTrack;
	private TextTrack textTrack;

	/**
	 * Holds the audio track that was selected when the speed moved away from 1.0; getPlaybackState
	 * reports it in place of the live audioTrack until the speed returns to 1.0.
	 */
	private AudioTrack speedAudioTrack;

	private AnalyticsData analyticsData;
	private int secondaryDisplay = 1;
	/**
	 * A snapshot saved when a display is refused; it is reopened and cleared on the next allowed
	 * display change.
	 */
	private Bundle pendingDisplayBundle;
	private BufferLoadControl bufferLoadControl;
	private AdaptiveVideoTrackSelection.Factory adaptiveFactory;
	/**
	 * Analytics session flag with two values used here: 0 starts a session when preparing, seeking
	 * while playing, or playing, and 1 defers the start until the next play().
	 */
	private int sessionState = 0;
	private float playbackSpeed = 1.0f;
	private final BufferConfiguration bufferConfiguration = new BufferConfiguration();
	/**
	 * -1 means unset, which makes getLiveEdgeLatencyMs fall back to the manifest's time shift
	 * depth or 30000.
	 */
	private int liveEdgeLatencyMs = -1;
	private AdView adsPlugin;
	private AnalyticsListener analyticsListener;
	/**
	 * Set by a seek that reports to analytics, and consumed by the first Playing or Pausing state
	 * so that notifyPlaybackResumed fires once per seek.
	 */
	private boolean analyticsResumePending;
	private boolean analyticsDisabled;

	/**
	 * Self-rescheduling tick: handleStateSideEffects posts this runnable again after 1000 ms while
	 * the state is Playing, so positions are dispatched about once a second until playback stops
	 * or release() removes the callback.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			handleStateSideEffects(getState());
		}
	};

	private PlaybackConfig playbackConfig;

	/**
	 * Only the application context is kept, so the controller does not hold an Activity. The
	 * main-thread Handler is created before the dispatcher because the dispatcher is built with
	 * it.
	 */
	public OfflineKeyStore(Context context) {
		this.context = context.getApplicationContext();
		this.playerEventDispatcher = new PlayerEventDispatcher(getMainHandler());
		trackRenderers = new ArrayList<>();
		trackModel = new TrackModel();
		setKeyStorage(PlayerSDK.storageHandler);
		secondaryDisplay = PlayerSDK.maxRetries;
		sessionCallbacks = new ArrayList<>();
		// The controller starts disposed, so prepareExoPlayer refuses to build a player until
		// prepareIfNeeded has cleared this flag.
		disposed = true;
		componentList = new ArrayList<>();

		// A provider whose createListener throws is logged and left out, so componentList may hold
		// fewer entries than there are providers.
		for (PlaybackStateListenerProvider producer :
				PlayerSDK.getStreamPlugins()) {
			try {
				PlaybackStateListenerProvider.PlaybackStateListener component =
						producer.createListener(this);
				componentList.add(component);
			} catch (Exception e) {
				Log.e(TAG,
						"Error while creating player controller component " +
								"for " + producer.getClass() + ": " + e
								.getMessage(), e);
			}
		}
		requestModifiers = new ArrayList<>();
	}

	public void addPlayerListener(PlayerEventListener listener) {
		playerEventDispatcher.addPlaybackListener(listener);
	}

	public void removePlayerListener(PlayerEventListener listener) {
		playerEventDispatcher.removePlaybackListener(listener);
	}

	/**
	 * Register a listener for controller state updates.
	 */
	public void addControllerListener(PlayerListener listener) {
		playerEventDispatcher.addControllerListener(listener);
	}

	public void removeControllerListener(PlayerListener listener) {
		playerEventDispatcher.removeControllerListener(listener);
	}

	/**
	 * Return the display category for secondary display playback restriction.
	 *
	 * @return the secondary display category
	 */
	public int getSecondaryDisplay() {
		return secondaryDisplay;
	}

	/**
	 * The display category for secondary display playback restriction.
	 *
	 * @param secondaryDisplay The flag for enabling playback on secondary
	 *                         displays
	 */
	public void setSecondaryDisplay(int secondaryDisplay) {
		this.secondaryDisplay = secondaryDisplay;
	}

	/**
	 * Returns the HTTP connection properties for this player instance. All header and query parameter
	 * will be applied for all HTTP requests.
	 * <p>
	 * By default this returns a {@link CustomDataSourceFactory}.
	 * </p>
	 *
	 * @return the {@link HttpRequestProperties} adapter
	 */
	public HttpRequestProperties getHttpProperties() {
		// Created lazily on first access, which means save, restoreQueryParams and
		// restoreHeaderParams always work on a non-null instance. A value passed to
		// setHttpProperties is kept until destroy() sets it back to null.
		if (this.httpProperties == null) {
			this.httpProperties =
					new CustomDataSourceFactory(getContext(),
							getBandwidthMeter(), this);
		}
		return this.httpProperties;
	}

	/**
	 * Set the HTTP request dataSource factory for this controller. This will be used for playing back the
	 * content. If no custom dataSource factory is set, a default one will be created.
	 *
	 * @param httpProperties The request dataSource factory
	 */
	public void setHttpProperties(HttpRequestProperties httpProperties) {
		this.httpProperties = httpProperties;
	}

	/**
	 * Creates a DataSourceFactory for download operations.
	 *
	 * @param trackType the type of the download
	 * @return a new DataSourceFactory for the given track type.
	 */
	HttpRequestProperties createDataSourceFactory(int trackType) {
		// Each call wraps the current HTTP properties in a new factory together with the track
		// type and the shared request modifier list, so modifiers added later are visible to
		// factories created earlier.
		return new ModifierDataSourceFactory(
				getHttpProperties(), trackType, requestModifiers);
	}

	/**
	 * Disable sending analytics data to backend
	 */
	public void setAnalyticsDisabled(boolean disabled) {
		this.analyticsDisabled = disabled;
	}

	public Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	private Handler mainHandler;

	/**
	 * Queries the player for the current playback position.
	 * If no player is created, this will return the playback position for
	 * the PlaybackState.
	 *
	 * @return the current playback position, or 0 if no player nor PlaybackState is
	 * present.
	 */
	public long getPosition() {
		// Without a player, the position comes from the last opened PlaybackState, which release()
		// clears, so the result is 0 after a release.
		if (player == null) {
			return playbackState != null ? playbackState.position : 0;
		} else {
			// The player's position is scaled by 1000, and seekTo divides by 1000, so values
			// round-trip: a player position of 2500 is returned as 2500000, and seekTo(2500000)
			// moves the player back to 2500. Negative values are clamped to 0.
			long position = player.getCurrentPosition() * 1000;
			return position >= 0 ? position : 0;
		}
	}

	/**
	 * Seeks to a specified position.
	 *
	 * @param ms the position to seek to
	 */
	public void setPosition(long ms) {
		seekTo(ms, true);
	}

	public void seekTo(long ms, boolean sendSeekEvent) {
		if (player == null) {
			return;
		}

		Log.i(TAG, "Seek to position " + ms);
		playerEventDispatcher.dispatchSeekTo(ms);
		if (sendSeekEvent && analyticsListener != null) {
			analyticsListener.notifySeek(ms);
			analyticsResumePending = true;
		}

		// The division truncates, so positions below 1000 seek to 0.
		player.seekTo(ms / 1000);

		// While playing, a seek starts a new analytics session at once; while paused, the start is
		// deferred by setting the flag to 1, which play() turns back into a session start.
		if (player.getPlayWhenReady()) {
			sessionState = 0;
			initAnalyticsSession();
		} else {
			sessionState = 1;
		}
	}

	/**
	 * Sets the demanded playback speed. The default playback speed is 1.0f.
	 *
	 * @param speed the playback speed
	 */
	public void setSpeed(float speed) {
		// Zero and negative speeds are rejected before any state changes, and an unchanged speed
		// returns early, so repeated calls with the same value do nothing.
		if (speed <= 0) {
			throw new IllegalArgumentException("Playback speed <= 0 not supported!");
		}
		if (speed == playbackSpeed) {
			return;
		}

		Log.d(TAG, "Playback-Speed set to " + speed);

		if (player != null && trackSelector != null) {
			// Leaving normal speed puts every audio renderer index on the renderer blacklist, and
			// returning to 1.0 below clears the blacklist by passing allow=true.
			if (playbackSpeed == 1.0f) {
				applyRendererBlacklist(trackSelector, trackRenderers, com.google.android.exoplayer2.C.TRACK_TYPE_AUDIO, false);
			}

			Log.d(TAG, "Playback-Speed of " + speed + " delegated to player");
			player.setPlaybackParameters(
					new com.google.android.exoplayer2.PlaybackParameters(
							speed, 1.0f));

			// At 1.0 the speed-time audio snapshot is dropped so that getPlaybackState reports the
			// live audio track again.
			if (speed == 1.0f) {
				speedAudioTrack = null;
				applyRendererBlacklist(trackSelector, trackRenderers, com.google.android.exoplayer2.C.TRACK_TYPE_AUDIO, true);
			} else {
				speedAudioTrack = audioTrack;
			}

			if (player != null) {
				// The position passed here is the player's own value plus one, not the scaled
				// value that getPosition returns.
				player.seekTo(player.getCurrentPosition() + 1);
			}
		}

		// The speed is stored even when there is no player yet; openState resets it to 1.0 for
		// each new stream.
		playbackSpeed = speed;
	}

	/**
	 * Adds a subtitle.
	 *
	 * @param url      the URL
	 * @param mimeType the mime type (e.g.: application/ttml+xml)
	 * @param language the language (e.g.: "deu")
	 * @param name     the display name (e.g.: "German")
	 */
	public void addSubtitle(String url, String mimeType, String language,
							String name) {
		TextTrack subtitle = new TextTrack();
		subtitle.setUrl(url);
		subtitle.setMimeType(mimeType);
		subtitle.setLanguage(language);
		subtitle.setName(name);
		addSubtitleTrack(subtitle);
	}

	/**
	 * Tracks added here are marked enabled, which is what getEnabledTextTracks relies on when save
	 * and onManifestParsed pick tracks for subtitle sources.
	 */
	private void addSubtitleTrack(TextTrack textTrack) {
		textTrack.setEnabled(true);
		trackModel.addTextTrack(textTrack);
	}

	private CaptionStyle captionStyle;

	/**
	 * Set the caption style for styling the subtitles/captions.
	 */
	public void setCaptionStyle(CaptionStyle captionStyle) {

		this.captionStyle = captionStyle;

		// The listener is copied to a local first, so the null check and the call use the same
		// reference. Without a listener, the style is only stored, and prepareExoPlayer applies it
		// once it has found a text renderer.
		final CaptionStyleListener listener = captionStyleListener;
		if (listener != null) {
			listener.applyStyle(captionStyle);

		}

	}

	/**
	 * Returns the player configuration.
	 *
	 * @return the configuration
	 */
	public synchronized PlaybackConfig getPlaybackConfig() {
		// A default configuration is built on first read, so getPlaybackState and save never write
		// a null configuration.
		if (null == playbackConfig) {
			playbackConfig = new PlaybackConfig.Builder().build();
		}
		return playbackConfig;
	}

	/**
	 * Configures the player for ABR playback.
	 *
	 * @param configuration the ABR configuration which defines the adaptability/quality
	 *                      behaviour
	 */
	public synchronized void setPlaybackConfig(
			PlaybackConfig configuration) {
		playbackConfig = configuration;
	}

	/**
	 * Returns the codec selector of this controller, creating a {@link DefaultCodecSelector}
	 * on first use.
	 *
	 * @return the codec selector, never null
	 */
	public com.google.android.exoplayer2.mediacodec.MediaCodecSelector getCodecSelector() {
		if (null == codecSelector) {
			codecSelector = new DefaultCodecSelector();
		}
		return codecSelector;
	}

	/**
	 * Precedence is: the index from a selected track, then -1 once the track selector has made a
	 * selection, then the fallback from the opened state; for example, with no audio track before
	 * any selection, the opened state's index is returned unchanged.
	 */
	private int resolveTypeIndex(BaseTrack existing, int fallback) {
		if (existing != null) {
			return existing.getTypeIndex();
		} else if (trackSelectionBlocked) {
			return -1;
		} else {
			return fallback;
		}
	}

	private int resolveGroupIndex(BaseTrack existing, int fallback) {
		if (existing != null) {
			return existing.getGroupIndex();
		} else if (trackSelectionBlocked) {
			return -1;
		} else {
			return fallback;
		}
	}

	/**
	 * Returns the current playback state.
	 * <p/>
	 * This data is only partially up-to-date; some values contain the initial open
	 * configuration only.
	 *
	 * @return the state or null if the player has not been opened yet.
	 */
	public PlaybackState getPlaybackState() {
		// Builds a fresh snapshot each time, so callers can keep it; live values such as position,
		// playing flag, volume, track indices and the session flag are read now, and the rest come
		// from the state given to openState.
		if (playbackState == null) {
			return null;
		}
		// While the speed is not 1.0, the audio indices reported are those of the track selected
		// when the speed changed.
		AudioTrack audioTrack = this.audioTrack;
		if (speedAudioTrack != null) {
			audioTrack = speedAudioTrack;
		}
		int videoTrackGroupIndex =
				resolveTypeIndex(selectedVideoTrack, playbackState.videoTrackGroupIndex);
		return new PlaybackState(playbackState.url,
				getPosition(),
				resolveTypeIndex(audioTrack, playbackState.audioTrackGroupIndex),
				resolveGroupIndex(audioTrack, playbackState.audioTrackIndex),
				resolveTypeIndex(textTrack, playbackState.subtitleTrackGroupIndex),
				resolveGroupIndex(textTrack, playbackState.subtitleTrackIndex),
				isPlaying(),
				playbackState.waitForAdsToLoad,
				playbackState.drmConfiguration,
				playbackState.format,
				getVolume(),
				videoTrackGroupIndex,
				getPlaybackConfig(),
				playbackState.mergeVideoTracks,
				playbackState.videoCodecFilter,
				playbackState.videoSizeFilter,
				playbackState.preferredAudioLanguage,
				playbackState.preferredTextLanguage,
				playbackState.downloadFolder,
				sessionState,
				getBufferConfiguration());
	}

	public boolean isTunnelingEnabled() {
		return playbackState != null && playbackState.tunnelingEnabled;
	}

	public boolean isPlaying() {
		// A player that has ended but still has playWhenReady set counts as not playing.
		return player != null && player.getPlayWhenReady() && player.getPlaybackState() != com.google.android.exoplayer2.Player.STATE_ENDED;
	}

	/**
	 * Returns the duration of the current playback.
	 * <p/>
	 * In case of the duration being unknown or the player not being created,
	 * this will return -1;
	 *
	 * @return the duration of the current playback
	 */
	public long getDuration() {
		if (player == null) {
			return -1;
		}

		long duration = player.getDuration();
		// Scaled by 1000 like getPosition; a duration of 90000 is returned as 90000000, and an
		// unknown duration, which the player reports as a negative value, becomes -1.
		return duration >= 0 ? duration * 1000 : -1;
	}

	/**
	 * Returns the current volume.
	 *
	 * @return the volume fraction ranging from 0.0 (muted) to 1.0 (maximum volume). The default
	 * is 1.0f.
	 */
	public float getVolume() {
		return volume;
	}

	/**
	 * A fraction between 0 and 1, where 0 means mute and 1 means maximum volume.
	 *
	 * @param volume the volume
	 */
	public void setVolume(float volume) {
		// The value is stored even without a player, and prepareExoPlayer reapplies any volume
		// other than 1 after building the player.
		this.volume = volume;

		if (player != null) {
			final List<PlayerMessage> messages =
					new ArrayList<>();

			// Only audio renderers get the volume message; all messages are created first and then
			// sent without waiting for delivery.
			for (com.google.android.exoplayer2.Renderer renderer : trackRenderers) {
				if (renderer.getTrackType() == com.google.android.exoplayer2.C.TRACK_TYPE_AUDIO) {
					messages.add(
							player.createMessage(renderer).setType(com.google.android.exoplayer2.Renderer.MSG_SET_VOLUME).setPayload(this.volume));
				}
			}

			for (PlayerMessage message : messages) {
				message.send();
			}
		}
	}

	/**
	 * Returns the current playback state.
	 *
	 * @return the current state, {@link PlaybackInfo#Idle} if no player exists.
	 */
	public PlaybackInfo getState() {
		// Derived on each call from the player's playWhenReady and playback state, which is
		// separate from the cached state field that updateState keeps for change detection.
		if (player == null) {
			return PlaybackInfo.Idle;
		}
		boolean playWhenReady = player.getPlayWhenReady();
		int playbackState = player.getPlaybackState();
		return toState(playbackState, playWhenReady);
	}

	public boolean isLooping() {
		return looping;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * Returns the active analytics listener.
	 *
	 * @return the listener or null
	 */
	public AnalyticsListener getAnalyticsListener() {
		return analyticsListener;
	}

	/**
	 * Current analytics data being used by the currently playing source.
	 *
	 * @return the data or null
	 */
	public AnalyticsData getAnalyticsData() {
		return analyticsData;
	}

	/**
	 * Overrides the current analytics metadata.
	 *
	 * @param data the data or null to remove the current set meta data.
	 */
	public void setAnalyticsData(AnalyticsData data) {
		this.analyticsData = data;
	}

	/**
	 * Opens a stream.
	 * <p/>
	 * Comparing to {@link #openState(PlaybackState)}, this method retrieves playback data from the bundle
	 * (url, type).
	 *
	 * @param bundle the playback information
	 */
	public void open(Bundle bundle) throws Exception {
		// Components see the raw bundle before it is parsed, and a component that throws is logged
		// and skipped.
		for (PlaybackStateListenerProvider.PlaybackStateListener component : componentList) {
			try {
				component.onCreated(this, bundle);
			} catch (Exception e) {
				Log.e(TAG,
						"Error while delegating open bundle to player " +
								"controller component for " + component.getClass() + ": " + e
								.getMessage(), e);
			}
		}
		// The state is parsed before restoreSubtitles runs, because that method needs the URL to
		// find text tracks described inside it.
		PlaybackState state = PlaybackState.fromBundle(bundle);

		// Restored entries are added to the current HTTP properties without clearing them, so keys
		// from an earlier open that are not in this bundle stay in place.
		restoreQueryParams(bundle);
		restoreHeaderParams(bundle);
		restoreSubtitles(bundle, state);

		// Analytics data is replaced only when the bundle carries some, so data set earlier
		// survives a bundle without it.
		AnalyticsData analyticsData =
				bundle.getParcelable("INTENT_ANALYTICS_DATA");
		if (analyticsData != null) {
			setAnalyticsData(analyticsData);
		}

		// Ads run only when an ads plugin is set and the bundle has an adverts bundle. The view is
		// attached only when waiting for ads, which defaults to true, and if there is no ad
		// session or startAd returns false, the plugin is paused and detached.
		if (adsPlugin != null) {
			Bundle advertsBundle =
					bundle.getParcelable("INTENT_ADVERTS_DATA");
			if (advertsBundle != null) {
				boolean playing = false;
				AdSession session = adsPlugin.getAdSession();
				if (session != null) {
					if (bundle.getBoolean(
							"INTENT_WAIT_FOR_ADS_TO_LOAD", true)) {
						adsPlugin.attach();
					}
					playing = session.startAd(
							new AdParams(advertsBundle));
				}
				if (!playing) {
					adsPlugin.onPause();
					adsPlugin.detach();
				}
			}
		}

		// Missing keys keep the current secondary display and HD filter values.
		setSecondaryDisplay(bundle.getInt("INTENT_SECONDARY_DISPLAY",
				getSecondaryDisplay()));
		setHdContentFilter(
				bundle.getInt("INTENT_HD_CONTENT_FILTER",
						hdContentFilter));
		// Looping is not kept by default: a bundle without the flag turns looping off.
		setLooping(bundle.getBoolean("INTENT_ENABLE_LOOPING", false));

		// Only a numeric value is applied; any other type under this key is ignored, and the
		// previous latency stays in effect.
		if (bundle.containsKey("INTENT_LIVE_EDGE_LATENCY_MS")) {
			Object value = bundle.get("INTENT_LIVE_EDGE_LATENCY_MS");
			if (value instanceof Number) {
				setLiveEdgeLatencyMs(((Number) value).intValue());
			}
		}

		// openState does the actual preparation, so everything above has to be applied before it
		// runs.
		openState(state);
	}

	/**
	 * Opens a stream.
	 * A null state or a state with an empty URL is ignored.
	 */
	public void openState(
			PlaybackState state) {
		if (state == null) {
			return;
		}
		if (state.url.isEmpty()) {
			return;
		}

		// Reset playback speed on new video
		Log.d(TAG, "Playback-Speed reset to 1.0f while opening content");
		// The speed is reset without calling setSpeed, so the audio renderer blacklist is not
		// touched here.
		this.playbackSpeed = 1.0f;
		this.playbackState = state;
		// A new stream has not had a track selection yet, so getPlaybackState goes back to
		// reporting the indices from this state.
		this.trackSelectionBlocked = false;

		// These Analytics keys are overwritten on each open; the extra DRM fields are set only for
		// the configuration subclass cast below.
		Analytics.set("CL-Playback-URL", state.url);
		if (null != state.drmConfiguration) {

			Analytics.set("CL-DRM-URL", state.drmConfiguration.url);
			Analytics.set("CL-DRM-Offline-Id", state.drmConfiguration.customData);
			if (state.drmConfiguration instanceof DrmTodayConfiguration) {
				DrmTodayConfiguration configuration = (DrmTodayConfiguration) state.drmConfiguration;
				Analytics.set("CL-DRM-RequestID", configuration.logRequestId);
				Analytics.set("CL-DRM-AssetID", configuration.assetId);
				Analytics.set("CL-DRM-VariantID", configuration.variantId);
				Analytics.set("CL-DRM-Type", configuration.drmType.toString());
				Analytics.set("CL-DRM-Audio-Type", configuration.resolvedDrmType.toString());
				Analytics.set("CL-DRM-Device-Level", configuration.getSecurityLevel().toString());
			}
		}

		// Components that also implement AnalyticsListener are collected while they are notified,
		// and are then combined into one AnalyticsSession.
		List<AnalyticsListener> analyticListeners =
				new ArrayList<>();
		for (PlaybackStateListenerProvider.PlaybackStateListener component : componentList) {
			if (component instanceof AnalyticsListener) {
				analyticListeners.add(
						(AnalyticsListener) component);
			}
			try {
				component.onStateChanged(this, state);
			} catch (Exception e) {
				Log.e(TAG,
						"Error while delegating open state to player " +
								"controller component for " + component
								.getClass() + ": " + e.getMessage(), e);
			}
		}
		// A new stream clears any resume notice still pending from a seek in the previous stream.
		analyticsResumePending = false;
		// When analytics is disabled, no new session listener is created here.
		if (!analyticsDisabled) {
			this.analyticsListener = new AnalyticsSession(analyticListeners);
		}

		// The session flag comes from the state, so a restored state can defer its analytics
		// session until play().
		this.sessionState = state.analyticsSessionType;

		setPlaybackConfig(state.abrConfiguration);
		setBufferConfiguration(state.bufferConfiguration);
		// If a player already exists, prepareIfNeeded returns at once, so a new source takes
		// effect only after release() has cleared the player.
		prepareIfNeeded();
	}

	/**
	 * Starts/resumes the playback.
	 */
	public void play() {
		// The intent is stored before the player check, so play() before preparation makes
		// prepareExoPlayer start playback even when the state's startPlaying is false.
		playWhenReady = true;
		if (sessionState == 1) {
			sessionState = 0;
			initAnalyticsSession();
		}

		// A deferred analytics session (flag 1) is started even when no player exists yet.
		if (player == null) {
			return;
		}

		Log.i(TAG, "Play");
		player.setPlayWhenReady(playWhenReady);
	}

	/**
	 * Pauses the playback.
	 */
	public void pause() {
		// Stored like play(), so a pause before preparation overrides the state's startPlaying
		// flag.
		playWhenReady = false;

		if (player == null) {
			return;
		}

		Log.i(TAG, "Pause");
		player.setPlayWhenReady(playWhenReady);
	}

	/**
	 * Destroys the controller and frees its dependencies. The state is set to {@link PlaybackInfo#Idle}.
	 */
	public void destroy() {

		// release() runs first so that the player and session callbacks are torn down before
		// components receive onDestroy.
		release();

		Log.i(TAG, "Destroying controller");
		for (PlaybackStateListenerProvider.PlaybackStateListener component : componentList) {
			try {
				component.onDestroy(this);
			} catch (Exception e) {
				Log.e(TAG,
						"Error while delegating onDestroy to player" +
								" controller component: " + component
								.getClass() + ": " + e.getMessage(), e);
			}
		}

		// After these resets, the lazy getters build fresh HTTP properties, codec selector and
		// main Handler if the controller is used again.
		httpProperties = null;
		codecSelector = null;
		volume = 1;
		mainHandler = null;
		// The route callback registered by SdkInitTask is removed and cleared, so a later
		// preparation registers a new one.
		DisplayHelper.unregisterRouteCallback(context.getApplicationContext(), this.routeCallback);
		this.routeCallback = null;
		playerEventDispatcher.dispatchControllerDetached(this);
		// Listeners are notified of the detach before they are cleared; after this point no
		// listener receives events.
		playerEventDispatcher.clear();

	}

	/**
	 * Release the player to free up resources. May be called without calling {@link #destroy()} for later
	 * re-use of the controller.
	 */
	public void release() {
		// Does nothing without a player, so state kept for an unprepared stream, such as
		// playbackState, survives a call made before preparation finished.
		if (player == null) {
			return;
		}

		Log.i(TAG, "Releasing player");
		// The stopped analytics listener and the cleared state mean a later play or seek cannot
		// start a session until openState runs again.
		this.playbackState = null;
		if (this.analyticsListener != null) {
			this.analyticsListener.stop();
			this.analyticsListener = null;
		}
		this.sessionState = 0;
		// Removing the progress callback stops the once-a-second position loop before the player
		// goes away.
		getMainHandler().removeCallbacks(progressRunnable);
		player.release();
		player = null;
		trackRenderers.clear();
		subtitleViews = null;
		captionStyleListener = null;
		adsPlugin = null;
		if (playerComponent != null) {
			playerComponent.releaseRenderView();
		}
		trackModel = new TrackModel();
		playerEventDispatcher.dispatchTrackModelChanged();
		adaptiveFactory = null;
		trackSelector = null;
		playWhenReady = null;
		// Each DRM session callback is closed, then the list is emptied, so a new stream must
		// register its callbacks again.
		for (SessionCallback sessionCallback : sessionCallbacks) {
			sessionCallback.close();
		}

		sessionCallbacks.clear();

		// Listeners see Idle after the player is gone; updateState dispatches only if the state
		// was not already Idle.
		updateState(PlaybackInfo.Idle);
		bufferLoadControl = null;
		playerEventDispatcher.dispatchControllerDetached(this);

		// Marks the controller disposed so that a manifest callback still in flight cannot build a
		// player after the release.
		disposed = true;
	}

	public KeyStorage getKeyStorage() {
		return keyStorage;
	}

	public void setKeyStorage(KeyStorage keyStorage) {
		this.keyStorage = keyStorage;
	}

	/**
	 * Return the flag for enabling HD content
	 *
	 * @return true if enabled
	 */
	public boolean isHdAllowed() {
		// False whenever no state has been opened; otherwise the HD filter value and the state's
		// DRM configuration decide through SecurityLevelCheck.
		return playbackState != null && SecurityLevelCheck.isPermitted(hdContentFilter, playbackState.drmConfiguration);
	}

	/**
	 * Sets the flag for enabling or disabling HD content
	 */
	public void setHdContentFilter(int hdContentFilter) {
		this.hdContentFilter = hdContentFilter;
	}

	public BufferConfiguration getBufferConfiguration() {
		return bufferConfiguration;
	}

	public void setBufferConfiguration(BufferConfiguration bufferConfiguration) {
		// Force default configuration
		if (null == bufferConfiguration) {
			// A null argument falls back to the SDK default.
			bufferConfiguration = SdkUtils.fallbackConfig;
		}

		// The final field is updated in place through copyFrom instead of being replaced, so the
		// object returned by getBufferConfiguration stays the same.
		this.bufferConfiguration.copyFrom(bufferConfiguration);
	}

	/**
	 * Gets the current live edge latency in milliseconds.
	 * <p>
	 * If no latency was set, the time shift buffer depth of a DASH manifest is used when present,
	 * otherwise 30000.
	 * </p>
	 *
	 * @return the live edge latency in milliseconds or estimate
	 */
	public int getLiveEdgeLatencyMs() {
		// Precedence is: an explicit latency, then the DASH manifest's time shift buffer depth if
		// the player has one and it is set, then 30000. For example, with no latency set and a
		// depth of 60000, the result is 60000.
		int defaultTimeShift = 30_000;
		if (hasLiveEdgeLatency()) {
			return liveEdgeLatencyMs;
		} else if (player != null) {
			Object manifest = player.getCurrentManifest();
			if (manifest instanceof com.google.android.exoplayer2.source.dash.manifest.DashManifest) {
				long timeShift =
						((com.google.android.exoplayer2.source.dash.manifest.DashManifest) manifest).timeShiftBufferDepthMs;
				if (timeShift != com.google.android.exoplayer2.C.TIME_UNSET) {
					// The long depth is narrowed to int here.
					defaultTimeShift = (int) timeShift;
				}

			}
		}

		return defaultTimeShift;
	}

	/**
	 * Sets the live edge latency in milliseconds.
	 * <p>
	 * This latency marks the distance between the current playback position and the end of the timeshift
	 * buffer.
	 * </p>
	 *
	 * @param latencyMs the latency.
	 */
	public void setLiveEdgeLatencyMs(int latencyMs) {
		this.liveEdgeLatencyMs = latencyMs;
	}

	/**
	 * Persists the current state of the player.
	 * This involves all currently playing streaming information like URL and position.
	 *
	 * @param bundle the bundle to write to
	 */
	public boolean save(Bundle bundle) {
		// Returns false and writes nothing when no state is open, for example after release().
		PlaybackState state = getPlaybackState();
		if (state != null) {
			state.toBundle(bundle);
			bundle.putInt("INTENT_HD_CONTENT_FILTER", hdContentFilter);
			bundle.putInt("INTENT_SECONDARY_DISPLAY", secondaryDisplay);
			bundle.putBoolean("INTENT_ENABLE_LOOPING", isLooping());
			// The effective value is saved, so an estimate from the manifest becomes an explicit
			// latency after restore; for example, an unset latency with a depth of 60000 is
			// reopened with liveEdgeLatencyMs 60000.
			bundle.putInt("INTENT_LIVE_EDGE_LATENCY_MS", getLiveEdgeLatencyMs());
			bundle.putParcelable("INTENT_BUFFER_CONFIGURATION", getBufferConfiguration());

			HttpRequestProperties properties = getHttpProperties();

			// Default request properties go under the query key and request properties under the
			// header key, matching how restoreQueryParams and restoreHeaderParams read them back;
			// an empty map writes no key.
			Map<String, String> queryProperties = properties.getDefaultRequestProperties();
			if (queryProperties.size() > 0) {
				Bundle queryPropsBundle = new Bundle();
				for (Map.Entry<String, String> prop :
						queryProperties.entrySet()) {
					queryPropsBundle.putString(prop.getKey(), prop.getValue());
				}
				bundle.putBundle("INTENT_QUERY_PARAMS_BUNDLE", queryPropsBundle);
			}

			Map<String, String> headerProperties = properties.getRequestProperties();
			if (headerProperties.size() > 0) {
				Bundle queryPropsBundle = new Bundle();
				for (Map.Entry<String, String> prop :
						headerProperties.entrySet()) {
					queryPropsBundle.putString(prop.getKey(), prop.getValue());
				}
				bundle.putBundle("INTENT_HEADER_PARAMS_BUNDLE", queryPropsBundle);
			}

			// Only enabled text tracks are saved, and restoreSubtitles re-adds them as enabled.
			putSubtitles(bundle, trackModel.getEnabledTextTracks());

			bundle.putParcelable("INTENT_ABR_CONFIGURATION",
					getPlaybackConfig());

			AnalyticsData data = getAnalyticsData();
			if (data != null) {
				bundle.putParcelable("INTENT_ANALYTICS_DATA", data);
			}
			// Returns true after writing, even when optional parts such as subtitles or analytics
			// data were empty.
			return true;
		}
		return false;
	}


	public Context getContext() {
		return context;
	}

	public PlayerEventDispatcher getPlayerEventDispatcher() {
		return playerEventDispatcher;
	}

	public void setSurface(Surface surface) {
		// Without a player this call does nothing; the surface is not stored for later use.
		if (player != null) {
			final List<PlayerMessage> messages =
					new ArrayList<>();

			for (com.google.android.exoplayer2.Renderer renderer :
					trackRenderers) {
				if (renderer.getTrackType()
						== com.google.android.exoplayer2.C.TRACK_TYPE_VIDEO) {
					messages.add(
							player.createMessage(renderer).setType(com.google.android.exoplayer2.Renderer.MSG_SET_VIDEO_OUTPUT).setPayload(surface));
				}
			}

			// A null surface is sent with blockUntilDelivered and a non-null one without. Only renderers of
			// type 2 receive the message.
			if (surface == null) {
				Log.d(TAG, "Removing surface view from player");
				for (PlayerMessage message : messages) {
					try {
						// For a null surface, the call returns only after each video renderer has
						// received the message.
						message.send().blockUntilDelivered();
					} catch (InterruptedException e) {
						// An interrupt restores the thread's interrupt flag and moves on to the
						// next message instead of throwing.
						Thread.currentThread().interrupt();
					}
				}
			} else {
				Log.d(TAG, "Pushing surface view to player");
				for (PlayerMessage message : messages) {
					message.send();
				}
			}
		}
	}

	public static boolean isUnknownCodec(String format) {
		// Null counts as unknown, as does any name not contained in the known video codec set.
		return null == format || !CodecNames.knownVideoCodecs.contains(format);
	}

	public void addSessionCallback(SessionCallback callback) {
		// Duplicates, judged by equals, are not added, so a callback registered twice is notified
		// and closed only once.
		if (!sessionCallbacks.contains(callback)) {
			sessionCallbacks.add(callback);
		}
	}

	synchronized BufferLoadControl getBufferLoadControl() {

		// Built on first use from the current buffer configuration; release() clears it, so the
		// next preparation uses the configuration applied by openState.
		if (bufferLoadControl == null) {
			bufferLoadControl = new BufferLoadControl(getBufferConfiguration());
		}
		return bufferLoadControl;
	}

	boolean hasLiveEdgeLatency() {
		// Tests the -1 sentinel, so 0 counts as an explicit latency.
		return liveEdgeLatencyMs != -1;
	}

	/**
	 * Creates the HTTP properties even when the bundle has no query bundle, so a default factory
	 * exists after every open.
	 */
	void restoreQueryParams(Bundle bundle) {
		Bundle props = bundle.getBundle("INTENT_QUERY_PARAMS_BUNDLE");
		HttpRequestProperties properties = getHttpProperties();
		if (props != null) {

			for (String key : props.keySet()) {
				// A key whose value is missing is passed on as null.
				properties.setDefaultRequestProperty(key,
						props.getString(key, null));
			}
		}
	}

	void restoreHeaderParams(Bundle bundle) {
		Bundle props = bundle.getBundle("INTENT_HEADER_PARAMS_BUNDLE");
		HttpRequestProperties properties = getHttpProperties();
		if (props != null) {
			for (String key : props.keySet()) {
				properties.setRequestProperty(key,
						props.getString(key, null));
			}
		}
	}

	/**
	 * Called from SdkInitTask after the manifest is parsed. It collects renderers, wires the
	 * caption styler, builds the track selector and the player, attaches renderer views, then
	 * applies the saved position, volume and play intent.
	 */
	void prepareExoPlayer(com.google.android.exoplayer2.source.MediaSource mediaSource,
						  List<RendererCapabilitiesProvider.RendererBinding> renderers) {
		// The disposed flag stops a late callback from building a player after release(), or
		// before prepareIfNeeded has accepted a configurator.
		if (disposed) {
			Log.w(TAG, "Ignoring preparation of already " +
					"disposed player!");
			return;
		}

		final List<com.google.android.exoplayer2.Renderer> audioSinks = new ArrayList<>();
		// Render all tracks
		subtitleViews = new View[renderers.size()];
		// Renderers are appended to trackRenderers, whose order defines the indices used by
		// applyRendererBlacklist and the renderer array given to the player.
		for (int i = 0; i < renderers.size(); i++) {
			trackRenderers.add(renderers.get(i).renderer);
			if (renderers.get(i).renderer.getTrackType() == com.google.android.exoplayer2.C.TRACK_TYPE_AUDIO) {
				audioSinks.add(renderers.get(i).renderer);
			}
		}

		// Initialize caption view
		for (int i = 0; i < renderers.size(); i++) {
			// Only the first text renderer is used: the renderer itself if it implements
			// CaptionStyleListener, otherwise its SubtitleView wrapped in a styler. The loop
			// breaks after it even when neither applies.
			if (renderers.get(i).renderer.getTrackType() != com.google.android.exoplayer2.C.TRACK_TYPE_TEXT) {
				continue;
			}

			RendererCapabilitiesProvider.RendererBinding subtitleRenderer =
					renderers.get(i);
			if (subtitleRenderer.renderer instanceof CaptionStyleListener) {
				this.captionStyleListener = ((CaptionStyleListener) subtitleRenderer.renderer);
			} else if (subtitleRenderer.view != null &&
					subtitleRenderer.view instanceof SubtitleView) {
				this.captionStyleListener = new SubtitleViewStyler(((SubtitleView) subtitleRenderer.view));
			}
			// When the first text renderer offers no listener, the listener from an earlier
			// preparation is kept.
			break;
		}

		// Reapplies the stored style so that a style set before preparation reaches the new
		// listener.
		setCaptionStyle(captionStyle);

		if (playbackState != null) {
			// The adaptive factory is kept across preparations and cleared only by release().
			if (adaptiveFactory == null) {
				adaptiveFactory =
						new AdaptiveVideoTrackSelection.Factory(
								this);
			}

			// The manifest source reads the player on each call because the player is built after
			// the selector; before that, and after release, it returns null and -1.
			this.trackSelector = new ExtendedTrackSelector(adaptiveFactory,
					new ExtendedTrackSelector.ManifestSource() {
				@Override
				public Object getManifest() {
					// Reads the field each time instead of capturing a value, so the selector sees
					// the current player.
					return player != null ? player.getCurrentManifest() : null;
				}

				@Override
				public int getPeriodIndex() {
					return player != null ? player.getCurrentPeriodIndex() : -1;
				}
			}, new ExtendedTrackSelector.SelectionListener() {
				@Override
				public void onSelectionCreated(ExtendedTrackSelector.SelectionInfo info) {
					// Once a selection exists, getPlaybackState reports -1 for track kinds with no
					// selected track.
					trackSelectionBlocked = true;
					// Change is measured against the old model before it is replaced, so listeners
					// get a model-changed event only when the new collection differs.
					boolean changed = !trackModel.equals(info.trackCollection);
					replaceTrackModel(info.trackCollection);

					selectedVideoTrack = info.selectedVideoGroup;
					audioTrack = info.selectedAudioTrack;
					textTrack = info.selectedTextTrack;

					if (changed) {
						playerEventDispatcher.dispatchTrackModelChanged();
					}
				}

				@Override
				public void onTrackRejected(int type, int reason) {
					// A rejected track is reported as a FilterException with a readable block
					// reason, and playback continues.
					playerEventDispatcher.dispatchError(
							FilterException.create(type, reason, SdkUtils.describeBlockReason(reason)));
				}

				@Override
				public void onUnsupportedTrackType(int type) {
					PlayerException error = new PlayerException(PlayerException.SEVERITY_WARNING, PlayerException.TYPE_NO_RENDERER,
							"No renderer found for content type: " + SdkUtils.describeTrackType(type), null,
							"FilterException");
					playerEventDispatcher.dispatchError(error);
				}
			}, isTunnelingEnabled());

			// All selector settings are applied before the player is built, so the first selection
			// already uses them.
			applyPlaybackTracks(trackSelector, playbackState);
			applyHdAllowed(trackSelector, isHdAllowed());
			applyVideoGroup(trackSelector, playbackState);
			applyViewport(trackSelector, playbackState);
			applyCodecMode(trackSelector, (DefaultCodecSelector) getCodecSelector(), playbackState);
			applyAudioSelection(trackSelector, playbackState);
			applyTextSelection(trackSelector, playbackState);

			// The player is built with the renderer list from this preparation, the configured
			// selector and the lazily built buffer load control.
			this.player = new ExoPlayer.Builder(
					trackRenderers.toArray(new com.google.android.exoplayer2.Renderer[trackRenderers.size()]),
					trackSelector,
					new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(context),
							getBufferLoadControl(),
					com.google.android.exoplayer2.upstream.DefaultBandwidthMeter.getSingletonInstance(context)).build();
			// The listener is added before prepare(), so the first state changes reach
			// PlaybackListener.
			player.addListener(new PlaybackListener());
			player.setMediaSource(mediaSource);
			player.prepare();

			Log.d(TAG, "Playback-Speed of " + this.playbackSpeed + " applied when preparing renderer");
			setSpeed(playbackSpeed);

			// Without a player component, renderer views are not attached anywhere.
			if (playerComponent != null) {
				playerComponent.prepareRenderView();
				// Attach renderer views
				for (int i = 0; i < renderers.size(); i++) {
					RendererCapabilitiesProvider.RendererBinding binding =
							renderers.get(i);
					if (binding.view != null) {
						subtitleViews[i] = binding.view;
						// A view still attached to a parent from an earlier preparation is removed
						// first, because a view can only have one parent.
						ViewParent parent =
								binding.view.getParent();
						if (parent instanceof ViewGroup) {
							((ViewGroup) parent).removeView(binding.view);
						}

						// Text renderer views go on the root view and all other renderer views on
						// the video view.
						if (binding.renderer.getTrackType() == com.google.android.exoplayer2.C.TRACK_TYPE_TEXT) {
							playerComponent.getRootView().addView(binding.view);
						} else {
							playerComponent.getVideoView().addView(binding.view);
						}
					}
				}
			}
			// The saved position is restored without an analytics seek event, and only when it is
			// positive.
			if (playbackState.position > 0) {
				seekTo(playbackState.position, false);
			}
			// A volume set before the player existed is applied here; the default of 1 needs no
			// message.
			if (volume != 1) {
				setVolume(volume);
			}

			// Playback waits only when an ads plugin exists, its ads are not loaded yet, and the
			// state asks to wait.
			boolean waitForAdsToLoad = adsPlugin != null &&
					!adsPlugin.isLoaded() &&
					playbackState.waitForAdsToLoad;
			// An explicit play() or pause() since the last release overrides the state's
			// startPlaying flag.
			boolean playWhenReady =
					this.playWhenReady != null ? this.playWhenReady :
							playbackState.startPlaying;
			if (playWhenReady && !waitForAdsToLoad) {
				play();
			}
		}
	}

	/**
	 * Enabled thumbnails from the current model are carried into the new model, since the
	 * selector's collection does not contain them.
	 */
	private void replaceTrackModel(TrackModel other) {
		List<Thumbnail> thumbnailTracks = this.trackModel.getThumbnails();
		for (Thumbnail track : thumbnailTracks) {
			if (track.isEnabled()) {
				other.addThumbnail(track);
			}
		}
		this.trackModel = other;
	}

	private void applyPlaybackTracks(ExtendedTrackSelector trackSelector, PlaybackState playbackState) {
		// Blacklists are read from the stream URL each time a player is prepared.
		ContentParser parsedFormat = ContentParser.parse(playbackState.url);
		trackSelector.setBlacklistedTracks(parsedFormat.blacklistedTracks);

		// An empty audio blacklist is dropped for format 3
		List<TrackIndexPair> audioBlacklist = parsedFormat.getAudioBlacklist();
		if (audioBlacklist != null &&
				audioBlacklist.size() == 0 &&
				playbackState.format == 3) {
			audioBlacklist = null;
		}
		trackSelector.setAudioBlacklist(audioBlacklist);

		trackSelector.setSubtitleBlacklist(parsedFormat.getSubtitleBlacklist());

		// Enabled external subtitles added through addSubtitle or restoreSubtitles are passed to
		// the selector as URLs.
		trackSelector.setSubtitleUrls(trackModel.getEnabledTextTracks());
	}

	private void applyHdAllowed(ExtendedTrackSelector trackSelector, boolean hdAllowed) {
		trackSelector.setHdAllowed(hdAllowed);
	}

	private void applyVideoGroup(ExtendedTrackSelector trackSelector, PlaybackState playbackState) {
		trackSelector.setPreferredVideoGroupIndex(playbackState.videoTrackGroupIndex);
	}

	private void applyViewport(ExtendedTrackSelector trackSelector, PlaybackState playbackState) {
		Point point;
		// A size filter equal to the zero size means no filter, so the current display mode size
		// is used as the viewport.
		if (playbackState.videoSizeFilter.equals(SdkUtils.zeroSize)) {
			point = com.google.android.exoplayer2.util.Util.getCurrentDisplayModeSize(
					context);
		} else {
			point = playbackState.videoSizeFilter;
		}
		trackSelector.setViewport(point.x, point.y);
	}

	private void applyCodecMode(ExtendedTrackSelector trackSelector, DefaultCodecSelector codecSelector, PlaybackState playbackState) {
		// The same filter value drives both the codec selector and the selector's format support
		// mode.
		codecSelector.setCodecMode(playbackState.videoCodecFilter);
		trackSelector.setFormatSupportMode(playbackState.videoCodecFilter);
	}

	private void applyAudioSelection(ExtendedTrackSelector trackSelector, PlaybackState playbackState) {
		// A value of -2 selects by preferred language. A group index of 0 or more sets an explicit
		// group and track pair, and -1 clears the preference. Any other value leaves the selector
		// as it is.
		if (playbackState.audioTrackGroupIndex != -2) {
			if (playbackState.audioTrackGroupIndex >= 0) {
				trackSelector.setPreferredAudioRef(
						new TrackIndexPair(playbackState.audioTrackGroupIndex,
								playbackState.audioTrackIndex));
			} else if (playbackState.audioTrackGroupIndex == -1) {
				trackSelector.setPreferredAudioRef(null);
			}
		} else {
			trackSelector.setPreferredAudioLanguage(playbackState.preferredAudioLanguage);
		}
	}

	private void applyTextSelection(ExtendedTrackSelector trackSelector, PlaybackState playbackState) {
		// Rules differ from audio: -2 selects by preferred language when one is given and
		// otherwise clears, a group index of 0 or more sets a group and track pair, and every
		// other value, -1 included, clears the preference.
		if (playbackState.subtitleTrackGroupIndex != -2) {
			if (playbackState.subtitleTrackGroupIndex >= 0) {
				trackSelector.setPreferredTextRef(
						new TrackIndexPair(playbackState.subtitleTrackGroupIndex,
								playbackState.subtitleTrackIndex));
			} else {
				trackSelector.setPreferredTextRef(null);
			}

		} else if (playbackState.preferredTextLanguage != null) {
			trackSelector.setPreferredTextLanguage(playbackState.preferredTextLanguage);
		} else {
			trackSelector.setPreferredTextRef(null);
		}
	}

	private void applyRendererBlacklist(ExtendedTrackSelector trackSelector,
										List<com.google.android.exoplayer2.Renderer> trackRenderers, int
			rendererType, boolean allow) {
		// A null list means no renderer is blacklisted. For example, renderers of types video,
		// audio, text, audio with the audio type give the list [1, 3].
		List<Integer> rendererBlacklist = null;
		if (!allow) {
			rendererBlacklist = new ArrayList<>();
			for (int i = 0; i < trackRenderers.size(); i++) {
				if (trackRenderers.get(i).getTrackType() == rendererType) {
					rendererBlacklist.add(i);
				}
			}
		}
		// The current track model is passed as the forced track together with each blacklist
		// change.
		trackSelector.setForcedTrack(trackModel);
		trackSelector.setRendererBlacklist(rendererBlacklist);
	}

	public void setPlayerComponent(PlayerComponent playerComponent) {
		this.playerComponent = playerComponent;
	}

	public PlayerComponent getPlayerComponent() {
		return playerComponent;
	}

	/**
	 * Whether the view asks for a secure video surface (one that screen capture cannot read).
	 */
	public void setSecureSurface(boolean secureSurface) {
		this.secureSurface = secureSurface;
	}

	void setAdsPlugin(AdView adsPlugin) {
		this.adsPlugin = adsPlugin;

	}

	/**
	 * Besides dispatching, this marks the video quality matching the new format as selected in the
	 * track model, and listeners receive that quality.
	 */
	void onVideoFormatChanged(Format format, int trigger,
							  long trackSelectionData) {
		Log.i(TAG, "Video format change triggered: " +
				SdkUtils.describeSwitchReason(trigger) + ". New format:" +
				format.codecs + " " + format.width + "x" + format.height +
				" " + format.bitrate);
		VideoQuality quality = trackModel.selectVideoTrackByFormat(format);
		playerEventDispatcher.dispatchVideoFormatChanged(format,
				trigger, trackSelectionData, quality);
	}

	void onAudioFormatChanged(Format format, int trigger, long trackSelectionData) {
		Log.i(TAG, "Audio format changed triggered: " +
				SdkUtils.describeSwitchReason(trigger) + ". New format:" +
				format.codecs + " " + format.language + " " + format.sampleRate + " " + format.bitrate);

		playerEventDispatcher.dispatchAudioFormatChanged(format,
				trigger, trackSelectionData);
	}

	/**
	 * A refused display saves state once, hides the view, pauses and releases, then reports the
	 * change and an error. An allowed display shows the view and reopens any saved state.
	 */
	void onDisplayChanged(DisplayInfo display) {
		Log.i(TAG, "Display information changed: " + display.toString());

		if (!DisplayHelper.isDisplayAllowed(display,
				getSecondaryDisplay(),
				playbackState != null ?
						playbackState.drmConfiguration : null)) {
			Log.w(TAG, "Secondary display not permitted");
			// Only the first refusal saves state; after release() there is no state left to save,
			// so a later refusal must not overwrite the snapshot.
			if (pendingDisplayBundle == null) {
				Log.d(TAG, "Saving secondary display state");

				pendingDisplayBundle = new Bundle();
				save(pendingDisplayBundle);
			}

			if (playerComponent != null) {
				playerComponent.setVisible(false);
			}
			pause();
			// The pause comes first so that the play intent is false; release() then clears it to
			// null.
			release();

			playerEventDispatcher.dispatchDisplayChanged(display, false);
			playerEventDispatcher.dispatchError(
					new PlayerException(PlayerException.SEVERITY_ERROR,
							PlayerException.TYPE_DISPLAY_ERROR,
							"Secondary display not permitted", null));

			return;
		}

		playerEventDispatcher.dispatchDisplayChanged(display, true);

		if (playerComponent != null) {
			playerComponent.setVisible(true);
		}
		// The bundle is cleared only after open succeeds, so a failed reopen keeps it for the next
		// allowed display change.
		if (pendingDisplayBundle != null) {
			try {
				Log.i(TAG, "Display state changed, resuming playback");
				open(pendingDisplayBundle);
				pendingDisplayBundle = null;
			} catch (Exception e) {
				Log.e(TAG, "Error while resuming playback: " + e.getMessage(), e);
			}
		}
	}

	void checkDrmInit(com.google.android.exoplayer2.drm.DrmInitData selectedDrm,
					  com.google.android.exoplayer2.drm.DrmInitData defaultDrm) throws PlayerException {
		// Missing init data from both sources fails at once.
		if (selectedDrm == null && defaultDrm == null) {
			throw new PlayerException(2,
					19,
					"No DRM init data found!", null);
		}

		// Callbacks are notified in registration order, and the first one that throws stops the
		// loop; its error is wrapped and rethrown.
		for (SessionCallback callback : sessionCallbacks) {
			try {
				callback.onSessionsOpened(selectedDrm, defaultDrm);
			} catch (Exception e) {
				throw new PlayerException(2,
						19,
						"Error while fetching licenses: " + e.getMessage(), e);
			}
		}

	}

	/**
	 * Subtitles come from two sources: the bundle's subtitle list, where URL and mime type are
	 * required and language and name are optional, and text tracks described in the stream URL.
	 */
	private void restoreSubtitles(Bundle bundle, PlaybackState state) {
		ArrayList<Bundle> subtitleBundles =
				bundle.getParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST");
		// Subtitles
		if (subtitleBundles != null) {
			for (Parcelable subtitleParcel :
					subtitleBundles) {
				Bundle subtitleBundle = (Bundle) subtitleParcel;
				String url =
						subtitleBundle.getString("INTENT_SUBTITLE_URL");
				// A missing URL or mime type throws and aborts open(Bundle) before openState runs.
				if (url == null) {
					throw new NullPointerException(
							"NULL subtitle URL not permitted!");
				}
				String mimeType = subtitleBundle.getString(
						"INTENT_SUBTITLE_MIME_TYPE");
				if (mimeType == null) {
					throw new NullPointerException(
							"NULL subtitle mime type not permitted!");
				}
				String language = subtitleBundle.getString(
						"INTENT_SUBTITLE_LANGUAGE");
				String name =
						subtitleBundle.getString(
								"INTENT_SUBTITLE_NAME");

				addSubtitle(url,
						mimeType,
						language,
						name);
			}
		}

		// Text tracks parsed from the URL are added as enabled, in addition to any from the
		// bundle.
		List<BaseTrack> tracks = ContentParser.parse(state.url).getTextTracks();
		if (tracks != null) {

			for (BaseTrack track : tracks) {
				if (track instanceof TextTrack) {
					addSubtitleTrack((TextTrack) track);
				}
			}

		}
	}

	/**
	 * Builds one single-sample source per text track; each Format carries the track's id, mime
	 * type and language, plus its URL and name as metadata.
	 */
	private List<com.google.android.exoplayer2.source.MediaSource> createSubtitleSources(List<TextTrack> textTracks) {
		List<com.google.android.exoplayer2.source.MediaSource> results =
				new ArrayList<>();

		for (TextTrack subtitleTrack :
				textTracks) {
			Format subtitleFormat =
					new Format.Builder().setId(subtitleTrack.getId())
							.setSampleMimeType(subtitleTrack.getMimeType()).setSelectionFlags(0)
							.setLanguage(subtitleTrack.getLanguage())
							.setMetadata(new com.google.android.exoplayer2.metadata.Metadata(new UrlNamePair(
									subtitleTrack.getUrl(), subtitleTrack.getName()
							))).build();
			// Each source loads through a fresh data source factory of type 1, which applies the
			// shared request modifiers.
			results.add(
					new com.google.android.exoplayer2.source.SingleSampleMediaSource.Factory(createDataSourceFactory(1))
							.createMediaSource(Uri.parse(
									subtitleTrack.getUrl()),
									subtitleFormat,
									com.google.android.exoplayer2.C.TIME_UNSET));
		}
		return results;
	}

	/**
	 * An empty list writes no key, which restoreSubtitles handles as no subtitles.
	 */
	private void putSubtitles(Bundle bundle, List<TextTrack> textTracks) {
		if (textTracks.size() > 0) {
			ArrayList<Bundle> subtitleBundles = new ArrayList<>();
			for (TextTrack subtitleTrack :
					textTracks) {
				Bundle subtitleBundle = new Bundle();
				subtitleBundle.putString("INTENT_SUBTITLE_URL",
						subtitleTrack.getUrl());
				subtitleBundle.putString("INTENT_SUBTITLE_MIME_TYPE",
						subtitleTrack.getMimeType());
				subtitleBundle.putString("INTENT_SUBTITLE_LANGUAGE",
						subtitleTrack.getLanguage());
				subtitleBundle.putString("INTENT_SUBTITLE_NAME",
						subtitleTrack.getName());
				subtitleBundles.add(subtitleBundle);
			}
			bundle.putParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST",
					subtitleBundles);
		}
	}

	/**
	 * Does nothing when a player exists or no state is open. Otherwise the first
	 * PlayerConfigurator whose isSupported accepts the format and DRM configuration is used; if
	 * none accepts them, nothing is prepared and no error is dispatched.
	 */
	@SuppressLint("WrongConstant")
	private void prepareIfNeeded() {

		if (player != null) {
			return;
		}
		if (playbackState == null) {
			Log.w(TAG, "No playback state available, unable" +
					" to prepare player!");
			return;
		}


		Log.d(TAG, "Initializing player backend for: " + playbackState.url);

		Log.d(TAG, "" + getBufferConfiguration());

		// Use the first configurator supporting the content
		for (PlayerConfigurator configurator : PlayerSDK
				.getPlayerPlugins()) {
			// Clearing disposed here is what allows prepareExoPlayer to build a player later. A
			// session flag of 0 starts analytics now, while 1 waits for play().
			if (configurator.isSupported(playbackState.format,
					playbackState.drmConfiguration)) {
				disposed = false;
				if (sessionState == 0) {
					initAnalyticsSession();
				}
				new SdkInitTask(configurator)
						.execute();
				break;
			}
		}
	}

	/**
	 * A session starts only when both a listener and analytics data exist; a listener without data
	 * logs a warning locally and through Analytics, and no listener does nothing.
	 */
	private void initAnalyticsSession() {
		AnalyticsData data =
				getAnalyticsData();
		if (data != null && analyticsListener != null) {
			analyticsListener.startSession(this, data);
		} else if (analyticsListener != null) {
			Log.w(TAG, "Analytics plugin registered, but not meta-data " +
					"specified! " +
					"Unable to initialize Analytics session!");
			Analytics.logMessage(TAG, "Analytics plugin registered, but not meta-data " +
					"specified! " +
					"Unable to initialize Analytics session!");
		}
	}

	/**
	 * A null argument reads the state from the player. Listeners are notified only on a change,
	 * while the Analytics playback state key is written on every call.
	 */
	private void updateState(PlaybackInfo state) {
		if (state == null) {
			state = getState();
		}

		// The move from Preparing to Buffering starts server registration on its own thread, once
		// per preparation, using the state opened at that time.
		if (playbackState != null &&
				this.state == PlaybackInfo.Preparing && state == PlaybackInfo.Buffering) {
			Thread registrationThread = new RegistrationThread(this, this.playbackState);
			registrationThread.start();
		}

		if (state != this.state) {
			Log.d(TAG, "Playback state changed. Last: " +
					this.state + " New: " + state);
			this.state = state;
			playerEventDispatcher.dispatchPlaybackInfo(state);
		}
		Analytics.set("CL-Playback-State", this.state != null ? this.state.toString() : null);

	}

	/**
	 * Playing and Finished both dispatch the player's unscaled position; only Playing schedules
	 * the next tick, so the loop ends with the first tick that sees any other state.
	 */
	private void handleStateSideEffects(PlaybackInfo state) {

		switch (state) {
			case Playing:
			case Finished:
				playerEventDispatcher.dispatchPosition(player != null ? player.getCurrentPosition() : 0);
			default:
				break;
		}

		switch (state) {
			case Playing:

				getMainHandler().postDelayed(progressRunnable, 1000);
				break;
		}

	}

	/**
	 * Built once and kept; this meter feeds the HTTP data source factory, separate from the
	 * singleton meter passed to the player.
	 */
	com.google.android.exoplayer2.upstream.DefaultBandwidthMeter getBandwidthMeter() {
		if (bandwidthMeter == null) {

			this.bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter.Builder(context).build();

		}

		return bandwidthMeter;

	}

	/**
	 * Restarts from the start without an analytics seek event; playWhenReady is still set, so
	 * playback continues.
	 */
	private void maybeRestartLooping() {
		if (getState() == PlaybackInfo.Finished && isLooping()) {
			seekTo(0, false);
		}
	}

	/**
	 * READY becomes Playing or Pausing depending on playWhenReady, and an unknown player state is
	 * logged and treated as Idle.
	 */
	private static PlaybackInfo toState(int playbackState, boolean playWhenReady) {
		switch (playbackState) {
			case com.google.android.exoplayer2.Player.STATE_BUFFERING:
				return PlaybackInfo.Buffering;
			case com.google.android.exoplayer2.Player.STATE_ENDED:
				return PlaybackInfo.Finished;
			case com.google.android.exoplayer2.Player.STATE_IDLE:
				return PlaybackInfo.Idle;
			case com.google.android.exoplayer2.Player.STATE_READY:
				return playWhenReady ?
						PlaybackInfo.Playing :
						PlaybackInfo.Pausing;
			default:
				Log.e(TAG, "Unknown ExoPlayer state: " + playbackState);
				return PlaybackInfo.Idle;
		}
	}

	/**
	 * Registers the playback with the SDK server on a background thread and reports license
	 * failures. The values are read at construction, on the thread that creates it, and run() only
	 * sends them.
	 */
	private final class RegistrationThread extends Thread {

		private final DrmConfiguration drmConfiguration;
		private final String userId;
		private final String assetId;
		private final String sessionId;
		private final boolean live;
		private final int contentType;
		private final OfflineKeyStore controller;

		private RegistrationThread(OfflineKeyStore controller, PlaybackState playbackState) {
			DrmConfiguration drmConfiguration = playbackState.drmConfiguration;
			if (null != drmConfiguration && drmConfiguration instanceof DrmTodayConfiguration) {
				this.drmConfiguration = drmConfiguration;
				DrmTodayConfiguration configuration = (DrmTodayConfiguration) drmConfiguration;

				this.userId = configuration.userId;
				this.assetId = configuration.assetId;
				this.sessionId = configuration.sessionId;
			} else {
				this.sessionId = this.userId = this.assetId = "";
				this.drmConfiguration = drmConfiguration;
			}
			// getDuration returns -1 for an unknown duration, so a stream without a known positive
			// duration at this moment is reported as live.
			this.live = controller.getDuration() <= 0;
			this.contentType = playbackState.format;
			this.controller = controller;
		}

		@Override
		public void run() {
			// Without a license loader, an error is dispatched and destroy() is posted to the main
			// thread, because destroy touches the player and views.
			LicenseLoader licenseLoader = PlayerSDK.licenseLoader;
			if (licenseLoader != null) {
				byte[] key = new byte[0];
				try {
					key = licenseLoader.getLicenseData();
				} catch (Exception e) {
					Log.e(TAG, "Failed to load license data: " + e.getMessage(), e);
					controller.getPlayerEventDispatcher().dispatchError(new PlayerException(
							2,
							23,
							null, null, "Failed to load license data: " + e.getMessage()));
					controller.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							controller.destroy();
						}
					});
				}

				HttpURLConnection urlConnection = null;
				InputStream errorStream = null;
				InputStream inputStream = null;
				int responseCode = 0;
				String responseMessage = null;
				try {

					ContentResolver contentResolver =
							context.getContentResolver();
					// Without a content resolver, registration is skipped silently and playback
					// continues.
					if (contentResolver == null) {
						Log.w(TAG, "Skipping registration, no content resolver");
						return;
					}


					// Plugin ids are normalized, sorted and deduplicated by the TreeSet before
					// joining; for example, "Ads Plugin" and "ads plugin" both become "ads_plugin"
					// and appear once.
					Set<String> plugins =
							new TreeSet<>();
					for (Plugin plugin : PlayerSDK.getPlugins()) {
						if (plugin.getId() != null) {
							plugins.add(plugin.getId().replaceAll(" ", "_").toLowerCase());
						}
					}
					String pluginsString = FormatUtils.join(plugins, " ");

					String deviceId = Settings.Secure.getString(
							contentResolver,
							Settings.Secure.ANDROID_ID);
					// The connect timeout is 5 seconds and the read timeout 20 seconds, so a slow
					// server delays only this thread.
					URL url = new URL(PlayerSDK.registrationUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(
							5000);
					urlConnection.setReadTimeout(
							20000);
					urlConnection.setRequestMethod("GET");
					urlConnection.setRequestProperty(
							"CL-KEY", new String(key));
					urlConnection.setRequestProperty(
							"CL-SDK-VERSION", PlayerSDK.getVersion());
					urlConnection.setRequestProperty(
							"CL-USER-ID", userId);
					urlConnection.setRequestProperty(
							"CL-ASSET-ID", assetId);
					urlConnection.setRequestProperty(
							"CL-SESSION-ID", sessionId);
					urlConnection.setRequestProperty(
							"CL-PLAYBACK-TYPE", live ? "live" : "vod");
					urlConnection.setRequestProperty(
							"CL-CONTENT-TYPE", contentTypeName(contentType));
					urlConnection.setRequestProperty(
							"CL-DEVICE-ID", deviceId);
					urlConnection.setRequestProperty(
							"CL-DEVICE-BRAND", Build.MANUFACTURER);
					urlConnection.setRequestProperty(
							"CL-DEVICE-MODEL", Build.MODEL);
					urlConnection.setRequestProperty(
							"CL-OS-FAMILY", "Android");
					urlConnection.setRequestProperty(
							"CL-OS-VERSION",
							Integer.toString(Build.VERSION.SDK_INT));
					urlConnection.setRequestProperty(
							"CL-PLUGINS", pluginsString);
					urlConnection.setRequestProperty(
							"CL-DRM", drmType(drmConfiguration));
					urlConnection.setRequestProperty(
							"CL-DRM-CDM", drmCdm(drmConfiguration));
					urlConnection.setRequestProperty(
							"CL-DRM-SEC-LEVEL", drmSecLevel(drmConfiguration));
					urlConnection.setRequestProperty(
							"CL-DRM-OFFLINE", drmOffline(drmConfiguration));
					urlConnection.connect();
					responseCode = urlConnection.getResponseCode();
					// For status 400 and above the body comes from the error stream, because
					// getInputStream throws for those codes.
					if (responseCode >= 400) {
						errorStream = urlConnection.getErrorStream();
						responseMessage = IoUtils.readString(errorStream);

					} else {
						inputStream = urlConnection.getInputStream();
						responseMessage = IoUtils.readString(inputStream);
					}
				} catch (FileNotFoundException e) {
					// If the connection threw FileNotFoundException before a status code was read,
					// the request is treated as 404.
					if (responseCode == 0) {
						responseCode = 404;
					}
				} catch (Exception e) {
					// Any other failure, such as a network error, is logged and registration ends
					// without stopping playback.
					Log.w(TAG, "Error while registering view: " + e.getMessage(), e);
					return;
				} finally {
					// Streams are closed and the connection disconnected on every path, including
					// the early returns above.
					if (errorStream != null) {
						IoUtils.closeQuietly(errorStream);
					}
					if (inputStream != null) {
						IoUtils.closeQuietly(inputStream);
					}
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}

				// Only 404 and 403 stop playback; 404 uses a fixed message and 403 appends the
				// server's response body. destroy() is posted to the main thread.
				if (responseCode == 404 || responseCode == 403) {
					final PlayerException exception = new PlayerException(
							2,
							23,
							null,
							null,
							responseCode == 404 ?
									"Acme Player License invalid!" :
									"Acme Player License invalid: " +
											responseMessage);

					controller.getPlayerEventDispatcher()
							.dispatchError(exception);
					controller.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							controller.destroy();
						}
					});

				}

			} else {
				controller.getPlayerEventDispatcher()
						.dispatchError(new PlayerException(
								2,
								23,
								null, null,
								"Unable to access License Loader (PlayerSDK.licenseLoader" +
										" is null)"));
				controller.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						controller.destroy();
					}
				});

			}
		}

		/**
		 * Reports one of three values: no configuration, the specific configuration subclass, or
		 * any other configuration.
		 */
		private String drmType(DrmConfiguration drmProperties) {
			if (null != drmProperties) {
				if (drmProperties instanceof DrmTodayConfiguration) {
					return "drmtoday";
				}

				return "custom";
			} else {
				return "no";
			}
		}

		/**
		 * Maps the DRM system enum to a short name; no configuration, or a type not listed, yields
		 * an empty string.
		 */
		private String drmCdm(DrmConfiguration drmProperties) {
			if (drmProperties != null) {
				switch (drmProperties.drmType) {
					case Oma:
						return "oma";
					case Widevine:
						return "wv";
					case Playready:
						return "pr";
				}
			}
			return "";
		}

		/**
		 * Maps the configuration's security level to a level name, with software as L3 and a
		 * secure media path as L1; no match yields an empty string.
		 */
		private String drmSecLevel(DrmConfiguration drmProperties) {
			if (drmProperties != null) {
				switch (drmProperties.getSecurityLevel()) {
					case SOFTWARE:
						return "L3";
					case ROOT_OF_TRUST:
						return "L2";
					case SECURE_MEDIA_PATH:
						return "L1";
				}
			}
			return "";
		}

		/**
		 * "true" only when the configuration has custom data, a key storage is set, and that
		 * storage returns an entry for the custom data.
		 */
		private String drmOffline(DrmConfiguration drmProperties) {
			return drmProperties != null && drmProperties.customData != null &&
					controller.getKeyStorage() != null && controller.getKeyStorage()
					.load(drmProperties.customData) != null ? "true" : "false";
		}

		/**
		 * Names the stream format number sent in the registration; numbers outside 0 to 3 yield an
		 * empty string.
		 */
		private String contentTypeName(int type) {
			switch (type) {
				case 0:
					return "dash";
				case 2:
					return "ss";
				case 3:
					return "mp4";
				case 1:
					return "hls";
				default:
					return "";
			}
		}
	}

	/**
	 * Receives player callbacks and turns them into controller state, progress, analytics and
	 * error events. Callbacks left empty have no effect here.
	 */
	private final class PlaybackListener
			implements com.google.android.exoplayer2.Player.EventListener {

		@Override
		public void onIsLoadingChanged(boolean isLoading) {
		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady,
					  int playbackState) {
			// Side effects run first, so the position is dispatched and the progress loop
			// scheduled even when the state has not changed.
			PlaybackInfo state = toState(playbackState, playWhenReady);
			handleStateSideEffects(state);
			// The resume notice after a seek goes out on the first Playing or Pausing state and is
			// then cleared.
			if ((state == PlaybackInfo.Playing ||
					state == PlaybackInfo.Pausing) &&
					analyticsResumePending &&
					analyticsListener != null) {
				analyticsResumePending = false;
				analyticsListener.notifyPlaybackResumed();
			}
			// updateState has to run before the looping check so that the cached state and its
			// listeners see Finished before the restart seek.
			updateState(state);
			maybeRestartLooping();
		}

		@Override
		public void onTimelineChanged(
				com.google.android.exoplayer2.Timeline timeline,
				int reason) {
			//noinspection StatementWithEmptyBody
			if (player == null || timeline.isEmpty()) {
				// No player or empty timeline
			} else {
				// Empty timelines, or a missing player, produce no events.
				com.google.android.exoplayer2.Timeline.Window currentWindow =
						new com.google.android.exoplayer2.Timeline.Window();

				// The window duration is dispatched in microseconds only when it is known, that is
				// not negative.
				long durationUs = timeline.getWindow(player.getCurrentWindowIndex(),
						currentWindow).getDurationUs();
				if (durationUs >= 0) {
					playerEventDispatcher.dispatchBufferUpdate(durationUs);
				}

				// Progress is reported as 0 together with the window's default start position in
				// milliseconds.
				long defaultPosition = currentWindow.getDefaultPositionMs();
				playerEventDispatcher.dispatchProgress(0, defaultPosition);
			}

		}

		@Override
		public void onPlayerError(
				com.google.android.exoplayer2.ExoPlaybackException e) {
			// A stored key storage error takes precedence over the player's cause
			Throwable error = e.getCause();
			// The first KeyStorageListener that holds an error replaces the player's cause.
			if (sessionCallbacks.size() > 0) {
				for (SessionCallback sessionCallback :
						sessionCallbacks) {
					if (sessionCallback != null &&
							sessionCallback instanceof KeyStorageListener) {
						Throwable cause =
								((KeyStorageListener) sessionCallback).getError();
						if (cause != null) {
							error = cause;
							break;
						}
					}
				}
			}

			// Causes are checked in order: DRM service errors, DRM session errors split by key
			// expiry, expired keys, a cause whose own cause is a behind-live-window error, HTTP
			// status errors, decryption errors, and a message equal to "License Expired". Each
			// match dispatches its own PlayerException and releases.
			if (error != null) {
				if (error instanceof DrmTodayException) {
					// Fatal DRM error
					PlayerException pe = new PlayerException(
							2,
							15,
							"An error occurred during license acquisition",
							error);
					playerEventDispatcher.dispatchError(
							pe);
					release();
					return;
				} else if (error instanceof com.google.android.exoplayer2.drm.DrmSession.DrmSessionException) {
					com.google.android.exoplayer2.drm.DrmSession.DrmSessionException keyException =
							(com.google.android.exoplayer2.drm.DrmSession.DrmSessionException) error;
					if (keyException.getCause() != null &&
							keyException.getCause() instanceof com.google.android.exoplayer2.drm.KeysExpiredException) {
						PlayerException pe = new PlayerException(
								2,
								18,
								"The current license key expired",
								keyException.getCause());
						playerEventDispatcher.dispatchError(pe);
					} else {
						PlayerException pe = new PlayerException(
								2,
								25,
								"An error occurred during license acquisition",
								error);
						playerEventDispatcher.dispatchError(pe);
					}
					release();
					return;
				} else if (error instanceof com.google.android.exoplayer2.drm.KeysExpiredException) {
					PlayerException pe = new PlayerException(
							2,
							18,
							"The current license key expired",
							error);
					playerEventDispatcher.dispatchError(pe);
					release();
					return;
				} else if (error.getCause() != null && error.getCause() instanceof com.google.android.exoplayer2.source.BehindLiveWindowException) {
					// Catch live window sliding
					PlayerException pe = new PlayerException(
							2,
							22,
							"Playback position behind live window",
							error.getCause());
					playerEventDispatcher.dispatchError(pe);
					release();
					return;
				} else if (error instanceof com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException) {
					com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException httpError =
							(com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException) error;
					HttpException cause = new HttpException(
							-1,
							httpError);

					PlayerException pe = new PlayerException(
							2,
							16,
							"Download error: ",
							cause
					);

					playerEventDispatcher.dispatchError(pe);
					release();
					return;
				} else if (error instanceof MediaCodec
						.CryptoException) {
					MediaCodec.CryptoException cryptoError =
							(MediaCodec
									.CryptoException) error;
					PlayerException pe = new PlayerException(
							2,
							6,
							"Error decrypting video data", cryptoError,
							cryptoError.getMessage() + " " +
									cryptoError.getErrorCode()
					);
					playerEventDispatcher.dispatchError(
							pe);
					release();
					return;
				} else if ("License Expired".equals(error.getMessage())) {
					PlayerException pe = new PlayerException(
							2,
							18,
							"The current license key expired",
							error);
					playerEventDispatcher.dispatchError(pe);
					release();
					return;
				}
			}
			// Anything not matched, including a null cause, is reported as a generic playback
			// error wrapping the player exception, and the player is released.
			playerEventDispatcher.dispatchError(
					new PlayerException(
							2,
							11,
							"An error occurred during playback", e
					));
			release();
		}

		@Override
		public void onPositionDiscontinuity(int reason) {
			// Every position discontinuity, whatever its reason, is reported to analytics as a
			// completed seek.
			if (analyticsListener != null) {
				analyticsListener.notifySeekCompleted();
			}
		}

		@Override
		public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {

		}

		@Override
		public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {

		}

	}

	/**
	 * Runs SDK initialization off the main thread, then on the main thread loads the manifest
	 * through the chosen configurator and acts as its callback, handing the parsed source and
	 * renderers to prepareExoPlayer.
	 */
	private class SdkInitTask extends
			AsyncTask<Void, Void, Throwable> implements
			PlayerConfigurator.ManifestCallback {

		private final PlayerConfigurator producer;

		SdkInitTask(PlayerConfigurator producer) {
			this.producer = producer;
		}

		@Override
		public void onManifestParsed(
				com.google.android.exoplayer2.source.MediaSource mediaSource, List<RendererCapabilitiesProvider.RendererBinding> renderers) {

			// External subtitle sources are built from the track model at the time the manifest is
			// parsed.
			List<com.google.android.exoplayer2.source.MediaSource> subtitleMediaSources =
					createSubtitleSources(trackModel.getEnabledTextTracks());

			// Post process media source and register external subtitles
			if (!subtitleMediaSources.isEmpty()) {
				// The main source goes first in the merge, so it stays the primary source, with
				// each subtitle source after it.
				subtitleMediaSources.add(0, mediaSource);
				mediaSource = new com.google.android.exoplayer2.source.MergingMediaSource(subtitleMediaSources.toArray(
						new com.google.android.exoplayer2.source.MediaSource[subtitleMediaSources.size()]));
			}
			prepareExoPlayer(mediaSource, renderers);
		}

		@Override
		protected Throwable doInBackground(Void... params) {
			// Any Throwable is returned instead of thrown, so onPostExecute can report it on the
			// main thread.
			try {
				PlayerSDK.ensureInitialized();
			} catch (Throwable e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Throwable throwable) {
			// onPostExecute runs on the main thread, so everything from here on runs there.
			onInitialized(throwable);
		}

		protected void onInitialized(Throwable result) {

			// An initialization failure is dispatched as an error; no player is built, and the
			// controller keeps the opened state.
			if (result != null) {
				playerEventDispatcher.dispatchError(
						new PlayerException(
								2,
								8,
								"Error while initializing the SDK",
								result));
			} else {
				PlayerConfigurator.ManifestLoader loader =
						producer.getManifestLoader();

				// The state can have been cleared by release() while initialization ran in the
				// background.
				if (playbackState == null) {
					Log.w(TAG, "No PlaybackState available, unable" +
							" to build player model!");
					return;
				}

				// Preparing is set here, and the later change to Buffering triggers registration
				// in updateState. It comes before the manifest load, because 2.14.2's player
				// reports Buffering to its listeners at once while preparing.
				updateState(PlaybackInfo.Preparing);
				loader.loadManifest(playbackState.url,
						OfflineKeyStore.this,
						playbackState.drmConfiguration,
						this);
				// The route callback is registered once and kept across preparations, until
				// destroy() unregisters it.
				if (routeCallback == null) {
					routeCallback = DisplayHelper.createRouteCallback(getContext().getApplicationContext(), OfflineKeyStore.this);
					DisplayHelper.registerRouteCallback(context.getApplicationContext(), routeCallback);
				}
			}
		}
	}
}
