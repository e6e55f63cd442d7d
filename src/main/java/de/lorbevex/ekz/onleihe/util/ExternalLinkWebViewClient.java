/*
 * Sends every link a WebView tries to open to another app through an ACTION_VIEW intent, and
 * always returns true so the WebView never loads it itself; the String overload serves older API
 * levels, and the WebResourceRequest overload serves API 24 and later.
 */
package de.lorbevex.ekz.onleihe.util;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExternalLinkWebViewClient extends WebViewClient {

    private Context mContext;

    public ExternalLinkWebViewClient(Context context) {
        this.mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return openInBrowser(Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return openInBrowser(request.getUrl());
    }

    private boolean openInBrowser(Uri url) {
        // With no context, or no app able to handle the link, nothing opens; true is still
        // returned, so the page stays where it is.
        if (mContext != null) {
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link; nothing opens.
            }
        }
        return true;
    }
}
