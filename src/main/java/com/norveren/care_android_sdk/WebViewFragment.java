package com.norveren.care_android_sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdkforcare.android.Container;
import org.readium.sdkforcare.android.ManifestItem;

/**
 * Implements OnEpubWebView so the custom WebView can report text selection through onTextSelected.
 */
public class WebViewFragment extends Fragment implements epubWebView.OnEpubWebView {
	private static final String TAG = "WebViewFragment";
	/**
	 * When true, debug logs are skipped throughout the class; error logs are still written.
	 */
	public static boolean quiet=true;

	// This is used to "proxy" local assets (JavaScript, CSS) instead of passing through "file://" URIs
	// The local EPUB server; Care_EPUB sets it from the port setting when it starts the server.
	private static String LOCAL_SERVER = "http://127.0.0.1:8080";
	/**
	 * Derived from LOCAL_SERVER at class load, so setLocalServer must rebuild it when the port
	 * changes.
	 */
	private static String ASSET_PREFIX = LOCAL_SERVER + "/readium-shared-js_forcare/";
	private static final String ASSET_PREFIX_FILE = "file:///android_asset/readium-shared-js_forcare/";

	/**
	 * APK asset path served when the page requests readium_MathJax.js.
	 */
	private static final String PAYLOAD_MATHJAX_ASSET = "reader-payloads_forcare/MathJax.js";
	/**
	 * The script walks the window's frames recursively, calls readium_set_epubReadingSystem on
	 * each iframe that defines it with the top window's navigator.epubReadingSystem, and builds a
	 * trace string of hrefs and markers; each frame is wrapped in try so a frame that throws is
	 * logged and skipped.
	 */
	private static final String INJECT_EPUB_RSO_SCRIPT_2 = "var epubRSInject =\n" +
			"function(win) {\n"+
			"var ret = '';\n"+
			"ret += win.location.href;\n"+
			"ret += ' ---- ';\n"+
			"if (win.frames)\n"+
			"{\n"+
			"for (var i = 0; i < win.frames.length; i++)\n"+
			"{\n"+
			"var iframe = win.frames[i];\n"+
			"ret += ' IFRAME ';\n"+
			"try {\n\n"+
			"if (iframe.readium_set_epubReadingSystem)\n"+
			"{\n"+
			"ret += ' EPBRS ';\n"+
			"iframe.readium_set_epubReadingSystem(window.navigator.epubReadingSystem);\n"+
			"}\n"+
			"ret += epubRSInject(iframe);\n"+
			"} catch(err) { console.log(err); }\n"+
			"}\n"+
			"}\n"+
			"return ret;\n"+
			"};\n"+
			"epubRSInject(window);"
	;

	private static final String PAYLOAD_ANNOTATIONS_CSS_ASSET = "reader-payloads_forcare/annotations.css";

	/**
	 * Not rebuilt by setLocalServer, because it does not depend on the server address.
	 */
	private static final String READER_SKELETON_FILE = ASSET_PREFIX_FILE + "reader.html";
	private static String READER_SKELETON = ASSET_PREFIX + "reader.html";

	static void setLocalServer(String localServer) {
		LOCAL_SERVER = localServer;
		ASSET_PREFIX = LOCAL_SERVER + "/readium-shared-js_forcare/";
		READER_SKELETON = ASSET_PREFIX + "reader.html";
	}

	// Timeout (in milliseconds) for asynchronous requests
	private int HTTP_REQUEST_TIMEOUT = 1000;

	/**
	 * onPageChanged, onWebViewTouch, onViewCreated and onWebviewSizeChanged reach the listener on
	 * the UI thread; onReaderInitialized and onAnnotationClicked are called directly from the
	 * JavaScript bridge thread.
	 */
	public interface OnWebViewFragmentChange {
		void onReaderInitialized();
		void onViewCreated(View v);
		boolean onWebViewTouch(View v, MotionEvent event);
		void onPageChanged(String idRef, int page, int nbPages);
		void onWebviewSizeChanged(int w, int h);
		void onTextSelection(String selection);
		void onAnnotationClicked(Annotation annotation);
	}

	/**
	 * Created in onCreateView; every later WebView call assumes it exists.
	 */
	private epubWebView mWebview;
	private Container mContainer;
	private org.readium.sdkforcare.android.Package mPackage;
	/**
	 * Parsed in onCreate and passed unchanged to openBook when the reader signals it is ready; it
	 * stays null if the JSON argument was invalid.
	 */
	private OpenPageRequest mOpenPageRequestData;
	/**
	 * Turns reader commands into JavaScript strings and hands them to mWebview.loadUrl through the
	 * loader set in onCreateView.
	 */
	private ReadiumJSApi mReadiumJSApi;
	/**
	 * Treated as immutable: every setter builds a new instance that copies the unchanged values.
	 */
	private ViewerSettings mViewerSettings;
	private OnWebViewFragmentChange mListener = null;
	private boolean mDisableExternalLinks = false;

	private Object mPositionSync = new Object(); // provide wakeup trigger for outstanding position request
	/**
	 * Filled by the bridge's getCurrentPosition(String); the waiting getCurrentPosition(String[])
	 * reads it once it is non-null.
	 */
	private JSONObject mPositionJson = null;

	private Object mAddAnnotationSync = new Object();
	/**
	 * Written by the bridge's getSelectedCFI and consumed once by addHighlightCurrent.
	 */
	private String mAddAnnotationCFI = null;

	private Object mInfoAnnotationSync = new Object();
	/**
	 * Written by the bridge's getHighlightInfo and consumed once by infoHighlight.
	 */
	private String mInfoAnnotation = null;

	private Object mSelectedSync = new Object();
	/**
	 * Written by the bridge's getSelectedText and read by getSelectedText().
	 */
	private String mSelectedText = null;

