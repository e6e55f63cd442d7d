/*
 * Shows the user's lent or reserved titles as a list and lets them open, download or play each
 * one. On resume it may first fetch the last-played title through WSClientAsyncTask. That answer
 * comes back in onReceiveResult, which calls fillScreen, the same method the direct path uses to
 * build the player teaser and the list adapter. A tap, or the context menu's second item, goes
 * through handleListItemClick. For a readable lent title it downloads a .acsm file with
 * AcsmDownloader and hands it to an external reader through openBookInExternalReader; for audio it
 * starts the player or the track list. The fields selectedTitle, chosenAcsmFile and acsmDownload
 * are shared between the UI thread, the download task and the delayed reader task, so a download
 * must be started before the reader step waits on it.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.gui.helper.MediaAdapter;
import de.lorbevex.ekz.onleihe.model.Title;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements WSResultReceiver.Receiver so that answers to the web-service requests started in
 * onResume arrive in onReceiveResult.
 */
public class MyMedia extends BaseListActivity implements WSResultReceiver.Receiver
{

    private static final int DIALOG_ID_FILTER = 0;
    private static final String TAG = "MyMedia";
    /**
     * Progress dialog shown while an ACSM download runs; it is dismissed inside downloadAcsmFile
     * after a successful write, after a failed response without a Location header, and after an
     * exception.
     */
    private ProgressDialog pDialog;
    private SharedPreferences prefs;
    private WSResultReceiver webServiceReceiver;
    private Intent webServiceIntent;
    /**
     * Row position saved by onDelButtonClick; both context menu handlers fall back to it when no
     * adapter menu info is supplied.
     */
    private int listItemPosition;
    /**
     * Counter behind the title-bar spinner. startProgressIndicatorWebservice raises it to at most
     * 1, and stopProgressIndicatorWebservice lowers it to no less than 0 and hides the spinner at
     * 0.
     */
    private int webserviceRequests = 0;
    private MediaAdapter mediaAdapter;
    /**
     * Title last tapped or picked from the context menu; handleListItemClick, openDetailView and
     * downloadAcsmFile all read it.
     */
    private Title selectedTitle = null;
    /**
     * Absolute path of the ACSM file for the selected title, or null. It is set on the UI thread
     * when the file already exists, set on the download thread after a successful write, and read
     * by the delayed reader task.
     */
    private String chosenAcsmFile;
    /**
     * Handle of the most recent ACSM download; openBookInExternalReader calls get() on it so that
     * the reader step waits until that task has finished.
     */
    private AsyncTask<String, Integer, Boolean> acsmDownload;
    /**
     * Built once in onCreate and reused for every reader launch; while it is showing, no further
     * launch is scheduled.
     */
    private AlertDialog switchToReaderDialog = null;
    private boolean[] boolItems;
    private CharSequence[] selectItems = null;
    private int defaultButtonColor;
    private int buttonColor;
    private int defaultButtonTextColor;
    private int buttonTextColor;
    private Drawable buttonDefaultDrawable;
    private int pageSize;
    private int searchOffset;
    private int nextOffset;
    private int addedItems;
    /**
     * Set to the last-played title in fillScreen and passed to the player as filledTitle when the
     * teaser is tapped.
     */
    private Title title;
    /**
     * Result of the getTitle request from onResume; fillScreen uses it to restore the player
     * teaser when the application has no playing title.
     */
    private Title lastPlayingTitle;
    /**
     * Becomes true once list data is in place; updateEmptyView shows the empty-list text only
     * after that.
     */
    private boolean loaded;

