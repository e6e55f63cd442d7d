// Stand-in for the Readium launcher's Page (one open page of the pagination info), which no
// registry serves.
package com.norveren.care_android_sdk;

public class Page {

    private final int mSpineItemPageIndex;
    private final int mSpineItemPageCount;
    private final String mIdref;
    private final int mSpineItemIndex;

    public Page(int spineItemPageIndex, int spineItemPageCount, String idref, int spineItemIndex) {
        mSpineItemPageIndex = spineItemPageIndex;
        mSpineItemPageCount = spineItemPageCount;
        mIdref = idref;
        mSpineItemIndex = spineItemIndex;
    }

    public int getSpineItemPageIndex() {
        return mSpineItemPageIndex;
    }

    public int getSpineItemPageCount() {
        return mSpineItemPageCount;
    }

    public String getIdref() {
        return mIdref;
    }

    public int getSpineItemIndex() {
        return mSpineItemIndex;
    }
}
