// Stand-in for Radaee PDF's Page, which no registry serves. A page's text comes from the real PDF
// (through Document); character indices are positions in that text.
package com.radaee.pdf;

public class Page {

    /** An annotation on a page: type 9 is a text highlight, 2 a link. */
    public static class Annotation {
        final int mType;
        final int mIndex;
        final float[] mRect;
        final float[] mMarkupRects;
        final String mPopupText;
        final String mUri;

        Annotation(int type, int index, float[] rect, float[] markupRects, String popupText, String uri) {
            mType = type;
            mIndex = index;
            mRect = rect;
            mMarkupRects = markupRects;
            mPopupText = popupText;
            mUri = uri;
        }

        public int GetType() {
            return mType;
        }

        public int GetIndexInPage() {
            return mIndex;
        }

        public float[] GetRect() {
            return mRect;
        }

        /** Markup rects in groups of 4; here each holds a start and an end character index as x values. */
        public float[] GetMarkupRects() {
            return mMarkupRects;
        }

        public String GetPopupText() {
            return mPopupText;
        }

        public String GetURI() {
            return mUri;
        }
    }

    private final String mText;

    Page(String text) {
        mText = text;
    }

    public void ObjsStart() {
    }

    /** The character at a point; points here carry the character index as x. */
    public int ObjsGetCharIndex(float[] pt) {
        return Math.max(0, Math.min(mText.length(), (int) pt[0]));
    }

    public String ObjsGetString(int from, int to) {
        return mText.substring(Math.max(0, from), Math.min(mText.length(), to));
    }

    public String GetText() {
        return mText;
    }
}