    /**
     * loaded starts false, so no empty-list text can appear before the first fill.
     */
    public MyMedia()
    {
        this.addedItems = 0;
        this.nextOffset = 0;
        this.pageSize = 20;
        this.loaded = false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Window features must be requested before any content is added, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        this.app = (OnleiheApplication) getApplicationContext();

        /* Prüfen auf Login */
        if (!this.app.isLoggedIn())
        {
            // This only redirects the user; onCreate carries on with the rest of its setup whether
            // or not the user is logged in.
            Util.goLoginOrStartOnNotLoggedIn(this);
        }

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The Handler is created here on the UI thread and handed to the receiver that forwards
        // web-service results to this activity.
        this.webServiceReceiver = new WSResultReceiver(new Handler());
        this.webServiceReceiver.setReceiver(this);

        setContentView(R.layout.my_media);

        this.initDrawer(this, true);

        this.selectItems = new CharSequence[] { getString(R.string.filter_only_available) };
        // The reader notice has no buttons; openBookInExternalReader shows it and dismisses it
        // after a delay.
        this.switchToReaderDialog = new AlertDialog.Builder(MyMedia.this).create();
        this.switchToReaderDialog.setTitle(this.getString(R.string.leave_onleihe_title));
        this.switchToReaderDialog.setMessage(this.getString(R.string.leave_onleihe_message));

        // Opens the menu built in onCreateContextMenu when a row is long-pressed, and also when
        // onDelButtonClick calls showContextMenuForChild.
        registerForContextMenu(this.getListView());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with activityStop in onStop, so the tracker sees the span during which this
        // screen is started.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.app = (OnleiheApplication) getApplicationContext();

        String user = (String) this.app.getData("userName");

        // The last-played title id is stored per user, under the user name followed by
        // _lastplayingtitleid. When it is present, the title is fetched first and fillScreen runs
        // from onReceiveResult; otherwise the screen is filled at once.
        if (!("" + this.app.settings.getString(user + "_lastplayingtitleid", "")).isEmpty())
        {
            // Balanced by the stopProgressIndicatorWebservice call in onReceiveResult, which runs
            // on both success and error.
            startProgressIndicatorWebservice();
            Intent intent = new Intent(this, WSClientAsyncTask.class);
            intent.putExtra("receiver", webServiceReceiver);
            intent.putExtra("command", "getTitle");
            intent.putExtra("libId", this.app.getLibraryId());
            intent.putExtra("titleId", this.app.settings.getString(user + "_lastplayingtitleid", ""));

            // WSClientAsyncTask receives the intent and this activity as its two parameters; the
            // command extra selects the getTitle request.
            Object[] webServiceParams = new Object[] { intent, this };
            (new WSClientAsyncTask(this)).execute(webServiceParams);
        }
        else
        {
            fillScreen();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {

        // Group 1 and item ids 1 and 2 must match the switch in onContextItemSelected.
        int groupId = 1;

        int pos = -1;
        Title title = null;

        // The position is taken from menuInfo, which names the long-pressed row or the row whose
        // button was tapped. Without menuInfo the stored position is used instead.
        if (v.getId() == android.R.id.list)
        {
            ListView lv = (ListView) v;

            if (lv != null)
            {
                if (menuInfo != null)
                {
                    AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

                    if (acmi != null)
                    {
                        pos = acmi.position;
                    }
                }
                else
                {
                    pos = this.listItemPosition;
                }

                // A position of -1 leaves title null, so item 2 keeps the download label.
                if (pos != -1)
                {
                    title = (Title) lv.getItemAtPosition(pos);
                }
            }
        }

        // Item 1 always opens the detail view. Item 2 is labelled play for streaming audio or
        // music titles, and download for every other title or when no title was found.
        menu.add(groupId, 1, 1, getString(R.string.my_media_contextmenu_detailview));
        String option2 = getString(R.string.my_media_contextmenu_download);

        if (title != null)
        {
            if (Constants.MEDIATYPE_EAUDIO_STREAMING.equals(title.mediaType) || Constants.MEDIATYPE_EMUSIC_STREAMING.equals(title.mediaType))
            {
                option2 = getString(R.string.my_media_contextmenu_play);
            }
        }

        menu.add(groupId, 2, 2, option2);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // If the menu item carries no adapter menu info, the position saved by onDelButtonClick is
        // used instead.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = -1;

        if (info != null)
        {
            pos = info.position;
        }
        else
        {
            pos = this.listItemPosition;
        }

        switch (item.getGroupId())
        {
            case 1:

                switch (item.getItemId())
                {
                    case 1:
                        // The title is stored before openDetailView runs, because that method
                        // reads selectedTitle.
                        this.selectedTitle = (Title) getListAdapter().getItem(pos);
                        openDetailView();
                        return true;
                    case 2:
                        // Download or play follows the same path as a plain tap on the row.
                        this.handleListItemClick(pos);
                        return true;
                    default:
                        return true;
                }

            default:
                break;
        }

        return true;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        switch (resultCode)
        {
            case Constants.WS_REQUEST_FINISHED:
            {
                String command = resultData.getString("command");

                if ("login".equals(command))
                {
                    // After a login answer the data counts as loaded, so an empty list can show
                    // its empty text.
                    this.loaded = true;
                    fillScreen();
                }

                if ("getTitle".equals(command))
                {
                    // The result can be null when it holds no title; fillScreen then skips the
                    // restore step, because it checks lastPlayingTitle for null.
                    this.lastPlayingTitle = (Title) resultData.getParcelable("result");

                    fillScreen();
                }

                // Balances the startProgressIndicatorWebservice call made before the request.
                stopProgressIndicatorWebservice();
                break;
            }
            case Constants.WS_REQUEST_ERROR:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                String message = null;

                // The error code arrives as a string under the standard EXTRA_TEXT key. The values
                // 22, 36, 37 and mailError each select their own message string. Any other value,
                // including null, gets the generic web-service error, because equalsIgnoreCase
                // returns false for null.
                if ("22".equalsIgnoreCase((String) resultData.get("android.intent.extra.TEXT")))
                {
                    message = getString(R.string.mediumNotAvailableMessage);
                }
                else if ("36".equalsIgnoreCase((String) resultData.get("android.intent.extra.TEXT")))
                {
                    message = getString(R.string.tooManyLendedMessage);
                }
                else if ("37".equalsIgnoreCase((String) resultData.get("android.intent.extra.TEXT")))
                {
                    message = getString(R.string.tooManyReservationsMessage);
                }
                else if ("mailError".equalsIgnoreCase((String) resultData.get("android.intent.extra.TEXT")))
                {
                    message = getString(R.string.mailerror);
                }
                else
                {
                    message = getString(R.string.webserviceerror);
                }

                // The dialog cannot be cancelled, so the user must press OK, and OK also closes
                // this activity.
                builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        MyMedia.this.finish();
                    }
                });

                AlertDialog alert = builder.create();

                // No dialog is shown while the activity is finishing.
                if (alert != null && !this.isFinishing())
                {
                    alert.show();
                }

                stopProgressIndicatorWebservice();
                break;
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // All tap handling lives in handleListItemClick so that the context menu can reuse it.
        handleListItemClick(position);
    }

