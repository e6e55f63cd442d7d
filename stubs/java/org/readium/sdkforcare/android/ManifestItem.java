// Stand-in for the Readium SDK's manifest item, which no registry serves.
package org.readium.sdkforcare.android;

public class ManifestItem {

    private final String mId;
    private final String mHref;
    private final String mMediaType;
    private final String mProperties;

    ManifestItem(String id, String href, String mediaType, String properties) {
        mId = id;
        mHref = href;
        mMediaType = mediaType;
        mProperties = properties;
    }

    public String getId() {
        return mId;
    }

    /** Relative to the package document. */
    public String getHref() {
        return mHref;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public String getProperties() {
        return mProperties;
    }
}
