// Stand-in for the Readium SDK's spine item, which no registry serves.
package org.readium.sdkforcare.android;

public class SpineItem {

    private final String mIdRef;
    private final String mHref;
    private final String mRenditionLayout;

    SpineItem(String idRef, String href, String renditionLayout) {
        mIdRef = idRef;
        mHref = href;
        mRenditionLayout = renditionLayout;
    }

    public String getIdRef() {
        return mIdRef;
    }

    public String getHref() {
        return mHref;
    }

    /** Fixed layout from the item's own property, else from the package's. */
    public boolean isFixedLayout(Package pckg) {
        String layout = mRenditionLayout != null ? mRenditionLayout : pckg.getRenditionLayout();
        return "pre-paginated".equals(layout);
    }
}
