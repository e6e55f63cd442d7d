/*
 * Extends the base configuration with DRMtoday request identity (user, session, merchant, asset,
 * variant, auth token) and an optional Onboard server mode. The nested Builder checks the required
 * values, applies defaults and generates a random log request id before it calls the private
 * all-fields constructor. The Parcel constructor reads values in exactly the order writeToParcel
 * writes them, and that order differs from the base class layout. getUrl chooses between the
 * environment URL and the onboard URI plus a per-type path, and toJson produces the custom data
 * that request headers carry.
 */
package com.branovex.android.drm;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DRM configuration for DRMtoday license servers
 */
public class DrmTodayConfiguration extends DrmConfiguration implements Parcelable {
    /**
     * Path that getUrl appends to the onboard URI for each type; BestAvailable has no entry.
     */
    public static final Map<DrmType, String> DEFAULT_PATHS = new HashMap<>();

    static {
        DEFAULT_PATHS.put(DrmType.Oma, "cmlaoma/");
        DEFAULT_PATHS.put(DrmType.Widevine, "widevine/");
        DEFAULT_PATHS.put(DrmType.Playready, "Rightsmanager.asmx");
    }

    public static final Parcelable.Creator<DrmTodayConfiguration> CREATOR = new Parcelable.Creator<DrmTodayConfiguration>() {
        @Override
        public DrmTodayConfiguration createFromParcel(Parcel in) {
            return new DrmTodayConfiguration(in);
        }

        @Override
        public DrmTodayConfiguration[] newArray(int size) {
            return new DrmTodayConfiguration[size];
        }
    };

    public final String userId;
    public final String sessionId;
    public final String merchant;
    public final String assetId;
    public final String logRequestId;
    public final String authToken;
    public final String variantId;
    public final boolean onboard;
    public final String onboardUri;
    public final List<String> assetIds;
    private final String extraData;

    /**
     * Reached only through the Builder and the Parcel constructor; preferredDrmType goes to the
     * base class for resolution and is not kept here.
     */
    private DrmTodayConfiguration(String userId, String sessionId,
                                  String merchant, String baseUrl,
                                  String assetId, com.branovex.android.drm.DrmType drmType,
                                  com.branovex.android.drm.DrmType preferredDrmType,
                                  String logRequestId, String authToken, String variantId,
                                  boolean offline, String customData, Bundle extras, boolean onboard,
                                  List<String> assetIds, String onboardUri, String extraData, boolean keepAlive) {
        super(baseUrl, offline, drmType, preferredDrmType, customData, extras, keepAlive);

        this.userId = userId;
        this.sessionId = sessionId;
        this.merchant = merchant;
        this.assetId = assetId;
        this.logRequestId = logRequestId;
        this.authToken = authToken;
        this.variantId = variantId;
        this.onboard = onboard;
        this.onboardUri = onboardUri;
        this.assetIds = assetIds;
        this.extraData = extraData;
    }

