// Stand-in for the Readium launcher's ReadiumJSApi, which no registry serves: each call becomes
// a "javascript:ReadiumSDK.reader.<call>(<JSON arguments>)" URL handed to the loader (the reader
// WebView).
package com.norveren.care_android_sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadiumJSApi {

    public interface JSLoader {
        void loadJS(String js);
    }

    private final JSLoader mJSLoader;

    public ReadiumJSApi(JSLoader jsLoader) {
        mJSLoader = jsLoader;
    }

    private void call(String name, Object... args) {
        StringBuilder sb = new StringBuilder("javascript:ReadiumSDK.reader.").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(',');
            Object a = args[i];
            sb.append(a instanceof String ? JSONObject.quote((String) a) : String.valueOf(a));
        }
        mJSLoader.loadJS(sb.append(')').toString());
    }

    public void openBook(org.readium.sdkforcare.android.Package pckg, ViewerSettings viewerSettings, OpenPageRequest openPageRequestData) {
        try {
            JSONObject pack = new JSONObject();
            pack.put("rootUrl", pckg.getRootUrl());
            pack.put("containerId", pckg.getContainer().getNativePtr());
            call("openBook", pack, viewerSettings.toJSON(), openPageRequestData != null ? openPageRequestData.toJSON() : new JSONObject());
        } catch (JSONException e) {
            // cannot happen with these values
        }
    }

    public void updateSettings(ViewerSettings viewerSettings) {
        try {
            call("updateSettings", viewerSettings.toJSON());
        } catch (JSONException e) {
            // cannot happen with these values
        }
    }

    public void openPageLeft() {
        call("openPageLeft");
    }

    public void openPageRight() {
        call("openPageRight");
    }

    public void openSpineItemElementCfi(String idRef, String elementCfi) {
        call("openSpineItemElementCfi", idRef, elementCfi != null ? elementCfi : "");
    }

    public void openSpineItemPage(String idRef, int page) {
        call("openSpineItemPage", idRef, page);
    }

    public void openContentUrl(String href, String baseUrl) {
        call("openContentUrl", href, baseUrl != null ? baseUrl : "");
    }

    public void setColors(String foreground, String background) {
        call("setColors", foreground, background);
    }

    public void getCurrentPosition() {
        call("getCurrentPosition");
    }

    public void getVisibleCFIs() {
        call("getVisibleCFIs");
    }

    public void getSelectedText() {
        call("getSelectedText");
    }

    public void highlightCurrent(int id) {
        call("highlightCurrent", id);
    }

    public void highlightCFI(int id, String idref, String contentCfi) {
        call("highlightCFI", id, idref, contentCfi);
    }

    public void highlightInfo(int id) {
        call("highlightInfo", id);
    }

    public void removeHighlight(int id) {
        call("removeHighlight", id);
    }

    public void addSearchHighlight(String idref, String contentCfi, int id) {
        call("addSearchHighlight", idref, contentCfi, id);
    }
}
