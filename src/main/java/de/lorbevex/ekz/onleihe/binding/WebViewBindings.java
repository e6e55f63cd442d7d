/*
 * Binding adapters that load an HTML string into a WebView with a base URL and install a
 * WebViewClient.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewBindings {

    public static void loadHtmlWithBaseUrl(WebView view,
                                           String data,
                                           String mimeType,
                                           String encoding,
                                           String baseUrl,
                                           String historyUrl) {
        view.loadDataWithBaseURL(baseUrl,
                data,
                mimeType,
                encoding == null ? "utf-8" : encoding,
                historyUrl);
    }

    public static void setWebViewClient(WebView view,
                                        WebViewClient webViewClient) {
        // The client is passed straight to the WebView as given.
        view.setWebViewClient(webViewClient);
    }
}
