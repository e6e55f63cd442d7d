// Stand-in for Radaee PDF's manager helper (bookmarks of a PDF file), which no registry serves.
// The bookmarks of a file are kept as a JSON array ([{"Page":n,"Label":"..."}]) in a file beside it.
package com.radaee.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadaeePDFManager {

    private static File store(String pdfPath) {
        return new File(pdfPath + ".bookmarks.json");
    }

    private static JSONArray read(String pdfPath) {
        try {
            File f = store(pdfPath);
            return f.exists() ? new JSONArray(FileUtils.readFileToString(f, Charset.forName("UTF-8"))) : new JSONArray();
        } catch (IOException | JSONException e) {
            return new JSONArray();
        }
    }

    private static boolean write(String pdfPath, JSONArray array) {
        try {
            FileUtils.writeStringToFile(store(pdfPath), array.toString(), Charset.forName("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String addToBookmarks(Context context, String pdfPath, int page, String bookmarkLabel) {
        JSONArray array = read(pdfPath);
        try {
            JSONObject bm = new JSONObject();
            bm.put("Page", page);
            bm.put("Label", bookmarkLabel);
            array.put(bm);
        } catch (JSONException e) {
            return null;
        }
        return write(pdfPath, array) ? bookmarkLabel : null;
    }

    public boolean removeBookmark(int page, String pdfPath) {
        JSONArray array = read(pdfPath);
        JSONArray kept = new JSONArray();
        boolean found = false;
        for (int i = 0; i < array.length(); i++) {
            JSONObject bm = array.optJSONObject(i);
            if (bm != null && bm.optInt("Page") == page) found = true; else kept.put(bm);
        }
        return found && write(pdfPath, kept);
    }

    /** null when the file has no bookmarks. */
    public String getBookmarksAsJson(String pdfPath) {
        JSONArray array = read(pdfPath);
        return array.length() > 0 ? array.toString() : null;
    }
}
