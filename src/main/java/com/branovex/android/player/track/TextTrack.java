/*
 * Describes one subtitle or caption stream, optionally backed by the ExoPlayer Format it was
 * created from, with an enabled flag, a display name and an optional URL. The Format constructor
 * copies id, sample MIME type and language into mutable fields. Later setters can change those
 * fields without touching the Format. Equality and hashing combine the BaseTrack indices with
 * enabled, language, mimeType, name, id and url, but leave out the Format.
 */
package com.branovex.android.player.track;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Util;
import com.branovex.util.LocaleParser;

public class TextTrack extends BaseTrack {
    /**
     * Null when the track is built with the no-argument constructor, so callers of getFormat must
     * handle null.
     */
    private final Format format;
    private boolean enabled;
    private String language;
    private String mimeType;
    private String name;
    private String id;
    private String url;

    public TextTrack() {
        this.format = null;
    }

    public TextTrack(Format format) {
        this.format = format;
        setId(format.id);
        setMimeType(format.sampleMimeType);
        setLanguage(format.language);

    }

    public Format getFormat() {
        return format;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * enabled takes part in equals and hashCode, so flipping it on a track held in a hash-based
     * collection changes where that track belongs.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Returns the id of this {@link TextTrack} object.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the {@link TextTrack}'s id.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Uses the same fallback order as AudioTrack, except that with neither a name nor a language
     * it returns the fixed text "Unknown". The last branch therefore never yields null.
     */
    public String getLabel() {
        if (this.name != null && !this.name.isEmpty()) {
            return this.name;
        } else if (language != null) {
            return LocaleParser.parseLocale(language).getDisplayLanguage();
        } else {
            return "Unknown";
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // The label doubles as the string form, so lists of text tracks print as their display
        // text.
        return getLabel();
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + Boolean.valueOf(enabled).hashCode();
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!super.equals(o)) {
            return false;
        }
        TextTrack textTrack = (TextTrack) o;
        return enabled == textTrack.enabled
                && Util.areEqual(language, textTrack.language)
                && Util.areEqual(mimeType, textTrack.mimeType)
                && Util.areEqual(name, textTrack.name)
                && Util.areEqual(id, textTrack.id)
                && Util.areEqual(url, textTrack.url);
    }
}