    DrmTodayConfiguration(Parcel src) {
        // Java evaluates these arguments left to right, so the reads follow the write order of
        // writeToParcel. The written resolvedDrmType comes back in the preferredDrmType slot and
        // is resolved again by the base constructor.
        this(src.readString(),
                src.readString(),
                src.readString(),
                src.readString(),
                src.readString(),
                DrmType.values()[src.readInt()],
                DrmType.values()[src.readInt()],
                src.readString(),
                src.readString(),
                src.readString(),
                src.readByte() == 1,
                src.readString(),
                src.readBundle(DrmTodayConfiguration.class.getClassLoader()),
                src.readByte() == 1,
                src.createStringArrayList(),
                src.readString(),
                src.readString(),
                src.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format read by the Parcel constructor; adding or moving a
        // field requires the same change there.
        dest.writeString(userId);
        dest.writeString(sessionId);
        dest.writeString(merchant);
        dest.writeString(url);
        dest.writeString(assetId);
        dest.writeInt(drmType.ordinal());
        dest.writeInt(resolvedDrmType.ordinal());
        dest.writeString(logRequestId);
        dest.writeString(authToken);
        dest.writeString(variantId);
        dest.writeByte((byte) (offline ? 1 : 0));
        dest.writeString(customData);
        dest.writeBundle(extras);
        // onboard is written as a byte and keepAlive as an int; the reader compares each one
        // against 1.
        dest.writeByte((byte) (onboard ? 1 : 0));
        // Parcel.createStringArrayList in the reader is the counterpart of writeStringList.
        dest.writeStringList(assetIds);
        dest.writeString(onboardUri);
        dest.writeString(extraData);
        dest.writeInt(keepAlive ? 1 : 0);
    }

    @Override
    public String toString() {
        String string = "DrmTodayConfiguration {" +
                "drm=" + drmType +
                ", environment='" + url + '\'' +
                '}';

        return string;
    }

    /**
     * Encodes user, session and merchant as the JSON custom data of a request.
     */
    public String toJson() {
        // The Builder requires all three values to be non-empty, so each key is present when the
        // object came from build().
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("sessionId", sessionId);
            json.put("merchant", merchant);
            return json.toString();
        } catch (JSONException e) {
            // Rethrown unchecked so that callers such as the header builder need no checked
            // handling.
            throw new RuntimeException("Unable to encode request data: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the environment URL, or the onboard URI with the path of the DRM type when onboard is enabled.
     */
    public String getUrl() {
        // Without onboard, returns the environment URL exactly as given to the constructor.
        if (!onboard) {
            return url;
        }

        Uri.Builder builder = Uri.parse(onboardUri).buildUpon();
        // The literal fallbacks below match DEFAULT_PATHS and apply only if an entry has been
        // removed from that map. For example, a base URI ending in /lic with Widevine becomes
        // /lic/widevine/.
        String path = DEFAULT_PATHS.get(drmType);

        switch (drmType) {
            case Widevine:
                builder.appendEncodedPath(path == null ? "widevine/" : path);
                break;
            case Oma:
                builder.appendEncodedPath(path == null ? "cmlaoma/" : path);
                break;
            case Playready:
                builder.appendEncodedPath(path == null ? "Rightsmanager.asmx" : path);
                break;
            default:
                // Any other type, such as BestAvailable, makes the onboard URL impossible to
                // build.
                throw new RuntimeException("DRMtoday Onboard server does not support " + drmType);
        }

        return builder.build().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a configuration for a DRMtoday service
     */
    public static class Builder {
        /**
         * drmType and the identity fields are fixed in the constructor; the remaining fields are
         * optional settings that build() passes on.
         */
        private final DrmType drmType;
        /**
         * Passed to the configuration as the preferred type and checked for OMA in build().
         */
        private DrmType secondaryDrmType;
        private final String uri;
        private final String userId;
        private final String sessionId;
        private final String merchant;
        private String assetId;
        /**
         * Passed to the configuration as keepAlive; false unless assigned.
         */
        private boolean offlineEnabled;
        private String variantId;
        private String authToken;
        private SecurityLevel securityLevel;
        private boolean offline;
        private String customData;
        private boolean onboard;
        private String onboardUri;
        private List<String> assetIds;
        private String extraData;

        /**
         * Creates a new builder with the required parameters.
         * Default values will be used for all optional parameters.
         */
        public Builder(String environmentUri, String userId, String sessionId, String merchant, String assetId, DrmType drmType) {
            // Null is rejected with NullPointerException and blank text with
            // IllegalArgumentException. assetId is not checked here; build() requires it only for
            // OMA.
            requireNonEmpty("Environment URI", environmentUri);
            requireNonEmpty("User ID", userId);
            requireNonEmpty("Session ID", sessionId);
            requireNonEmpty("Merchant", merchant);
            // An enum's toString is its constant name, so only the null check can fail for
            // drmType.
            requireNonEmpty("DRM", drmType);

            this.uri = environmentUri;
            this.userId = userId;
            this.sessionId = sessionId;
            this.merchant = merchant;
            this.drmType = drmType;
            this.assetId = assetId;

            // Defaults: software security level, offline on and onboard off.
            securityLevel = SecurityLevel.SOFTWARE;
            offline = true;
            onboard = false;
        }

        /**
         * Makes the configuration use the DRMtoday Onboard server at the onboard URI instead of the environment URI.
         */
        public Builder setOnboard(boolean onboard) {
            this.onboard = onboard;
            return this;
        }

        /**
         * Sets the base URI of the DRMtoday Onboard server.
         */
        public Builder setOnboardUri(String onboardUri) {
            this.onboardUri = onboardUri;
            return this;
        }

        public Builder setVariantId(String variantId) {
            this.variantId = variantId;
            return this;
        }

        public Builder setAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public DrmTodayConfiguration build() {
            // OMA in either the requested or the secondary slot needs an asset id.
            if ((drmType == DrmType.Oma || secondaryDrmType == DrmType.Oma) && assetId == null) {
                throw new NullPointerException("NULL assetID is not permitted for OMA-DRM");
            }

            // The positions map onto the private constructor: the generated hex string fills
            // logRequestId, offlineEnabled fills keepAlive, and each configuration gets a fresh
            // empty Bundle.
            return new DrmTodayConfiguration(
                    userId,
                    sessionId,
                    merchant,
                    uri,
                    assetId,
                    drmType,
                    secondaryDrmType,
                    generateSessionId(),
                    authToken,
                    variantId,
                    offline,
                    customData,
                    new Bundle(),
                    onboard,
                    assetIds,
                    onboardUri,
                    extraData,
                    offlineEnabled
            );
        }

        /**
         * Produces 32 lowercase hex characters from 16 random bytes, with a new Random on each
         * call.
         */
        private String generateSessionId() {
            byte[] bytes = new byte[16];
            Random random = new Random();
            random.nextBytes(bytes);

            StringBuilder sb = new StringBuilder(2 * bytes.length);

            for (byte b : bytes) {
                // Masking with 0xFF stops sign extension, so byte -16 becomes 240 and prints as
                // "f0" rather than a negative value.
                String hex = String.format("%02x", b & 0xFF);
                sb.append(hex);
            }

            return sb.toString();
        }

        private static void requireNonEmpty(String name, Object value) {
            if (value == null) {
                throw new NullPointerException("NULL " + name + " not permitted");
            } else if (value.toString().trim().isEmpty()) {
                throw new IllegalArgumentException("Empty " + name + " not permitted");
            }
        }
    }
}
