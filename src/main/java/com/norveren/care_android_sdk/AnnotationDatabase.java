/*
 * Keeps annotations per name, and each name selects its own SharedPreferences file. The whole list
 * lives there as one JSON array string, beside a separate ID counter. Every change reads the full
 * list through readAnnotations, edits it in memory and writes it all back with setAnnotations.
 * initInstance must run before getInstance, which otherwise returns null.
 */
package com.norveren.care_android_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AnnotationDatabase
{
    private static final String TAG = "AnnotationDatabase";

    private static final String ANNOTATIONS_MAXID_KEY = "annotations_maxid";

    private static final String ANNOTATIONS_KEY = "annotations";

    /**
     * Null until initInstance runs; each later call replaces it with a new object for the given
     * context.
     */
    private static AnnotationDatabase INSTANCE;

    private final Context mContext;

    private AnnotationDatabase(Context context)
    {
        mContext = context;
    }

    public static void initInstance(Context context)
    {
        INSTANCE = new AnnotationDatabase(context);
    }

    public static AnnotationDatabase getInstance()
    {
        return INSTANCE;
    }

    /**
     * The id is not checked against stored ones, so a repeated id is stored twice. getNextID hands
     * out increasing values.
     */
    public void addAnnotation(String name, int id, String title, String idref, String contentCfi,
            String text)
    {
        List<Annotation> annotations = new ArrayList<>();
        try {
            readAnnotations(name, annotations);
        } catch (JSONException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            // Stops without writing, so an unreadable stored list is not overwritten by a list
            // holding only the new entry.
            return;
        }
        annotations.add(new Annotation(id, title, idref, contentCfi, text));
        setAnnotations(name, annotations);
    }

    public void setAnnotations(String name, List<Annotation> annotations)
    {
        SharedPreferences preference = getPreference(name);
        JSONArray annotationsArray = new JSONArray();
        for (Annotation annotation : annotations)
            annotationsArray.put(annotation.toJSON());

        // commit writes synchronously and replaces the previous array under the key, so the list
        // passed in becomes the complete stored set.
        preference.edit().putString(ANNOTATIONS_KEY, annotationsArray.toString()).commit();
    }

    public List<Annotation> getAnnotations(String name)
    {
        List<Annotation> annotations = new ArrayList<>();
        try {
            readAnnotations(name, annotations);
        } catch (JSONException e) {
            // readAnnotations adds entries as it parses, so a failure midway returns those parsed
            // before the bad one. It never returns null.
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return annotations;
    }

    private void readAnnotations(String name, List<Annotation> annotations) throws JSONException
    {
        SharedPreferences preference = getPreference(name);
        JSONArray annotationsArray = new JSONArray(
                preference.getString(ANNOTATIONS_KEY, new JSONArray().toString()));
        for (int i = 0; i < annotationsArray.length(); i++) {
            annotations.add(Annotation.fromJSON(annotationsArray.getJSONObject(i)));
        }
    }

    /**
     * @return Whether the ID was found in the stored annotations
     */
    boolean removeAnnotation(String name, int id)
    {
        Log.d(TAG, "removeAnnotation() with id=" + id);
        List<Annotation> annotations = new ArrayList<>();
        try {
            readAnnotations(name, annotations);
        } catch (JSONException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return false;
        }
        Iterator<Annotation> iter = annotations.iterator();
        while (iter.hasNext()) {
            Annotation annotation = iter.next();
            if (annotation.getID() == id) {
                Log.d(TAG, "removeAnnotation() found id");
                // Only the first matching entry is removed; the list is written back at once and
                // the search ends.
                iter.remove();
                setAnnotations(name, annotations);
                return true;
            }
        }

        return false;
    }

    /**
     * @return The annotation if the ID was found; null if not found
     */
    Annotation getAnnotation(String name, int id)
    {
        List<Annotation> annotations = getAnnotations(name);

        for (Annotation annotation : annotations) {
            if (annotation.getID() == id)
                return annotation;
        }

        return null;
    }

    public int getNextID(String name)
    {
        SharedPreferences preference = getPreference(name);
        // The counter is kept apart from the list and is never lowered by removals. With 4 stored,
        // this writes and returns 5, and a new name starts at 1.
        int prefID = preference.getInt(ANNOTATIONS_MAXID_KEY, 0);
        Log.d(TAG, "getNextID(): prefID=" + prefID);
        int newID = prefID + 1;
        preference.edit().putInt(ANNOTATIONS_MAXID_KEY, newID).commit();
        return newID;
    }

    private SharedPreferences getPreference(String name)
    {
        // The name is used as the preferences file name, opened with MODE_PRIVATE.
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
