package com.branovex.android.player;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkUtils;
import com.branovex.android.drm.DrmConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class to capture the session/playback state. The state is serialized in the intent's bundle and
 * it is used to restore the playback at the current position.
 * <p>
 * To restore the state, clients need to call {@link PlaybackState#fromBundle(Bundle)} to create a new PlaybackState
 * object.
 */
public class PlaybackState {

    /**
     * Stored trimmed, and never null, empty or only whitespace.
     */
    public final String url;

    /**
     * Never negative; the constructor rejects it.
     */
    public final long position;
    /**
     * The audio track's group index.
     */
    public final int audioTrackGroupIndex;
    /**
     * The audio track's index within the group.
     */
    public final int audioTrackIndex;
    /**
     * The subtitle track's group index.
     */
    public final int subtitleTrackGroupIndex;
    /**
     * The subtitle track's index within the group.
     */
    public final int subtitleTrackIndex;
    public final boolean startPlaying;
    public final boolean waitForAdsToLoad;
    public final float audioVolume;
    public final DrmConfiguration drmConfiguration;
    public final int videoTrackGroupIndex;
    public final PlaybackConfig abrConfiguration;
    public final boolean mergeVideoTracks;
    public final String preferredAudioLanguage;
    public final String preferredTextLanguage;
    public final String downloadFolder;
    /**
     * The effective value: false below API level 21 even when tunneling was requested.
     */
    public final boolean tunnelingEnabled;
    public final BufferConfiguration bufferConfiguration;
    /**
     * An int identifying the type of the content to be played:
     * <ul>
     * <li>0: a DASH manifest.</li>
     * <li>1: an HLS playlist.</li>
     * <li>2: a SmoothStreaming manifest.</li>
     * <li>3: other formats not listed above.</li>
     * </ul>
     */
    public final int format;
    public final int videoCodecFilter;
    public final Point videoSizeFilter;
    public final int analyticsSessionType;
    /**
     * These defaults are read once, when this class is initialized. Reassigning the PlayerSDK
     * fields later does not change them.
     */
    static final DrmConfiguration defaultDrmConfiguration = null;
    static final boolean defaultMergeVideoTracks = PlayerSDK.hardwareDecodeEnabled;
    static final int defaultVideoCodecFilter = PlayerSDK.unsupportedDeviceMode;
    static final Point defaultVideoSizeFilter = PlayerSDK.defaultSize;
    /**
     * Matches a last path segment such as "video.ism/manifest(format=mpd-time-csf)". The segment
     * is lowercased before matching, so "Manifest(format=M3U8-AAPL)" also matches.
     */
    private static final Pattern formatPattern = Pattern.compile(".*manifest\\(format=([a-zA-z0-9-]+)\\)");

    /**
     * Shorthand with track indices -2, 0, -2 and -1. These are the same values fromBundle falls
     * back to when those keys are absent.
     */
    public PlaybackState(final String url, final long position,
                         final boolean startPlaying, final DrmConfiguration drmConfiguration) throws IllegalArgumentException, NullPointerException {
        this(url, position, -2, 0, -2, -1, startPlaying, drmConfiguration);
    }

    public PlaybackState(final String url, final long position, final int audioTrackGroupIndex, final int audioTrackIndex,
                         final int subtitleTrackGroupIndex, final int subtitleTrackIndex, final boolean startPlaying,
                         final DrmConfiguration drmConfiguration) throws IllegalArgumentException, NullPointerException {
        // Fills in waitForAdsToLoad true, format -1 (guess it from the url), volume 1.0, video
        // group -2, no ABR configuration and analytics session type 0.
        this(url, position, audioTrackGroupIndex, audioTrackIndex, subtitleTrackGroupIndex, subtitleTrackIndex, startPlaying,
                true, drmConfiguration, -1, 1.0f, -2, null,
                defaultMergeVideoTracks, defaultVideoCodecFilter, defaultVideoSizeFilter,
                0
        );
    }

    public PlaybackState(final String url, final long position, final int audioTrackGroupIndex, final int audioTrackIndex,
                         final int subtitleTrackGroupIndex, final int subtitleTrackIndex, final boolean startPlaying, final boolean waitForAdsToLoad,
                         final DrmConfiguration drmConfiguration, final int format, final float audioVolume, final int videoTrackGroupIndex,
                         final PlaybackConfig abrConfiguration, final boolean mergeVideoTracks, final int videoCodecFilter, Point videoSizeFilter,
                         final int analyticsSessionType) throws IllegalArgumentException, NullPointerException {
        // Leaves the languages and download folder null, turns tunneling off and uses
        // SdkUtils.fallbackConfig as the buffer configuration.
        this(url, position, audioTrackGroupIndex, audioTrackIndex, subtitleTrackGroupIndex, subtitleTrackIndex, startPlaying,
                waitForAdsToLoad, drmConfiguration, format, audioVolume, videoTrackGroupIndex, abrConfiguration, mergeVideoTracks,
                videoCodecFilter, videoSizeFilter, null, null, null, false, analyticsSessionType, SdkUtils.fallbackConfig);
    }

    public PlaybackState(final String url, final long position, final int audioTrackGroupIndex, final int audioTrackIndex,
                         final int subtitleTrackGroupIndex, final int subtitleTrackIndex, final boolean startPlaying, final boolean waitForAdsToLoad,
                         final DrmConfiguration drmConfiguration, final int format, final float audioVolume, final int videoTrackGroupIndex,
                         final PlaybackConfig abrConfiguration, final boolean mergeVideoTracks, final int videoCodecFilter, Point videoSizeFilter,
                         final String preferredAudioLanguage, final String preferredTextLanguage, final String downloadFolder, final int analyticsSessionType,
                         final BufferConfiguration bufferConfiguration) throws IllegalArgumentException, NullPointerException {
        // Tunneling is always off from this overload.
        this(url, position, audioTrackGroupIndex, audioTrackIndex, subtitleTrackGroupIndex, subtitleTrackIndex, startPlaying,
                waitForAdsToLoad, drmConfiguration, format, audioVolume, videoTrackGroupIndex, abrConfiguration, mergeVideoTracks,
                videoCodecFilter, videoSizeFilter, preferredAudioLanguage, preferredTextLanguage, downloadFolder, false, analyticsSessionType, bufferConfiguration);
    }

    /**
     * Creates a new playback state necessary to start playing a stream
     *
     * @param url                  to the stream.
     * @param drmConfiguration     the DrmConfiguration needed to play the stream
     * @param position             the position to be restored upon loading the new URL
     * @param audioTrackGroupIndex the initial audio track group index
     * @param audioTrackIndex      the initial audio track index within the group
     * @param startPlaying         true to start playback immediately after the content has been loaded
     * @param waitForAdsToLoad     whether to wait for the ads to load
     * @param format               the content type of the url, or -1 to guess it from the url
     * @param audioVolume          the initial volume
     * @param videoTrackGroupIndex the initial video group index
     * @param abrConfiguration     configuration settings related to ABR
     * @param mergeVideoTracks     whether video tracks are merged
     * @param videoCodecFilter     a codec filter used to initialize the video tracks
     * @param videoSizeFilter      a video size filter used to initialize the video tracks
     * @param preferredAudioLanguage the preferred audio language
     * @param preferredTextLanguage the preferred text language
     * @param downloadFolder a download folder
     * @param tunneling            whether tunneling is requested; only enabled on API level 21 and above
     * @param analyticsSessionType the analytics session type
     * @param bufferConfiguration  the buffer configuration
     * @throws IllegalArgumentException or {@link NullPointerException} if the url is empty/null, the position is
     *                                  negative or the format can not be determined.
     */
    public PlaybackState(final String url, final long position, final int audioTrackGroupIndex, final int audioTrackIndex,
                         final int subtitleTrackGroupIndex, final int subtitleTrackIndex, final boolean startPlaying, final boolean waitForAdsToLoad,
                         final DrmConfiguration drmConfiguration, final int format, final float audioVolume, final int videoTrackGroupIndex,
                         final PlaybackConfig abrConfiguration, final boolean mergeVideoTracks, final int videoCodecFilter, Point videoSizeFilter,
                         final String preferredAudioLanguage, final String preferredTextLanguage, final String downloadFolder, final boolean tunneling,
                         final int analyticsSessionType, final BufferConfiguration bufferConfiguration) throws IllegalArgumentException, NullPointerException {
        // The null and emptiness checks run before trimming, so a url of only spaces is rejected
        // with IllegalArgumentException.
        if (url == null) {
            throw new NullPointerException("NULL url is not permitted");
        }
        if (url.trim().isEmpty()) {
            throw new IllegalArgumentException("empty url is not permitted");
        }
        if (position < 0) {
            throw new IllegalArgumentException("Position " + position + " must be >= 0");
        }
        // Storing the trimmed url keeps equals, hashCode and guessFormat from seeing surrounding
        // whitespace.
        this.url = url.trim();
        this.position = position;
        this.audioTrackGroupIndex = audioTrackGroupIndex;
        this.audioTrackIndex = audioTrackIndex;
        this.subtitleTrackGroupIndex = subtitleTrackGroupIndex;
        this.subtitleTrackIndex = subtitleTrackIndex;
        this.startPlaying = startPlaying;
        this.waitForAdsToLoad = waitForAdsToLoad;
        this.audioVolume = audioVolume;
        this.videoTrackGroupIndex = videoTrackGroupIndex;
        this.abrConfiguration = abrConfiguration;
        this.bufferConfiguration = bufferConfiguration;
        this.mergeVideoTracks = mergeVideoTracks;
        this.videoCodecFilter = videoCodecFilter;
        this.videoSizeFilter = videoSizeFilter;
        // Only -1 triggers guessing; any other value is kept as passed. If the guess also fails,
        // construction throws instead of storing -1.
        int _f = format;
        if (_f == -1) {
            _f = guessFormat(this.url);
        }
        if (_f == -1) {
            throw new IllegalArgumentException("Unable to determine the content format from '" + this.url + "'. " +
                    "Please specify the format explicitly");
        }
        this.format = _f;
        this.drmConfiguration = drmConfiguration;
        this.preferredAudioLanguage = preferredAudioLanguage;
        this.preferredTextLanguage = preferredTextLanguage;
        this.downloadFolder = downloadFolder;
        // The API check applies at construction, so the bundle stores the effective flag, not the
        // requested one.
        this.tunnelingEnabled = tunneling && android.os.Build.VERSION.SDK_INT >= 21;
        this.analyticsSessionType = analyticsSessionType;
    }

    /**
     * Stores the current state into the provided bundle. If the provided {@link Bundle} already contains
     * a state, it will be replaced by the current one.
     *
     * @param bundle a {@link Bundle}
     */
    public void toBundle(final Bundle bundle) {
        // Writes every key unconditionally. Null references are stored as null values, and
        // fromBundle turns those back into its defaults; a null buffer configuration comes back as
        // SdkUtils.fallbackConfig.
        if (bundle == null) {
            throw new NullPointerException("NULL bundle not permitted");
        }
        bundle.putString("INTENT_URL", this.url);
        bundle.putLong("INTENT_POSITION_TO_PLAY", position);
        bundle.putInt("INTENT_AUDIO_TRACK_GROUP_IDX", this.audioTrackGroupIndex);
        bundle.putInt("INTENT_AUDIO_TRACK_IDX", this.audioTrackIndex);
        bundle.putInt("INTENT_SUBTITLE_TRACK_GROUP_IDX", this.subtitleTrackGroupIndex);
        bundle.putInt("INTENT_SUBTITLE_TRACK_IDX", this.subtitleTrackIndex);
        bundle.putBoolean("INTENT_START_PLAYING", this.startPlaying);
        bundle.putBoolean("INTENT_WAIT_FOR_ADS_TO_LOAD", this.waitForAdsToLoad);
        // Stores the resolved format, so a restored state never has to guess it again.
        bundle.putInt("INTENT_CONTENT_TYPE", this.format);
        bundle.putFloat("INTENT_AUDIO_VOLUME", this.audioVolume);
        bundle.putParcelable("INTENT_DRM_CONFIGURATION", this.drmConfiguration);
        bundle.putInt("INTENT_VIDEO_TRACK_GROUP_IDX", this.videoTrackGroupIndex);
        // Because the ABR configuration is written here, a restored state uses it and ignores
        // INTENT_INITIAL_VIDEO_QUALITY.
        bundle.putParcelable("INTENT_ABR_CONFIGURATION", this.abrConfiguration);
        bundle.putString("INTENT_PREFERRED_AUDIO_LANGUAGE", this.preferredAudioLanguage);
        bundle.putString("INTENT_PREFERRED_TEXT_LANGUAGE", this.preferredTextLanguage);
        bundle.putString("INTENT_DOWNLOAD_FOLDER", this.downloadFolder);
        bundle.putBoolean("INTENT_TUNNELING_ENABLED", this.tunnelingEnabled);
        bundle.putBoolean("INTENT_MERGE_VIDEO_TRACKS", this.mergeVideoTracks);
        bundle.putInt("INTENT_VIDEO_CODEC_FILTER", this.videoCodecFilter);
        bundle.putParcelable("INTENT_VIDEO_SIZE_FILTER", this.videoSizeFilter);
        bundle.putInt("INTENT_ANALYTICS_SESSION_TYPE", this.analyticsSessionType);
        bundle.putParcelable("INTENT_BUFFER_CONFIGURATION", this.bufferConfiguration);
    }

    /**
     * Only the url, position, track indices and the start flag appear in this output.
     */
    @Override
    public String toString() {
        return "PlaybackState{" +
                "url='" + url + '\'' +
                ", position=" + position +
                ", subtitlesTrackGroupIndex=" + subtitleTrackGroupIndex +
                ", subtitlesTrackIndex=" + subtitleTrackIndex +
                ", audioTrackGroupIndex=" + audioTrackGroupIndex +
                ", audioTrackIndex=" + audioTrackIndex +
                ", playing=" + startPlaying +
                '}';
    }

    /**
     * Compares only url, position, the start flag and the audio and subtitle track indices. Format, volume, DRM
     * and the other settings are not part of equality.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final PlaybackState other = (PlaybackState) o;
        return !((this.audioTrackGroupIndex != other.audioTrackGroupIndex)
                || (this.audioTrackIndex != other.audioTrackIndex)
                || (this.position != other.position)
                || (this.subtitleTrackGroupIndex != other.subtitleTrackGroupIndex)
                || (this.subtitleTrackIndex != other.subtitleTrackIndex)
                || (this.startPlaying != other.startPlaying)
                || (!this.url.equals(other.url)));
    }

    /**
     * Combines the fields with the usual multiplier 31.
     */
    @Override
    public int hashCode() {
        int result = this.url.hashCode();
        // Folds the long into an int. For position 4294967301 (2^32 + 5), position >>> 32 is 1,
        // the xor gives 4294967300, and its low 32 bits are 4.
        result = 31 * result + (int) (this.position ^ (this.position >>> 32));
        result = 31 * result + this.subtitleTrackGroupIndex;
        result = 31 * result + this.subtitleTrackIndex;
        result = 31 * result + this.audioTrackGroupIndex;
        result = 31 * result + this.audioTrackIndex;
        result = 31 * result + (this.startPlaying ? 1 : 0);
        return result;
    }

    /**
     * Guesses the content type from the url: 0 for DASH, 1 for HLS, 2 for SmoothStreaming,
     * 3 for other formats and -1 if it can not be determined.
     */
    public static int guessFormat(final String url) {
        if (url == null) {
            throw new NullPointerException("NULL url not permitted!");
        }
        // The last path segment excludes the query, so "a.mpd?token=x" is tested as "a.mpd". When
        // there is no segment, the whole lowercased url, query included, is tested instead.
        final Uri rl = Uri.parse(url);
        String lastPathSegment = rl.getLastPathSegment();
        if (lastPathSegment != null) {
            lastPathSegment = lastPathSegment.toLowerCase();
        } else {
            lastPathSegment = url.toLowerCase();
            Log.w("PlaybackState", "Unable to extract last path segment from " + url);
        }
        // The first three suffixes are matched without a dot, so "playlist_m3u8" also yields 1.
        // Order matters because a segment matching several checks takes the first.
        if (lastPathSegment.endsWith("m3u8")) {
            return 1;
        }
        if (lastPathSegment.endsWith("mpd")) {
            return 0;
        }
        // "video.ism/Manifest" yields 2. "manifest(format=mpd)" ends with ")" and falls through to
        // the pattern below.
        if (lastPathSegment.endsWith("manifest")) {
            return 2;
        }
        if (lastPathSegment.endsWith(".mp4") || lastPathSegment.endsWith(".mp3") || lastPathSegment.endsWith(".ismv")
                || lastPathSegment.endsWith(".piff") || lastPathSegment.endsWith(".webm")) {
            return 3;
        }
        final Matcher m = formatPattern.matcher(lastPathSegment);
        if (m.matches()) {
            // group(0) is the whole match, which is the whole segment, so "mpd" or "m3u8" may
            // appear anywhere in it, not only after "format=".
            final String group = m.group(0);
            if (group.contains("mpd")) {
                return 0;
            }
            if (group.contains("m3u8")) {
                return 1;
            }
        }

        Log.w("PlaybackState", "Unable to guess format for URL: " + lastPathSegment);
        return -1;
    }

    /**
     * Reconstructs a PlaybackState object from a {@link Bundle} previously processed by {@link #toBundle(Bundle)}.
     * In case the bundle doesn't contain a valid state it will throw:
     * - {@link IllegalArgumentException} if a value is of the wrong type.
     * - {@link NullPointerException} if a value is missing and it can't be defaulted.
     *
     * @param bundle a {@link Bundle}
     * @return a newly created instance of a {@link PlaybackState}
     */
    public static PlaybackState fromBundle(final Bundle bundle) throws IllegalArgumentException, NullPointerException {
        // Every key is optional except INTENT_URL. A key that is present but holds a value of the
        // wrong class throws IllegalArgumentException.
        if (bundle == null) {
            throw new NullPointerException("NULL bundle not permitted!");
        }
        final String url = (String) valueOrDefault(bundle.get("INTENT_URL"), String.class, null, "Expected a String for the value of INTENT_URL");
        if (url == null) {
            throw new NullPointerException("No URL specified. Use SdkConsts.INTENT_URL to inject the playback URL");
        }
        final boolean startPlaying = (Boolean) valueOrDefault(bundle.get("INTENT_START_PLAYING"), Boolean.class, true, "Expected a Boolean for the value of INTENT_START_PLAYING");
        final boolean waitForAdsToLoad = (Boolean) valueOrDefault(bundle.get("INTENT_WAIT_FOR_ADS_TO_LOAD"), Boolean.class, true, "Expected a Boolean for the value of INTENT_WAIT_FOR_ADS_TO_LOAD");
        final DrmConfiguration drmConfiguration = (DrmConfiguration) valueOrDefault(bundle.get("INTENT_DRM_CONFIGURATION"), DrmConfiguration.class, defaultDrmConfiguration, "Expected a DrmConfiguration for the value of INTENT_DRM_CONFIGURATION");
        // No widening is applied: a position stored with putInt is an Integer, so it throws rather
        // than becoming a Long.
        final long pos = (Long) valueOrDefault(bundle.get("INTENT_POSITION_TO_PLAY"), Long.class, 0l, "Expected a Long for the value of INTENT_POSITION_TO_PLAY");
        // The (int) cast unboxes the Integer returned by valueOrDefault. The defaults here are
        // never null, so unboxing cannot fail.
        final int audioTrackGroupIndex = (int) valueOrDefault(bundle.get("INTENT_AUDIO_TRACK_GROUP_IDX"), Integer.class, -2, "Expected a int for the value of INTENT_AUDIO_TRACK_GROUP_IDX");
        final int audioTrackIndex = (int) valueOrDefault(bundle.get("INTENT_AUDIO_TRACK_IDX"), Integer.class, 0, "Expected a int for the value of INTENT_AUDIO_TRACK_IDX");
        final int subtitleTrackGroupIndex = (int) valueOrDefault(bundle.get("INTENT_SUBTITLE_TRACK_GROUP_IDX"), Integer.class, -2, "Expected a int for the value of INTENT_SUBTITLE_TRACK_GROUP_IDX");
        final int subtitleTrackIndex = (int) valueOrDefault(bundle.get("INTENT_SUBTITLE_TRACK_IDX"), Integer.class, -1, "Expected a int for the value of INTENT_SUBTITLE_TRACK_IDX");
        final float audioVolume = (float) valueOrDefault(bundle.get("INTENT_AUDIO_VOLUME"), Float.class, 1f, "Expected a float for the value of INTENT_AUDIO_VOLUME");
        final int videoTrackGroupIndex = (int) valueOrDefault(bundle.get("INTENT_VIDEO_TRACK_GROUP_IDX"), Integer.class, -2, "Expected a int for the value of INTENT_VIDEO_TRACK_GROUP_IDX");
        PlaybackConfig abrConfiguration = (PlaybackConfig) valueOrDefault(bundle.get("INTENT_ABR_CONFIGURATION"), PlaybackConfig.class, null, "Expected an AbrConfiguration for the value of INTENT_ABR_CONFIGURATION");
        final boolean mergeVideoTracks = (boolean) valueOrDefault(bundle.get("INTENT_MERGE_VIDEO_TRACKS"), Boolean.class, defaultMergeVideoTracks, "Expected a boolean for the value of INTENT_MERGE_VIDEO_TRACKS");
        final int videoCodecFilter = (int) valueOrDefault(bundle.get("INTENT_VIDEO_CODEC_FILTER"), Integer.class, defaultVideoCodecFilter, "Expected a int for the value of INTENT_VIDEO_CODEC_FILTER");
        final Point videoSizeFilter = (Point) valueOrDefault(bundle.get("INTENT_VIDEO_SIZE_FILTER"), Point.class, defaultVideoSizeFilter, "Expected a Point for the value of INTENT_VIDEO_SIZE_FILTER");
        final boolean tunneling = (boolean) valueOrDefault(bundle.get("INTENT_TUNNELING_ENABLED"), Boolean.class, false, "Expected a boolean for the value of INTENT_TUNNELING_ENABLED");
        // -1 is the default, so the constructor guesses the format from the url when the key is
        // absent.
        final int format = (int) valueOrDefault(bundle.get("INTENT_CONTENT_TYPE"), Integer.class, -1, "Expected a int for the value of INTENT_CONTENT_TYPE");
        SdkUtils.validateContentType(format);
        // A general preferred language fills in the audio and text languages that are not set
        final String preferredLanguage = (String) valueOrDefault(bundle.get("INTENT_PREFERRED_LANGUAGE"), String.class, null, "Expected a String for the value of INTENT_PREFERRED_LANGUAGE");
        String preferredAudioLanguage = (String) valueOrDefault(bundle.get("INTENT_PREFERRED_AUDIO_LANGUAGE"), String.class, null, "Expected a String for the value of INTENT_PREFERRED_AUDIO_LANGUAGE");
        String preferredTextLanguage = (String) valueOrDefault(bundle.get("INTENT_PREFERRED_TEXT_LANGUAGE"), String.class, null, "Expected a String for the value of INTENT_PREFERRED_TEXT_LANGUAGE");
        final BufferConfiguration bufferConfiguration = (BufferConfiguration) valueOrDefault(bundle.get("INTENT_BUFFER_CONFIGURATION"), BufferConfiguration.class, SdkUtils.fallbackConfig, "Expected a BufferConfiguration for the value of INTENT_BUFFER_CONFIGURATION");
        // Specific keys win. With INTENT_PREFERRED_LANGUAGE "de" and
        // INTENT_PREFERRED_AUDIO_LANGUAGE "en", audio stays "en" and text becomes "de".
        if (preferredLanguage != null) {
            if (preferredTextLanguage == null) {
                preferredTextLanguage = preferredLanguage;
            }
            if (preferredAudioLanguage == null) {
                preferredAudioLanguage = preferredLanguage;
            }
        }
        final String downloadFolder = (String) valueOrDefault(bundle.get("INTENT_DOWNLOAD_FOLDER"), String.class, null, "Expected a String for the value of INTENT_DOWNLOAD_FOLDER");


        final int assetType = (int) valueOrDefault(bundle.get("INTENT_ANALYTICS_SESSION_TYPE"), Integer.class, 0, "Expected a int for the value of INTENT_ANALYTICS_SESSION_TYPE");

        // The initial video quality is only used to build an ABR configuration when none was given
        final int initialVideoQuality = (int) valueOrDefault(bundle.get("INTENT_INITIAL_VIDEO_QUALITY"), Integer.class, Integer.MAX_VALUE, "Expected a int for the value of INTENT_INITIAL_VIDEO_QUALITY");
        // Integer.MAX_VALUE marks the key as absent, so passing that exact value is the same as
        // not passing it.
        if (initialVideoQuality != Integer.MAX_VALUE) {
            if (abrConfiguration == null) {
                // INTENT_INITIAL_VIDEO_QUALITY_KEEP is only read when an ABR configuration is
                // built from the initial quality.
                final boolean preventLowerQuality = (boolean) valueOrDefault(bundle.get("INTENT_INITIAL_VIDEO_QUALITY_KEEP"), Boolean.class, false, "Expected a Boolean for the value of INTENT_INITIAL_VIDEO_QUALITY_KEEP");
                abrConfiguration = new PlaybackConfig.Builder().setPreferredTrack(initialVideoQuality, preventLowerQuality).build();
            } else {
                Log.w("PlaybackState", "Both AbrConfiguration and INTENT_INITIAL_VIDEO_QUALITY were specified in the intent bundle. INTENT_INITIAL_VIDEO_QUALITY will be ignored and the value in in the AbrConfiguration will be used.");
            }
        }
        // The constructor repeats the url and position checks and resolves a format of -1. A
        // negative position or a url of only spaces throws here.
        return new PlaybackState(url, pos, audioTrackGroupIndex, audioTrackIndex, subtitleTrackGroupIndex, subtitleTrackIndex,
                startPlaying, waitForAdsToLoad, drmConfiguration, format,
                audioVolume, videoTrackGroupIndex, abrConfiguration, mergeVideoTracks, videoCodecFilter, videoSizeFilter,
                preferredAudioLanguage, preferredTextLanguage, downloadFolder, tunneling, assetType, bufferConfiguration);
    }

    /**
     * Returns the default without any type check when the value is null. Subclasses of the
     * expected class are accepted as they are.
     */
    private static Object valueOrDefault(final Object value, final Class<?> expectedClass, final Object defaultOne, final String message) throws IllegalArgumentException {
        if (value == null) {
            return defaultOne;
        }
        if (!expectedClass.isAssignableFrom(value.getClass())) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
