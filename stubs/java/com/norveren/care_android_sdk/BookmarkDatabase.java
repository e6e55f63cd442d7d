// Stand-in for the Readium launcher's BookmarkDatabase, which no registry serves: each book's
// bookmarks as one JSON array in that book's own SharedPreferences file.
package com.norveren.care_android_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BookmarkDatabase {

    private static final String TAG = "BookmarkDatabase";
    private static final String BOOKMARKS_KEY = "bookmarks";
    private static BookmarkDatabase INSTANCE;

    private final Context mContext;

    private BookmarkDatabase(Context context) {
        mContext = context;
    }

    public static void initInstance(Context context) {
        INSTANCE = new BookmarkDatabase(context);
    }

    public static BookmarkDatabase getInstance() {
        return INSTANCE;
    }

    public void addBookmark(String name, String title, String idref, String contentCfi) {
        List<Bookmark> bookmarks = getBookmarks(name);
        bookmarks.add(new Bookmark(title, idref, contentCfi));
        setBookmarks(name, bookmarks);
    }

    public List<Bookmark> getBookmarks(String name) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        try {
            JSONArray array = new JSONArray(getPreference(name).getString(BOOKMARKS_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                bookmarks.add(Bookmark.fromJSON(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return bookmarks;
    }

    /** Removes the bookmarks at this position; false when there was none. */
    public boolean removeBookmark(String name, String idref, String contentCfi) {
        List<Bookmark> bookmarks = getBookmarks(name);
        boolean found = false;
        Iterator<Bookmark> it = bookmarks.iterator();
        while (it.hasNext()) {
            Bookmark b = it.next();
            if (b.getIdref().equals(idref) && b.getContentCfi().equals(contentCfi)) {
                it.remove();
                found = true;
            }
        }
        if (found) setBookmarks(name, bookmarks);
        return found;
    }

    private void setBookmarks(String name, List<Bookmark> bookmarks) {
        JSONArray array = new JSONArray();
        try {
            for (Bookmark b : bookmarks) array.put(b.toJSON());
        } catch (JSONException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        getPreference(name).edit().putString(BOOKMARKS_KEY, array.toString()).commit();
    }

    private SharedPreferences getPreference(String name) {
        return mContext.getSharedPreferences("bookmarks_" + name, Context.MODE_PRIVATE);
    }
}
