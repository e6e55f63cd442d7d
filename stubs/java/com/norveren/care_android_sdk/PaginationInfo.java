// Stand-in for the Readium launcher's PaginationInfo (the reader's pagination report), which no
// registry serves.
package com.norveren.care_android_sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaginationInfo {

    private final List<Page> mOpenPages = new ArrayList<Page>();

    public static PaginationInfo fromJson(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        PaginationInfo info = new PaginationInfo();
        JSONArray pages = json.getJSONArray("openPages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject p = pages.getJSONObject(i);
            info.mOpenPages.add(new Page(p.getInt("spineItemPageIndex"), p.getInt("spineItemPageCount"),
                    p.getString("idref"), p.getInt("spineItemIndex")));
        }
        return info;
    }

    public List<Page> getOpenPages() {
        return mOpenPages;
    }
}
