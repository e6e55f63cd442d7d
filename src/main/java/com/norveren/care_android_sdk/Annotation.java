/*
 * Holds one user annotation as a fixed set of values and converts it to and from a JSON object.
 * AnnotationDatabase stores annotations in this JSON form.
 */
package com.norveren.care_android_sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An annotation created by the user
 */
public class Annotation
{
    private static final String TAG = "Annotation";

    private final int mID;

    private final String mTitle;

    private final String mIdref;

    private final String mContentCfi;

    private final String mText;

    public Annotation(int id, String title, String idref, String contentCfi, String text)
    {
        mID = id;
        mTitle = title;
        mIdref = idref;
        mContentCfi = contentCfi;
        mText = text;
    }

    public int getID()
    {
        return mID;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getIdref()
    {
        return mIdref;
    }

    public String getContentCfi()
    {
        return mContentCfi;
    }

    public String getText()
    {
        return mText;
    }

    /**
     * Keys written here must match those read in fromJSON, and the key is "contentCFI" with
     * capitals. A null field is left out, because putting null removes the key.
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", mID);
            jsonObject.put("title", mTitle);
            jsonObject.put("idref", mIdref);
            jsonObject.put("contentCFI", mContentCfi);
            jsonObject.put("text", mText);
        } catch (JSONException e) {
            // Prefixing "" keeps a null exception message from reaching Log.e. The partly filled
            // object is still returned.
            Log.e(TAG, ""+e.getMessage(), e);
        }

        return jsonObject;
    }

    public static Annotation fromJSON(String jsonString) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(jsonString);
        return fromJSON(jsonObject);
    }

    public static Annotation fromJSON(JSONObject jsonObject) throws JSONException
    {
        // getInt and getString throw JSONException when a key is absent, so any field written as
        // null makes this read fail.
        return new Annotation(jsonObject.getInt("id"),
                jsonObject.getString("title"),
                jsonObject.getString("idref"),
                jsonObject.getString("contentCFI"),
                jsonObject.getString("text"));
    }

}
