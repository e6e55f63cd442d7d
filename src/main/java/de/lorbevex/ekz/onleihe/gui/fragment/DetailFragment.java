/*
 * Shows one catalogue title in an Android fragment and handles lending, reserving, sample playback
 * and file downloads for it. onCreate takes the title id from saved state or the activity intent,
 * and updateView and startWebserviceRequest send a getTitle request whose answer reaches
 * onReceiveResult through mWsReceiver. fillScreen then fills the views and sets the canLend,
 * lendedTitles and redownload flags that onLendNowClick reads. Audio samples run as a chain of
 * broadcasts to an audio service, whose replies come back through receivers registered in onResume
 * and unregistered in onPause. PDF samples and ACSM files are fetched by inner AsyncTasks that
 * follow redirects by hand.
 */
package de.lorbevex.ekz.onleihe.gui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.gui.Detail;
import de.lorbevex.ekz.onleihe.gui.MyMedia;
import de.lorbevex.ekz.onleihe.gui.helper.DetailHelper;
import de.lorbevex.ekz.onleihe.model.Title;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements WSResultReceiver.Receiver so that web-service answers posted to mWsReceiver arrive in
 * onReceiveResult. They are delivered through the Handler created with the receiver in onCreate or
 * onResume, which both run on the main thread.
 */
public class DetailFragment extends Fragment implements WSResultReceiver.Receiver {

    private static final String TAG = "DetailFragment";
    /**
     * Application instance
     */
    private OnleiheApplication app = null;
    /**
     * Host activity, set in onAttach and cleared in onDetach. Several AsyncTask callbacks and
     * dialogs check it for null or finishing before they touch the UI.
     */
    private Activity mActivity = null;
    /**
     * Intent that started the host activity. onCreate reads its titleId extra only when there is
     * no saved state.
     */
    private Intent mActivityIntent = null;
    /**
     * The host activity cast to the callback interface. onAttach throws ClassCastException if the
     * activity does not implement it.
     */
    private DetailFragmentInterface mDetailFragmentInterface = null;
    /**
     * Set by fillScreen. When true, onLendNowClick shows the lend confirmation; when false, the
     * click opens the reservation dialog instead. It starts as true, so a click before any
     * fillScreen offers lending.
     */
    private boolean canLend = true;
    /**
     * When true, onLendNowClick fetches the stored ACSM file again instead of lending. fillScreen
     * and AcsmReDownloader reset it to false.
     */
    private boolean redownload = false;
    /**
     * The title on screen, replaced by each getTitle result. The lendTitle and reserveTitle
     * branches copy display fields from it, so those branches expect it to be loaded.
     */
    public Title title;
    /**
     * Set by fillScreen when the title is already among the application's lent titles.
     * onLendNowClick then navigates to the lent-titles list and does not lend.
     */
    private boolean lendedTitles = false;
    private Intent checkTitleRequestIntent;
    /**
     * Broadcast intent for play and pause commands to the media player. It is built once in
     * onResume and reused, so extras put by one call stay on it for later calls; for example, the
     * audiotype set by pauseSample is also present when playSample is sent.
     */
    private Intent playerControlIntent;
    private Intent playerAudioTypeRequestIntent;
    private Intent playerInitIntent;
    private Intent playerStartIntent;
    private MediaPlayer mediaPlayer;
    /**
     * True while this fragment believes its sample is playing. It is saved across recreation,
     * flipped by playSample and pauseSample, and overwritten by the player's updateplayercontrol
     * broadcast.
     */
    private boolean playingSample = false;
    /**
     * Default shared preferences, where ACSM download links are stored under the title id for the
     * two ACSM downloaders.
     */
    private SharedPreferences prefs = null;
    private WSClientAsyncTask mWsClientAsyncTask;
    /**
     * Id of the title to load. It comes from saved state, the activity intent or
     * updateCurrentDetailData, and is also the titleId sent with a lendTitle request.
     */
    private String mTitleId;
    /**
     * These three flags track receiver registration, so onResume never registers a receiver twice
     * and onPause only unregisters what is registered.
     */
    private boolean audioTypeResponseReceiverIsRegistered;
    private boolean checkTitleResponseReceiverIsRegistered;
    private boolean updatePlayerControlBroadcastIsRegistered;
    /**
     * Shared progress dialog that web-service results, the ACSM download and lifecycle callbacks
     * close. Every use checks it for null first.
     */
    private ProgressDialog pDialog;

    /**
     * Builds the reservation dialog. It is created in onActivityCreated and used by onLendNowClick
     * when lending is not possible.
     */
    private DetailHelper helper;
    /**
     * Parent view group passed to onCreateView. Later lookups such as fillScreen, showPD and
     * updatePlayButton search this group, which finds the fragment's views once they have been
     * added to it.
     */
    private ViewGroup mContainer;

    @Override
    public void onAttach(Activity activity) {
        // Runs before onCreate, so the application, preferences and host references are ready when
        // onCreate starts the first request.
        super.onAttach(activity);

        mActivity = activity;

        mActivityIntent = activity.getIntent();

        app = (OnleiheApplication) mActivity.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mDetailFragmentInterface = (DetailFragmentInterface) mActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent, so after recreation the id and play flag
        // come from onSaveInstanceState. The Title object itself is not saved, which is why
        // updateView(true) below fetches it again.
        if (savedInstanceState != null) {
            mTitleId = savedInstanceState.getString("mTitleId");
            playingSample = savedInstanceState.getBoolean("playingSample");
        } else {
            if (mActivityIntent != null) {
                mTitleId = mActivityIntent.getStringExtra("titleId");
            }
        }

        // The receiver must exist before the first request, because startWebserviceRequest puts it
        // into the request intent.
        mWsReceiver = new WSResultReceiver(new Handler());
        mWsReceiver.setReceiver(this);

        updateView(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = container;
        // Inflates without attaching to the container. The placeholder cover stays until
        // fillScreen hands the large cover URL to ImageLoader.
        View view = inflater.inflate(R.layout.detail_fragment, mContainer, false);
        ((ImageView) view.findViewById(R.id.detailimage)).setImageResource(R.drawable.placeholder);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper receives the fragment itself, and onLendNowClick uses it to build the
        // reservation dialog.
        helper = new DetailHelper(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Result receiver handed to each web-service request. onDetach clears and nulls it, and
     * onResume creates a new one if it is null.
     */
    public WSResultReceiver mWsReceiver;
    /**
     * True while bufferingBroadcastReceiver is registered. onResume sets it and onPause clears it.
     */
    private boolean mBufferBroadcastIsRegistered;

    /**
     * Reflects the audio service's buffering state on the sample button. The buffering extra must
     * be a decimal integer string, because parseInt throws otherwise. 1 disables the button, shows
     * the play icon and starts the activity's spinner. 0 stops the spinner, re-enables the button
     * and shows the pause icon. 2 only restores the play icon, and any other number is ignored.
     */
    private void showPD(Intent bufferIntent) {
        String bufferValue = bufferIntent.getStringExtra("buffering");
        int bufferIntValue = Integer.parseInt(bufferValue);

        Button sampleButton = (Button) mContainer.findViewById(R.id.samplebutton);

        switch (bufferIntValue) {
            case 0:
                //Hide the ProgressBar
                stopProgressIndicator();
                sampleButton.setEnabled(true);
                sampleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buttonpause, 0, 0, 0);
                break;
            case 1:
                //Show the ProgressBar
                sampleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buttonplay, 0, 0, 0);
                sampleButton.setEnabled(false);
                startProgressIndicator();
                break;
            case 2:
                //Update the UI
                sampleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buttonplay, 0, 0, 0);
                break;
            default:
                break;
        }
    }