	/**
	 * Maps a spine idref to every search-result CFI added for it; it is created lazily and
	 * replaced on removeSearchResults.
	 */
	private HashMap<String, ArrayList<String>> mSearchHighlights;
	private int SEARCH_HIGHGLIGHTS_ID_MIN = 10000; // to avoir stomping on internal annotations IDs
	/**
	 * Next id to give a search highlight. The range from SEARCH_HIGHGLIGHTS_ID_MIN up to, but not
	 * including, this value is what gets removed before highlights are redrawn.
	 */
	private int mSearchHighlightsId = SEARCH_HIGHGLIGHTS_ID_MIN;

	/**
	 * Set when pagination changes; addSearchResults compares against it, so a page must have been
	 * shown before results are added.
	 */
	private String mCurrentIdref;

	private float touchDownX = 0;
	private float touchUpX = 0;
	/**
	 * Set by the long-click listener so that the matching ACTION_UP is not also treated as a
	 * swipe.
	 */
	private boolean longClick = false;
	/**
	 * This flag and the next are updated only from bridge callbacks.
	 */
	private boolean mIsMoAvailable;

	private boolean mIsMoPlaying;
	/**
	 * Gate checked by most public methods; it becomes true at the end of onCreateView.
	 */
	private boolean mViewCreated =false;

	//CFI Visibility
	private Object mVisibleCFIsSync = new Object();
	/**
	 * Filled by the bridge's getVisibleCFIs(String); it holds firstVisibleCfi and lastVisibleCfi
	 * objects.
	 */
	private JSONObject mVisibleCFIs = null;

	/**
	 * Resolves the container registered under the "container_id" argument and its default package.
	 * If either is missing, it logs and returns, leaving later fields null.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		long containerId = getArguments().getLong("container_id");
		mContainer = ContainerHolder.getInstance().get(containerId);
		if (mContainer == null) {
			Log.e(TAG, "onCreate: unknown container Id " + containerId);
			return;
		}
		mPackage = mContainer.getDefaultPackage();
		if (mPackage == null) {
			Log.e(TAG, "onCreate: no default package");
			return;
		}

		// Rooting the package at the local server makes the reader request publication resources
		// there, where shouldInterceptRequest and the server handle them.
		mPackage.setRootUrls(LOCAL_SERVER + "/", null);

		try {
			// If parsing fails, mOpenPageRequestData stays null and the book is later opened with
			// no initial page request.
			mOpenPageRequestData = OpenPageRequest.fromJSON(getArguments().getString("openPageRequestData"));
		} catch (JSONException e) {
			Log.e(TAG, "Constants.OPEN_PAGE_REQUEST_DATA must be a valid JSON object: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds the WebView, wires the clients and bridge, loads the reader skeleton, and installs
	 * the JS API, layout, touch and long-click listeners before reporting the view to the
	 * listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		super.onCreate(savedInstanceState);
		mWebview = new epubWebView(getActivity(), this);
		// enable debugging only in debug
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote WebView debugging is switched on only when the app's manifest marks it
			// debuggable, and only on KitKat or later.
			int flags = getActivity().getApplicationInfo().flags;
			if ((flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		// Runs before loadUrl so the WebView client and the "LauncherUI" bridge are in place when
		// the skeleton's scripts start calling back.
		initWebView();
		mWebview.loadUrl(READER_SKELETON);
		// Defaults: automatic spread and scroll, font size 100, column gap 20.
		mViewerSettings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.AUTO, ViewerSettings.ScrollMode.AUTO, 100, 20);
		mReadiumJSApi = new ReadiumJSApi(new ReadiumJSApi.JSLoader() {
			@Override
			public void loadJS(String js) {
				mWebview.loadUrl(js);
			}
		});
		mWebview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (mListener != null) {
					mListener.onWebviewSizeChanged(mWebview.getWidth(), mWebview.getHeight());
				}
			}
		});
		// A horizontal move of more than 50 px between down and up turns the page and consumes the
		// event. For example, down at x=300 and up at x=200 gives 100 > 50 with up < down, so
		// openPageRight is called. Shorter moves and other actions go to the listener, or return
		// false when there is none.
		mWebview.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch(action){
				case android.view.MotionEvent.ACTION_DOWN:{
					touchDownX = event.getX();
					break;
				}
				case android.view.MotionEvent.ACTION_UP:{
					// The ACTION_UP that ends a long press clears the flag and is not measured, so
					// selecting text does not turn the page.
					if(longClick == true){
						longClick = false;
						break;
					}
					touchUpX = event.getX();
					if(Math.abs(touchUpX-touchDownX) > 50){
						if(touchUpX>touchDownX) {
							Log.d(TAG, "Swipe from left to right");
							mReadiumJSApi.openPageLeft();
							return true;
						} else {
							Log.d(TAG, "Swipe from right to left");
							mReadiumJSApi.openPageRight();
							return true;
						}
					}
					break;
				}
				}
				if (mListener != null) {
					return mListener.onWebViewTouch(v, event);
				}
				return false;
			}
		});
		mWebview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				//Needed to make sure that long click doesn't activate swipes
				longClick = true;
				// Returning false leaves the long press to the WebView, so its own text selection
				// still runs.
				return false;
			}
		});
		// Set only after the JS API and settings exist, because the public setters dereference
		// them once this flag is true.
		mViewCreated =true;
		if (mListener != null) {
			mListener.onViewCreated(mWebview);
		}
		return mWebview;
	}

	public void setOnWebViewFragmentChange(OnWebViewFragmentChange l) {
		if(!quiet)Log.d(TAG, "setOnWebViewFragmentChange");
		mListener = l;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWebview.loadUrl(READER_SKELETON_FILE);
		mWebview.removeAllViews();
		mWebview.clearCache(true);
		mWebview.clearHistory();
		mWebview.destroy();
	}

	/**
	 * WebView.onPause exists from Honeycomb on, so older versions skip it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebview.onPause();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebview.onResume();
		}
	}

	/**
	 * When true, shouldOverrideUrlLoading swallows any link that is not on the local server
	 * instead of opening it externally.
	 */
	public void disableExternalLinks(boolean disable) {
		mDisableExternalLinks = disable;
	}

