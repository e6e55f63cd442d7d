/*
 * Base for page bitmap caches that hold the current page plus queues of pages before and after it.
 * Subclasses fill these in updateCache and call notifyUpdateComplete to run the single registered
 * listener. setViewport records the image size and flags it as changed. close empties both queues
 * and drops the page and the listener.
 */
package de.lorbevex.ekz.onleihe.reader.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import de.lorbevex.ekz.onleihe.reader.reader.ui.theme.ReadingTheme;

import java.util.LinkedList;
import java.util.Queue;

public abstract class PageCache
{
    final int FORWARD_PAGES_CACHE_COUNT = 1;

    final int BACKWARD_PAGES_CACHE_COUNT = 1;

    protected Bitmap mCurrentPage;

    protected Queue<Bitmap> mBackWardPagesCaches = new LinkedList<Bitmap>();

    protected Queue<Bitmap> mForwardPagesCache = new LinkedList<Bitmap>();

    protected Rect mImageSize = new Rect();

    protected boolean mViewportChanged = true;

    protected Canvas mCanvas;

    public Bitmap getCachedNext()
    {
        // Queue.element throws NoSuchElementException on an empty queue, so this needs a filled
        // forward cache; the same holds for the backward cache below.
        return mForwardPagesCache.element();
    }

    public Bitmap getCachedPrev()
    {
        return mBackWardPagesCaches.element();
    }

    public Bitmap getCurrent(ReadingTheme t)
    {
        Bitmap res = mCurrentPage;

        // A theme is applied only when both the theme and a page exist; otherwise the stored
        // bitmap, or null, is returned unchanged.
        if (t != null && res != null)
        {
            res = t.transformBitmap(res);
        }
        return res;
    }

    protected PageCacheListener mCachedUpdateListener;

    public static interface PageCacheListener
    {
        public void run();
    }

    public abstract void updateCache();

    public void onCacheCompleted(PageCacheListener listener)
    {
        // Only one listener is kept, so registering a new one replaces the previous one.
        mCachedUpdateListener = listener;
    }

    protected void notifyUpdateComplete()
    {
        if (mCachedUpdateListener != null)
        {
            mCachedUpdateListener.run();
        }
    }

    public void setViewport(Rect rect)
    {
        // The values are copied rather than the caller's Rect being kept, so later changes to that
        // Rect do not affect the cache.
        mImageSize.set(rect.left, rect.top, rect.right, rect.bottom);
        mViewportChanged = true;
    }

    public void close()
    {
        mBackWardPagesCaches.clear();
        mForwardPagesCache.clear();
        mCurrentPage = null;
        mCachedUpdateListener = null;
    }

}
