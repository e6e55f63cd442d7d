// Stand-in for the Readium launcher's OpenPageRequest (where the reader opens), which no registry
// serves.
package com.norveren.care_android_sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPageRequest {

    private final String mIdref;
    private final String mElementCfi;

    private OpenPageRequest(String idref, String elementCfi) {
        mIdref = idref;
        mElementCfi = elementCfi;
    }

    public static OpenPageRequest fromIdref(String idref) {
        return new OpenPageRequest(idref, null);
    }

    public static OpenPageRequest fromIdrefAndCfi(String idref, String elementCfi) {
        return new OpenPageRequest(idref, elementCfi);
    }

    public String getIdref() {
        return mIdref;
    }

    public String getElementCfi() {
        return mElementCfi;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("idref", mIdref);
        if (mElementCfi != null) json.put("elementCfi", mElementCfi);
        return json;
    }

    public static OpenPageRequest fromJSON(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        return new OpenPageRequest(json.optString("idref", ""), json.has("elementCfi") ? json.getString("elementCfi") : null);
    }

    @Override
    public String toString() {
        return "OpenPageRequest " + mIdref + " " + mElementCfi;
    }
}
