/*
 * Holds the settings for one DRM license request and carries them across Android Parcels: license
 * URL, offline and keep-alive flags, requested and resolved DRM type, custom data and an extras
 * bundle. The shorter constructors chain into the seven-argument one. That constructor passes the
 * requested type through DrmUtil.selectScheme and derives resolvedDrmType from the result and a
 * preferred type. writeToParcel and the Parcel constructor must use the same field order.
 */
package com.branovex.android.drm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable DRM configuration object. Subclasses such as {@link DrmTodayConfiguration} add server specific
 * options.
 */
public class DrmConfiguration implements Parcelable {
    /**
     * Used by Android to rebuild a base configuration from a Parcel; the subclass declares its own
     * CREATOR because its parcel layout differs.
     */
    public static final Parcelable.Creator<com.branovex.android.drm.DrmConfiguration> CREATOR = new Parcelable.Creator<com.branovex.android.drm.DrmConfiguration>() {
        @Override
        public com.branovex.android.drm.DrmConfiguration createFromParcel(Parcel in) {
            return new com.branovex.android.drm.DrmConfiguration(in);
        }

        @Override
        public com.branovex.android.drm.DrmConfiguration[] newArray(int size) {
            return new com.branovex.android.drm.DrmConfiguration[size];
        }
    };
    public final DrmType drmType;
    /**
     * Derived once from drmType and the preferred type; the preferred type itself is not stored.
     */
    public final DrmType resolvedDrmType;
    public final String customData;
    public final String url;
    public final Bundle extras;
    public final boolean offline;
    public final boolean keepAlive;

    public DrmConfiguration(String url, boolean offline, DrmType drmType, DrmType preferredDrmType, String customData) {
        // Defaults to an empty extras bundle and, through the next constructor, keepAlive false.
        this(url, offline, drmType, preferredDrmType, customData, new Bundle());
    }

    public DrmConfiguration(String url, boolean offline, DrmType drmType, DrmType preferredDrmType, String customData, Bundle extras) {
        this(url, offline, drmType, preferredDrmType, customData, extras, false);
    }

    public DrmConfiguration(String url, boolean offline, DrmType drmType, DrmType preferredDrmType, String customData, Bundle extras, boolean keepAlive) {
        this.url = url;
        this.offline = offline;
        this.drmType = DrmUtil.selectScheme(drmType);
        // Must follow the previous assignment because it resolves from the already selected
        // this.drmType, not the raw argument.
        this.resolvedDrmType = DrmUtil.resolveScheme(this.drmType, preferredDrmType);
        this.customData = customData;
        // A null bundle becomes an empty one, so extras is non-null after this constructor.
        this.extras = extras != null ? extras : new Bundle();

        this.keepAlive = keepAlive;
    }

    protected DrmConfiguration(Parcel in) {
        url = in.readString();
        offline = in.readByte() != 0;
        // Enums travel as ordinals, so reordering DrmType constants changes what old parcels
        // decode to; for example, ordinal 2 reads back as Playready.
        drmType = DrmType.values()[in.readInt()];
        resolvedDrmType = DrmType.values()[in.readInt()];
        customData = in.readString();
        extras = in.readBundle(getClass().getClassLoader());
        // keepAlive travels as an int while offline travels as a byte; the reader must match each
        // width.
        keepAlive = in.readInt() == 1;
    }

    /**
     * Gets the selected security level for this {@link #drmType}, or {@link SecurityLevel#SOFTWARE} if none is known.
     */
    public SecurityLevel getSecurityLevel() {
        SecurityLevel level = DrmUtil.getSecurityLevel(drmType);
        // Falls back to SOFTWARE when DrmUtil knows no level for this type.
        return level != null ? level : SecurityLevel.SOFTWARE;
    }

    @Override
    public String toString() {
        String string = "DrmConfiguration {" +
                "drm=" + drmType +
                ", url='" + url + '\'' +
                '}';

        return string;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeByte((byte) (offline ? 1 : 0));
        // A null drmType would throw here when ordinal() is called.
        dest.writeInt(drmType.ordinal());
        dest.writeInt(resolvedDrmType.ordinal());
        dest.writeString(customData);
        dest.writeBundle(extras);
        dest.writeInt(keepAlive ? 1 : 0);
    }
}
