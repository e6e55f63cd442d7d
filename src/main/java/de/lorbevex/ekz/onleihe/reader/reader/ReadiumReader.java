package de.lorbevex.ekz.onleihe.reader.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import de.lorbevex.ekz.onleihe.reader.reader.ui.ReaderWebView;

/**
 * Reader for books the RMSDK renders into a web view (READIUM reader type). The web view draws
 * the page itself; the page cache captures it, and search runs through SearchTask.
 */
public class ReadiumReader extends ReaderBase {

    private final ReaderWebView webView;

    public ReadiumReader(long handle, Context context, ReaderWebView webView) {
        super(handle, context);
        this.webView = webView;
        this.mCache = new WebViewPageCache(webView, this);
        this.mReaderState = new ReadiumReaderState(this);
    }

    @Override
    public Bitmap getBitmap() {
        return mCache.getCurrent(null);
    }

    @Override
    public View getContentView() {
        return webView;
    }

    @Override
    public SearchReader getSearchHelper() {
        return new SearchTask(this);
    }

    @Override
    public void paint() {
        webView.postInvalidate();
    }

    @Override
    public boolean isReadiumBased() {
        return true;
    }
}
