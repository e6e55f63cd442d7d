// Stand-in for the Readium launcher's ViewerSettings, which no registry serves.
package com.norveren.care_android_sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerSettings {

    public enum SyntheticSpreadMode { AUTO, DOUBLE, SINGLE }

    public enum ScrollMode { AUTO, DOCUMENT, CONTINUOUS }

    private final SyntheticSpreadMode mSyntheticSpreadMode;
    private final ScrollMode mScrollMode;
    private final int mFontSize;
    private final int mColumnGap;

    public ViewerSettings(SyntheticSpreadMode syntheticSpreadMode, ScrollMode scrollMode, int fontSize, int columnGap) {
        mSyntheticSpreadMode = syntheticSpreadMode;
        mScrollMode = scrollMode;
        mFontSize = fontSize;
        mColumnGap = columnGap;
    }

    public SyntheticSpreadMode getSyntheticSpreadMode() {
        return mSyntheticSpreadMode;
    }

    public ScrollMode getScrollMode() {
        return mScrollMode;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public int getColumnGap() {
        return mColumnGap;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("syntheticSpread", mSyntheticSpreadMode.name().toLowerCase());
        json.put("scroll", mScrollMode.name().toLowerCase());
        json.put("fontSize", mFontSize);
        json.put("columnGap", mColumnGap);
        return json;
    }
}
