// Stand-in for the Readium launcher's epubWebView and the reader page it runs (reader.html with
// readium-shared-js), which no registry serves. The WebView runs no script here, so this class
// answers the reader's calls ("javascript:ReadiumSDK.reader.<call>(...)" from ReadiumJSApi)
// itself and reports back through the page's "LauncherUI" interface, as the page would.
// A plain renderer: it shares each spine item's real text (read from the EPUB) evenly among as
// many pages as Care_EPUB counts for it (one for each started 1024 bytes) at the default settings,
// more or fewer as the font size, column gap and spread hold fewer or more characters; positions are
// CFIs of the form /4/2/<2 * (character offset + 1)>, one even step per character as element
// steps are counted, so that positions compare step by step. It draws the open page's text plainly
// (one text layout in the font size, the column gap as margins, the chosen colours).
package com.norveren.care_android_sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdkforcare.android.Container;
import org.readium.sdkforcare.android.SpineItem;

/**
 * Measuring, drawing and touch handling belong to this class rather than to WebView, so a page
 * that loadUrl hands on to WebView is loaded but never shown.
 */
public class epubWebView extends WebView {

    public interface OnEpubWebView {
        void onTextSelected();
    }

    private static final String CALL_PREFIX = "javascript:ReadiumSDK.reader.";

    private final OnEpubWebView mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Object mBridge;

    private org.readium.sdkforcare.android.Package mPackage;
    private final List<String> mIdrefs = new ArrayList<String>();
    private final List<String> mHrefs = new ArrayList<String>();
    private final List<String> mHtml = new ArrayList<String>();
    private final List<String> mTexts = new ArrayList<String>();
    private final List<Integer> mSizes = new ArrayList<Integer>();
    private int mSpine = -1;
    private int mPage = 0;
    private int mFontSize = 100;
    private int mColumnGap = 20;
    private boolean mDoubleSpread = false;
    private int mForeground = Color.BLACK;
    private int mBackground = Color.WHITE;
    private int mSelectionStart = -1;
    private int mSelectionEnd = -1;
    private final Map<Integer, String[]> mHighlights = new HashMap<Integer, String[]>();
    private final GestureDetector mGestures;

    public epubWebView(Context context, OnEpubWebView listener) {
        super(context);
        mListener = listener;
        setWillNotDraw(false);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // A WebView exposes the object only to page script; this view also keeps it so that
        // callBridge can call it from Java. Only the last object added is kept, whatever its name.
        mBridge = object;
    }

