/*
 * Page cache for a web view that draws into an off-screen bitmap. updateCache creates two bitmaps
 * of the image size and hands a canvas on the off-screen one to the ReaderWebView. getCurrent
 * copies the off-screen bitmap into the current page bitmap before the base class returns it.
 * close detaches the canvas from the web view.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.webkit.WebView;

import de.lorbevex.ekz.onleihe.reader.reader.ui.ReaderWebView;
import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;

import java.lang.ref.WeakReference;

class WebViewPageCache extends PageCache {

    /**
     * Additional off screen bitmap
     */
    Bitmap offScreenBitmap;
    Canvas mOffScreenCanvas;
    Canvas currentCanvas;

    private final WeakReference<WebView> webViewRef;

    WebViewPageCache(WebView webView,ReaderBase reader) {
        super();
        webViewRef = new WeakReference<WebView>(webView);
    }

    @Override
    public Bitmap getCurrent(ReadingTheme theme) {
        // There is nothing to copy before updateCache has created the bitmaps.
        if(mCurrentPage != null && offScreenBitmap != null) {
            currentCanvas.drawBitmap(offScreenBitmap, null, new Rect(0, 0, offScreenBitmap.getWidth(), offScreenBitmap.getHeight()), null);
        }

        return super.getCurrent(theme);
    }

    @Override
    public void updateCache() {
        // Bitmaps are recreated only for a positive size, and only when none exist or either
        // dimension differs. A change in one dimension also recreates the bitmaps.
        if((mCurrentPage == null || (mImageSize.width() != mCurrentPage.getWidth() || mImageSize.height() != mCurrentPage.getHeight()))
                && (mImageSize.width() > 0 && mImageSize.height() > 0)) {
            // For example, an image size of 1080 by 1920 against a current page of 1080 by 1800
            // creates new bitmaps, while a width or height of 0 leaves the old ones in place.
            mCurrentPage = Bitmap.createBitmap(mImageSize.width(), mImageSize.height(), Bitmap.Config.ARGB_8888);
            offScreenBitmap = Bitmap.createBitmap(mImageSize.width(), mImageSize.height(), Bitmap.Config.ARGB_8888);
            mOffScreenCanvas = new Canvas(offScreenBitmap);
            currentCanvas = new Canvas(mCurrentPage);
            ((ReaderWebView)webViewRef.get()).setBitmapCanvas(mOffScreenCanvas);

        }
    }



    @Override
    public void close() {
        super.close();
        ((ReaderWebView)webViewRef.get()).setBitmapCanvas(null);
        // Drops the bitmaps and canvases once the web view no longer draws into them.
        offScreenBitmap = null;
        mOffScreenCanvas = null;
        currentCanvas = null;
    }

}