	/**
	 * Rebuilds the settings with the new font size, keeps spread, scroll and gap, and pushes the
	 * whole set to the page.
	 */
	public void setFontSize(int nSize) {
		if(!mViewCreated)return;
		if(!quiet)Log.d(TAG, "setFontSize size="+nSize);
		mViewerSettings = new ViewerSettings(mViewerSettings.getSyntheticSpreadMode(),
				mViewerSettings.getScrollMode(), nSize, mViewerSettings.getColumnGap());
		mReadiumJSApi.updateSettings(mViewerSettings);
	}

	public int getFontSize()
	{
		if(!mViewCreated)return -1;
		return mViewerSettings.getFontSize();
	}

	public void setColumnGap(int nGap) {
		if(!mViewCreated)return;
		mViewerSettings = new ViewerSettings(mViewerSettings.getSyntheticSpreadMode(),
				mViewerSettings.getScrollMode(), mViewerSettings.getFontSize(), nGap);
		mReadiumJSApi.updateSettings(mViewerSettings);
	}

	public int getColumnGap() {
		if(!mViewCreated)return -1;
		return mViewerSettings.getColumnGap();
	}

	/**
	 * 1 maps to SINGLE and 2 to DOUBLE. Any other value keeps the current settings, but they are
	 * still resent to the page.
	 */
	public void setColumns(int nbCols) {
		if(!mViewCreated)return;
		if(!quiet)Log.d(TAG, "setColumns nb=" + nbCols);
		switch (nbCols) {
			case 1:
				mViewerSettings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.SINGLE,
						mViewerSettings.getScrollMode(), mViewerSettings.getFontSize(),
						mViewerSettings.getColumnGap());
				break;
			case 2:
				mViewerSettings = new ViewerSettings(ViewerSettings.SyntheticSpreadMode.DOUBLE,
						mViewerSettings.getScrollMode(), mViewerSettings.getFontSize(),
						mViewerSettings.getColumnGap());
		}
		mReadiumJSApi.updateSettings(mViewerSettings);
	}

	//Returns -1 if the view is not created or the spread mode is neither single nor double
	public int getColumns() {
		if(!mViewCreated)return -1;
		switch (mViewerSettings.getSyntheticSpreadMode()){
		case SINGLE: return 1;
		case DOUBLE: return 2;
		default: return -1;
		}
	}

	public void setBackgroundColor(int color) {
		if(!mViewCreated)return;
		mWebview.setBackgroundColor(color);
	}

	/**
	 * Gated on the JS API rather than mViewCreated; before onCreateView it does nothing.
	 */
	public void setColors(String foreground, String background) {
		if (mReadiumJSApi != null) {
			mReadiumJSApi.setColors(foreground, background);
		}
	}

	/**
	 * Writes idref into oPosition[0] and contentCFI into oPosition[1], so the array needs at least
	 * two slots. It blocks the calling thread until the bridge answers or the wait runs out.
	 */
	public boolean getCurrentPosition(String[] oPosition) {
		// reset Json
		if(!quiet)Log.d(TAG, "getCurrentPosition() called");
		if(!mViewCreated)return false;
		// Cleared before the request so that a reply left over from an earlier call is not
		// mistaken for this one.
		mPositionJson = null;
		mReadiumJSApi.getCurrentPosition();
		if(!quiet)Log.d(TAG, "getCurrentPosition() terminated");
		int counter = 0;
		synchronized(mPositionSync) {
			while (mPositionJson == null) {
				try {
					// HTTP_REQUEST_TIMEOUT / 100 is 10, so the loop gives up after 11 waits of 100
					// ms each, about 1.1 s. A notify from the bridge ends a wait early so the loop
					// can recheck the field.
					if (counter > HTTP_REQUEST_TIMEOUT / 100) {
						Log.e(TAG, "getCurrentPosition(): timed out waiting for result");
						return false;
					}
					mPositionSync.wait(100);
					counter++;
				}
				catch (InterruptedException e) {
					Log.e(TAG, "getCurrentPosition(): InterruptedException " + e);
					return false;
				}
			}
		}
		try {
			if(!quiet)Log.d(TAG, "getCurrentPosition(): idref=" + mPositionJson.get("idref"));
			if(!quiet)Log.d(TAG, "getCurrentPosition(): contentCFI=" + mPositionJson.get("contentCFI"));
			// A reply that lacks either key throws JSONException, and the method returns false.
			oPosition[0] = mPositionJson.getString("idref");
			oPosition[1] = mPositionJson.getString("contentCFI");
			return true;
		} catch (JSONException e) {
			Log.e(TAG, "getCurrentPosition(): JSONException " + e);
			return false;
		}
	}

	//[0]:first_id,[1]:first_cfi,[2]:last_id,[3]:last_cfi
	public boolean getVisibleCFIs(String[] oCFIs) {
		// reset Json
		if(!quiet)Log.d(TAG, "getVisibleCFIs() called");
		if(!mViewCreated)return false;
		mVisibleCFIs = null;
		mReadiumJSApi.getVisibleCFIs();
		if(!quiet)Log.d(TAG, "getVisibileCFIs() terminated");
		int counter = 0;
		synchronized(mVisibleCFIsSync) {
			while (mVisibleCFIs == null) {
				try {
					if (counter > HTTP_REQUEST_TIMEOUT / 100) {
						Log.e(TAG, "getVisibleCFIs(): timed out waiting for result");
						return false;
					}
					mVisibleCFIsSync.wait(100);
					counter++;
				} catch (InterruptedException e) {
					Log.e(TAG, "getVisibleCFIs(): InterruptedException " + e);
					return false;
				}
			}
		}
		try {
			JSONObject first = mVisibleCFIs.getJSONObject("firstVisibleCfi");
			JSONObject last = mVisibleCFIs.getJSONObject("lastVisibleCfi");
			oCFIs[0]=first.getString("idref");
			oCFIs[1]=first.getString("contentCFI");
			oCFIs[2]=last.getString("idref");
			oCFIs[3]=last.getString("contentCFI");
			return true;
		} catch (JSONException e) {
			Log.e(TAG, "getCurrentPosition(): JSONException " + e);
			return false;
		}
	}

	public void openPosition(String idRef, String contentCFI) {
		if(!mViewCreated)return;
		mReadiumJSApi.openSpineItemElementCfi(idRef, contentCFI);
	}

	public void openPositionURL(String idRef, String contentHref){
		if(!mViewCreated)return;
		mReadiumJSApi.openContentUrl(idRef, contentHref);
	}

	/**
	 * Bookmarks are stored under the container's name, so every fragment opened on the same
	 * container shares them.
	 */
	public void addBookmark(String idRef, String contentCFI, String label) {
		if(!mViewCreated)return;
		BookmarkDatabase.getInstance().addBookmark(mContainer.getName(), idRef, contentCFI, label);
	}

	// Returns a -EMPTY- list of bookmarks if mViewCreated is false
	public List<Bookmark> getBookmarks() {
		if(!mViewCreated)return new ArrayList<Bookmark>();
		return BookmarkDatabase.getInstance().getBookmarks(mContainer.getName());
	}

	public boolean removeBookmark(String idRef, String contentCFI) {
		if(!mViewCreated)return false;
		return BookmarkDatabase.getInstance().removeBookmark(mContainer.getName(), idRef, contentCFI);
	}

	/**
	 * Takes the next id from the database, highlights the current selection under that id and
	 * waits for its position (idref, contentCFI), then waits for that highlight's info
	 * (selectedText), and only then stores and returns the annotation. A timeout or a JSON error
	 * at any step returns null and stores nothing.
	 */
	public Annotation addAnnotation(String annotation) {
		if (!mViewCreated)
			return null;

		int id = AnnotationDatabase.getInstance().getNextID(mContainer.getName());
		// Returns null on a timeout; the empty-string case cannot happen here because mViewCreated
		// was already checked.
		String position = addHighlightCurrent(id);
		if (position == null) {
			Log.e(TAG, "addAnnotation(): unable to get highlighted position");
			return null;
		}

		String info = infoHighlight(id);
		if (info == null) {
			Log.e(TAG, "addAnnotation(): unable to get highlighted info");
			return null;
		}

		try {
			JSONObject positionJson = new JSONObject(position);
			JSONObject infoJson = new JSONObject(info);

			AnnotationDatabase.getInstance().addAnnotation(mContainer.getName(), id, annotation,
					positionJson.getString("idref"), positionJson.getString("contentCFI"),
					infoJson.getString("selectedText"));
			// Carries the same id, note, position and text that were just stored.
			return new Annotation(id, annotation, positionJson.getString("idref"),
					positionJson.getString("contentCFI"), infoJson.getString("selectedText"));

		} catch (JSONException e) {
			Log.e(TAG, "addAnnotation(): JSON Exception : " + e);
		}
		return null;
	}

	// Returns a -EMPTY- list of annotations if mViewCreated is false
	public List<Annotation> getAnnotations() {
		if(!mViewCreated)return new ArrayList<Annotation>();
		return AnnotationDatabase.getInstance().getAnnotations(mContainer.getName());
	}

	/**
	 * The page highlight is removed on the UI thread, while the database removal runs on the
	 * caller's thread. Search highlights also go through here with ids of 10000 and up.
	 */
	public boolean removeAnnotation(final int id) {
		if(!mViewCreated)return false;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mReadiumJSApi.removeHighlight(id);
			}
		});
		return AnnotationDatabase.getInstance().removeAnnotation(mContainer.getName(), id);
	}

	// Highlights the current selection and waits for its position from the JavaScript side
	private String addHighlightCurrent(int id) {
		// Returns "" before the view exists, null on a timeout or interrupt, and otherwise the
		// JSON string delivered by getSelectedCFI.
		if(!mViewCreated)return "";
		if(!quiet)Log.d(TAG, "addHighlightCurrent() called, id=" + id);
		mAddAnnotationCFI = null;
		mReadiumJSApi.highlightCurrent(id);
		if(!quiet)Log.d(TAG, "addHighlightCurrent() returned");
		int counter = 0;
		synchronized(mAddAnnotationSync) {
			// mAddAnnotationCFI is cleared before the request and again after a reply is read
			// (below).
			while (mAddAnnotationCFI == null) {
				try {
					if (counter > HTTP_REQUEST_TIMEOUT / 100) {
						Log.e(TAG, "addHighlightCurrent(): timed out waiting for result");
						return null;
					}
					if(!quiet)Log.d(TAG, "addHighlightCurrent() waiting for result, TID=" + android.os.Process.myTid());
					// Waiting on the same lock that getSelectedCFI notifies ends the wait early
					// once the reply arrives.
					mAddAnnotationSync.wait(100);
					counter++;
				}
				catch (InterruptedException e) {
					Log.e(TAG, "addHighlightCurrent(): InterruptedException " + e);
					return null;
				}
			}
			if(!quiet)Log.d(TAG, "addHighlightCurrent() got result: " + mAddAnnotationCFI);
			String data = mAddAnnotationCFI;
			mAddAnnotationCFI = null;
			return data;
		}
	}

	/**
	 * Draws a stored annotation at a known CFI, unlike highlightCurrent, which uses the live
	 * selection.
	 */
	private void addHighlight(int id, String idRef, String contentCFI) {
		if(!mViewCreated)return;
		if(!quiet)Log.d(TAG, "addHighlight() called with id=" + id + " idref=" + idRef + " cfi=" + contentCFI);
		mReadiumJSApi.highlightCFI(id, idRef, contentCFI);
	}

	/**
	 * Uses the same wait pattern as addHighlightCurrent, but an interrupt is only logged and the
	 * loop keeps waiting until the counter limit.
	 */
	private String infoHighlight(int id) {
		if(!quiet)Log.d(TAG, "infoHighlight() called with id=" + id);
		if(!mViewCreated)return "";
		mInfoAnnotation = null;
		mReadiumJSApi.highlightInfo(id);
		int counter = 0;
		synchronized(mInfoAnnotationSync) {
			while (mInfoAnnotation == null) {
				try {
					if (counter > HTTP_REQUEST_TIMEOUT / 100) {
						Log.e(TAG, "infoHighlight(): timed out waiting for result");
						return null;
					}
					if(!quiet)Log.d(TAG, "infoHighlight() waiting for result, TID=" + android.os.Process.myTid());
					mInfoAnnotationSync.wait(100);
					counter++;
				}
				catch (InterruptedException e) {
					Log.e(TAG, "infoHighlight(): InterruptedException " + e);
				}
			}
		}
		if(!quiet)Log.d(TAG, "infoHighlight() got result: " + mInfoAnnotation);
		String data = mInfoAnnotation;
		// Cleared after reading so that the next call starts from null.
		mInfoAnnotation = null;
		return data;
	}

	// Called when user navigates to a new spine item, and re-draws annotations
	private void loadAnnotations(String idRef) {
		if(!quiet)Log.d(TAG, "loadAnnotations() called for spine " + idRef);
		if(!mViewCreated)return;
		// Every stored highlight is removed first, and only those whose idref matches are redrawn.
		// For example, with annotations on "ch1" and "ch2", moving to "ch2" removes both and
		// redraws only the "ch2" one.
		List<Annotation> annotations = AnnotationDatabase.getInstance().getAnnotations(mContainer.getName());
		if (annotations != null) {
			for (Annotation annotation : annotations) {
				int id = annotation.getID();
				String annotationIdref = annotation.getIdref();
				String contentCfi = annotation.getContentCfi();
				if(!quiet)Log.d(TAG, "loadAnnotations(): got annotation for idref " + annotationIdref);
				mReadiumJSApi.removeHighlight(id);
				if (annotationIdref.equals(idRef)) {
					if(!quiet)Log.d(TAG, "loadAnnotations(): Add highlight (annotation) for idref=" + annotationIdref + " cfi=" + contentCfi );
					addHighlight(id, annotationIdref, contentCfi);
				}
			}
		}
	}

	/**
	 * Appends to any list already stored for idRef, keeping duplicates, and redraws at once only
	 * when idRef is the spine item on screen. Results for other spine items are drawn when
	 * pagination reaches them.
	 */
	public void addSearchResults(String idRef, List<String> cfiList) {
		if(!quiet)Log.d(TAG, "addSearchResults: will add " + cfiList.size() + " search results highlights for idref " + idRef);

		if (mSearchHighlights == null) {
			mSearchHighlights = new HashMap<>();
		}

		ArrayList<String> cfiPairs = mSearchHighlights.get(idRef);
		if (cfiPairs == null)
		{
			cfiPairs = new ArrayList<>();
		}

		for (String s : cfiList) {
			cfiPairs.add(s);
		}

		mSearchHighlights.put(idRef, cfiPairs);

		if (mCurrentIdref.equals(idRef)) {
			loadSearchHighlights(idRef);
		}
	}

	/**
	 * Removes drawn search highlights by id range. mSearchHighlightsId is not reset here, so a
	 * later loadSearchHighlights removes the same range again.
	 */
	public void removeSearchResults() {
		mSearchHighlights = new HashMap<>();

		for (int i = SEARCH_HIGHGLIGHTS_ID_MIN; i < mSearchHighlightsId; i++) {
			removeAnnotation(i);
		}
	}

	/**
	 * First removes the previous search highlights by id range; each removal is posted to the UI
	 * thread. Then, on the UI thread, it restarts ids at 10000 and adds one highlight per CFI. For
	 * example, three results get ids 10000, 10001 and 10002, leaving the counter at 10003 for the
	 * next removal.
	 */
	public void loadSearchHighlights(final String idRef) {
		for (int i = SEARCH_HIGHGLIGHTS_ID_MIN; i < mSearchHighlightsId; i++) {
			removeAnnotation(i);
		}

		if (mSearchHighlights == null) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSearchHighlightsId = SEARCH_HIGHGLIGHTS_ID_MIN;

				ArrayList<String> cfiPairs = mSearchHighlights.get(idRef);
				if (cfiPairs != null) {
					if(!quiet)Log.d(TAG, "loadSearchHighlights: will show " + cfiPairs.size() + " search result highlights for idref " + idRef);
					for (String cfiPair : cfiPairs) {
						mReadiumJSApi.addSearchHighlight(idRef, cfiPair, mSearchHighlightsId++);
					}
				}
			}
		});
	}

	public void openPageLeft() {
		if(!mViewCreated)return;
		mReadiumJSApi.openPageLeft();
	}

	public void openPageRight()
	{
		if(!mViewCreated)return;
		mReadiumJSApi.openPageRight();
	}

	/**
	 * Returns null before the view exists, on a timeout or on an interrupt. Otherwise it returns
	 * the page's string, which may be empty.
	 */
	public String getSelectedText() {
		if(!quiet)Log.d(TAG, "getSelectedText() called");
		if(!mViewCreated)return null;
		mSelectedText = null;
		mReadiumJSApi.getSelectedText();
		if(!quiet)Log.d(TAG, "getSelectedText() terminated");
		int counter = 0;
		synchronized(mSelectedSync) {
			while (mSelectedText == null) {
				try {
					if (counter > HTTP_REQUEST_TIMEOUT / 100) {
						Log.e(TAG, "getSelectedText(): timed out waiting for result");
						return null;
					}
					mSelectedSync.wait(100);
					counter++;
				}
				catch (InterruptedException e) {
					Log.e(TAG, "getSelectedText(): InterruptedException " + e);
					return null;
				}
			}
		}
		if(!quiet)Log.d(TAG, "getSelectedText(): " + mSelectedText);
		return mSelectedText;
	}

	/**
	 * Same teardown as onDestroy; the WebView is unusable afterwards.
	 */
	public void close() {
		mWebview.loadUrl(READER_SKELETON_FILE);
		mWebview.removeAllViews();
		mWebview.clearCache(true);
		mWebview.clearHistory();
		mWebview.destroy();
	}

	@Override
	public void onTextSelected() {
		if (!quiet) Log.d(TAG, "onTextSelected");
		String text = getSelectedText();
		if (text != null && text.length() > 0) {
			if (!quiet) Log.d(TAG, "onTextSelected: text=" + text);
			if (mListener != null) {
				mListener.onTextSelection(text);
			}
		}
	}

	/**
	 * Methods the page calls through the "LauncherUI" object. WebView runs them on a background
	 * thread, not the UI thread, so the ones that touch views or the JS API post work through
	 * runOnUiThread.
	 */
	public class EpubInterface {
		@JavascriptInterface
		public void onPaginationChanged(String data) {
			if(!quiet)Log.d(TAG, "onPaginationChanged: " + data);

			try {
				PaginationInfo pageInfo = PaginationInfo.fromJson(data);
				List<Page> openPages = pageInfo.getOpenPages();
				if (!openPages.isEmpty()) {
					final Page page = openPages.get(0);

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Zoom controls are enabled only for fixed-layout spine items, with
							// the on-screen zoom buttons always hidden.
							boolean isFixedLayout = mPackage.getSpineItem(page.getIdref()).isFixedLayout(mPackage);
							mWebview.getSettings().setBuiltInZoomControls(isFixedLayout);
							mWebview.getSettings().setDisplayZoomControls(false);
							String idRef = page.getIdref();
							Log.d(TAG, "onPaginationChanged(): idref=" + idRef);
							mCurrentIdref = idRef;
							// Annotations are redrawn before search highlights; the listener is
							// told last, with the page index and count within the spine item.
							loadAnnotations(idRef);
							loadSearchHighlights(idRef);
							if(mListener != null) {
								mListener.onPageChanged(idRef, page.getSpineItemPageIndex(), page.getSpineItemPageCount());
							}
						}
					});
				}
			}
			catch (JSONException e) {
				Log.e(TAG, "" + e.getMessage(), e);
			}
		}

		@JavascriptInterface
		public void onSettingsApplied() {
			if(!quiet)Log.d(TAG, "onSettingsApplied");
		}

		@JavascriptInterface
		public void onReaderInitialized() {
			// openBook is posted to the UI thread, but the listener is called right away on this
			// thread, so it may run before the book is opened.
			if(!quiet)Log.d(TAG, "onReaderInitialized");
			if(!quiet)Log.d(TAG, "openPageRequestData: " + String.valueOf(mOpenPageRequestData));
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mReadiumJSApi.openBook(mPackage, mViewerSettings, mOpenPageRequestData);
				}
			});

			if (mListener != null) {
				mListener.onReaderInitialized();
			}
		}

		@JavascriptInterface
		public void onContentLoaded() {
			if(!quiet)Log.d(TAG, "onContentLoaded");
		}

		@JavascriptInterface
		public void onPageLoaded() {
			if(!quiet)Log.d(TAG, "onPageLoaded");
		}

		@JavascriptInterface
		public void onIsMediaOverlayAvailable(String data) {
			if(!quiet)Log.d(TAG, "onIsMediaOverlayAvailable:" + data);
			// Anything other than the exact string "true" counts as not available.
			mIsMoAvailable = data.equals("true");
		}

		@JavascriptInterface
		public void onMediaOverlayStatusChanged(String data) {
			if(!quiet)Log.d(TAG, "onMediaOverlayStatusChanged:" + data);
			// Uses a plain substring test on the JSON text; a payload without an "isPlaying" key
			// leaves the flag unchanged.
			if(data.indexOf("isPlaying")>-1) {
				mIsMoPlaying = data.indexOf("\"isPlaying\":true") > -1;
			}
		}
		
		@JavascriptInterface
		public void getCurrentPosition(String data) {
			try {
				mPositionJson = new JSONObject(data);
				if(!quiet)Log.d(TAG, "getCurrentPosition(): idref=" + mPositionJson.get("idref"));
				if(!quiet)Log.d(TAG, "getCurrentPosition(): contentCFI=" + mPositionJson.get("contentCFI"));
			}
			catch (JSONException e) {
				Log.e(TAG, "getCurrentPosition(): JSON Exception - " + e);
			}
			synchronized(mPositionSync) {
				mPositionSync.notifyAll();
			}
		}

		@JavascriptInterface
		public void getVisibleCFIs(String data) {
			// Same behavior on a parse failure: the waiter is woken but finds null and times out.
			try {
				mVisibleCFIs = new JSONObject(data);
			} catch (JSONException e) {
				Log.e(TAG, "getVisibleCFIs(): JSON Exception - " + e);
			}
			synchronized(mVisibleCFIsSync) {
				mVisibleCFIsSync.notifyAll();
			}
		}

		@JavascriptInterface
		public void getSelectedText(String data) {
			if(!quiet)Log.d(TAG, "getSelectedText: " + data);
			// The field is set before the lock is taken, and the waiter sees it on its next check
			// after waking.
			mSelectedText = data;
			synchronized(mSelectedSync) {
				mSelectedSync.notifyAll();
			}
		}

		@JavascriptInterface
		public void getSelectedCFI(String data) {
			if(!quiet)Log.d(TAG, "getSelectedCFI(): CFI=" + data + " TID=" + android.os.Process.myTid());
			mAddAnnotationCFI = data;
			synchronized(mAddAnnotationSync) {
				mAddAnnotationSync.notifyAll();
			}
		}

		@JavascriptInterface
		public void getHighlightInfo(String data) {
			if(!quiet)Log.d(TAG, "getHighlightinfo(): HInfo=" + data);
			mInfoAnnotation = data;
			synchronized(mInfoAnnotationSync) {
				mInfoAnnotationSync.notifyAll();
			}
		}

		@JavascriptInterface
		public void highlightClick(String data) {
			if(!quiet)Log.d(TAG, "highlightClick(): id=" + data);
			if (mListener != null) {
				// The page sends the highlight id as a decimal string, and only ids found in the
				// annotation database reach the listener. Search highlights with ids of 10000 and
				// up normally have no stored record.
				Annotation annotation = AnnotationDatabase.getInstance().getAnnotation(mContainer.getName(), Integer.parseInt(data));
				if(annotation!=null) {
					mListener.onAnnotationClicked(annotation);
				}
			}
		}

		@JavascriptInterface
		public void reloadAnnotations(final String idRef) {
			if(!quiet)Log.d(TAG, "reloadAnnotations(): idref="+idRef);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {loadAnnotations(idRef);}
			});
		}

	}

	
	/**
	 * When the page enters full-screen video and the custom view is a FrameLayout whose focused
	 * child is a VideoView, the video is started with this client listening for completion and
	 * errors.
	 */
	public class EpubWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		@Override
		public void onShowCustomView (View view, CustomViewCallback callback) {
			if(!quiet)Log.d(TAG, "here in on ShowCustomView: " + view);
			super.onShowCustomView(view, callback);
			if (view instanceof FrameLayout){
				FrameLayout frame = (FrameLayout) view;
				if(!quiet)Log.d(TAG, "frame.getFocusedChild(): " + frame.getFocusedChild());
				if (frame.getFocusedChild() instanceof VideoView){
					VideoView video = (VideoView) frame.getFocusedChild();
					video.setOnCompletionListener(this);
					video.setOnErrorListener(this);
					video.start();
				}
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if(!quiet)Log.d(TAG, "Video completed");
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "MediaPlayer onError: " + what + ", " + extra);
			return false;
		}
	}
	
	public final class EpubWebViewClient extends WebViewClient {

		/**
		 * Prefix test that treats http and https URLs alike as network requests.
		 */
		private static final String HTTP = "http";
		private static final String UTF_8 = "utf-8";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if(!quiet)Log.d(TAG, "onPageStarted: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(!quiet)Log.d(TAG, "onPageFinished: " + url);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			if(!quiet)Log.d(TAG, "onLoadResource: " + url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(!quiet)Log.d(TAG, "shouldOverrideUrlLoading: " + url);
			if (url != null && url != "undefined")
			{
				// Local server URLs are loaded by the WebView itself
				if (url.startsWith(LOCAL_SERVER)) {
					return false;
				}

				if (mDisableExternalLinks) {
					return true;
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "shouldOverrideUrlLoading: no activity for " + url);
				}
				return true;
			}

			return false;
		}

		/**
		 * Runs on the UI thread. From KitKat on it uses evaluateJavascript and only logs the
		 * result; older versions wrap the code in a function and load it as a javascript: URL.
		 */
		private void evaluateJavascript(final String js) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!quiet)Log.d(TAG, "WebView evaluateJavascript: " + js);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						if(!quiet)Log.d(TAG, "WebView evaluateJavascript KitKat+ API");
						mWebview.evaluateJavascript(js, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
								if(!quiet)Log.d(TAG, "WebView evaluateJavascript RETURN: " + s);
							}
						});
					} else {
						if(!quiet)Log.d(TAG, "WebView loadUrl() API");
						String script = "javascript:var exec = function(){" + "\n" + js + "\n" + "}; exec();";
						mWebview.loadUrl(script);
					}
				}
			});
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			if(!quiet)Log.d(TAG, "-------- shouldInterceptRequest: " + url);

			if (url != null && url != "undefined")
			{

				// Normal WWW resource (e.g. images referenced from XHTML, or XHR ajax calls)
				if (url.startsWith(HTTP) && !url.startsWith(LOCAL_SERVER)) {
					if(!quiet)Log.d(TAG, "HTTP (NOT LOCAL): " + url);
					return super.shouldInterceptRequest(view, url);
				}

				// Query string and fragment are dropped so that the path can be matched against
				// asset names and manifest hrefs.
				final String relPath = cleanResourceUrl(url, false);
				if(!quiet)Log.d(TAG, url + " => " + relPath);

				final int lastDot = relPath.lastIndexOf('.');
				// MIME type from the lowercased extension. For example, "text/ch1.XHTML" looks up
				// "xhtml", and a path with no dot or an unknown extension falls back to
				// application/octet-stream.
				String tmime = lastDot < 0 ? null : EpubServer.MIME_TYPES.get(relPath.substring(lastDot + 1).toLowerCase());
				if (tmime == null) {
					tmime = "application/octet-stream";
				}

				// Reader skeleton assets (i.e. javascript and css packaged with this app)
				if (url.startsWith(ASSET_PREFIX)) {
					if(!quiet)Log.d(TAG, "READER ASSET ...");

					// XHTML assets are served as text/html.
					if (tmime.equals("application/xhtml+xml")) {
						tmime = "text/html";
					}

					InputStream in = null;
					try {
						in = getActivity().getAssets().open(relPath);
					} catch (IOException e) {
						Log.e(TAG, "asset fail: " + relPath);
						// A missing asset yields an empty body rather than a network error.
						return new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));
					}

					return new WebResourceResponse(tmime, UTF_8, in);
				}

				// Self-injected script which assigns `window.navigator.epubReadingSystem`
				else if (relPath.matches("\\/?\\d*\\/readium_epubReadingSystem_inject.js"))
				{
					// The regex accepts an optional leading slash and an optional numeric
					// directory, for example "12/readium_epubReadingSystem_inject.js". The real
					// work is done by running the frame-walking script in the page, while the
					// request itself gets a no-op script.
					if(!quiet)Log.d(TAG, "navigator.epubReadingSystem inject ...");

					evaluateJavascript(INJECT_EPUB_RSO_SCRIPT_2);

					return new WebResourceResponse("text/javascript", UTF_8, new ByteArrayInputStream("(function(){})()".getBytes()));
				}

				// Mathjax JS payload for enabling MathML in WebView
				else if (relPath.matches("\\/?readium_MathJax.js"))
				{
					if(!quiet)Log.d(TAG, "MathJax.js inject ...");

					InputStream mathJaxStream = null;
					try {
						mathJaxStream = getActivity().getAssets().open(PAYLOAD_MATHJAX_ASSET);
					} catch (IOException e) {
						Log.e(TAG, "MathJax.js asset fail!");
						return new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));
					}

					return new WebResourceResponse("text/javascript", UTF_8, mathJaxStream);
				}

				else if (relPath.matches("\\/?readium_Annotations.css"))
				{
					if(!quiet)Log.d(TAG, "annotations.css inject ...");

					InputStream annotationsCssStream = null;
					try {
						annotationsCssStream = getActivity().getAssets().open(PAYLOAD_ANNOTATIONS_CSS_ASSET);
					} catch (IOException e) {
						Log.e(TAG, "annotations.css asset fail!");
						return new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));
					}

					return new WebResourceResponse("text/css", UTF_8, annotationsCssStream);
				}

				// For anything else, we're dealing with the original publication's unzipped resources
				// from the EPUB container.

				final ManifestItem mi = mPackage.getManifestItem(relPath);

				// The manifest's declared media type wins unless it is missing or empty; the check
				// below can also replace it with the extension-based type.
				String mimetype = mi != null ? mi.getMediaType() : null;

				if (tmime == "application/xhtml+xml" || tmime == "application/xml" || mimetype == null || mimetype.length() <= 0) {
					mimetype = tmime;
				}

				if (url.startsWith("file:"))
				{
					if (mi == null) {
						Log.e(TAG, "NO MANIFEST ITEM ... " + url);
						return super.shouldInterceptRequest(view, url);
					}

					// Publication resources requested through "file://" are fetched from the local HTTP server
					final String localhostUrl = LOCAL_SERVER + "/" + cleanResourceUrl(url, true);
					// The proxy URL keeps the query string, because cleanResourceUrl is called
					// with true.
					Log.e(TAG, "FILE to HTTP REDIRECT: " + localhostUrl);

					InputStream in;
					try {
						URL myLocalHostEndPoint = new URL(localhostUrl);
						// The cast holds because LOCAL_SERVER is an http URL.
						URLConnection myConn = myLocalHostEndPoint.openConnection();

						((HttpURLConnection)myConn).setUseCaches(false);

						if(mimetype.equals("application/xhtml+xml") || mimetype.equals("text/html")){
							((HttpURLConnection)myConn).setRequestProperty("Accept-Ranges", "none");
						}

						in = myConn.getInputStream();
						// The encoding is left null so the WebView can infer it from the content.
						return new WebResourceResponse(mimetype, null, in);
					} catch (Exception e) {
						// Any failure is logged and falls through to the default WebView fetch
						// below.
						Log.e(TAG, "FAIL: " + localhostUrl + " -- " + e.getMessage(), e);
					}
				}

				// Otherwise the request is left to the WebView
				if(!quiet)Log.d(TAG, "RESOURCE FETCH ... " + url);

				return super.shouldInterceptRequest(view, url);

			}

			Log.e(TAG, "NULL URL RESPONSE: " + url);

			// A null URL gets an empty response.
			return new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));
		}

	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWebView() {
		
		// JavaScript is required for the reader page and the bridge.
		mWebview.getSettings().setJavaScriptEnabled(true);
		// Autoplay
		mWebview.getSettings().setMediaPlaybackRequiresUserGesture(false); 
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// File pages cannot read other files or cross origins; publication content is reached
			// through the local server instead.
			mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
			mWebview.getSettings().setAllowFileAccessFromFileURLs(false);
		}

		mWebview.setWebViewClient(new EpubWebViewClient());
		mWebview.setWebChromeClient(new EpubWebChromeClient());
		// The page's scripts reach EpubInterface under the global name "LauncherUI".
		mWebview.addJavascriptInterface(new EpubInterface(), "LauncherUI");
	}

	private String cleanResourceUrl(String url, boolean includeQueryString) {
		String tmp = url.startsWith(LOCAL_SERVER) ?
				url.replaceFirst(LOCAL_SERVER, "")
						: (url.startsWith(ASSET_PREFIX) ?
							url.replaceFirst(ASSET_PREFIX, "")
								: url.replaceFirst("file://", ""));

		String basePath = mPackage.getBasePath();
		if(basePath.charAt(0) != '/') basePath = '/' + basePath;
		if(tmp.charAt(0) != '/') tmp = '/' + tmp;

		if (tmp.startsWith(basePath)) {
			tmp = tmp.replaceFirst(basePath, "");
		}

		if (tmp.charAt(0) == '/') {
			tmp = tmp.substring(1);
		}

		if (!includeQueryString) {
			// The query is cut first and then the fragment, so "a.html?q#f" and "a.html#f" both
			// end as "a.html".
			final int qmrk = tmp.indexOf('?');
			if (qmrk >= 0) {
				tmp = tmp.substring(0, qmrk);
			}

			final int hsh = tmp.indexOf('#');
			if (hsh >= 0) {
				tmp = tmp.substring(0, hsh);
			}	
		}
		
		return tmp;
	}
}