    /** Fills the room its parent gives and takes its place, as a WebView does (the host's WebView measures and places nothing). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    /** The open page's text, in the font size and colours, the column gap as its margins. */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mBackground);
        if (mSpine < 0) return;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mForeground);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f * mFontSize / 100, getResources().getDisplayMetrics()));
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mColumnGap, getResources().getDisplayMetrics());
        String text = mTexts.get(mSpine).substring(Math.min(pageStart(), pageEnd()), pageEnd());
        StaticLayout layout = new StaticLayout(text, paint, Math.max(1, getWidth() - 2 * margin), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        canvas.translate(margin, margin);
        layout.draw(canvas);
        canvas.restore();
    }

    /** Takes the touches on the page, and a long press is a long click, as the page does. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestures.onTouchEvent(event);
        // Returning true without passing the event on to WebView means there is no scrolling,
        // zooming or link tapping as in a WebView; only the long press gets through.
        return true;
    }

    /** A destroyed view's page runs no more and reports nothing. */
    @Override
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mBridge = null;
        super.destroy();
    }

    @Override
    public void loadUrl(String url) {
        if (url.startsWith(CALL_PREFIX)) {
            run(url.substring(CALL_PREFIX.length()));
            return;
        }
        super.loadUrl(url);
        if (url.startsWith("http") && url.endsWith("reader.html")) {
            // the reader page has loaded and reports in
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBridge("onReaderInitialized");
                }
            });
        }
    }

    /** A long press that no listener consumes selects the first sentence of the page, as a finger would. */
    @Override
    public boolean performLongClick() {
        boolean handled = super.performLongClick();
        if (!handled && mSpine >= 0) {
            String text = mTexts.get(mSpine);
            int start = Math.min(pageStart(), text.length());
            while (start < text.length() && Character.isWhitespace(text.charAt(start))) start++;
            int end = text.indexOf('.', start);
            end = end < 0 ? Math.min(text.length(), start + 60) : Math.min(end + 1, start + 60);
            if (end > start) {
                mSelectionStart = start;
                mSelectionEnd = end;
                if (mListener != null) mListener.onTextSelected();
            }
        }
        return handled;
    }

    // --- the reader page's calls ---

    private void run(String call) {
        int paren = call.indexOf('(');
        String name = call.substring(0, paren);
        try {
            JSONArray args = new JSONArray("[" + call.substring(paren + 1, call.lastIndexOf(')')) + "]");
            switch (name) {
                case "openBook":
                    JSONObject pack = args.getJSONObject(0);
                    Container container = ContainerHolder.getInstance().get(pack.getLong("containerId"));
                    load(container.getDefaultPackage());
                    applySettings(args.getJSONObject(1));
                    JSONObject request = args.getJSONObject(2);
                    String idref = request.optString("idref", "");
                    if (idref.length() == 0 || !openCfi(idref, request.optString("elementCfi", ""))) {
                        openSpine(0, 0);
                    }
                    notifyPagination();
                    break;
                case "updateSettings":
                    int offset = pageStart();
                    applySettings(args.getJSONObject(0));
                    if (mSpine >= 0) {
                        mPage = pageAt(mSpine, offset);
                        notifyPagination();
                    }
                    break;
                case "openPageLeft":
                    if (pageLeft()) notifyPagination();
                    break;
                case "openPageRight":
                    if (pageRight()) notifyPagination();
                    break;
                case "openSpineItemElementCfi":
                    if (openCfi(args.getString(0), args.getString(1))) notifyPagination();
                    break;
                case "openSpineItemPage":
                    if (openPage(args.getString(0), args.getInt(1))) notifyPagination();
                    break;
                case "openContentUrl":
                    if (openContentUrl(args.getString(0), args.getString(1))) notifyPagination();
                    break;
                case "setColors":
                    mForeground = Color.parseColor(args.getString(0));
                    mBackground = Color.parseColor(args.getString(1));
                    setBackgroundColor(mBackground);
                    postInvalidate();
                    break;
                case "getCurrentPosition":
                    callBridge("getCurrentPosition", position(currentIdref(), pageStart()).toString());
                    break;
                case "getVisibleCFIs":
                    JSONObject visible = new JSONObject();
                    visible.put("firstVisibleCfi", position(currentIdref(), pageStart()));
                    visible.put("lastVisibleCfi", position(currentIdref(), Math.max(pageStart(), pageEnd() - 1)));
                    callBridge("getVisibleCFIs", visible.toString());
                    break;
                case "getSelectedText":
                    callBridge("getSelectedText", getSelectedText());
                    break;
                case "highlightCurrent":
                    if (mSelectionStart >= 0) {
                        mHighlights.put(args.getInt(0), new String[]{currentIdref(), cfi(mSelectionStart), getSelectedText()});
                        callBridge("getSelectedCFI", position(currentIdref(), mSelectionStart).toString());
                    }
                    break;
                case "highlightCFI":
                    mHighlights.put(args.getInt(0), new String[]{args.getString(1), args.getString(2), ""});
                    break;
                case "addSearchHighlight":
                    mHighlights.put(args.getInt(2), new String[]{args.getString(0), args.getString(1), ""});
                    break;
                case "highlightInfo":
                    String[] h = mHighlights.get(args.getInt(0));
                    if (h != null) {
                        JSONObject info = new JSONObject();
                        info.put("id", args.getInt(0));
                        info.put("selectedText", h[2]);
                        callBridge("getHighlightInfo", info.toString());
                    }
                    break;
                case "removeHighlight":
                    mHighlights.remove(args.getInt(0));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // a malformed call does nothing, as in the page
        }
    }

    private String getSelectedText() {
        if (mSpine < 0 || mSelectionStart < 0) return "";
        return mTexts.get(mSpine).substring(mSelectionStart, mSelectionEnd);
    }

    private void applySettings(JSONObject settings) {
        mFontSize = settings.optInt("fontSize", mFontSize);
        mColumnGap = settings.optInt("columnGap", mColumnGap);
        mDoubleSpread = "double".equals(settings.optString("syntheticSpread"));
    }

    private void notifyPagination() {
        postInvalidate();
        try {
            JSONObject page = new JSONObject();
            page.put("spineItemPageIndex", mPage);
            page.put("spineItemPageCount", pageCount(mSpine));
            page.put("idref", currentIdref());
            page.put("spineItemIndex", mSpine);
            JSONObject info = new JSONObject();
            info.put("openPages", new JSONArray().put(page));
            final String data = info.toString();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBridge("onPaginationChanged", data);
                }
            });
        } catch (JSONException e) {
            // cannot happen with these values
        }
    }

    private void callBridge(String method, String... args) {
        if (mBridge == null) return;
        // A WebView runs interface methods for page script on a background thread and, for apps
        // that target API 17 and above, only methods annotated @JavascriptInterface. Here any
        // public method with this name and String parameters is called on the calling thread.
        // Where a missing method would only be a script error in the page, here it raises a
        // RuntimeException.
        try {
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) types[i] = String.class;
            Method m = mBridge.getClass().getMethod(method, types);
            m.invoke(mBridge, (Object[]) args);
        } catch (Exception e) {
            throw new RuntimeException("LauncherUI." + method, e);
        }
    }

    // --- the renderer ---

    void load(org.readium.sdkforcare.android.Package pckg) {
        mPackage = pckg;
        mIdrefs.clear();
        mHrefs.clear();
        mHtml.clear();
        mTexts.clear();
        mSizes.clear();
        for (SpineItem item : pckg.getSpineItems()) {
            byte[] data = read(item.getHref());
            String html = new String(data, java.nio.charset.Charset.forName("UTF-8"));
            mIdrefs.add(item.getIdRef());
            mHrefs.add(item.getHref());
            mHtml.add(html);
            mTexts.add(textOf(html));
            mSizes.add(data.length);
        }
    }

    private byte[] read(String href) {
        try {
            InputStream in = href != null ? mPackage.getInputStream(href) : null;
            if (in == null) return new byte[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    /** The page's visible text: the body without tags, entities decoded, white space collapsed. */
    static String textOf(String html) {
        String body = html.replaceAll("(?is)<head.*?</head>", " ").replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ");
        String text = body.replaceAll("(?s)<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
        return text.replaceAll("\\s+", " ").trim();
    }

    int charsPerPage() {
        int chars = 150000 / Math.max(10, mFontSize) - 4 * mColumnGap;
        return Math.max(100, mDoubleSpread ? 2 * chars : chars);
    }

    /** Care_EPUB's page count of the spine item (its bytes / 1024, rounded up) at the default settings (font size 100, column gap 20: 1420 characters). */
    int pageCount(int spine) {
        if (spine < 0) return 0;
        return Math.max(1, (mSizes.get(spine) + 1023) / 1024 * 1420 / charsPerPage());
    }

    int pageStart(int spine, int page) {
        return (int) ((long) page * mTexts.get(spine).length() / pageCount(spine));
    }

    /** The page of the spine item that holds the character offset. */
    int pageAt(int spine, int offset) {
        int page = pageCount(spine) - 1;
        while (page > 0 && pageStart(spine, page) > offset) page--;
        return page;
    }

    int spineIndex(String idref) {
        return mIdrefs.indexOf(idref);
    }

    String currentIdref() {
        return mSpine >= 0 ? mIdrefs.get(mSpine) : "";
    }

    int currentPage() {
        return mPage;
    }

    int documentSize(int spine) {
        return mSizes.get(spine);
    }

    int pageStart() {
        return mSpine >= 0 ? pageStart(mSpine, mPage) : 0;
    }

    int pageEnd() {
        return mSpine >= 0 ? pageStart(mSpine, mPage + 1) : 0;
    }

    static String cfi(int offset) {
        return "/4/2/" + (2 * (offset + 1));
    }

    /** The character offset a CFI of this renderer points at; 0 for any other CFI. */
    static int offsetOf(String cfi) {
        if (cfi == null || !cfi.startsWith("/4/2/")) return 0;
        try {
            return Math.max(0, Integer.parseInt(cfi.substring(5).replaceAll("[^0-9].*", "")) / 2 - 1);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject position(String idref, int offset) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("idref", idref);
        json.put("contentCFI", cfi(offset));
        return json;
    }

    void openSpine(int spine, int page) {
        mSpine = spine;
        mPage = Math.max(0, Math.min(page, pageCount(spine) - 1));
        mSelectionStart = mSelectionEnd = -1;
    }

    boolean openCfi(String idref, String cfi) {
        int spine = spineIndex(idref);
        if (spine < 0) return false;
        openSpine(spine, pageAt(spine, offsetOf(cfi)));
        return true;
    }

    boolean openPage(String idref, int page) {
        int spine = spineIndex(idref);
        if (spine < 0) return false;
        openSpine(spine, page);
        return true;
    }

    /** href relative to the file baseHref names (the table of contents), with an optional #fragment. */
    boolean openContentUrl(String href, String baseHref) {
        String fragment = null;
        int hash = href.indexOf('#');
        if (hash >= 0) {
            fragment = href.substring(hash + 1);
            href = href.substring(0, hash);
        }
        int slash = baseHref != null ? baseHref.lastIndexOf('/') : -1;
        String path = normalize((slash >= 0 ? baseHref.substring(0, slash + 1) : "") + href);
        int spine = mHrefs.indexOf(path);
        if (spine < 0) return false;
        int offset = 0;
        if (fragment != null) {
            String html = mHtml.get(spine);
            int at = html.indexOf("id=\"" + fragment + "\"");
            if (at >= 0) {
                String prefix = textOf(html.substring(0, html.lastIndexOf('<', at)));
                offset = prefix.isEmpty() ? 0 : prefix.length() + 1;
            }
        }
        openSpine(spine, pageAt(spine, offset));
        return true;
    }

    private static String normalize(String path) {
        List<String> parts = new ArrayList<String>();
        for (String p : path.split("/")) {
            if (p.equals("..")) {
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else if (!p.isEmpty() && !p.equals(".")) {
                parts.add(p);
            }
        }
        return android.text.TextUtils.join("/", parts);
    }

    boolean pageLeft() {
        if (mSpine < 0) return false;
        if (mPage > 0) {
            openSpine(mSpine, mPage - 1);
            return true;
        }
        if (mSpine > 0) {
            openSpine(mSpine - 1, pageCount(mSpine - 1) - 1);
            return true;
        }
        return false;
    }

    boolean pageRight() {
        if (mSpine < 0) return false;
        if (mPage < pageCount(mSpine) - 1) {
            openSpine(mSpine, mPage + 1);
            return true;
        }
        if (mSpine < mIdrefs.size() - 1) {
            openSpine(mSpine + 1, 0);
            return true;
        }
        return false;
    }

    /** The hits of keyword (any case) in the open spine item: offset, the text before and after the word that holds it. */
    List<Object[]> find(String keyword) {
        List<Object[]> hits = new ArrayList<Object[]>();
        if (mSpine < 0 || keyword == null || keyword.isEmpty()) return hits;
        String text = mTexts.get(mSpine);
        String lower = text.toLowerCase(Locale.ROOT);
        String key = keyword.toLowerCase(Locale.ROOT);
        for (int at = lower.indexOf(key); at >= 0; at = lower.indexOf(key, at + key.length())) {
            int start = at, end = at + key.length();
            while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) start--;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
            String before = text.substring(Math.max(0, start - 30), start);
            String after = text.substring(end, Math.min(text.length(), end + 30));
            hits.add(new Object[]{at, before, after});
        }
        return hits;
    }
}
