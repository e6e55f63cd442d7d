// Stand-in for the SDK's compute WebView (a hidden reader that opens positions to count pages,
// convert positions and search), which is not in the sources. It uses the plain renderer of
// epubWebView on the real book, sized like the visible reader, and reports each opening through
// onComputePageChanged as the hidden page would, the first report only signalling it is ready.
package com.norveren.care_android_sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class WebViewCompute {

    public interface onWebViewComputeChange {
        void onComputePageChanged(String idref, int nopage, int totalPagesOfSpine, int offset);
        void onComputeInitialized();
    }

    public static boolean quiet = true;

    private final epubWebView mRenderer;
    private final onWebViewComputeChange mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public WebViewCompute(Activity activity, org.readium.sdkforcare.android.Package pckg, int width, int height, onWebViewComputeChange listener) {
        mListener = listener;
        mRenderer = new epubWebView(activity, null);
        mRenderer.load(pckg);
        mRenderer.openSpine(0, 0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onComputeInitialized();
                report(true);
            }
        });
    }

    private void report(final boolean opened) {
        final String idref = opened ? mRenderer.currentIdref() : null;
        final int page = opened ? mRenderer.currentPage() : 0;
        final int pages = opened ? mRenderer.pageCount(mRenderer.spineIndex(idref)) : 0;
        final int size = opened ? mRenderer.documentSize(mRenderer.spineIndex(idref)) : 0;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onComputePageChanged(idref, page, pages, size);
            }
        });
    }

    public void openPosition(String idref, String contentCfi) {
        report(mRenderer.openCfi(idref, contentCfi));
    }

    public void openPostionCFIPage(String idref, int page) {
        report(mRenderer.openPage(idref, page));
    }

    public void openPositionURL(String url, String href) {
        report(mRenderer.openContentUrl(url, href));
    }

    /** [0] the idref, [1] the content CFI of the open page's start. */
    public boolean getCurrentPosition(String[] position) {
        if (mRenderer.currentIdref().length() == 0) return false;
        position[0] = mRenderer.currentIdref();
        position[1] = epubWebView.cfi(mRenderer.pageStart());
        return true;
    }

    /** The hits in the open spine item. */
    public void search(String keyword, Search_Callback callback) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        for (Object[] hit : mRenderer.find(keyword)) {
            SearchResult result = new SearchResult();
            result.position = new Care_Position(new Care_CFI(mRenderer.currentIdref(), epubWebView.cfi((Integer) hit[0])));
            result.before = (String) hit[1];
            result.after = (String) hit[2];
            results.add(result);
        }
        callback.Done(false, results);
    }
}
