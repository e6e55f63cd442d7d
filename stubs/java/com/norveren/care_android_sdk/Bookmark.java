// Stand-in for the Readium launcher's Bookmark, which no registry serves.
package com.norveren.care_android_sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark {

    private final String mTitle;
    private final String mIdref;
    private final String mContentCfi;

    public Bookmark(String title, String idref, String contentCfi) {
        mTitle = title;
        mIdref = idref;
        mContentCfi = contentCfi;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIdref() {
        return mIdref;
    }

    public String getContentCfi() {
        return mContentCfi;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", mTitle);
        json.put("idref", mIdref);
        json.put("contentCFI", mContentCfi);
        return json;
    }

    public static Bookmark fromJSON(JSONObject json) throws JSONException {
        return new Bookmark(json.getString("title"), json.getString("idref"), json.getString("contentCFI"));
    }
}
