/*
 * Describes one audio stream, usually filled from an ExoPlayer Format, and answers three questions
 * about it: what label to show, whether the device can play it, and whether it is DTS. Both
 * playback support and track type start from normalizeCodecs, which looks the codecs string up in
 * CodecNames.mimeTypes and falls back to "audio/x-unknown". isSupported tries three checks in
 * order and stops at the first true one: the unknown-codec shortcut, the platform
 * AudioCapabilities, and then MediaCodec decoders together with the known codec list. The index
 * fields, and equality on them, come from BaseTrack.
 */
package com.branovex.android.player.track;

import com.branovex.android.player.AudioCapabilitiesHolder;
import com.branovex.android.player.RendererCapabilitiesProvider;
import com.branovex.util.CodecNames;
import com.branovex.util.LocaleParser;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

/**
 * A representation of an audio stream.
 */
public class AudioTrack extends BaseTrack {
    /**
     * Final and set only through the constructors, so the bitrate cannot change after
     * construction.
     */
    private final int bitrate;
    /**
     * Holds the sample rate when the track is built from a Format, and stays -1 until set.
     */
    private float frameRate = -1;
    private String codecs;
    private String language;
    private String mimeType;
    private String name;
    private String id;
    private int audioChannels = -1;
    /**
     * -1 means unknown, and setDurationUs stores every negative input as -1.
     */
    private long durationUs = -1;

    public AudioTrack(int bitrate) {
        this.bitrate = bitrate;
    }

    public AudioTrack(long durationUs, Format format) {
        this(format.bitrate);
        setDurationUs(durationUs);
        // The Format's sample rate is stored as the frame rate, so getFrameRate returns samples
        // per second for tracks built here.
        setFrameRate(format.sampleRate);
        setCodecs(format.codecs);
        setLanguage(format.language);
        setAudioChannels(format.channelCount);
        setMimeType(format.sampleMimeType);
        setId(format.id);
    }

    public int getBitrate() {
        return bitrate;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public void setDurationUs(long durationUs) {
        // Any negative duration collapses to -1, so callers can test for "unknown" against a
        // single value; for example -5 is stored as -1 and 0 stays 0.
        this.durationUs = durationUs < 0 ? -1 : durationUs;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public String getCodecs() {
        return codecs;
    }

    public void setCodecs(String codecs) {
        this.codecs = codecs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Uses the first usable source: a non-empty name, then the display language of the parsed
     * language tag, then a description of the codecs string. An empty name counts as absent, but
     * an empty language is still parsed.
     */
    public String getLabel() {
        if (this.name != null && !this.name.isEmpty()) {
            return this.name;
        } else if (language != null) {
            return LocaleParser.parseLocale(language).getDisplayLanguage();
        } else {
            return CodecNames.describeCodec(this.codecs);
        }
    }

    /**
     * Checks if this {@link AudioTrack} is supported.
     */
    public boolean isSupported() throws MediaCodecUtil.DecoderQueryException {
        // The order of the checks matters. An unknown codec returns true without querying
        // anything, and isFormatSupported runs, and may throw DecoderQueryException, only when the
        // platform check fails.
        return isUnknownCodec() || isPlatformSupported() || isFormatSupported();
    }

    public RendererCapabilitiesProvider.TrackType getTrackType() {
        // The comparison uses the normalized MIME type, not the raw codecs string. A codecs value
        // missing from CodecNames.mimeTypes becomes "audio/x-unknown" and is reported as plain
        // Audio.
        final String mimeType = normalizeCodecs(codecs);
        // equalsIgnoreCase lets the four DTS MIME spellings match in whatever letter case the
        // mapping returns.
        boolean isDtsAudio = "audio/vnd.dts".equalsIgnoreCase(mimeType) ||
                "audio/vnd.dts.hd".equalsIgnoreCase(mimeType) ||
                "audio/vnd.dts.hd;profile=lbr".equalsIgnoreCase(mimeType) ||
                "audio/dts".equalsIgnoreCase(mimeType);
        return isDtsAudio ? RendererCapabilitiesProvider.TrackType.DtsAudio : RendererCapabilitiesProvider.TrackType.Audio;
    }

    private boolean isPlatformSupported() {
        // If the holder has no capabilities yet, the track counts as not platform-supported
        // instead of failing.
        AudioCapabilities audioCapabilities = AudioCapabilitiesHolder.getInstance(null).getAudioCapabilities();
        final String mimeType = normalizeCodecs(codecs);
        // CodecNames.getCodecIndex turns the normalized MIME type into the encoding value that
        // AudioCapabilities.supportsEncoding expects.
        return audioCapabilities != null && audioCapabilities.supportsEncoding(CodecNames.getCodecIndex(mimeType));
    }

    private boolean isUnknownCodec() {
        final String mimeType = normalizeCodecs(codecs);
        // True only when the normalized type is exactly "audio/x-unknown", which is what
        // normalizeCodecs returns for unmapped codecs and for empty mapped values.
        return MimeTypes.isAudio(mimeType) && "audio/x-unknown".equals(mimeType);
    }

    private boolean isFormatSupported() throws MediaCodecUtil.DecoderQueryException {
        final String mimeType = normalizeCodecs(codecs);
        // Both checks always run. The result is true if MediaCodecUtil.getDecoderInfo returns non-null for the normalized
        // type or the type is in the known audio codec list. MediaCodecUtil.getDecoderInfo may throw MediaCodecUtil.DecoderQueryException, which propagates
        // to isSupported.
        boolean mediaCodecAvailable = (MediaCodecUtil.getDecoderInfo(mimeType, false, false) != null);
        boolean knownAndSupported = CodecNames.knownAudioCodecs.contains(mimeType);
        return mediaCodecAvailable || knownAndSupported;
    }

    private String normalizeCodecs(String codecs) {
        String mimeType = CodecNames.mimeTypes.get(codecs);
        // A missing map entry and an empty mapped value both lead to the same placeholder, so
        // callers never get null or an empty type.
        if (mimeType == null || mimeType.isEmpty()) {
            //We just want to have a normalized version of all these unknown / invalid codecs
            mimeType = "audio/x-unknown";
        }
        return mimeType;
    }

    @Override
    public String toString() {
        String result = getLabel();
        // getLabel can return null only through the codec description branch; "Default" replaces
        // it so the printed text is never "null".
        return result != null ? result : "Default";
    }


    @Override
    public int hashCode() {
        // The hash covers the BaseTrack indices and the fields compared in equals except
        // durationUs. Equal tracks still hash alike, because equals checks a superset of these
        // fields.
        int result = super.hashCode();
        result = 31 * result + Integer.valueOf(bitrate).hashCode();
        result = 31 * result + Float.valueOf(frameRate).hashCode();
        result = 31 * result + Integer.valueOf(audioChannels).hashCode();
        result = 31 * result + Integer.valueOf(audioChannels).hashCode();
        result = 31 * result + (codecs != null ? codecs.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals already rejects null and objects of any other class, so the cast below
        // cannot fail.
        if (!super.equals(o)) {
            return false;
        }
        AudioTrack that = (AudioTrack) o;
        //@formatter:off
        return bitrate == that.bitrate
                && frameRate == that.frameRate
                && audioChannels == that.audioChannels
                && durationUs == that.durationUs
                && Util.areEqual(codecs, that.codecs)
                && Util.areEqual(language, that.language)
                && Util.areEqual(mimeType, that.mimeType)
                && Util.areEqual(name, that.name)
                && Util.areEqual(id, that.id);
        //@formatter:on
    }
}