    private void startProgressIndicator() {
        // Uses the activity window's indeterminate progress indicator; stopProgressIndicator hides
        // the same indicator.
        mActivity.setProgressBarIndeterminateVisibility(true);
    }

    private void stopProgressIndicator() {
        mActivity.setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Registers the three audio-service receivers and the buffering receiver, each guarded by its
     * flag, and builds the player control intent once.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reuses the receiver that pending requests already hold; a new one is made only after
        // detach.
        if (mWsReceiver == null) {
            mWsReceiver = new WSResultReceiver(new Handler());
        }
        mWsReceiver.setReceiver(this);

        if (!audioTypeResponseReceiverIsRegistered) {
            mActivity.registerReceiver(audioTypeResponseReceiver, new IntentFilter("de.lorbevex.ekz.onleihe.services.audioservice.audiotyperesponse"));
            audioTypeResponseReceiverIsRegistered = true;
        }
        if (!checkTitleResponseReceiverIsRegistered) {
            mActivity.registerReceiver(checkTitleResponseReceiver, new IntentFilter("de.lorbevex.ekz.onleihe.services.audioservice.checktitleresponse"));
            checkTitleResponseReceiverIsRegistered = true;
        }
        if (!updatePlayerControlBroadcastIsRegistered) {
            mActivity.registerReceiver(updatePlayerControlBroadcast, new IntentFilter("de.lorbevex.ekz.onleihe.services.audioservice.updateplayercontrol"));
            updatePlayerControlBroadcastIsRegistered = true;
        }

        // The control intent is built only on the first resume and kept afterwards. Until then,
        // playSample and pauseSample do nothing.
        if (playerControlIntent == null) {
            try {
                playerControlIntent = new Intent("de.lorbevex.ekz.onleihe.gui.mediaplayer.playercontrol");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity.getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // onPause unregisters the buffering receiver and clears this flag, so it is registered on
        // every resume.
        if (!mBufferBroadcastIsRegistered) {
            mActivity.registerReceiver(bufferingBroadcastReceiver, new IntentFilter(
                    "de.lorbevex.ekz.onleihe.services.audioservice.buffering"));
            mBufferBroadcastIsRegistered = true;
        }
    }

    @Override
    public void onPause() {
        // The sample is paused only when the activity is finishing; an ordinary pause sends no
        // pause command. Each audio receiver is unregistered inside a try, so an exception shows a
        // toast instead of propagating. In that case its flag stays true, and the next onPause
        // tries again.
        super.onPause();

        if (mActivity.isFinishing()) {
            pauseSample();
        }
        // The result receiver stays set while paused, so pending results still arrive. onDetach
        // clears it.
        if (mBufferBroadcastIsRegistered) {
            mActivity.unregisterReceiver(bufferingBroadcastReceiver);
            mBufferBroadcastIsRegistered = false;
        }
        if (audioTypeResponseReceiverIsRegistered) {
            try {
                mActivity.unregisterReceiver(audioTypeResponseReceiver);
                audioTypeResponseReceiverIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity.getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        if (checkTitleResponseReceiverIsRegistered) {
            try {
                mActivity.unregisterReceiver(checkTitleResponseReceiver);
                checkTitleResponseReceiverIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity.getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        if (updatePlayerControlBroadcastIsRegistered) {
            try {
                mActivity.unregisterReceiver(updatePlayerControlBroadcast);
                updatePlayerControlBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity.getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Closes any showing shared dialog and drops the reference, so later checks see null.
        if (pDialog != null && pDialog.isShowing()) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {
            } finally {
                pDialog = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id and the play flag survive recreation; onCreate reads them back under the
        // same keys.
        outState.putString("mTitleId", mTitleId);
        outState.putBoolean("playingSample", playingSample);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onPause only clears a dialog that is showing, so this catches a dialog that was not
        // showing then.
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cuts the fragment off from its host and from pending web-service results. Callbacks that
        // check mActivity for null then skip their UI work, and onResume creates a new receiver if
        // the fragment is attached again.
        mActivity = null;
        mDetailFragmentInterface = null;
        mWsReceiver.setReceiver(null);
        mWsReceiver = null;

        if (pDialog != null && pDialog.isShowing()) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {
            } finally {
                pDialog = null;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Handles each web-service answer by its command. For both success and error, it first
        // stops the activity's progress indicator and closes the progress dialog. getTitle stores
        // and shows the title, lendTitle records the loan, and reserveTitle records a pending
        // reservation. An unknown command gets only the common cleanup.
        switch (resultCode) {
            case Constants.WS_REQUEST_FINISHED:
                if (mActivity != null) {
                    ((Detail) mActivity).stopWebserviceProgressIndicator();
                }
                if (pDialog != null && pDialog.isShowing()) {
                    try {
                        pDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                String command = resultData.getString("command");
                if ("getTitle".equals(command)) {
                    // fillScreen reads this field, so the title must be stored before it runs.
                    title = resultData.getParcelable("result");
                    fillScreen();
                } else if ("lendTitle".equals(command)) {
                    // Ebook loans skip the success dialog here, because AcsmDownloader shows its
                    // own success dialog once the file is saved.
                    boolean showSuccess = true;
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    Title lt = resultData.getParcelable("result");
                    // The lend result gets cover, titles and media type from the title on screen
                    // before it is stored, so the stored entry carries them.
                    if (lt != null && title != null) {
                        lt.coverImageUrl = title.coverImageUrl;
                        lt.maintitle = title.maintitle;
                        lt.subtitle = title.subtitle;
                        lt.mediaType = title.mediaType;
                        if (Constants.MEDIATYPE_EBOOK.equals(lt.mediaType)
                                || Constants.MEDIATYPE_EBOOK_BAKERTAYLOR.equals(lt.mediaType)) {
                            showSuccess = false;
                            // The ACSM link is the URL of the first download entry. It is saved in
                            // preferences under the title id because AcsmDownloader receives only
                            // the id and reads the link back from there.
                            lt.acsmLink = lt.downloadList.get(0).downloadUrl;
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(lt.titleId, lt.acsmLink);
                            editor.commit();

                            // Datenverzeichnis pruefen
                            if (!Util.externalStrorageAvailable()) {
                                // Without external storage, the download is not started and only
                                // the storage error is shown. The link stays saved in preferences.
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(mActivity);
                                builder.setMessage(R.string.storageerror)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                // The downloader gets only the title id and looks up the link
                                // stored just above.
                                new AcsmDownloader(mActivity).execute(new String[]{lt.titleId});
                            }
                        }
                        // The expiry date goes back onto the title on screen. The loan is appended
                        // to the list from getLendedTitles, which is the list fillScreen scans for
                        // the already-lent state, and that list is stored under lendedTitles.
                        title.expiryDate = lt.expiryDate;
                        List<Title> ltl = app.getLendedTitles();
                        ltl.add(lt);

                        app.putData("lendedTitles", ltl);

                        if (showSuccess) {
                            String buttonText = "";
                            // Audio titles get the listen label and all others the read label, on
                            // the button that opens MyMedia.
                            if (lt.isAudio()) {
                                buttonText = getString(R.string.listeNowButton);
                            } else {
                                buttonText = getString(R.string.readNowButton);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder
                                    .setMessage(R.string.lendingSuccessMessage)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.continueSearchButton,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    // Continuing the search closes the detail screen.
                                                    mActivity.finish();
                                                }
                                            })
                                    .setNegativeButton(buttonText,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    // Switches the application to lent mode and opens
                                                    // MyMedia with this title's id.
                                                    app.inLendedMode = true;
                                                    Intent intent = new Intent(mActivity, MyMedia.class);
                                                    intent.putExtra("titleid", title.id);
                                                    startActivity(intent);
                                                }
                                            }
                                    );
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                } else if ("reserveTitle".equals(command)) {
                    // Builds a local reservation record and appends it to reservedTitles, creating
                    // the list on first use. A later fillScreen finds the record by id and shows
                    // the already-reserved state unless the pending status counts as active.
                    ArrayList<Title> rtl = (ArrayList<Title>) app.getData("reservedTitles");
                    if (rtl == null) {
                        rtl = new ArrayList<Title>();
                    }
                    Title rt = new Title();
                    rt.maintitle = title.maintitle;
                    // The reservation date is the device's current time.
                    rt.reservationDate = new Date();
                    rt.reservationStatus = Constants.RESERVATION_STATUS_PENDING;
                    rt.subtitle = title.subtitle;
                    rt.id = title.id;
                    rt.titleId = title.id;
                    rt.coverImageUrl = title.coverImageUrl;
                    rtl.add(rt);
                    app.putData("reservedTitles", rtl);

                    // The dialog is shown only while the activity is alive, and this is checked
                    // again after the dialog is built.
                    if (mActivity != null && !mActivity.isFinishing()) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(mActivity);
                        builder.setMessage(R.string.titleReserved)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.dismiss();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        if (alert != null && !mActivity.isFinishing()) {
                            alert.show();
                        }
                    }
                    // Hides the lend button at once, without waiting for another fillScreen.
                    Button b = (Button) mContainer.findViewById(R.id.lendnowbutton);
                    if (b.getVisibility() != View.INVISIBLE) {
                        b.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case Constants.WS_REQUEST_ERROR:
                ((Detail) mActivity).stopWebserviceProgressIndicator();
                if (pDialog != null && pDialog.isShowing()) {
                    try {
                        pDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                if (mActivity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    String message = "";
                    // The error text in EXTRA_TEXT selects the message. Each listed code picks its
                    // own string resource, and any other value, including a missing one, falls
                    // back to the generic web-service error.
                    if ("22".equalsIgnoreCase((String) resultData.get(Intent.EXTRA_TEXT))) {
                        message = getString(R.string.mediumNotAvailableMessage);
                    } else if ("36".equalsIgnoreCase((String) resultData.get(Intent.EXTRA_TEXT))) {
                        message = getString(R.string.tooManyLendedMessage);
                    } else if ("37".equalsIgnoreCase((String) resultData.get(Intent.EXTRA_TEXT))) {
                        message = getString(R.string.tooManyReservationsMessage);
                    } else if ("mailError".equalsIgnoreCase((String) resultData.get(Intent.EXTRA_TEXT))) {
                        message = getString(R.string.mailerror);
                    } else {
                        message = getString(R.string.webserviceerror);
                    }
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.dismiss();
                                            // After any web-service error, confirming the dialog
                                            // closes the detail screen.
                                            mActivity.finish();
                                        }
                                    }
                            );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Downloads an ACSM file to the public Downloads folder as titleId plus .acsm and returns
     * whether it was written. On a non-200 answer that has Location headers, it calls itself with
     * the last header's value; for example, a 302 with two Location headers follows the second. A
     * non-200 answer without Location returns false. Any exception stores the link in preferences
     * under the title id and returns false. It is called from the AsyncTask worker threads below.
     */
    private boolean downloadAcsmFile(String titleId, String acsmLink) {
        boolean downloadSuccessfull = false;
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The result of mkdirs is not checked. If the folder cannot be created, the
        // FileOutputStream below throws and the catch path runs.
        path.mkdirs();

        File file = new File(path, titleId + ".acsm");

        CloseableHttpClient httpclient = null;
        CloseableHttpResponse httpResponse = null;
        try {
            // Automatic redirect handling is turned off, so the Location branch below sees each
            // hop.
            httpclient = HttpClientBuilder.create().disableRedirectHandling().build();
            httpResponse = httpclient.execute(new HttpGet(acsmLink));
            int responseCode = httpResponse.getStatusLine().getStatusCode();

            if (responseCode == 200) {

                InputStream is = httpResponse.getEntity().getContent();
                BufferedInputStream bis = new BufferedInputStream(is);
                // 5000 is only the starting capacity. The buffer grows as bytes are appended, so
                // the whole body is held in memory before the file is written.
                ByteArrayBuffer baf = new ByteArrayBuffer(5000);
                int current = 0;
                // Reads one byte per call; the BufferedInputStream serves most of these calls from
                // its buffer rather than the network stream.
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(baf.toByteArray());
                    fos.flush();
                } finally {
                    fos.close();
                }
                downloadSuccessfull = true;
                if (pDialog != null && pDialog.isShowing()) {
                    try {
                        pDialog.dismiss();
                    } catch (Exception e) {
                    }
                }

                return true;
            } else {

                // Every non-200 status, not only 3xx, is treated as a redirect when it carries a
                // Location header.
                Header[] headers = httpResponse.getHeaders("Location");
                if (headers != null && headers.length != 0) {
                    String newUrl = headers[headers.length - 1].getValue();
                    // The recursive call runs inside this try, so this level's response and client
                    // are still closed by the finally block after the call returns.
                    return downloadAcsmFile(titleId, newUrl);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            SharedPreferences.Editor editor = prefs.edit();
            // Storing the link keeps it available under the title id for AcsmReDownloader.
            editor.putString(titleId, acsmLink);
            editor.commit();
            if (pDialog != null && pDialog.isShowing()) {
                try {
                    pDialog.dismiss();
                } catch (Exception e) {
                }
            }
        } finally {
            closeQuietly(httpResponse);
            closeQuietly(httpclient);
        }

        // Reached after an exception or after a non-200 answer without Location; a successful
        // write has already returned true.
        return downloadSuccessfull;
    }

    /**
     * Closes a resource if there is one and ignores IOException, so cleanup in a finally block
     * cannot replace the method's result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Fills the screen with the retrieved data
     */
    private void fillScreen() {
        // Refreshes the action bar first, then fills texts, icons, cover and the lend or reserve
        // state. Any exception inside the try, including a view that is not found, shows the
        // detailError dialog, which closes the activity on OK.
        updateActionBarTitle();
        try {
            // app is read again from the application context; the lent and reserved lookups below
            // use it.
            app = (OnleiheApplication) mActivity.getApplicationContext();

            if (title != null) {
                ((TextView) mContainer.findViewById(R.id.titletext)).setText(title.maintitle);
                ((TextView) mContainer.findViewById(R.id.subtitletext)).setText(title.subtitle);
                ((TextView) mContainer.findViewById(R.id.authortext)).setText(title.getAuthorString());

                // Only audio titles fill the play time and set up the sample button. A missing
                // length hides the whole play time row.
                if (title.isAudio()) {
                    // Spieldauer ausblenden, wenn keine vorhanden
                    if (title.length != null) {
                        ((TextView) mContainer.findViewById(R.id.spieldauerLabel)).setText(
                                getString(R.string.spieldauer)
                        );
                        ((TextView) mContainer.findViewById(R.id.spieldauer)).setText(
                                title.length + " " + getString(R.string.spieldauer_einheit)
                        );
                    } else {
                        TableRow row = (TableRow) mContainer.findViewById(R.id.spieldauerRow);
                        row.setVisibility(View.GONE);
                    }

                    Button sampleButton = (Button) mContainer.findViewById(R.id.samplebutton);
                    if (sampleButton != null) {
                        sampleButton.setText(getString(R.string.btn_sample_audio));
                        sampleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buttonplay, 0, 0, 0);
                    }

                    // A sample counts as playable only if its URL contains mp3 or MP3; mixed case
                    // such as Mp3 does not match. UrlResourceChecker then probes the URL and
                    // enables or disables the button; otherwise the button is disabled at once.
                    if (title.sampleUrl != null && (title.sampleUrl.contains("mp3") || title.sampleUrl.contains("MP3"))) {
                        new UrlResourceChecker(mActivity).execute(title.sampleUrl);
                    } else {
                        sampleButton.setEnabled(false);
                    }
                }

                ((ImageView) mContainer.findViewById(R.id.available)).setImageResource(title.available ? R.drawable.ic_verfuegbar_gruen : R.drawable.ic_verfuegbar_gelb);

                if (title.available) {
                    ((TextView) mContainer.findViewById(R.id.availabletext)).setText(R.string.titleAvailable);
                } else {
                    ((TextView) mContainer.findViewById(R.id.availabletext)).setText(R.string.titleNotInStock);
                }
            }

            // Media type constants map to icons, and several types share one icon. A type that
            // matches no branch keeps the layout's default image.
            ImageView mediaTypeIcon = (ImageView) mContainer.findViewById(R.id.mediatypelogo);
            if (title != null) {
                if (mediaTypeIcon != null && title.mediaType != null) {
                    if (title.mediaType.equals(Constants.MEDIATYPE_EAUDIO)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_eaudio_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EBOOK) || Constants.MEDIATYPE_EBOOK_BAKERTAYLOR.equals(title.mediaType) ) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_ebook_aktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_PDF_SUPPORTED)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_ebook_aktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EMAGAZIN)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_emagazin_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EMAGAZIN_SUPPORTED)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_emagazin_aktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EMUSIC)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_emusic_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EPAPER)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_epaper_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EVIDEO)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_evideo_inaktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EAUDIO_STREAMING)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_eaudio_aktiv);
                    } else if (title.mediaType.equals(Constants.MEDIATYPE_EMUSIC_STREAMING)) {
                        mediaTypeIcon.setImageResource(R.drawable.ic_emusic_aktiv);
                    }
                }
                // The icon is made visible whenever a title exists, even if no branch set an
                // image.
                mediaTypeIcon.setVisibility(View.VISIBLE);
            }

            TextView mediatypeformat = (TextView) mContainer.findViewById(R.id.mediatypeformat);
            if (title != null && mediatypeformat != null) {
                // The format label shows the EPUB, PDF or ebook text only for the matching
                // constants; every other type hides the label.
                if (title.mediaType.equals(Constants.MEDIATYPE_EBOOK)) {
                    mediatypeformat.setText(R.string.mediatype_format_epub);
                    mediatypeformat.setVisibility(View.VISIBLE);
                } else if (title.mediaType.equals(Constants.MEDIATYPE_PDF_SUPPORTED)
                        || title.mediaType.equals(Constants.MEDIATYPE_EMAGAZIN_SUPPORTED)) {
                    mediatypeformat.setText(R.string.mediatype_format_pdf);
                    mediatypeformat.setVisibility(View.VISIBLE);
                } else if (Constants.MEDIATYPE_EBOOK_BAKERTAYLOR.equals(title.mediaType)) {
                    mediatypeformat.setText(R.string.mediatype_format_ebook);
                    mediatypeformat.setVisibility(View.VISIBLE);
                } else {
                    mediatypeformat.setVisibility(View.GONE);
                }
            }

            // The thumbnail is in the fragment and the expanded image is in the activity layout.
            // Both load the same large cover URL, which is also kept in their tags, and tapping
            // the thumbnail asks the host to zoom from it.
            final ImageView iv = (ImageView) mContainer.findViewById(R.id.detailimage);
            final ImageView eiv = (ImageView) mActivity.findViewById(R.id.expanded_image);

            if (title != null) {
                iv.setTag(title.largeCoverImageUrl);
                eiv.setTag(title.largeCoverImageUrl);
                ImageLoader.getInstance().displayImage(title.largeCoverImageUrl, iv);
                ImageLoader.getInstance().displayImage(title.largeCoverImageUrl, eiv);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDetailFragmentInterface.zoomImageFromThumb(iv, title.largeCoverImageUrl);
                    }
                });
            }

            // Dates are formatted as two-digit day, two-digit month and four-digit year, separated
            // by dots.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            if (title != null) {
                if (title.publicationDate != null) {
                    ((TextView) mContainer.findViewById(R.id.erschienen)).setText(sdf.format(title.publicationDate));
                }
                ((TextView) mContainer.findViewById(R.id.verlag)).setText(title.publisher);
                ((TextView) mContainer.findViewById(R.id.sprache)).setText(title.language);
                // Ausleihe der Leihdauer
                if (title.lendingPeriod != null) {
                    ((TextView) mContainer.findViewById(R.id.leihdauer)).setText(
                            Util.decodeLendingPeriod(mActivity, title.lendingPeriod));
                }

                // Optionale Detailzeilen
                if (title.detailText1 != null && title.detailText1.length() > 0) {
                    // Each optional detail row is shown only when its text is non-empty. Empty
                    // rows become INVISIBLE, which keeps their space, not GONE.
                    mContainer.findViewById(R.id.detailLabel1).setVisibility(View.VISIBLE);
                    ((TextView) mContainer.findViewById(R.id.detailText1)).setText(title.detailText1);
                    mContainer.findViewById(R.id.detailText1).setVisibility(View.VISIBLE);
                } else {
                    mContainer.findViewById(R.id.detailLabel1).setVisibility(View.INVISIBLE);
                    mContainer.findViewById(R.id.detailText1).setVisibility(View.INVISIBLE);
                }
                if (title.detailText2 != null && title.detailText2.length() > 0) {
                    mContainer.findViewById(R.id.detailLabel2).setVisibility(View.VISIBLE);
                    ((TextView) mContainer.findViewById(R.id.detailText2)).setText(title.detailText2);
                    mContainer.findViewById(R.id.detailText2).setVisibility(View.VISIBLE);
                } else {
                    mContainer.findViewById(R.id.detailLabel2).setVisibility(View.INVISIBLE);
                    mContainer.findViewById(R.id.detailText2).setVisibility(View.INVISIBLE);
                }
                if (title.detailText3 != null && title.detailText3.length() > 0) {
                    mContainer.findViewById(R.id.detailLabel3).setVisibility(View.VISIBLE);
                    ((TextView) mContainer.findViewById(R.id.detailText3)).setText(title.detailText3);
                    mContainer.findViewById(R.id.detailText3).setVisibility(View.VISIBLE);
                } else {
                    mContainer.findViewById(R.id.detailLabel3).setVisibility(View.INVISIBLE);
                    mContainer.findViewById(R.id.detailText3).setVisibility(View.INVISIBLE);
                }
            }

            // The lend state is decided in priority order: already lent, then reserved, then
            // availability. The first two return early, so a title that is both lent and reserved
            // shows only the lent state.
            boolean alreadyLended = false;
            // Compares the titleId of each lent entry with the id of the title on screen.
            for (Title t : app.getLendedTitles()) {
                if (t.titleId != null && t.titleId.equals(title.id)) {
                    alreadyLended = true;
                    break;
                }
            }
            boolean userReservedTitle = false;
            boolean reservationReady = false;
            // Reservations match by id. Only a reservation with the active status counts as ready,
            // which lets the user lend the title.
            ArrayList<Title> rtl = (ArrayList<Title>) app.getData("reservedTitles");
            if (rtl != null) {
                for (Title rt : rtl) {
                    if (rt.id.equals(title.id)) {
                        if (Constants.RESERVATION_STATUS_ACTIVE == rt.reservationStatus) {
                            reservationReady = true;
                        }
                        userReservedTitle = true;
                        break;
                    }
                }
            }

            // The lend and sample buttons are made visible before the branches below, which may
            // hide the lend button again. updatePlayButton runs only when the sample button was
            // not yet visible.
            Button b = (Button) mContainer.findViewById(R.id.lendnowbutton);
            if (b != null && b.getVisibility() != View.VISIBLE) {
                b.setVisibility(View.VISIBLE);
            }
            Button sb = (Button) mContainer.findViewById(R.id.samplebutton);
            if (sb != null && sb.getVisibility() != View.VISIBLE) {
                sb.setVisibility(View.VISIBLE);
                updatePlayButton();
            }

            TextView tv = (TextView) mContainer.findViewById(R.id.titlestatus);
            // Already lent: the status text says so, and the enabled button leads to the
            // lent-titles list.
            if (alreadyLended) {
                tv.setText(getString(R.string.titlealreadylended));
                if (tv.getVisibility() != View.VISIBLE) {
                    tv.setVisibility(View.VISIBLE);
                }
                b.setText(getString(R.string.lendedtitles));
                if (b.getVisibility() != View.VISIBLE) {
                    b.setVisibility(View.VISIBLE);
                }
                // This flag makes onLendNowClick open the lent list instead of lending.
                this.lendedTitles = true;
                b.setEnabled(true);
                this.redownload = false;
                return;
            } else if (userReservedTitle) {
                // A ready reservation hides the status and offers lending. A pending reservation
                // shows the reserved text and hides the button.
                if (userReservedTitle && reservationReady) {
                    tv.setVisibility(View.INVISIBLE);
                    canLend = true;
                    b.setText(R.string.btn_lendnow);
                    if (b.getVisibility() != View.VISIBLE) {
                        b.setVisibility(View.VISIBLE);
                    }
                } else {
                    tv.setText(getString(R.string.titlealreadyreserved));
                    if (tv.getVisibility() != View.VISIBLE) {
                        tv.setVisibility(View.VISIBLE);
                    }
                    if (b.getVisibility() != View.INVISIBLE) {
                        b.setVisibility(View.INVISIBLE);
                    }
                }
                this.redownload = false;
                this.lendedTitles = false;
                return;
            }
            this.redownload = false;
            this.lendedTitles = false;

            if (title == null) {
            } else if (title.available && title.availableLicenses > 0) {
                if (tv.getVisibility() != View.INVISIBLE) {
                    tv.setVisibility(View.INVISIBLE);
                }
                b.setText(R.string.btn_lendnow);
                if (b.getVisibility() != View.VISIBLE) {
                    b.setVisibility(View.VISIBLE);
                }
                if (!canLend) {
                    canLend = true;
                }
            } else if (title.availableLicenses == 0 || !title.available) {
                if (title.availableLicenses == 0) {
                }
                if (!title.available) {
                }
                if (title.availableFrom == null) {
                    tv.setText(getString(R.string.titlenotavailable));
                } else {
                    tv.setText(getString(R.string.titleavailablefrom) + " " + sdf.format(title.availableFrom));
                }
                if (tv.getVisibility() != View.VISIBLE) {
                    tv.setVisibility(View.VISIBLE);
                }
                b.setText(getString(R.string.btn_reservenow));
                if (b.getVisibility() != View.VISIBLE) {
                    b.setVisibility(View.VISIBLE);
                }
                // Leaves canLend false, so the next click opens the reservation dialog.
                canLend = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mActivity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(R.string.detailError)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                        mActivity.finish();
                                    }
                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Acts on the flags that fillScreen left. lendedTitles opens MyMedia's lent list, redownload
     * starts the ACSM fetch again, and canLend asks for confirmation before lending. In every
     * other case the click opens the reservation dialog from the helper.
     */
    public void onLendNowClick(View view) {
        OnleiheApplication app = (OnleiheApplication) mActivity.getApplicationContext();
        if (this.lendedTitles) {
            app.inLendedMode = true;
            mDetailFragmentInterface.navto(MyMedia.class, Constants.MM_COMMAND_LENDEDTITLES);
        } else if (this.redownload) {
            // Passes the id of the title on screen, under which the ACSM link is stored.
            new AcsmReDownloader().execute(title.id);
        } else if (canLend) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            String message = "";
            // The confirmation names the lending period, formatted into the lendConfirmMessage
            // pattern, when the title has one; otherwise it uses the short text.
            if ((title != null) && (title.lendingPeriod != null)) {
                String formatedLendingPeriod = Util.decodeLendingPeriod(mActivity, title.lendingPeriod);
                message = String.format(getString(R.string.lendConfirmMessage), formatedLendingPeriod);
            } else {
                message = getString(R.string.lendConfirmMessageShort);
            }
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    OnleiheApplication app = (OnleiheApplication) mActivity.getApplicationContext();
                                    if (app != null && app.eventTracker != null) {
                                        // The lending event is sent to analytics before the
                                        // request, so it is counted whether or not the loan
                                        // succeeds.
                                        app.eventTracker.send(MapBuilder.createEvent(
                                                getString(R.string.tracking_category_user_action),
                                                getString(R.string.tracking_action_lending),
                                                Util.getReadableMediaType(app, title.mediaType),
                                                1l
                                        ).build());
                                    }
                                    // The lendTitle request carries mWsReceiver, so its answer
                                    // reaches the lendTitle branch of onReceiveResult. userHandle
                                    // comes from the application's data store.
                                    Intent intent = new Intent(mActivity, WSClientAsyncTask.class);
                                    intent.putExtra("receiver", mWsReceiver);
                                    intent.putExtra("command", "lendTitle");
                                    intent.putExtra("mediaType", title.mediaType);
                                    intent.putExtra("libId", app.getLibraryId());
                                    intent.putExtra("titleId", mTitleId);
                                    intent.putExtra("userHandle", (String) app.getData("userHandle"));
                                    Object[] webServiceParams = {
                                            intent,
                                            mActivity
                                    };
                                    WSClientAsyncTask task = new WSClientAsyncTask(mActivity);
                                    task.execute(webServiceParams);
                                }
                            }
                    )
                    .
                            setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.dismiss();
                                        }
                                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            AlertDialog alert = helper.createVormerkenDialog();
            alert.show();
        }
    }

    public void onSampleClick(View view) {
        // Audio titles go to the broadcast-driven player. Every other title downloads its sample
        // as a PDF after checking that external storage is available.
        if (title != null) {
            if (title.isAudio()) {
                onSampleClickAudio();
            } else {
                // Datenverzeichnis pruefen
                if (!Util.externalStrorageAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(R.string.storageerror)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    new Downloader().execute(title.sampleUrl);
                }
            }
        }
    }

    private void cleanLeseproben() {
        // Deletes every file in the public Downloads folder whose name contains Leseprobe,
        // whichever app wrote it. Downloader calls this before each download, so only the newest
        // sample remains.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] files = path.listFiles();
        for (File f : files) {
            if (f.getName().contains("Leseprobe")) {
                f.delete();
            }
        }
    }

    public void updateCurrentDetailData(Intent intent, Boolean startWebServiceCall) {

        // Switches to the title in a new intent, when one is given, and then refreshes. With a
        // null intent, the current id is reloaded.
        if (intent != null) {
            mTitleId = intent.getStringExtra("titleId");
        }
        updateView(startWebServiceCall);
    }

    public void updateView(Boolean startWebServiceCall) {

        // With startWebServiceCall true, this loads mTitleId, or, if there is no id, shows
        // detailError and closes the activity on OK. With false, it only refreshes the action bar
        // title.
        if (startWebServiceCall && mTitleId != null) {
            startWebserviceRequest(mTitleId);
        } else if (startWebServiceCall && mTitleId == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(R.string.detailError)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    mActivity.finish();
                                }
                            }
                    );
            AlertDialog alert = builder.create();
            alert.show();
        }

        updateActionBarTitle();
    }

    public void updateActionBarTitle() {
        // With no title loaded, the action bar is left unchanged.
        if (title == null) {
        } else {
            String actionBarTitlePrefix = "";
            String titleMediaType = title.mediaType;
            final String stringMediaType = "MEDIATYPE_" + titleMediaType;
            if (title.mediaType != null && mActivity != null) {
                // Looks up a string resource named MEDIATYPE_ followed by the media type; for
                // example, type X looks up MEDIATYPE_X. Each media type therefore needs a string
                // resource with that name.
                int actionBarMediaType = getResources().getIdentifier(stringMediaType, "string", mActivity.getPackageName());
                actionBarTitlePrefix = getString(actionBarMediaType);
            } else {
                actionBarTitlePrefix = "";
            }

            String actionBarTitleSuffix = "";
            // The main title is appended after a dash only when the host shows several fragments.
            if (mDetailFragmentInterface != null && mDetailFragmentInterface.hasMultipleFragments()) {
                actionBarTitleSuffix = " - " + title.maintitle;
            }
            if (mActivity != null) {
                mActivity.getActionBar().setTitle(actionBarTitlePrefix + actionBarTitleSuffix);
            }
        }
    }

    public void startWebserviceRequest(String titleId) {
        ((Detail) mActivity).startWebserviceProgressIndicator();
        Intent intent = new Intent(mActivity, WSClientAsyncTask.class);
        intent.putExtra("receiver", mWsReceiver);
        intent.putExtra("command", "getTitle");
        intent.putExtra("libId", app.getLibraryId());
        intent.putExtra("titleId", titleId);
        Object[] webServiceParams = {
                intent,
                mActivity
        };
        mWsClientAsyncTask = new WSClientAsyncTask(mActivity);
        mWsClientAsyncTask.execute(webServiceParams);
    }

    private void onSampleClickAudio() {
        // Toggles the sample for titles with an mp3 URL. A playing sample is paused. Otherwise the
        // audio service is started if needed, a missing player is initialized and prepared
        // directly, and when both exist the audio type is requested to choose between resuming and
        // replacing. The three checks each read the application flags again, so more than one of
        // them can act in one click.
        if (title != null
                && title.sampleUrl != null
                && (title.sampleUrl.contains("mp3") || title.sampleUrl.contains("MP3"))) {
            if (playingSample) {
                pauseSample();
            } else {
                if (app == null) {
                    app = (OnleiheApplication) mActivity.getApplicationContext();
                }
                if (app != null && !app.isAudioServiceRunning) {
                    app.startAudioService();
                }
                if (app != null && app.isAudioServiceRunning && !app.isMediaPlayerAvailable) {
                    initMediaPlayer();
                    prepareMediaPlayer();
                }
                if (app != null && app.isAudioServiceRunning && app.isMediaPlayerAvailable) {
                    Log.v(TAG, "->audioTypeRequest()");
                    audioTypeRequest();
                }
            }
        }
    }

    private void playSample() {
        // Sends play on the reused control intent and updates the button. Before the first
        // onResume the intent is null and nothing happens.
        if (playerControlIntent != null) {
            playerControlIntent.putExtra("command", "play");
            mActivity.sendBroadcast(playerControlIntent);
            playingSample = true;
            updatePlayButton();
        }
    }

    private void pauseSample() {
        // Besides pause, this sets audiotype to 1, the same value prepareMediaPlayer sends as
        // audioType. The extra stays on the reused intent for later play commands.
        if (playerControlIntent != null) {
            playerControlIntent.putExtra("command", "pause");
            playerControlIntent.putExtra("audiotype", 1);
            mActivity.sendBroadcast(playerControlIntent);
            playingSample = false;
            updatePlayButton();
        }
    }

    /**
     * 1st
     * Asks the audio service which audio type the media player currently handles
     */
    private void audioTypeRequest() {
        try {
            playerAudioTypeRequestIntent = new Intent("de.lorbevex.ekz.onleihe.services.audioservice.audiotyperequest");
            // The answer arrives asynchronously in audioTypeResponseReceiver, which onResume
            // registered.
            mActivity.sendBroadcast(playerAudioTypeRequestIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 2nd
     * Check the current audio type. If it is not the sample type, do initMediaPlayer() and prepareMediaPlayer(),
     * otherwise ask the audio service whether the same title is loaded
     */
    private BroadcastReceiver audioTypeResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            audioTypeResponse(intent);
        }
    };

    private void audioTypeResponse(Intent intent) {
        // A missing extra (-1) and 0 both rebuild the player with this sample. 1, the value
        // prepareMediaPlayer sends, leads to the title check. Other values are only logged.
        int currentAudioType = intent.getIntExtra("currentAudioType", -1);
        switch (currentAudioType) {
            case -1:
                initMediaPlayer();
                prepareMediaPlayer();
                break;
            case 0:
                initMediaPlayer();
                prepareMediaPlayer();
                break;
            case 1:
                checkTitleRequestIntent = new Intent("de.lorbevex.ekz.onleihe.services.audioservice.checktitlerequest");
                // The whole title is sent so the service can compare it with what it has loaded.
                // The answer comes back in checkTitleResponseReceiver.
                checkTitleRequestIntent.putExtra("title", title);
                mActivity.sendBroadcast(checkTitleRequestIntent);
                break;
            default:
                Log.i(TAG, "Not defined");
                break;
        }
    }

    /**
     * 3rd
     * Check if we opened the same sample again or another sample. If its the same sample we either start or pause the sample.
     * If its a different one, we will start it new (replace it)
     */
    private BroadcastReceiver checkTitleResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkTitleResponse(intent);
        }
    };

    private void checkTitleResponse(Intent intent) {
        // A missing currentTitle extra counts as a different title, so the loaded audio is
        // replaced.
        boolean isTitleEqual = intent.getBooleanExtra("currentTitle", false);
        if (isTitleEqual) {
            // we are still listening to the sample, lets start or pause the sample (switch)
            if (playingSample) {
                pauseSample();
            } else {
                playSample();
            }
        } else {
            // we want to listen to a different sample, lets replace the old one with the new one
            initMediaPlayer();
            prepareMediaPlayer();
        }
    }

    /**
     * Always followed by prepareMediaPlayer: this broadcast resets the player, and the next one
     * loads and starts the sample.
     */
    private void initMediaPlayer() {
        try {
            playerInitIntent = new Intent("de.lorbevex.ekz.onleihe.gui.mediaplayer.playerinit");
            mActivity.sendBroadcast(playerInitIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void prepareMediaPlayer() {
        try {
            playerStartIntent = new Intent("de.lorbevex.ekz.onleihe.gui.mediaplayer.playerstart");
            // Describes the sample as a single-track title that starts at track 0 with playback
            // requested at once. audioType 1 is the value that audioTypeResponse later treats as
            // this sample type.
            playerStartIntent.putExtra("audioType", 1);
            playerStartIntent.putExtra("title", title);
            playerStartIntent.putExtra("reinit", false);
            playerStartIntent.putExtra("isMultiTrackTitle", false);
            playerStartIntent.putExtra("track", 0);
            playerStartIntent.putExtra("playStatus", true);
            mActivity.sendBroadcast(playerStartIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 5th
     * Broadcast receiver to update the status of the player control (play or pause)
     */
    private BroadcastReceiver updatePlayerControlBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlayerControl(intent);
        }
    };

    private void updatePlayerControl(Intent intent) {
        // The action is compared ignoring case. Prefixing an empty string turns a null action into
        // the text null instead of throwing.
        if ("de.lorbevex.ekz.onleihe.services.audioservice.updateplayercontrol".equalsIgnoreCase("" + intent.getAction())) {
            // playStatus defaults to false when the extra is absent, which shows the play icon.
            playingSample = intent.getBooleanExtra("playStatus", false);
            updatePlayButton();
        }
    }

    /**
     * Updates the play button according to the current playing status of the media player
     */
    private void updatePlayButton() {
        Button sampleButton = (Button) mContainer.findViewById(R.id.samplebutton);
        if (sampleButton != null) {
            // The pause icon needs both the application's playing flag and this fragment's
            // playingSample, so while the player is busy with other audio the button still shows
            // play.
            if (app.isMediaPlayerPlaying && playingSample) {
                sampleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buttonpause, 0, 0, 0);
            } else {
                sampleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buttonplay, 0, 0, 0);
            }
        }
    }

    /**
     * Broadcast receiver for the buffering state sent by the audio service
     */
    private BroadcastReceiver bufferingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent bufferIntent) {
            showPD(bufferIntent);
        }
    };

    /**
     * Implemented by the host activity. updateActionBarTitle also calls hasMultipleFragments,
     * which this interface inherits from FragmentInterface.
     */
    public interface DetailFragmentInterface extends FragmentInterface {
        public void onClickSample(View v);

        public void onClickLendNow(View v);

        public void zoomImageFromThumb(View thumbView, String url);

        public void navto(Class<?> whereto, String command);
    }

    /**
     * Probes a sample URL off the main thread. It enables the sample button when the URL answers
     * 200 or 302, and disables it for any other code, an empty URL or an exception.
     */
    public class UrlResourceChecker extends AsyncTask<String, Integer, Boolean> {
        private static final String TAG = "UrlResourceChecker";
        Context ctx = null;

        UrlResourceChecker(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b;
            // A null or empty URL counts as unavailable without any network access.
            if (params[0] == null || params[0].isEmpty()) {
                b = false;
            } else {
                String url = params[0];

                HttpURLConnection urlc = null;
                try {
                    URL uri = new URL(url);
                    urlc = (HttpURLConnection) uri.openConnection();
                    // The 1000 ms limit applies only to connecting; no read timeout is set.
                    urlc.setConnectTimeout(1000);
                    urlc.connect();
                    switch (urlc.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK:
                            b = true;
                            break;
                        // A temporary redirect counts as available without being followed;
                        // HttpURLConnection follows redirects by default, so such an answer
                        // reaches this case only when the redirect is not followed.
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                            b = true;
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            Log.w(TAG, "Resource: " + url + " has the responseCode " + urlc.getResponseCode());
                            b = false;
                            break;
                        default:
                            Log.w(TAG, "Resource: " + url + " has the responseCode " + urlc.getResponseCode());
                            b = false;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                    b = false;
                } finally {
                    if (urlc != null) {
                        urlc.disconnect();
                    }
                }
            }

            return b;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the main thread and looks up the button in mContainer, which must still hold
            // the fragment's views.
            if (aBoolean) {
                Button sampleButton = (Button) mContainer.findViewById(R.id.samplebutton);
                if (sampleButton != null) {
                    sampleButton.setEnabled(true);
                }
            } else {
                Button sampleButton = (Button) mContainer.findViewById(R.id.samplebutton);
                if (sampleButton != null) {
                    sampleButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Downloads a sample PDF, shows a progress dialog while it runs, and opens the file in a PDF
     * viewer when done. Its own pDialog hides the fragment's field of the same name, so only this
     * task's onPostExecute closes it.
     */
    public class Downloader extends AsyncTask<String, Integer, Boolean> {
        private static final String TAG = "Downloader";
        private String sampleFileName = null;
        private File path = null;
        private File file = null;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mActivity != null && !mActivity.isFinishing()) {
                // The dialog is indeterminate and not cancelable. It is skipped when the activity
                // is gone or finishing.
                pDialog = ProgressDialog.show(mActivity, getString(R.string.pleasewait), getString(R.string.sampledownloadrunning), true, false);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b;
            if (params == null) {
                b = null;
            } else {
                CloseableHttpClient httpclient = null;
                CloseableHttpResponse httpResponse = null;
                try {

                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    path.mkdirs();
                    // Old samples are deleted before each new file name is chosen. The millisecond
                    // timestamp keeps names apart; for example, a time of 1000 gives
                    // OnleiheLeseprobe-1000.PDF.
                    cleanLeseproben();
                    sampleFileName = "OnleiheLeseprobe-" + (new Date()).getTime() + ".PDF";
                    file = new File(path, sampleFileName);
                    // Redirects are handled by hand, as in downloadAcsmFile. A non-200 answer with
                    // Location headers runs doInBackground again with the last header, which
                    // cleans the folder and picks a new file name again.
                    httpclient = HttpClientBuilder.create().disableRedirectHandling().build();
                    httpResponse = httpclient.execute(new HttpGet(params[0]));
                    int responseCode = httpResponse.getStatusLine().getStatusCode();
                    if (responseCode == 200) {
                        InputStream is = httpResponse.getEntity().getContent();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        ByteArrayBuffer baf = new ByteArrayBuffer(5_000);
                        int current = 0;
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }

                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            fos.write(baf.toByteArray());
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        return true;
                    } else {

                        Header[] headers = httpResponse.getHeaders("Location");
                        if (headers != null && headers.length != 0) {
                            String newUrl = headers[headers.length - 1].getValue();
                            // The nested call overwrites the path and file fields, so
                            // onPostExecute opens the file written by the last hop.
                            return this.doInBackground(newUrl);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    closeQuietly(httpResponse);
                    closeQuietly(httpclient);
                }
                // Reached after an exception or after a non-200 answer without Location.
                b = false;
            }
            return b;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Closes this task's dialog before any result dialog or viewer appears.
            if (pDialog != null && pDialog.isShowing()) {
                try {
                    pDialog.dismiss();
                } catch (Exception e) {
                } finally {
                    pDialog = null;
                }
            }
            if (!aBoolean) {
                if (mActivity != null && !mActivity.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(R.string.downloadsampleerror)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }
                            );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                // open the pdf-file with intent
                if (file.exists()) {
                    // The PDF is offered to any viewer as a file URI with the application/pdf
                    // type. If the file does not exist, nothing is shown.
                    Uri filePath = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(filePath, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No activity can display PDFs, so the pdfviewerror message is shown
                        // instead.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(R.string.pdfviewerror)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.dismiss();
                                            }
                                        }
                                );
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (IllegalStateException ex) {
                        // send an event to google analytics
                        if (app != null && app.eventTracker != null) {
                            // An IllegalStateException from startActivity is reported to analytics
                            // and silently to ACRA, both with the file path and URI, and then the
                            // generic sample download error is shown.
                            OnleiheApplication application = app;
                            application.eventTracker.send(MapBuilder
                                    .createEvent(
                                            getString(R.string.tracking_category_error),
                                            getString(R.string.tracking_action_excerpt),
                                            file.getPath() +" | " + filePath,
                                            1l)
                                    .build()
                            );
                        }

                        //send an exception to acra
                        ACRA.getErrorReporter().putCustomData("Leseprobe", file.getPath() +" | " + filePath);
                        ACRA.getErrorReporter().handleSilentException(ex);

                        if (mActivity != null && !mActivity.isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setMessage(R.string.downloadsampleerror)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    if (dialog != null) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            }
                                    );
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the ACSM file again for an already lent title, using the link stored in preferences
     * under its id. On success the status says already lent, and the lend button stays visible but
     * disabled. A failure leaves the screen unchanged.
     */
    public class AcsmReDownloader extends AsyncTask<String, Integer, Boolean> {

        private static final String TAG = "AcsmReDownloader";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Reads preferences through mActivity, so the task expects the fragment to still be
            // attached.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String al = prefs.getString(params[0], null);
            return downloadAcsmFile(params[0], al);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                ((TextView) mContainer.findViewById(R.id.titlestatus)).setText(getString(R.string.titlealreadylended));
                Button b = (Button) mContainer.findViewById(R.id.lendnowbutton);
                if (b.getVisibility() == View.INVISIBLE) {
                    b.setVisibility(View.VISIBLE);
                }
                // The disabled button and the cleared flag keep the same file from being fetched
                // again from this screen.
                b.setEnabled(false);
                redownload = false;
            }
        }
    }

    /**
     * Downloads the ACSM file right after an ebook loan, reading the link that the lendTitle
     * branch of onReceiveResult stored. Success shows the lending success dialog with a read
     * button that opens MyMedia, and failure shows downloadacsmerror. Both dialogs appear only
     * while the activity is alive.
     */
    public class AcsmDownloader extends AsyncTask<String, Integer, Boolean> {

        private static final String TAG = "AcsmDownloader";
        Context ctx = null;

        AcsmDownloader(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b;
            // A detached fragment returns false without downloading, and onPostExecute then shows
            // no dialog because mActivity is null.
            if (mActivity != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                String al = prefs.getString(params[0], null);
                b = downloadAcsmFile(params[0], al);
            } else {
                b = false;
            }

            return b;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                if (mActivity != null && !mActivity.isFinishing()) {
                    String buttonText = getString(R.string.readNowButton);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder
                            .setMessage(R.string.lendingSuccessMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.continueSearchButton,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            mActivity.finish();
                                        }
                                    })
                            .setNegativeButton(buttonText,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            // Same as the lend success dialog: lent mode is
                                            // switched on and MyMedia opens with this title's id.
                                            app.inLendedMode = true;
                                            // jump to dm
                                            Intent intent = new Intent(mActivity, MyMedia.class);
                                            intent.putExtra("titleid", title.id);
                                            startActivity(intent);
                                        }
                                    }
                            );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                if (mActivity != null && !mActivity.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(R.string.downloadacsmerror)
                            .setCancelable(false)
                            .
                                    setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
