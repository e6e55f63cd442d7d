package de.lorbevex.ekz.onleihe.reader.reader;

import android.graphics.Bitmap;

/**
 * Page cache of an RMSDK reader. The reader paints its page into its own offscreen bitmap;
 * updateCache keeps a copy of that page as the current page, so the page layout can show the
 * captured page while the next one is painted.
 */
class RMSDKPageCache extends PageCache {

    private final RMSDKReader reader;

    RMSDKPageCache(RMSDKReader reader) {
        super();
        this.reader = reader;
    }

    @Override
    public void updateCache() {
        Bitmap painted = reader.getOffScreenBitmap();
        if (painted != null && !painted.isRecycled()) {
            mCurrentPage = painted.copy(Bitmap.Config.ARGB_8888, false);
        }
        mViewportChanged = false;
        notifyUpdateComplete();
    }
}
