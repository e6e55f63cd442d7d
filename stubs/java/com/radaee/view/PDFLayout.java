// Stand-in for Radaee PDF's PDFLayout (page layout and zoom of the view), which no registry serves.
package com.radaee.view;

public class PDFLayout {

    public static class PDFPos {
        public int pageno;
        public float x;
        public float y;
    }

    private float mZoom = 1;
    private int mBackColor = 0xFFCCCCCC;
    private int mCurrentPage = 0;

    public float vGetZoom() {
        return mZoom;
    }

    public void vZoomSet(int x, int y, PDFPos pos, float zoom) {
        mZoom = zoom;
    }

    public PDFPos vGetPos(int x, int y) {
        PDFPos pos = new PDFPos();
        pos.pageno = mCurrentPage;
        pos.x = x;
        pos.y = y;
        return pos;
    }

    public void vSetBackColor(int color) {
        mBackColor = color;
    }

    public int vGetBackColor() {
        return mBackColor;
    }

    public void vSetCurrentPage(int page) {
        mCurrentPage = page;
    }
}
