/*
 * Hosts a PDF viewer inside an Android support fragment. onCreateView opens a document from one of
 * four sources: a handed-over Document, an HTTP stream, an asset or a file path. An AsyncTask then
 * measures the pages off the UI thread and finishes the setup by attaching the view, building the
 * controller and restoring saved annotations. Highlight annotations are mirrored as a JSON array
 * in SharedPreferences, and their in-page indices are refreshed after each open so later removals
 * match. View callbacks are forwarded to an optional OnPDFViewFragChange listener and to the
 * RadaeePluginCallback singleton. onDestroy closes the view, then the document, then any stream.
 */
package com.radaee.reader;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.PDFAssetStream;
import com.radaee.util.PDFHttpStream;
import com.radaee.util.RadaeePluginCallback;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;
import com.radaee.viewlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PDFViewFrag extends Fragment implements PDFLayoutView.PDFLayoutListener//callbacks
{
    private final String TAG = "PDFViewFrag";
    /**
     * Static, so shared by every instance; when true, the debug logs in the annotation, selection
     * and listener paths are skipped, while the onCreate and onDestroy logs still run.
     */
    public static boolean quiet = true;

    /**
     * Static hand-off slot: onCreateView takes this document, clears the slot so a later fragment
     * does not reuse it, and opens it with need_save set so it is saved into the bundle.
     */
    public static Document ms_tran_doc = null;
    private boolean m_arg_READ_ONLY;
    private String m_arg_bmp_format;
    private String m_arg_pdf_asset;
    private String m_arg_pdf_path;
    private String m_arg_pdf_pswd;
    private String m_arg_pdf_http;
    /**
     * Defaults to -1; only values above 0 make OpenTask jump to a page, so page 0 is never a
     * target this way.
     */
    private int m_arg_GOTO_PAGE;
    private String mFindQuery = "";
    /**
     * Reset to 0 by searchBook and incremented for each match reported to onPDFSearchFinished.
     */
    private int m_search_results_number;
    /**
     * Makes didShowReader fire once per fragment, on the first rendered page.
     */
    private boolean mDidShowReader = false;

    private PDFAssetStream m_asset_stream = null;
    private PDFHttpStream m_http_stream = null;
    private Document m_doc = null;
    private RelativeLayout m_layout = null;
    private PDFLayoutView m_view = null;
    private PDFViewController m_controller = null;
    /**
     * Set only when OpenTask completes; it is true only for documents taken from ms_tran_doc.
     */
    private boolean need_save_doc = false;

    private MyPDFFontDel m_font_del = new MyPDFFontDel();
    private static final String ANNOTATIONS_KEY = "PDFannotations";
    private OnPDFViewFragChange mListener = null;

    /**
     * The file name joins the document's file name and its Title metadata, so "/sdcard/a.pdf"
     * titled "Guide" uses "a.pdf-Guide". m_doc must be non-null, and two documents with the same
     * file name and title share one annotation store.
     */
    private SharedPreferences getPreference() {
        return getContext().getSharedPreferences(new File(m_doc.getDocPath()).getName() + "-" + getTitle(), Context.MODE_PRIVATE);
    }

    /**
     * Read-modify-write of the whole list with no duplicate check, so adding the same annotation
     * twice stores two entries.
     */
    private void addAnnotationToPreferences(tempAnnot annotation) {
        List<tempAnnot> list = getAnnotationsPreferences();
        list.add(annotation);
        setAnnotationsPreferences(list);
    }

    /**
     * commit() writes synchronously, so the JSON array is persisted before this returns.
     */
    private void setAnnotationsPreferences(List<tempAnnot> list) {
        SharedPreferences preference = getPreference();
        JSONArray array = new JSONArray();
        for (tempAnnot annot : list)
            array.put(annot.toJSON());
        preference.edit().putString(ANNOTATIONS_KEY, array.toString()).commit();
    }

    /**
     * A missing key falls back to an empty JSON array, which gives an empty list. On a parse error
     * the error is logged and the entries decoded before it are returned.
     */
    private List<tempAnnot> getAnnotationsPreferences() { 
        SharedPreferences preference = getPreference();
        List<tempAnnot> annotList = new ArrayList<tempAnnot>();
        try {
            String prefsString = preference.getString(ANNOTATIONS_KEY, new JSONArray().toString());
            JSONArray array = new JSONArray(prefsString);
            for (int i = 0; i < array.length(); i++) {
                tempAnnot annot = tempAnnot.fromJSON(array.getJSONObject(i));
                annotList.add(annot);
            }
        } catch (JSONException e) {
            Log.e(TAG, "" + e.getMessage(), e);  
        }
        return annotList;
    }

    /**
     * Removes only the first entry whose page and in-page index both match, rewrites the store and
     * returns true; returns false without writing when nothing matches.
     */
    private boolean removeAnnotationPreferences(int page, int id) {
        if (!quiet)
            Log.d(TAG, "removeAnnotation() page="+page + " id="+id);
        List<tempAnnot> annotList = getAnnotationsPreferences();
        Iterator<tempAnnot> it = annotList.iterator();
        while (it.hasNext()) {
            tempAnnot annot = it.next();
            if (!quiet)
                Log.d(TAG, "removeAnnotation() comparing with " + annot.nopage + " " + annot.idinpage);
            if (page == annot.nopage  && id == annot.idinpage) {
                if (!quiet)
                    Log.d(TAG, "removeAnnotation() found");
                it.remove();
                setAnnotationsPreferences(annotList);
                return true; 
            }
        }
        return false;
    }

    /**
     * Logs the requested font family and returns null, so no external font file is supplied for
     * any font.
     */
    private class MyPDFFontDel implements Document.PDFFontDelegate
    {
        public MyPDFFontDel()
        {
        }

        @Override
        public String GetExtFont(String name,
                String family,
                int charset,
                int[] flags)
        {
            Log.i("ExtFont", family);
            return null;
        }
    }

    /**
     * Runs GetPagesMaxSize on a worker thread, then does all view and controller setup in
     * onPostExecute on the UI thread.
     */
    private class OpenTask extends AsyncTask<Void, Integer, Integer> {
        private ProgressDialog dlg;
        private Handler handler;
        private Runnable runable;
        private boolean need_save;

        /**
         * The flag is copied into need_save_doc only after the task finishes.
         */
        OpenTask(boolean bneed_save) {
            need_save = bneed_save;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            m_doc.GetPagesMaxSize();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread in onPreExecute, so the delayed dialog runnable posts to
            // the main looper.
            handler = new Handler();
            runable = new Runnable() {
                public void run() {
                    dlg = ProgressDialog.show(outerFrag().getActivity(), PDFViewFrag.this.getString(R.string.please_wait), PDFViewFrag.this.getString(R.string.loading_pdf), true);
                }
            };
            // show the progress dialog only if opening takes longer than one second
            handler.postDelayed(runable, 1000);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The view must hold the document before PDFViewController wraps the layout and view.
            m_view.PDFOpen(m_doc, PDFViewFrag.this);
            m_view.setReadOnly(m_arg_READ_ONLY);
            m_controller = new PDFViewController(m_layout, m_view);
            need_save_doc = need_save;
            // If the delayed runnable already ran, the dialog is dismissed; otherwise the runnable
            // is cancelled so no dialog appears after loading.
            if (dlg != null)
                dlg.dismiss();
            else
                handler.removeCallbacks(runable);

            // Each stored annotation is rebuilt on the view from its saved page, rect and label,
            // and its index is updated from the returned annotation. The store is rewritten so
            // removals use the new indices; an empty list skips the redraw and the write.
            List<tempAnnot> tAnnotList = getAnnotationsPreferences();
            for (tempAnnot annot : tAnnotList) {
                Page.Annotation realAnnot = m_view.TEA_AnnotationFromRect(annot.nopage, annot.rect, annot.label);
                annot.idinpage = realAnnot.GetIndexInPage();
            }
            if (tAnnotList.size() > 0) {
                m_view.invalidate();
                setAnnotationsPreferences(tAnnotList);
            }
            if (m_arg_GOTO_PAGE > 0) {
                m_view.PDFGotoPage(m_arg_GOTO_PAGE);
            }
        }

        final PDFViewFrag outerFrag() {
            return PDFViewFrag.this;
        }
    }

    /**
     * Delegates to the static state kept by PDFViewController.
     */
    public static int getFileState() {
        return PDFViewController.getFileState();
    }

    public void setOnPDFViewFragChange(OnPDFViewFragChange l) {
        if (!quiet)
            Log.d(TAG, "setOnPDFViewFragChange");
        mListener = l;
    }

    /**
     * Maps Open and OpenStream result codes: 0 continues with OpenTask(false), so the document is
     * not saved into the bundle. The codes -1, -2, -3 and -10 pick specific failure messages, and
     * any other code picks the generic one.
     */
    private void ProcessOpenResult(int err) {
        switch (err) {
            case 0:
                new OpenTask(false).execute();
                break;
            case -1:
                onFail(getString(R.string.failed_invalid_password));
                break;
            case -2:
                onFail(getString(R.string.failed_encryption));
                break;
            case -3:
                onFail(getString(R.string.failed_invalid_format));
                break;
            case -10:
                onFail(getString(R.string.failed_invalid_path));
                break;
            default:
                onFail(getString(R.string.failed_unknown));
                break;
        }
    }

    /**
     * Closes and clears the document so onDestroy does not close it a second time; onResume then
     * falls back to whatever document the view holds.
     */
    private void onFail(String msg) {
        m_doc.Close();
        m_doc = null;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // Global.Init runs before any Document is created in onCreateView.
        Global.Init(getActivity());

        m_arg_bmp_format = getArguments().getString("BMPFormat");
        m_arg_pdf_asset = getArguments().getString("PDFAsset");
        m_arg_pdf_path = getArguments().getString("PDFPath");
        m_arg_pdf_pswd = getArguments().getString("PDFPswd");
        m_arg_pdf_http = getArguments().getString("PDFHttp");
        // getArguments() must be non-null; READ_ONLY defaults to false and GOTO_PAGE to -1.
        m_arg_READ_ONLY = getArguments().getBoolean("READ_ONLY", false);
        m_arg_GOTO_PAGE = getArguments().getInt("GOTO_PAGE", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        m_layout = (RelativeLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.pdf_layout, null);
        m_view = (PDFLayoutView) m_layout.findViewById(R.id.pdf_view);

        RadaeePluginCallback.getInstance().willShowReader();

        // With the cache off, the progress indicator is hidden at once; otherwise
        // onPDFCacheRendered hides it.
        if (!Global.cacheEnabled) {
            m_layout.findViewById(R.id.progress).setVisibility(View.GONE);
        }

        // Only "RGB_565" and "ARGB_4444" are recognised; any other string leaves the view's
        // default bitmap format.
        if (m_arg_bmp_format != null) {
            if (m_arg_bmp_format.compareTo("RGB_565") == 0)
                m_view.PDFSetBmpFormat(Bitmap.Config.RGB_565);
            else if (m_arg_bmp_format.compareTo("ARGB_4444") == 0)
                m_view.PDFSetBmpFormat(Bitmap.Config.ARGB_4444);
        }
        // Sources are tried in this order: handed-over document, HTTP, asset, file path. If every
        // argument is empty, no document is opened and m_doc stays null.
        if (ms_tran_doc != null) {
            m_doc = ms_tran_doc;
            ms_tran_doc = null;
            new OpenTask(true).execute();
        } else if (!TextUtils.isEmpty(m_arg_pdf_http)) {
            int ret = 0;
            // The stream is kept in a field because the document reads from it for its whole life;
            // onDestroy closes it after the document.
            m_http_stream = new PDFHttpStream();
            m_http_stream.open(m_arg_pdf_http);
            m_doc = new Document();
            ret = m_doc.OpenStream(m_http_stream, m_arg_pdf_pswd);
            ProcessOpenResult(ret);
        } else if (!TextUtils.isEmpty(m_arg_pdf_asset)) {
            int ret = 0;
            m_asset_stream = new PDFAssetStream();
            m_asset_stream.open(getActivity().getAssets(), m_arg_pdf_asset);
            m_doc = new Document();
            ret = m_doc.OpenStream(m_asset_stream, m_arg_pdf_pswd);
            ProcessOpenResult(ret);
        } else if (!TextUtils.isEmpty(m_arg_pdf_path)) {
            int ret = 0;
            m_doc = new Document();
            ret = m_doc.Open(m_arg_pdf_path, m_arg_pdf_pswd);
            ProcessOpenResult(ret);
        }

        // The listener must be set before onCreateView runs to receive onViewCreated.
        if (mListener != null) {
            mListener.onViewCreated(m_layout);
        }
        return m_layout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // m_controller is null until OpenTask completes, so rotation during loading skips the
        // controller.
        if (m_controller != null)
            m_controller.onConfigChanged();
        super.onConfigurationChanged(newConfig);  
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_doc == null) {
            m_doc = m_view.PDFGetDoc();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view position is always saved. The document is bundled only for handed-over
        // documents, and m_doc is then cleared so onDestroy will not close a document the bundle
        // now holds.
        m_view.BundleSavePos(outState);
        if (need_save_doc && m_doc != null) {
            Document.BundleSave(outState, m_doc);
            m_doc = null;
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        RadaeePluginCallback.getInstance().willCloseReader();
        if (m_controller != null) 
            m_controller.onDestroy();
        // The view is closed before the document it renders, and the streams are closed after the
        // document that reads them.
        if (m_doc != null) {
            m_view.PDFClose();
            m_doc.Close();
            m_doc = null;
        }
        if (m_asset_stream != null) {
            m_asset_stream.close();
            m_asset_stream = null;
        }
        if (m_http_stream != null) {
            m_http_stream.close();
            m_http_stream = null;
        }
        Global.RemoveTmp();
        super.onDestroy();
        // didCloseReader is sent only after the fragment's own teardown has finished.
        RadaeePluginCallback.getInstance().didCloseReader();
    }

    @Override
    public void OnPDFPageModified(int pageno) {
        if (m_controller != null) 
            m_controller.onPageModified(pageno);
    }

    @Override
    public void onPDFPageRendered(int pageno) {
        if (!mDidShowReader) {
            RadaeePluginCallback.getInstance().didShowReader();
            mDidShowReader = true;
        }
        if (mListener != null) {
            mListener.onPageChanged(pageno);
        }
    }

    @Override
    public void onPDFCacheRendered(int pageno) {
        // Looks the indicator up through the activity rather than m_layout.
        getActivity().findViewById(R.id.progress).setVisibility(
                View.GONE);
    }

    /**
     * Each match bumps the count and is reported with fail false. When next is set, PDFFind(1)
     * requests the following match, so results chain until a miss reports fail true with page -1.
     */
    @Override
    public void onPDFSearchFinished(boolean found, int page, String pattern, String contex, boolean next) {
        if (found) {
            m_search_results_number ++;
            if (mListener != null)
                mListener.onSearchResult(false, page, pattern, contex);
            if (next)
                m_view.PDFFind(1);
        } else {
            if (mListener != null) {
                mListener.onSearchResult(true, -1, pattern, contex);
            }
        }
    }

    @Override
    public void onPDFPageDisplayed(Canvas canvas, VPage vpage) {

    }

    @Override
    public void OnPDFPageChanged(int page) {
        if (m_controller != null) {
            m_controller.OnPageChanged(page);
        }
        RadaeePluginCallback.getInstance().didChangePage(page);
    }

    @Override
    public boolean OnPDFTouch(android.view.MotionEvent evt){
        if (mListener != null)  {
            return mListener.onViewTouch(m_view, evt);
        }
        return false;
    }

    @Override
    public void OnPDFZoomStart() { }

    @Override
    public void OnPDFZoomEnd() {

    }

    /**
     * For a highlight, a tempAnnot snapshot is handed to the listener only when one is set; the
     * plugin callback is notified either way.
     */
    @Override
    public void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot) {
        if (annot != null) {
            if (!quiet) {
                Log.d(TAG, "OnPDFAnnotTapped, type=" + annot.GetType());
            }
            // type 2: link annotation
            if (annot.GetType() == 2) {
                String uri = annot.GetURI();
                if (!quiet) {
                    Log.d(TAG, "onPDAnnotTapped, URI=" + uri);
                }
                if (uri != null && uri.length() > 0) {
                    OnPDFOpenURI(uri);
                }
            }
            // type 9: highlight markup annotation
            if (annot.GetType() == 9) {
                if (mListener != null) {
                    tempAnnot tannot = new tempAnnot();
                    tannot.nopage = vpage.GetPageNo();
                    tannot.rect = annot.GetRect();
                    tannot.label = annot.GetPopupText();
                    // The covered text comes from the page's text objects under the markup rects,
                    // using getAnnotationSelectedText.
                    tannot.selectedText = getAnnotationSelectedText(m_doc.GetPage(vpage.GetPageNo()), annot);
                    tannot.idinpage = annot.GetIndexInPage();
                    mListener.onAnnotationTapped(tannot);
                }
                RadaeePluginCallback.getInstance().onAnnotTapped(annot);
            }
        }
    }

    @Override
    public void OnPDFBlankTapped() {
        if (m_controller != null)
            m_controller.OnBlankTapped();
        RadaeePluginCallback.getInstance().onBlankTapped(m_view.PDFGetCurrPage());
    }

    /**
     * Passes the selected text to the listener, which can then call addAnnotation or
     * cancelAnnotation.
     */
    @Override
    public void OnPDFSelectEnd(String text) {
        if (!quiet) {
            Log.d(TAG, "OnPDFSelectEnd: cansave? " + m_doc.CanSave());
        }
        if (mListener != null)
            mListener.onNewAnnotation(text);
    }

    @Override
    public boolean OnPDFDoubleTapped(PDFLayout vg, float x, float y) {
        // Zoom steps by Global.zoomStep; the step resets to +1 at minimum scale and flips sign
        // past Global.zoomLevel or at exactly 1.0. With zoomLevel 3 and step 1, taps from 1.0 give
        // 2, 3, 4, then 3, 2, 1, then 2 again.
        float zoom = vg.vGetZoom();
        if (m_view.PDFGetScale() <= m_view.PDFGetMinScale()) {
            Global.zoomStep = 1.0f;
        }
        // reverse the zoom direction at the zoom limits
        if (zoom > Global.zoomLevel && Global.zoomStep > 0 || zoom == 1.0f && Global.zoomStep < 0) {
            Global.zoomStep *= -1;
        }
        vg.vZoomSet((int)x, (int)y, vg.vGetPos((int)x, (int)y), zoom + Global.zoomStep);
        RadaeePluginCallback.getInstance().onDoubleTapped(m_view.PDFGetCurrPage(), x, y);
        return true;
    }

    @Override
    public void OnPDFLongPressed(PDFLayout vg, float x, float y) {
        RadaeePluginCallback.getInstance().onLongPressed(m_view.PDFGetCurrPage(), x, y);
    }

    /**
     * Opens the URI through ACTION_VIEW. Any exception, such as no app handling the URI, shows a
     * toast containing the URI.
     */
    @Override
    public void OnPDFOpenURI(String uri) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getActivity(),
                    getString(R.string.todo_open_url) + uri,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This and the movie, sound, attachment and 3D callbacks only show a toast and ignore the
     * supplied script, path or data.
     */
    @Override
    public void OnPDFOpenJS(String js) {
        Toast.makeText(getActivity(),
                R.string.todo_java_script,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnPDFOpenMovie(String path) {
        Toast.makeText(getActivity(),
                R.string.todo_play_movie,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnPDFOpenSound(int[] snd, String path) {
        Toast.makeText(getActivity(),
                R.string.todo_play_sound,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnPDFOpenAttachment(String path) {
        Toast.makeText(getActivity(),
                R.string.todo_attachment,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnPDFOpen3D(String path) {
        Toast.makeText(getActivity(),
                R.string.todo_3d,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns -1 before onCreateView has created the view.
     */
    public int getCurrentPage() {
        return  m_view != null ? m_view.PDFGetCurrPage() : -1;
    }

    public void goToPage(int page) {
        if (m_view != null)
            m_view.PDFGotoPage(page);
    }

    /**
     * Returns an empty string when no document is open; the value is also part of the annotation
     * preference name.
     */
    public String getTitle() {
        return m_doc != null ? m_doc.GetMeta("Title") : "";
    }

    public String getSubtitle() {
        return m_doc != null ? m_doc.GetMeta("Subtitle") : "";
    }

    public Document.Outline getOutlines() {
        return m_doc != null ? m_doc.GetOutlines() : null;
    }

    public int getNumberPages() {
        return m_doc != null ? m_doc.GetPageCount() : -1;
    }

    public void setBackground(int colorInt) {
        if (m_view != null) {
            if (!quiet)
                Log.d(PDFViewFrag.class.getName(), "setBackground: color=" + colorInt);
            // Sets the color directly on the view's layout and then redraws it.
            m_view.m_layout.vSetBackColor(colorInt);
            m_view.invalidate();
        }
    }

    public void setInverted(boolean b) {
        if (m_view != null) {
            m_view.setInverted(b);
            m_view.invalidate();
        }
    }

    /**
     * Turns the current selection into a markup with label trad. A null result stores nothing and
     * leaves the selection in place. The stored page number is the view's current page at call
     * time.
     */
    public tempAnnot addAnnotation(String trad) {
        Page.Annotation annot = m_view.TEA_PDFSetSelMarkup(0, trad);
        if (annot == null) return null;
        if (m_controller != null) 
            m_controller.OnSelectEnd();
        tempAnnot tannot = new tempAnnot();
        tannot.nopage = getCurrentPage();
        tannot.rect = annot.GetRect();
        tannot.selectedText = getAnnotationSelectedText(m_doc.GetPage(tannot.nopage), annot);
        tannot.label = trad;
        tannot.idinpage = annot.GetIndexInPage();
        addAnnotationToPreferences(tannot);
        return tannot;
    }

    public void cancelAnnotation() {
        if (m_controller != null) {
            m_controller.OnSelectEnd();
            m_view.invalidate();
        }
    }

    public List<tempAnnot> listAnnotations() {
        return getAnnotationsPreferences();
    }

    /**
     * The stored entry is removed first whatever the view reports; the return value reflects only
     * the view's removal.
     */
    public boolean removeAnnotation(int np, int idinpage) {
        removeAnnotationPreferences(np, idinpage);
        return m_view.TEA_PDFRemoveAnnot(np, idinpage);
    }

    /**
     * Markup rects come as a flat array, four floats per rect, and each rect's two corner points
     * are mapped to character indices. The smallest start and largest end across all rects bound
     * the returned text, so rects spanning 10–25 and 30–48 yield characters 10 to 48.
     */
    private String getAnnotationSelectedText(Page page, Page.Annotation annot) {
        float[] rects = annot.GetMarkupRects();
        int b, e, b0, e0;
        b0 = e0 = 0;
        for (int i = 0; i < rects.length; i += 4) {
            if (!quiet) {
                Log.d(TAG, "getAnnotationSelectedText: rect= "
                        + rects[i + 0] + " "
                        + rects[i + 1] + " "
                        + rects[i + 2] + " "
                        + rects[i + 3]
                        );
            }
            float[] pt1 = new float[] { rects[i + 0], rects[i + 1]};
            float[] pt2 = new float[] { rects[i + 2], rects[i + 3]};
            page.ObjsStart();
            b = page.ObjsGetCharIndex(pt1);
            e = page.ObjsGetCharIndex(pt2);
            if (!quiet) {
                Log.d(TAG, "getAnnotationSelectedText: b=" + b + " e=" + e);
            }
            // The first rect's start is always taken.
            if (i == 0 || b < b0) b0 = b;
            if (e > e0) e0 = e;
        }
        return page.ObjsGetString(b0, e0);
    }
    
    /**
     * Resets the match count, starts a search for fquery and requests the first match in the
     * forward direction; results arrive through onPDFSearchFinished.
     */
    public void searchBook(String fquery) {
        m_search_results_number = 0;
        m_view.PDFFindStart(fquery, false, false);
        m_view.PDFFind(1);
    }

    public void cancelSearch() {
        m_view.PDFFindEnd();
    }

    /**
     * Host callbacks: view creation, touches (a true return consumes the event), new selections,
     * tapped highlights, search results and rendered pages.
     */
    public interface OnPDFViewFragChange {
        public void onViewCreated(View v);
        public boolean onViewTouch(View v, MotionEvent evt);
        public void onNewAnnotation(String text);
        public void onAnnotationTapped(tempAnnot annot);
        public void onSearchResult(boolean fail, int page, String pattern, String contex);
        public void onPageChanged(int page);
    }
}