    /**
     * Chooses the action by mode and media type. In lent mode, a readable title goes to the ACSM
     * and reader path, an audio title goes to the player or the track list, and any other type
     * does nothing. Outside lent mode, the detail view opens.
     */
    public void handleListItemClick(int position)
    {
        this.selectedTitle = (Title) getListAdapter().getItem(position);

        this.app = (OnleiheApplication) getApplicationContext();

        // A title is readable when it has one of the four text media types and a non-null
        // acsmLink. Example: an ebook without acsmLink is not readable, and unless isAudio is
        // true, tapping it in lent mode does nothing.
        boolean readable =
                (((Constants.MEDIATYPE_EBOOK.equals(this.selectedTitle.mediaType)) || (Constants.MEDIATYPE_EBOOK_BAKERTAYLOR.equals(this.selectedTitle.mediaType)) ||
                        (Constants.MEDIATYPE_EMAGAZIN_SUPPORTED.equals(this.selectedTitle.mediaType)) || (Constants.MEDIATYPE_PDF_SUPPORTED.equals(this.selectedTitle.mediaType))) && this.selectedTitle.acsmLink != null);

        if (this.app.inLendedMode)
        {

            if (readable)
            {

                // The file is named after the title id plus .acsm and stored in the public
                // Downloads folder, so a title downloaded once is found again on the next tap
                // without a network call.
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                path.mkdirs();
                File file = new File(path, this.selectedTitle.titleId + ".acsm");
                // Cleared first, so a path left over from an earlier title is never handed to the
                // reader.
                this.chosenAcsmFile = null;

                // ist die Datei schon runtergeladen?
                if (!file.exists())
                {
                    if (!Util.externalStrorageAvailable())
                    {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MyMedia.this);

                        builder.setMessage(R.string.storageerror).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();

                            }
                        });

                        AlertDialog alert = builder.create();

                        alert.show();

                        // Without storage, the ACSM link is kept in preferences under the title id
                        // and no new download task is started; the reader step below still runs.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(this.selectedTitle.titleId, this.selectedTitle.acsmLink);

                        editor.commit();
                    }
                    else
                    {
                        // The dialog is indeterminate and cannot be cancelled; it is closed inside
                        // downloadAcsmFile.
                        this.pDialog =
                                ProgressDialog.show(MyMedia.this, this.getString(R.string.pleasewait), this.getString(R.string.sampledownloadrunning), true, false);

                        // Only the title id is passed; the task takes the link from selectedTitle.
                        this.acsmDownload = new AcsmDownloader().execute(this.selectedTitle.titleId);
                    }

                }
                else
                {
                    // wenn es die Datei schon gibt, dann den Pfad merken
                    MyMedia.this.chosenAcsmFile = file.getAbsolutePath();
                }

                // This check runs whether or not a download was just started. The reader step can
                // therefore start while the ACSM file is still loading; it waits for the download.
                if (!this.app.settings.getBoolean("readerisinstalled", false))
                {

                    // Shown while the readerisinstalled preference is false. It offers three
                    // buttons: a Play Store search, an already-installed button that stores the
                    // flag and opens the book, and a later button that only closes the dialog.
                    final Dialog dialog = new Dialog(MyMedia.this);
                    dialog.setContentView(R.layout.reader_alert_dialog);
                    dialog.setTitle(getString(R.string.hinweis));
                    dialog.setCancelable(false);

                    Button button = (Button) dialog.findViewById(R.id.playstoreButton);
                    button.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // Oeffnet den Playstore
                                MyMedia.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=DRM%20Reader")));
                                dialog.dismiss();
                            }
                            catch (Exception e)
                            {
                                // Wenn der Market auf dem Geraet nicht
                                // installiert ist, dann wird nichts gemacht
                                Log.e("", "Market Application not installed");
                            }
                        }
                    });

                    Button button2 = (Button) dialog.findViewById(R.id.alreadyInstalledButton);
                    button2.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // Merkt sich, dass der Reader installiert ist, und oeffnet das Buch
                                MyMedia.this.app.savePreference("readerisinstalled", true);

                                dialog.dismiss();
                                openBookInExternalReader();
                            }
                            catch (Exception e)
                            {
                                Log.e("", "Market Application not installed");
                            }
                        }
                    });

                    Button button4 = (Button) dialog.findViewById(R.id.laterbutton);
                    button4.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                else
                {
                    openBookInExternalReader();
                }
            }
            else
            {
                if (this.selectedTitle.isAudio())
                {
                    // One download entry means a single track, which starts playing at index 0;
                    // several entries open the track list to choose from.
                    if (this.selectedTitle.downloadList.size() == 1)
                    {
                        Intent intent = new Intent(this, AudioPlayer.class);
                        intent.putExtra("track", Integer.valueOf(0));
                        intent.putExtra("lendedTitle", this.selectedTitle);
                        intent.putExtra("reinit", false);

                        startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(this, AudioTrackList.class);
                        intent.putExtra("lendedTitle", this.selectedTitle);

                        startActivity(intent);
                    }

                }
            }
        }
        else
        {
            openDetailView();
        }
    }

    /**
     * Sends titleId when it is set and the id field otherwise, both under the titleId extra, so
     * the detail screen reads a single key in either case.
     */
    public void openDetailView()
    {
        Intent intent = new Intent(this, Detail.class);
        if (this.selectedTitle.titleId == null)
        {
            intent.putExtra("titleId", this.selectedTitle.id);
        }
        else
        {
            intent.putExtra("titleId", this.selectedTitle.titleId);
        }
        startActivity(intent);
    }

    /**
     * Runs the download off the UI thread and, in onPostExecute, reports failure with a dialog on
     * the UI thread. Success is handled inside downloadAcsmFile, which sets chosenAcsmFile.
     */
    public class AcsmDownloader extends AsyncTask<String, Integer, Boolean>
    {
        private static final String TAG = "AcsmDownloader";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Passing a null link makes downloadAcsmFile take the link from selectedTitle.
            boolean success = downloadAcsmFile(params[0], null);
            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);

            // The Boolean is unboxed here; the error dialog is skipped while the activity is
            // finishing.
            if (aBoolean == false && !MyMedia.this.isFinishing())
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(MyMedia.this);

                builder.setMessage(R.string.downloadacsmerror).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        /**
         * Requests the link with redirects turned off and follows Location headers itself by
         * calling itself with the new URL. On a 200 it writes the body to titleId.acsm in
         * Downloads and records the path. It returns true only after a 200 response and a
         * completed write.
         */
        private boolean downloadAcsmFile(String titleId, String acsmLink)
        {

            // The selected title's link is used only when the ids match; otherwise acsmLink stays
            // as passed in.
            if (titleId != null && !titleId.isEmpty() && (acsmLink == null || acsmLink.isEmpty()))
            {
                if (MyMedia.this.selectedTitle.titleId.equals(titleId))
                {
                    acsmLink = MyMedia.this.selectedTitle.acsmLink;
                }
            }

            boolean downloadSuccessfull = false;

            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            path.mkdirs();
            File file = new File(path, titleId + ".acsm");
            try
            {
                //Eine Verbindung zum Link öffnen
                HttpClient httpclient = HttpClientBuilder.create().disableRedirectHandling().build();
                // Redirect handling is disabled on the client above, so a 3xx status reaches the
                // else branch below with its Location header still present.
                HttpGet request = new HttpGet(acsmLink);
                HttpResponse response = httpclient.execute(request);

                //Um zu sehen ob es eine Antwort gab
                int responseCode = response.getStatusLine().getStatusCode();

                //Wenn es eine Antwort gab, ...
                if (responseCode == 200)
                {
                    InputStream is = response.getEntity().getContent();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    // 5000 is only the initial capacity. The buffer grows as each byte from the
                    // stream is appended, so the whole body is held in memory before the file is
                    // written.
                    ByteArrayBuffer baf = new ByteArrayBuffer(5000);

                    int current = 0;
                    while ((current = bis.read()) != -1)
                    {
                        baf.append((byte) current);
                    }

                    //Der Inhalt ist in baf. Einfach zum FileOutputStream
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(baf.toByteArray());
                    fos.flush();
                    fos.close();

                    downloadSuccessfull = true;
                    // Set only after the file is closed, so the reader task gets a path only for a
                    // finished file.
                    MyMedia.this.chosenAcsmFile = file.getAbsolutePath();

                    if (MyMedia.this.pDialog != null)
                    {
                        if (MyMedia.this.pDialog.isShowing())
                        {
                            try
                            {
                                MyMedia.this.pDialog.dismiss();

                            }
                            catch (Exception e)
                            {
                            }
                        }

                    }
                }
                else
                    // wenn kein Response da war, dann gucken, wohin weitergeleitet wurde
                {
                    // Any non-200 status is treated as a possible redirect. Only the last Location
                    // header is used. If no Location header is present, the progress dialog is
                    // dismissed and the method returns false without writing a file.
                    Header[] headers = response.getHeaders("Location");

                    if (headers != null && headers.length != 0)
                    {
                        String newUrl = headers[headers.length - 1].getValue();

                        // Und die Methode wird mit der neuen Url wiederaufgerufen
                        return downloadAcsmFile(titleId, newUrl);
                    }
                    MyMedia.this.pDialog.dismiss();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                // Wenn es nicht klappt, dann wird der Link aufgehoben
                SharedPreferences.Editor editor = prefs.edit();
                // On any exception the link is saved in preferences under the title id, the same
                // key used when storage is unavailable.
                editor.putString(titleId, acsmLink);

                editor.commit();

                if (MyMedia.this.pDialog != null)
                {
                    if (MyMedia.this.pDialog.isShowing())
                    {
                        try
                        {
                            MyMedia.this.pDialog.dismiss();

                        }
                        catch (Exception e1)
                        {
                        }
                    }

                }
                downloadSuccessfull = false;
            }

            return downloadSuccessfull;
        }
    }

    /**
     * When an entry is unchecked and every flag in boolItems is false, the item at list index 1 is
     * checked again.
     */
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int clicked, boolean selected)
        {
            if (!selected)
            {
                boolean allUnselected = true;

                // The loop runs to the end even after a set flag is found, but once allUnselected
                // is false it no longer changes.
                for (int i = 0; i < MyMedia.this.boolItems.length; i++)
                {
                    if (allUnselected)
                    {
                        if (MyMedia.this.boolItems[i])
                        {
                            allUnselected = false;
                        }
                    }
                }

                if (allUnselected)
                {
                    AlertDialog d = (AlertDialog) dialog;
                    ListView v = d.getListView();
                    v.setItemChecked(1, true);
                }
            }
        }

    }

    /**
     * In lent mode with delete buttons shown, Back hides the buttons and redraws the list instead
     * of leaving. Every other key, and every other state, goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        app = (OnleiheApplication) this.getApplicationContext();

        if (app != null && mediaAdapter != null && mediaAdapter.showDeleteButtons)
        {
            if (app.inLendedMode)
            {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
                {
                    mediaAdapter.showDeleteButtons = false;
                    mediaAdapter.notifyDataSetChanged();

                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restores the player teaser from lastPlayingTitle first, then builds the adapter for either
     * the lent or the reserved list.
     */
    private void fillScreen()
    {
        // Runs only while the application has no playing title. A lent title with the same id as
        // lastPlayingTitle becomes the playing title. The saved track number is read from the
        // per-user key, the user name followed by _lastplayingtitletrack, with a default of 0.
        if (this.app.playingTitle == null && this.lastPlayingTitle != null)
        {
            for (Title t : this.app.getLendedTitles())
            {
                if (this.lastPlayingTitle.id.equals(t.id))
                {
                    this.app.playingTitle = t;
                }
            }

            this.title = this.lastPlayingTitle;

            String user = (String) this.app.getData("userName");
            this.app.playingTrack = this.app.settings.getInt(user + "_lastplayingtitletrack", 0);
        }

        View v = this.findViewById(R.id.playerView);
        v.setVisibility(View.GONE);

        if (this.app.playingTitle != null)
        {
            v.setVisibility(View.VISIBLE);
            TextView authorText = (TextView) this.findViewById(R.id.authortext);
            authorText.setText("Zuletzt gespielt:");

            String playerTeaserTitleText = this.app.playingTitle.maintitle;

            if (this.app.playingTitle != null && this.app.playingTitle.downloadList != null
                    && !this.app.playingTitle.downloadList.isEmpty() && this.app.playingTitle.downloadList.size() > 1)
            {
                // Tracks are zero-based, so playingTrack 2 of a title with several downloads is
                // shown as Teil 3; titles with a single download get no part number.
                playerTeaserTitleText += " - Teil " + (this.app.playingTrack + 1);
            }

            TextView titleText = (TextView) this.findViewById(R.id.titletext);
            titleText.setText(playerTeaserTitleText);

            ImageView iv = (ImageView) this.findViewById(R.id.playericon);

            iv.setTag(this.app.playingTitle.coverImageUrl);
            ImageLoader.getInstance().displayImage(this.app.playingTitle.coverImageUrl, iv);

            // Tapping the teaser reopens the player at the saved track with reinit set to false.
            v.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    try
                    {
                        Intent intent = new Intent(MyMedia.this, AudioPlayer.class);
                        intent.putExtra("track", MyMedia.this.app.playingTrack);
                        intent.putExtra("filledTitle", MyMedia.this.title);
                        intent.putExtra("lendedTitle", MyMedia.this.app.playingTitle);
                        intent.putExtra("reinit", false);
                        MyMedia.this.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Log.e("", "Market Application not installed");
                    }
                }
            });
        }
        else
        {
            v.setVisibility(View.GONE);
        }

        // The lent list is shown only in lent mode and when the launching intent's command is not
        // the reserved-titles command, compared ignoring case. Every other case shows the
        // reservations and clears inLendedMode.
        if (this.app.inLendedMode && !Constants.MM_COMMAND_RESERVEDTITLES.equalsIgnoreCase(this.getIntent().getStringExtra("command")))
        {
            this.getActionBar().setTitle(R.string.term_lended);

            List<Title> result = this.getSectionedLendedList();

            this.mediaAdapter = new MediaAdapter(this, R.layout.mediarow, result, this);
            // The total includes the section header rows, because result holds headers and titles
            // together.
            this.mediaAdapter.totalResults = result.size();
            this.mediaAdapter.showAvailableInfo = false;
            this.mediaAdapter.showExpiryDate = true;
            this.mediaAdapter.showReservationDate = false;
            this.mediaAdapter.showMediaType = true;
            this.mediaAdapter.isLending = true;
            this.mediaAdapter.listViewType = Constants.ListViewTypes.LIST;
            this.mediaAdapter.showDeleteButtons = true;

            updateEmptyView(this.mediaAdapter);
            this.setListAdapter(this.mediaAdapter);
            this.app.inLendedMode = true;

            // An optional titleid extra scrolls the list to that title's row.
            String titleId = this.getIntent().getStringExtra("titleid");

            if (titleId != null && !titleId.isEmpty())
            {
                int titlePosition = this.mediaAdapter.getItemPosition(titleId);

                if (titlePosition <= this.getListView().getCount())
                {
                    this.getListView().setSelection(titlePosition);
                }
            }
        }
        else
        {
            this.getActionBar().setTitle(R.string.term_reserved);
            this.getActionBar().setIcon(R.drawable.ic_titel_vorgemerkt);
            this.getActionBar().setLogo(R.drawable.ic_titel_vorgemerkt);

            // The adapter gets its own ArrayList, filled from the application's reserved titles.
            List<Title> result = new ArrayList<Title>(this.app.getReservedTitles());
            // Marked as loaded before updateEmptyView runs, so an empty reservation list shows the
            // empty text.
            this.loaded = true;
            this.mediaAdapter = new MediaAdapter(this, R.layout.mediarow, result, this);
            this.mediaAdapter.totalResults = this.app.getReservedTitles().size();
            this.mediaAdapter.showAvailableInfo = true;
            this.mediaAdapter.showExpiryDate = false;
            this.mediaAdapter.showReservationDate = true;
            this.mediaAdapter.showMediaType = true;
            this.mediaAdapter.isLending = false;
            this.mediaAdapter.listViewType = Constants.ListViewTypes.LIST;

            this.updateEmptyView(this.mediaAdapter);
            this.setListAdapter(this.mediaAdapter);
            this.app.inLendedMode = false;
        }
    }

    /**
     * Only sets the text of the android.R.id.empty view; it does nothing while loaded is false or
     * while the adapter has rows.
     */
    private void updateEmptyView(MediaAdapter mediaAdapter)
    {
        if (mediaAdapter != null)
        {
            if (mediaAdapter.isEmpty() && this.loaded)
            {
                TextView tv = (TextView) this.findViewById(android.R.id.empty);

                if (tv != null)
                {
                    tv.setText(R.string.empty);
                }
            }
        }
    }

    public void onDelButtonClick(View view)
    {
        // The view's tag must hold the list position as an Integer. The context menu is opened
        // for the tapped row, so its menu info holds that row's position.
        this.listItemPosition = (Integer) view.getTag();
        this.getListView().showContextMenuForChild(view);
    }

    /**
     * Shows the notice about leaving the app. After 2.5 seconds, on a new scheduler thread, it
     * hides the notice and opens chosenAcsmFile in an app that handles the ADEPT MIME type set
     * below.
     */
    private void openBookInExternalReader()
    {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // Does nothing while the notice is already showing, so repeated taps within the 2.5
        // seconds schedule only one launch.
        if (this.switchToReaderDialog != null && !this.switchToReaderDialog.isShowing())
        {
            this.switchToReaderDialog.show();

            // Der Runnable wird mit 2,5 Sekunden Verzoegerung ausgefuehrt
            Runnable hideDialog = new Runnable()
            {

                @Override
                public void run()
                {
                    if (MyMedia.this.switchToReaderDialog != null)
                    {
                        if (MyMedia.this.switchToReaderDialog.isShowing())
                        {
                            MyMedia.this.switchToReaderDialog.dismiss();
                        }
                    }
                    // This waits for a download started by the same click, then reads
                    // chosenAcsmFile. The path is null when that download failed or no file could
                    // be stored, and nothing is opened then. The task runs on the scheduler
                    // thread, not the UI thread.
                    try
                    {
                        if (MyMedia.this.acsmDownload != null)
                        {
                            MyMedia.this.acsmDownload.get();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    if (MyMedia.this.chosenAcsmFile == null)
                    {
                        return;
                    }
                    Uri filePath = Uri.fromFile(new File(MyMedia.this.chosenAcsmFile));
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setDataAndType(filePath, "application/vnd.adobe.adept+xml");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    MyMedia.this.startActivity(intent);
                }
            };

            scheduler.schedule(hideDialog, 2500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Groups lent titles into up to six sections in a fixed order: the two ebook types, PDF,
     * emagazine, eaudio streaming, emusic streaming, then everything else. Each header is a Title
     * with isSectionHeader set; it is added before its loop and removed again if no title matched.
     * Example: two ebooks and one eaudio title give ebook header, ebook, ebook, eaudio header,
     * audio title.
     */
    private List<Title> getSectionedLendedList()
    {
        OnleiheApplication app = (OnleiheApplication) this.getApplicationContext();
        List<Title> result = new ArrayList<Title>();

        Title ebookSection = new Title();
        ebookSection.maintitle = this.getString(R.string.MEDIATYPE_400008);
        ebookSection.isSectionHeader = true;
        ebookSection.isHinweisSectionHeader = false;
        result.add(ebookSection);

        int eBookCounter = 0;

        for (Title t : app.getLendedTitles())
        {
            if ((Constants.MEDIATYPE_EBOOK.equals(t.mediaType)) || (Constants.MEDIATYPE_EBOOK_BAKERTAYLOR.equals(t.mediaType)))
            {
                result.add(t);
                eBookCounter++;
            }
        }

        if (eBookCounter == 0)
        {
            result.remove(ebookSection);
        }

        Title pdfSection = new Title();
        pdfSection.maintitle = this.getString(R.string.MEDIATYPE_400101);
        pdfSection.isSectionHeader = true;
        pdfSection.isHinweisSectionHeader = false;
        result.add(pdfSection);

        int pdfCounter = 0;

        for (Title t : app.getLendedTitles())
        {
            if (Constants.MEDIATYPE_PDF_SUPPORTED.equals(t.mediaType))
            {
                result.add(t);
                pdfCounter++;
            }
        }

        if (pdfCounter == 0)
        {
            result.remove(pdfSection);
        }

        Title eMagazinSection = new Title();
        eMagazinSection.maintitle = this.getString(R.string.MEDIATYPE_400105);
        eMagazinSection.isSectionHeader = true;
        eMagazinSection.isHinweisSectionHeader = false;
        result.add(eMagazinSection);

        int eMagazinCounter = 0;

        for (Title t : app.getLendedTitles())
        {
            if (Constants.MEDIATYPE_EMAGAZIN_SUPPORTED.equals(t.mediaType))
            {
                result.add(t);
                eMagazinCounter++;
            }
        }

        if (eMagazinCounter == 0)
        {
            result.remove(eMagazinSection);
        }

        Title eAudioSection = new Title();
        eAudioSection.maintitle = this.getString(R.string.MEDIATYPE_400009);
        eAudioSection.isSectionHeader = true;
        eAudioSection.isHinweisSectionHeader = false;
        result.add(eAudioSection);

        int eAudioCounter = 0;

        for (Title t : app.getLendedTitles())
        {
            if (Constants.MEDIATYPE_EAUDIO_STREAMING.equals(t.mediaType))
            {
                result.add(t);
                eAudioCounter++;
            }
        }

        if (eAudioCounter == 0)
        {
            result.remove(eAudioSection);
        }

        Title eMusicSection = new Title();
        eMusicSection.maintitle = this.getString(R.string.MEDIATYPE_400010);
        eMusicSection.isSectionHeader = true;
        eMusicSection.isHinweisSectionHeader = false;

        int eMusicCounter = 0;

        result.add(eMusicSection);

        for (Title t : app.getLendedTitles())
        {
            if (Constants.MEDIATYPE_EMUSIC_STREAMING.equals(t.mediaType))
            {
                result.add(t);
                eMusicCounter++;
            }
        }

        if (eMusicCounter == 0)
        {
            result.remove(eMusicSection);
        }

        // The last section catches every media type not matched above, and its header is the only
        // one that carries a hint text.
        Title sonstigeSection = new Title();
        sonstigeSection.maintitle = this.getString(R.string.my_media_section_title_other);
        sonstigeSection.isSectionHeader = true;
        sonstigeSection.isHinweisSectionHeader = true;
        sonstigeSection.hinweis = getString(R.string.sonstigehinweis);
        result.add(sonstigeSection);

        int sonstigeCounter = 0;

        for (Title t : app.getLendedTitles())
        {
            if (!Constants.MEDIATYPE_EBOOK.equals(t.mediaType) && !Constants.MEDIATYPE_EBOOK_BAKERTAYLOR.equals(t.mediaType)
                    && !Constants.MEDIATYPE_EMAGAZIN_SUPPORTED.equals(t.mediaType) && !Constants.MEDIATYPE_PDF_SUPPORTED.equals(t.mediaType)
                    && !Constants.MEDIATYPE_EAUDIO_STREAMING.equals(t.mediaType) && !Constants.MEDIATYPE_EMUSIC_STREAMING.equals(t.mediaType))
            {
                result.add(t);
                sonstigeCounter++;
            }
        }

        if (sonstigeCounter == 0)
        {
            result.remove(sonstigeSection);
        }

        // Setting loaded here lets fillScreen's following updateEmptyView call show the empty
        // text.
        this.loaded = true;

        return result;
    }

    /**
     * The counter only rises from 0 to 1, so two starts followed by one stop already hide the
     * spinner.
     */
    private void startProgressIndicatorWebservice()
    {
        if (this.webserviceRequests <= 0)
        {
            this.webserviceRequests++;
        }
        if (this.webserviceRequests > 0)
        {
            // Progressbar am eigenen Progresslayout aktivieren
            this.setProgressBarIndeterminateVisibility(true);
        }
    }

    private void stopProgressIndicatorWebservice()
    {
        if (this.webserviceRequests > 0)
        {
            this.webserviceRequests--;
        }
        if (this.webserviceRequests == 0)
        {
            // Progressbar am eigenen Progresslayout deaktivieren.
            this.setProgressBarIndeterminateVisibility(false);
        }
    }

}
