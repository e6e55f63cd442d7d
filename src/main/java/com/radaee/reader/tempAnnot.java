/*
 * Holds one PDF highlight and converts it to and from a JSONObject with the keys nopage, rect,
 * label, selectedText and idinpage. toJSON writes rect as an array of doubles and fromJSON narrows
 * them back to floats, so a round trip keeps the same number of rect values.
 */
package com.radaee.reader;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A highlight with its note, as the PDF viewer stores it: page (from 0), rect, note label, the
 * highlighted text and the annotation's index in its page.
 */
public class tempAnnot {
    public int nopage;
    public float[] rect;
    public String label;
    public String selectedText;
    public int idinpage;

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("nopage", nopage);
            JSONArray r = new JSONArray();
            // rect must be non-null here; each value is widened to double.
            for (float f : rect) r.put((double) f);
            json.put("rect", r);
            json.put("label", label);
            json.put("selectedText", selectedText);
            json.put("idinpage", idinpage);
        } catch (JSONException e) {
            Log.e("tempAnnot", "" + e.getMessage(), e);
        }
        return json;
    }

    public static tempAnnot fromJSON(JSONObject json) throws JSONException {
        tempAnnot annot = new tempAnnot();
        // nopage and rect are required and throw JSONException if absent; the other keys fall back
        // to empty text or 0.
        annot.nopage = json.getInt("nopage");
        JSONArray r = json.getJSONArray("rect");
        annot.rect = new float[r.length()];
        for (int i = 0; i < r.length(); i++) annot.rect[i] = (float) r.getDouble(i);
        annot.label = json.optString("label");
        annot.selectedText = json.optString("selectedText");
        annot.idinpage = json.optInt("idinpage");
        return annot;
    }
}
