// Stand-in for the Readium SDK's navigation table (the table of contents' root), which no
// registry serves.
package org.readium.sdkforcare.android.components.navigation;

public class NavigationTable extends NavigationElement {

    private final String mType;
    private final String mSourceHref;

    public NavigationTable(String type, String title, String sourceHref) {
        super(title);
        mType = type;
        mSourceHref = sourceHref;
    }

    public String getType() {
        return mType;
    }

    /** The table of contents' file, relative to the package document. */
    public String getSourceHref() {
        return mSourceHref;
    }
}
