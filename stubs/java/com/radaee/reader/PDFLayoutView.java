// Stand-in for Radaee PDF's PDFLayoutView (the PDF page view), which no registry serves. A plain
// view that draws the current page's real text plainly (one text layout, inverted colours when
// asked); it keeps the current page of the real document, searches the pages' real text, selects (long press: the start of the page's text) and highlights text, and reports
// to its listener as the library's view does.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import java.util.Locale;

public class PDFLayoutView extends View {

    public interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);
        void onPDFPageRendered(int pageno);
        void onPDFCacheRendered(int pageno);
        void onPDFSearchFinished(boolean found, int page, String pattern, String contex, boolean next);
        void onPDFPageDisplayed(Canvas canvas, VPage vpage);
        void OnPDFPageChanged(int pageno);
        boolean OnPDFTouch(MotionEvent evt);
        void OnPDFZoomStart();
        void OnPDFZoomEnd();
        void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);
        void OnPDFBlankTapped();
        void OnPDFSelectEnd(String text);
        boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);
        void OnPDFLongPressed(PDFLayout layout, float x, float y);
        void OnPDFOpenURI(String uri);
        void OnPDFOpenJS(String js);
        void OnPDFOpenMovie(String path);
        void OnPDFOpenSound(int[] paras, String path);
        void OnPDFOpenAttachment(String path);
        void OnPDFOpen3D(String path);
    }

    public PDFLayout m_layout = new PDFLayout();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Document mDoc;
    private PDFLayoutListener mListener;
    private boolean mReadOnly;
    private boolean mInverted;
    private int mPage = 0;
    private float mScale = 1;
    private int mSelStart = -1;
    private int mSelEnd = -1;
    private String mFindText;
    private int mFindPage;
    private int mFindFrom;

    public PDFLayoutView(Context context) {
        super(context);
    }

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void PDFOpen(Document doc, PDFLayoutListener listener) {
        mDoc = doc;
        mListener = listener;
        mPage = 0;
        rendered();
    }

    public Document PDFGetDoc() {
        return mDoc;
    }

    public void PDFClose() {
        mDoc = null;
    }

    public void PDFSetBmpFormat(Bitmap.Config format) {
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public void setInverted(boolean inverted) {
        mInverted = inverted;
        postInvalidate();
    }

    public boolean isInverted() {
        return mInverted;
    }

    public void BundleSavePos(Bundle bundle) {
        bundle.putInt("pdf_page", mPage);
    }

    public int PDFGetCurrPage() {
        return mPage;
    }

    public float PDFGetScale() {
        return mScale;
    }

    public float PDFGetMinScale() {
        return 1;
    }

    public void PDFGotoPage(int pageno) {
        if (mDoc == null || pageno < 0 || pageno >= mDoc.GetPageCount()) return;
        mPage = pageno;
        m_layout.vSetCurrentPage(pageno);
        mSelStart = mSelEnd = -1;
        rendered();
    }

    /** The current page's text, black on white (white on black when inverted). */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mInverted ? Color.BLACK : Color.WHITE);
        if (mDoc == null) return;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mInverted ? Color.WHITE : Color.BLACK);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        StaticLayout layout = new StaticLayout(mDoc.GetPage(mPage).GetText(), paint, Math.max(1, getWidth() - 2 * margin), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        canvas.translate(margin, margin);
        layout.draw(canvas);
        canvas.restore();
    }

    private void rendered() {
        postInvalidate();
        final int page = mPage;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                mListener.OnPDFPageChanged(page);
                mListener.onPDFPageRendered(page);
            }
        });
    }

    /** A touch goes to the listener first, as the library's view hands it on; the view takes them all. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener != null && mListener.OnPDFTouch(event)) return true;
        super.onTouchEvent(event);
        return true;
    }

    /** A long press that no listener consumes selects the first sentence of the page's text. */
    @Override
    public boolean performLongClick() {
        boolean handled = super.performLongClick();
        if (!handled && mDoc != null && !mReadOnly) {
            String text = mDoc.GetPage(mPage).GetText();
            int end = text.indexOf('.');
            end = end < 0 ? Math.min(text.length(), 60) : Math.min(end + 1, 60);
            if (end > 0) {
                mSelStart = 0;
                mSelEnd = end;
                if (mListener != null) mListener.OnPDFSelectEnd(text.substring(0, end));
            }
        }
        return handled;
    }

    /** Highlights the selection on the current page; null when nothing is selected. */
    public Page.Annotation TEA_PDFSetSelMarkup(int type, String label) {
        if (mDoc == null || mSelStart < 0) return null;
        Page.Annotation annot = mDoc.AddHighlight(mPage, mSelStart, mSelEnd, label);
        mSelStart = mSelEnd = -1;
        return annot;
    }

    /** Re-creates a stored highlight (rect: start, 0, end, 0). */
    public Page.Annotation TEA_AnnotationFromRect(int pageno, float[] rect, String label) {
        return mDoc.AddHighlight(pageno, (int) rect[0], (int) rect[2], label);
    }

    public boolean TEA_PDFRemoveAnnot(int pageno, int index) {
        return mDoc != null && mDoc.RemoveAnnot(pageno, index);
    }

    /** Taps on a highlight of the current page report it, as the library does. */
    public void tapAnnotation(int index) {
        for (Page.Annotation annot : mDoc.GetAnnots(mPage)) {
            if (annot.GetIndexInPage() == index && mListener != null) {
                mListener.OnPDFAnnotTapped(new VPage(mPage), annot);
            }
        }
    }

    public void PDFFindStart(String text, boolean matchCase, boolean wholeWord) {
        mFindText = matchCase ? text : text.toLowerCase(Locale.ROOT);
        mFindPage = 0;
        mFindFrom = 0;
    }

    /** Looks for the next hit (dir 1) from the last one, and reports it (the text before and after its word) or the end. */
    public void PDFFind(int dir) {
        if (mDoc == null || mFindText == null) return;
        final String query = mFindText;
        while (mFindPage < mDoc.GetPageCount()) {
            String text = mDoc.GetPage(mFindPage).GetText();
            int at = text.toLowerCase(Locale.ROOT).indexOf(query, mFindFrom);
            if (at >= 0) {
                final int page = mFindPage;
                int start = at, end = at + query.length();
                while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) start--;
                while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
                final String before = text.substring(Math.max(0, start - 30), start);
                final String after = text.substring(end, Math.min(text.length(), end + 30));
                mFindFrom = at + query.length();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null && mFindText != null) mListener.onPDFSearchFinished(true, page, before, after, true);
                    }
                });
                return;
            }
            mFindPage++;
            mFindFrom = 0;
        }
        mFindText = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onPDFSearchFinished(false, -1, "", "", false);
            }
        });
    }

    public void PDFFindEnd() {
        mFindText = null;
    }
}
