/*
 * Builds the library app's start screen and fills it from several web-service calls. On each
 * resume it first shows the logged-in or logged-out layout and draws the screen from the data it
 * already holds. If logged in, it then starts one asynchronous request per row: the last played
 * title, new titles, most-lent titles and returned titles. The four receivers all call back into
 * onReceiveResult, which picks the branch by the "command" string in the result, stores the list
 * and redraws only that row. A shared counter keeps the progress spinner on until every started
 * request has answered, whether it finished or failed.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.gui.helper.SearchHelper;
import de.lorbevex.ekz.onleihe.model.Title;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

import java.util.ArrayList;
import java.util.Calendar;

public class Start extends BaseActivity implements
        OnClickListener, WSResultReceiver.Receiver {

    public static final String TAG = "Start";
    /**
     * Result receivers, one per request; all four share this activity as their callback and are
     * told apart by the echoed "command" extra, not by which receiver delivered it.
     */
    public WSResultReceiver webServiceReceiverLast;
    public WSResultReceiver webServiceReceiverNew;
    public WSResultReceiver webServiceReceiverBest;
    public WSResultReceiver webServiceReceiverBack;
    public WSResultReceiver webServiceReceiver1;
    private Intent webServiceIntentLast;
    private Intent webServiceIntentNew;
    private Intent webServiceIntentBest;
    private Intent webServiceIntentBack;
    /**
     * Filled by the "getTitle" result and consumed by updateLastPlayingTitle to restore playback
     * state.
     */
    private Title lastPlayingTitle;
    /**
     * Static, so the reader hint dialog appears at most once per process unless the user confirms
     * the reader is installed.
     */
    private static boolean readerMissingShown = false;
    private Title title;
    private LayoutInflater inflater = null;
    // webservice for progressindicator
    private int webserviceRequests = 0;
    private static Calendar lastRemoveOfOldBooks = null;
    /**
     * Sent as "pageSize" with every request built by createWebServiceIntent, so each list holds at
     * most this many titles per call.
     */
    private int pageSize = 20;

    private LinearLayout lendedLabel = null;
    private TextView lendedCount = null;
    private LinearLayout reservedLabel = null;
    private TextView reservedCount = null;
    private TextView lendedMore = null;
    private TextView newMore = null;
    /**
     * Null until the matching request returns; the update methods treat null as "nothing to draw"
     * and just clear the row.
     */
    private ArrayList<Title> newAddedTitlesList = null;
    private TextView bestMore = null;
	private ArrayList<Title> bestLendedTitlesList = null;
	private TextView backMore = null;
	private ArrayList<Title> backReturnedTitlesList = null;

    /*
     * ########################## LIFE CYCLE METHODS ###########################
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this has to come ahead of
        // super.onCreate and setContentView; the spinner shown by the progress methods depends on
        // it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        initDrawer(this, true);
        // A search intent that launched the activity is passed on to the search helper right away.
        handleIntent(getIntent());

        // Each receiver gets a Handler made on the calling thread, which here is the main thread,
        // so results arrive where views may be touched. They exist before onResume, which hands
        // them to the requests.
        webServiceReceiverLast = new WSResultReceiver(new Handler());
        webServiceReceiverLast.setReceiver(this);
        webServiceReceiverNew = new WSResultReceiver(new Handler());
        webServiceReceiverNew.setReceiver(this);
        webServiceReceiverBest = new WSResultReceiver(new Handler());
        webServiceReceiverBest.setReceiver(this);
        webServiceReceiverBack = new WSResultReceiver(new Handler());
        webServiceReceiverBack.setReceiver(this);
    }

    /**
     * Sync the toggle state after onRestoreInstanceState has occurred.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer toggle icon with the drawer's restored open or closed state.
        drawerToggle.syncState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics sees each visible session.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // show the layout for the current login state
        switchLayout();

        // Assigned before fillScreen, which reads app directly; switchLayout above looks the
        // application up by itself.
        app = (OnleiheApplication) getApplicationContext();

        // fill screen with actual data
        fillScreen();

        if (app.isLoggedIn()) {
            String user = (String) app.getData("userName");
            // Per-user key; the default "" means no request is made when nothing was stored for
            // this user.
            String lastPlayingTitleId = ((OnleiheApplication) getApplicationContext()).settings.getString(user + "_lastplayingtitleid", "");
            if (!("" + lastPlayingTitleId).isEmpty()) {
                // Each request raises the progress counter first; its result, success or error,
                // lowers it again in onReceiveResult.
                startProgressIndicatorWebservice();

                // start WebServiceClient
                webServiceIntentLast = new Intent(this, WSClientAsyncTask.class);
                createWebServiceIntent(webServiceIntentLast, webServiceReceiverLast, "getTitle", null, null, lastPlayingTitleId);

                // execute WS
                Object[] webServiceParamsLast = new Object[]{webServiceIntentLast, getApplicationContext()};
                new WSClientAsyncTask(getApplicationContext()).execute(webServiceParamsLast);
            }

            startProgressIndicatorWebservice();

            // start WebServiceClient
            webServiceIntentNew = new Intent(this, WSClientAsyncTask.class);
            createWebServiceIntent(webServiceIntentNew, webServiceReceiverNew, "getNewAddedTitles", null, null, null);
            // DISABLEFILTER is sent on the three list requests but not on the single-title
            // request.
            webServiceIntentNew.putExtra("DISABLEFILTER", true);

            // execute WS
            Object[] webServiceParamsNew = new Object[]{webServiceIntentNew, getApplicationContext()};
            new WSClientAsyncTask(getApplicationContext()).execute(webServiceParamsNew);
            
            startProgressIndicatorWebservice();

            // start WebServiceClient
            webServiceIntentBest = new Intent(this, WSClientAsyncTask.class);
            createWebServiceIntent(webServiceIntentBest, webServiceReceiverBest, "getBestLendingTitles", null, null, null);
            webServiceIntentBest.putExtra("DISABLEFILTER", true);

            // execute WS
            Object[] webServiceParamsBest = new Object[]{webServiceIntentBest, getApplicationContext()};
            new WSClientAsyncTask(getApplicationContext()).execute(webServiceParamsBest);

            startProgressIndicatorWebservice();

            // start WebServiceClient
            webServiceIntentBack = new Intent(this, WSClientAsyncTask.class);
            createWebServiceIntent(webServiceIntentBack, webServiceReceiverBack, "getReturnedTitles", null, null, null);
            webServiceIntentBack.putExtra("DISABLEFILTER", true);

            // execute WS
            Object[] webServiceParamsBack = new Object[]{webServiceIntentBack, getApplicationContext()};
            new WSClientAsyncTask(getApplicationContext()).execute(webServiceParamsBack);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only a logged-in user gets the home menu with the search field; logged out, the menu
        // stays as the base class leaves it.
        if (((OnleiheApplication) getApplicationContext()).isLoggedIn()) {
            getMenuInflater().inflate(R.menu.menu_home, menu);
            // Associate searchable configuration with the SearchView
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // The search plate is a platform view with no public id constant, so its id is looked
            // up by name at run time before its background is replaced.
            LinearLayout ll = (LinearLayout) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
            ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.apptheme_edit_text_holo_light));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View v) {
        // Both the lended label and its "more" link open the same lended-titles list.
        switch (v.getId()) {
            case R.id.home_lended:
                onClickLendedTitles(v);
                break;
            case R.id.home_reserved:
                onClickReservedTitles(v);
                break;
            case R.id.tvNewMore:
                onClickNewTitles(v);
                break;
            case R.id.tvBestMore:
                onClickBestleiher(v);
                break;
            case R.id.tvBackMore:
                onClickBackTitles(v);
                break;
            case R.id.tvLendedMore:
                onClickLendedTitles(v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app through the base class rather than returning to an earlier activity.
        closeApp(this);
    }

    // The callback for when data is received from the web service.
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        String command = resultData.getString("command");
        if ((command != null) && !command.isEmpty()) {
        }
        ArrayList<Parcelable> tmpList;

        switch (resultCode) {
            case Constants.WS_REQUEST_FINISHED: // finished
                // stop progress indicator
                stopProgressIndicatorWebservice();

                // No request in this class sends "login"; if such a result reaches this receiver,
                // the lended row is redrawn from the application's current list.
                if ("login".equals(command)) {
                    // update lended titles
                    updateLendedTitles();
                }

                if ("getTitle".equals(command)) {
                    lastPlayingTitle = (Title) resultData.getParcelable("result");
                    updateLastPlayingTitle();
                }

                if ("getNewAddedTitles".equals(command)) {
                    // The list is rebuilt on each result; a null result leaves it empty, and the
                    // update then clears the row instead of keeping old covers.
                    newAddedTitlesList = new ArrayList<Title>();

                    tmpList = resultData.getParcelableArrayList("result");
                    if (tmpList != null) {
                        for (Parcelable p : tmpList) {
                            Title t = (Title) p;
                            newAddedTitlesList.add(t);
                        }
                    }
                    updateNewAddedTitles();
                }

                if ("getBestLendingTitles".equals(command)) {
                	bestLendedTitlesList = new ArrayList<Title>();

                    tmpList = resultData.getParcelableArrayList("result");
                    if (tmpList != null) {
                        for (Parcelable p : tmpList) {
                            Title t = (Title) p;
                            bestLendedTitlesList.add(t);
                        }
                    }
                    updateBestLendedTitles();
                }

                if ("getReturnedTitles".equals(command)) {
                	backReturnedTitlesList = new ArrayList<Title>();

                    tmpList = resultData.getParcelableArrayList("result");
                    if (tmpList != null) {
                        for (Parcelable p : tmpList) {
                            Title t = (Title) p;
                            backReturnedTitlesList.add(t);
                        }
                    }
                    updateBackReturnedTitles();
                }
                break;

            case Constants.WS_REQUEST_ERROR: // error
                // stop progress indicator
                stopProgressIndicatorWebservice();

                // get the error message and show it
                if (this != null) {
                    // Each known error code in EXTRA_TEXT maps to its own message resource; any
                    // other value, including null, gets the generic web-service error.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    String message;
                    if ("22".equalsIgnoreCase((String) resultData.get(Intent.EXTRA_TEXT))) {
                        message = this.getString(R.string.mediumNotAvailableMessage);
                    } else if ("36".equalsIgnoreCase((String) resultData.get(Intent.EXTRA_TEXT))) {
                        message = this.getString(R.string.tooManyLendedMessage);
                    } else if ("37".equalsIgnoreCase((String) resultData.get(Intent.EXTRA_TEXT))) {
                        message = this.getString(R.string.tooManyReservationsMessage);
                    } else if ("mailError".equalsIgnoreCase((String) resultData.get(Intent.EXTRA_TEXT))) {
                        message = this.getString(R.string.mailerror);
                    } else {
                        message = this.getString(R.string.webserviceerror);
                    }
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Confirming the error closes this activity as well as the
                                    // dialog.
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    // Showing a dialog for an activity that is finishing can fail, so the dialog
                    // is only shown while this one is still alive.
                    if (!isFinishing()) {
                        alert.show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Search intents that arrive while the activity already exists take the same path as in
        // onCreate.
        handleIntent(intent);
    }

    /**
     *
     * @param intent
     * @return true if the intent was a valid search, else false
     */
    private boolean handleIntent(Intent intent) {
        boolean handled = false;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            SearchHelper.performSearch(this, intent);
            handled = true;
        }
        return handled;
    }

    /**
     * Every request carries the receiver, command, library id, e-book media type, offset 0 and
     * pageSize; query, category and title id are added only when non-null. The "getTitle" call,
     * for example, passes only a title id, so its intent has no query or categoryId extra.
     */
    private void createWebServiceIntent(Intent webServiceIntent, WSResultReceiver webServiceReceiver, String command, String query, String category, String titleId) {
        webServiceIntent.putExtra("receiver", webServiceReceiver);
        webServiceIntent.putExtra("command", command);

        // generate intent for search
        webServiceIntent.putExtra("libId", app.getLibraryId());
        webServiceIntent.putExtra("mediaTypeId", Constants.MEDIATYPE_EBOOK);

        if (query != null) {
            webServiceIntent.putExtra("query", query);
        }
        if (category != null) {
            webServiceIntent.putExtra("categoryId", category);
        }
        if (titleId != null) {
            webServiceIntent.putExtra("titleId", titleId);
        }
        webServiceIntent.putExtra("offset", 0);
        webServiceIntent.putExtra("pageSize", pageSize);
    }

    /**
     * The logged-out layout runs without an action bar; the logged-in one shows it without the
     * title text.
     */
    private void switchLayout() {
        LinearLayout loggedIn = (LinearLayout) findViewById(R.id.start_logged_in);
        LinearLayout loggedOut = (LinearLayout) findViewById(R.id.start_logged_out);
        if (((OnleiheApplication) getApplicationContext()).isLoggedIn()) {
            getActionBar().show();
            getActionBar().setDisplayShowTitleEnabled(false);
            loggedIn.setVisibility(View.VISIBLE);
            loggedOut.setVisibility(View.GONE);
        } else {
            getActionBar().hide();
            loggedIn.setVisibility(View.GONE);
            loggedOut.setVisibility(View.VISIBLE);
        }
    }

    private void fillScreen() {
        // check if the login was ok to show books and account informations,
        // or make autologin
        if (app.isLoggedIn()) {
            loadLogo();

            showReaderDialog();
        } else {
            if (!Util.tryAutologin(this)) {
                showReaderDialog();
            }
        }

        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            // The default 1 means a build with versionCode 1 never shows the dialog on first run.
            // For any other build with no stored value the notes appear until OK is pressed.
            int lastVersionCode = app.settings.getInt("whatsnewreadversion", 1);
            if (packageInfo.versionCode != lastVersionCode) {
                WebView webview = new WebView(this);
                // JavaScript stays off; the release notes are loaded from a raw resource as plain
                // HTML.
                webview.getSettings().setJavaScriptEnabled(false);
                webview.loadData(app.readTextFromResource(R.raw.whatsnew), "text/html", "utf-8");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(webview)
                        .setTitle(this.getString(R.string.whatsnew_title))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The seen version is stored only on OK; the dialog cannot be
                                // cancelled, so it reappears on each resume until confirmed.
                                app.savePreference("whatsnewreadversion", packageInfo.versionCode);
                                dialog.dismiss();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception ex) {
            // A failure here, such as the package info lookup throwing, only skips the release
            // notes; the rest of the screen is still filled.
            ex.printStackTrace();
        }
        // set labels
        lendedLabel = (LinearLayout) findViewById(R.id.home_lended);
        if (lendedLabel != null) {
            lendedLabel.setOnClickListener(this);
        }
        lendedCount = (TextView) findViewById(R.id.tvLendedCount);
        if (lendedCount != null) {
            lendedCount.setText("" + app.getLendedTitles().size());
        }
        reservedLabel = (LinearLayout) findViewById(R.id.home_reserved);
        if (reservedLabel != null) {
            reservedLabel.setOnClickListener(this);
        }
        reservedCount = (TextView) findViewById(R.id.tvReservedCount);
        if (reservedCount != null) {
            reservedCount.setText("" + app.getReservedTitles().size());
        }
        lendedMore = (TextView) findViewById(R.id.tvLendedMore);
        if (lendedMore != null) {
            lendedMore.setOnClickListener(this);
        }
        // On the first resume the three list fields are still null, so those rows are only cleared
        // here and filled later by onReceiveResult. On later resumes the previous results are
        // drawn at once while fresh ones load.
        updateLendedTitles();

        newMore = (TextView) findViewById(R.id.tvNewMore);
        if (newMore != null) {
            newMore.setOnClickListener(this);
        }
        updateNewAddedTitles();

        bestMore = (TextView) findViewById(R.id.tvBestMore);
        if (bestMore != null) {
            bestMore.setOnClickListener(this);
        }
        updateBestLendedTitles();
        
        backMore = (TextView) findViewById(R.id.tvBackMore);
        if (backMore != null) {
            backMore.setOnClickListener(this);
        }
        updateBackReturnedTitles();        
    }

    private void showReaderDialog() {
        // at first check if the drm app is installed
        final OnleiheApplication app = (OnleiheApplication) getApplication();
        // Shown only while the reader preference is false and the dialog has not appeared in this
        // process.
        if (!app.settings.getBoolean("readerisinstalled", false) && !readerMissingShown) {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.reader_alert_dialog);
            dialog.setTitle(getString(R.string.hinweis));
            dialog.setCancelable(false);

            Button button = (Button) dialog.findViewById(R.id.playstoreButton);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start Market app if installed
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=DRM%20Reader")));
                        // Dismissed only if the store activity started; if startActivity throws,
                        // the dialog stays open and the error is logged.
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e("", "Market Application not installed");
                    }
                }
            });

            Button button2 = (Button) dialog.findViewById(R.id.alreadyInstalledButton);
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // set the store showed and close the dialog
                    try {
                        // Saving this preference stops the dialog for good, across restarts too.
                        app.savePreference("readerisinstalled", true);
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e("", "Market Application not installed");
                    }
                }
            });

            Button button4 = (Button) dialog.findViewById(R.id.laterbutton);
            button4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses without saving; readerMissingShown is already set, so the dialog
                    // returns only in a new process.
                    dialog.dismiss();
                }
            });
            dialog.show();
            readerMissingShown = true;
        }
    }

    /**
     * Restores the last playing title and track, if available.
     */
    private void updateLastPlayingTitle() {
        // Does nothing if something is already playing, so a running playback is never replaced by
        // the stored one.
        if ((app.playingTitle == null) && (lastPlayingTitle != null)) {
            // find the matching lended title
            for (Title t : app.getLendedTitles()) {
                // Matches by the id field; app.playingTitle stays null if the title is no longer
                // among the lended titles.
                if (lastPlayingTitle.id.equals(t.id)) {
                    app.playingTitle = t;
                }
            }

            title = lastPlayingTitle;
            // get the last playing track from the settings
            String user = (String) app.getData("userName");
            // Stored track index for this user, or 0 when none was saved.
            app.playingTrack = app.settings.getInt(user + "_lastplayingtitletrack", 0);
        }
    }

    private void updateLendedTitles() {
        LinearLayout hsl_lended = (LinearLayout) findViewById(R.id.hsl_lended);

        if (hsl_lended != null) {
            // With no lended titles the row and its heading are hidden instead of drawn empty.
            if (app.getLendedTitles().size() > 0) {
                hsl_lended.setVisibility(View.VISIBLE);
                findViewById(R.id.meine_ausleihen).setVisibility(View.VISIBLE);
                // remove al children
                hsl_lended.removeAllViews();
                // add books
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (final Title t : app.getLendedTitles()) {
                    // Only these media types get a cover; lended titles of any other type are
                    // skipped, so the row can show fewer covers than the count label.
                    if (Constants.MEDIATYPE_EBOOK.equals(t.mediaType) || Constants.MEDIATYPE_PDF_SUPPORTED.equals(t.mediaType)
                            || Constants.MEDIATYPE_EMAGAZIN_SUPPORTED.equals(t.mediaType) || Constants.MEDIATYPE_EAUDIO_STREAMING.equals(t.mediaType)
                            || Constants.MEDIATYPE_EMUSIC_STREAMING.equals(t.mediaType)) {
                        final View inflateView = inflater.inflate(R.layout.list_item_home, hsl_lended, false);
                        ImageView ivLended = (ImageView) inflateView.findViewById(R.id.hsli_cover);
                        // The keyed tag carries the id that the click handler reads; the unkeyed
                        // tag holds the cover URL.
                        ivLended.setTag(R.id.title_id, t.titleId);
                        ivLended.setTag(t.coverImageUrl);
                        ImageLoader.getInstance().displayImage(t.coverImageUrl, ivLended);
                        ivLended.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                Intent intent = new Intent(Start.this, Detail.class);
                                // The lended row tags titleId, while the other three rows tag id;
                                // Detail receives whichever value the row set.
                                intent.putExtra("titleId", v.getTag(R.id.title_id).toString());
                                Start.this.startActivity(intent);
                            }
                        });
                        hsl_lended.addView(inflateView);
                    }
                }
            } else {
                hsl_lended.setVisibility(View.GONE);
                findViewById(R.id.meine_ausleihen).setVisibility(View.GONE);
            }
        }
    }
	
    /**
     * Same pattern for the three server lists: clear the row, then add one clickable cover per
     * title using the large cover image.
     */
    private void updateNewAddedTitles() {
    	LinearLayout hsl_new = (LinearLayout)findViewById(R.id.hsl_new);
        // Unlike the lended row, this and the next two rows read their views without a null check.
        hsl_new.removeAllViews();

        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (newAddedTitlesList != null) {
            for(Title t: newAddedTitlesList) {
                final View inflateView = inflater.inflate(R.layout.list_item_home, hsl_new, false);
                ImageView ivNewTitle = (ImageView) inflateView.findViewById(R.id.hsli_cover);
                ivNewTitle.setTag(R.id.title_id, t.id);
                ivNewTitle.setTag(t.largeCoverImageUrl);
                ImageLoader.getInstance().displayImage(t.largeCoverImageUrl, ivNewTitle);
                ivNewTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent intent = new Intent(Start.this, Detail.class);
                        intent.putExtra("titleId", v.getTag(R.id.title_id).toString());
                        Start.this.startActivity(intent);
                    }
                });
                hsl_new.addView(inflateView);
            }
        }
    }

    private void updateBestLendedTitles() {
       	LinearLayout hsl_best = (LinearLayout)findViewById(R.id.hsl_best);
       	hsl_best.removeAllViews();

         inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         if (bestLendedTitlesList != null) {
             for(Title t: bestLendedTitlesList) {
                 final View inflateView = inflater.inflate(R.layout.list_item_home, hsl_best, false);
                 ImageView ivBestTitle = (ImageView) inflateView.findViewById(R.id.hsli_cover);
                 ivBestTitle.setTag(R.id.title_id, t.id);
                 ivBestTitle.setTag(t.largeCoverImageUrl);
                 ImageLoader.getInstance().displayImage(t.largeCoverImageUrl, ivBestTitle);
                 ivBestTitle.setOnClickListener(new OnClickListener() {
                     @Override
                     public void onClick(final View v) {
                         Intent intent = new Intent(Start.this, Detail.class);
                         intent.putExtra("titleId", v.getTag(R.id.title_id).toString());
                         Start.this.startActivity(intent);
                     }
                 });
                 hsl_best.addView(inflateView);
             }
         }
     }

    private void updateBackReturnedTitles() {
       	LinearLayout hsl_back = (LinearLayout)findViewById(R.id.hsl_back);
       	hsl_back.removeAllViews();

         inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         
         if (backReturnedTitlesList != null) {
             for(Title t: backReturnedTitlesList) {
                 final View inflateView = inflater.inflate(R.layout.list_item_home, hsl_back, false);
                 ImageView ivBackTitle = (ImageView) inflateView.findViewById(R.id.hsli_cover);
                 ivBackTitle.setTag(R.id.title_id, t.id);
                 ivBackTitle.setTag(t.largeCoverImageUrl);
                 ImageLoader.getInstance().displayImage(t.largeCoverImageUrl, ivBackTitle);
                 ivBackTitle.setOnClickListener(new OnClickListener() {
                     @Override
                     public void onClick(final View v) {
                         Intent intent = new Intent(Start.this, Detail.class);
                         intent.putExtra("titleId", v.getTag(R.id.title_id).toString());
                         Start.this.startActivity(intent);
                     }
                 });
                 hsl_back.addView(inflateView);
             }
         }
     }

	/**
	 * The counter is incremented once per started request, so the indicator stays visible until
	 * every started request has called stop.
	 */
	private void startProgressIndicatorWebservice() {
        webserviceRequests++;
        // After the increment the counter is at least 1 unless it had gone negative, so this
        // nearly always shows the spinner.
        if (webserviceRequests > 0) {
            setProgressBarIndeterminateVisibility(true);
        }
    }

    /**
     * The counter never goes below zero, so an extra stop cannot leave the next start unmatched.
     * Example: four requests raise it to 4; after three answers it is 1 and the spinner stays; the
     * fourth answer brings it to 0 and hides it.
     */
    private void stopProgressIndicatorWebservice() {
        if (webserviceRequests > 0) {
            webserviceRequests--;
        }
        if (webserviceRequests <= 0) {

            setProgressBarIndeterminateVisibility(false);
        }
    }
}
