/*
 * Shows the player screen for a lent audio title and steers a separate audio service only through
 * broadcasts to and from it. onResume decides whether the service already plays the same title and
 * track. It then either shows a title passed in the intent or fetches one with WSClientAsyncTask,
 * whose answer arrives in onReceiveResult. Both paths end in fillScreen, which sends the init and
 * start broadcasts and builds the reusable control intents that the click and seek handlers fill
 * with commands. Receivers registered in onResume and removed in onPause feed position, buffering,
 * track and play-state messages back into the views. The application object is shared state: it
 * holds the playing title, the track and the media-player flags read here.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.model.Title;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Implements WSResultReceiver.Receiver so the getTitle request can hand back its result, and
 * OnSeekBarChangeListener so user drags on the seek bar become seek broadcasts.
 */
public class AudioPlayer extends BaseActivity implements
        WSResultReceiver.Receiver,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Actions of the four outgoing broadcasts; fillScreen builds one intent per action and limits
     * each with setPackage to this app's own package.
     */
    public static final String BROADCAST_PLAYER_INIT =
            "de.lorbevex.ekz.onleihe.gui.mediaplayer.playerinit";
    public static final String BROADCAST_PLAYER_START =
            "de.lorbevex.ekz.onleihe.gui.mediaplayer.playerstart";
    public static final String BROADCAST_PLAYER_CONTROL =
            "de.lorbevex.ekz.onleihe.gui.mediaplayer.playercontrol";
    public static final String BROADCAST_PLAYER_CONTROL_SEEKBAR =
            "de.lorbevex.ekz.onleihe.gui.mediaplayer.playercontrol.seekbar";

    private ImageView mNext;

    private ImageView mPrevious;

    private ImageView playButton;

    private SeekBar seekBar;

    private TextView mSongCurrentDurationLabel;

    private TextView mSongTotalDurationLabel;


    /**
     * Fully detailed title handed in by the caller; when it is present, onResume shows it at once
     * and no getTitle request is made.
     */
    private Title filledTitle;

    /**
     * Lent title from the intent; its downloadList has one entry per track, so its size decides
     * multi-track handling and the last track index. It is copied to app.playingTitle on every
     * resume.
     */
    private Title lendedTitle;

    /**
     * These four intents are made anew on each fillScreen call and stay null until then; the
     * handlers reuse the same instances, so extras put on them earlier stay until replaced.
     */
    private Intent playerInitIntent;

    private Intent playerStartIntent;

    private Intent playerControlIntent;

    private Intent playerControlSeekBarIntent;

    /**
     * Carries getTitle results back to onReceiveResult; created in onCreate after the notification
     * check.
     */
    public WSResultReceiver wsReceiver;

    /**
     * Title whose details fill the screen, taken from filledTitle or from the getTitle result.
     */
    public Title title;

    /**
     * Read from the intent; when the media player is already available it forces the init
     * broadcast, and onResume clears it when the same title and track are already playing.
     */
    public boolean reinit = false;

    /**
     * Play state sent to the service as playStatus; set by the click handlers and overwritten from
     * updateplayercontrol broadcasts.
     */
    public boolean playing = false;

    /**
     * Set on every resume; fillScreen sends the start broadcast only while it is true.
     */
    public boolean playNewTitle = false;

    /**
     * Zero-based track index into lendedTitle.downloadList; the screen shows track + 1, so index 0
     * reads as part 1.
     */
    private int track;
    private TextView trackText;

    private int progressIndicatorCalls = 0;

    private Handler mHandler;


    /**
     * Last known track length in milliseconds, used as the seek bar maximum; it keeps its value
     * when a seeking broadcast carries no mediaEndCurrent.
     */
    private int seekMax;

    /**
     * True when the intent came from a notification; checked in onCreate to close a duplicate
     * player.
     */
    private boolean fromNotification = false;

    private OnleiheApplication app;

    /**
     * True while the cover view is shown; onClickCover flips it along with the visibility of the
     * two views.
     */
    private boolean coverMode = true;


    public static final String TAG = "AudioPlayer";

    /**
     * Each of these flags records whether its receiver is registered, so onResume never registers
     * one twice and onPause unregisters only what was registered.
     */
    private boolean trackChangedBroadcastIsRegistered;

    private boolean mSeekBroadcastIsRegistered;

    private boolean updatePlayerControlBroadcastIsRegistered;

    private boolean mBufferBroadcastIsRegistered;

    private boolean networkIssueBroadcastIsRegistered;



    /**
     * Reads the titles, the track and the play state from the intent or the saved state, and
     * creates the result receiver; screen filling waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set; this one enables the title-bar
        // spinner used by startProgressIndicator.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        app = (OnleiheApplication) getApplicationContext();

        // The login redirect does not return early; the rest of onCreate still runs.
        if (!app.isLoggedIn()) {
            Util.goLoginOrStartOnNotLoggedIn(AudioPlayer.this);
        }
        // Starts the audio service before any player broadcast is sent from fillScreen.
        if (!app.isAudioServiceRunning) {
        	app.startAudioService();
        }

        setContentView(R.layout.mediaplayer);
        filledTitle = (Title) getIntent().getParcelableExtra("filledTitle");
        lendedTitle = (Title) getIntent().getParcelableExtra("lendedTitle");
        reinit = getIntent().getBooleanExtra("reinit", false);

        // On recreation the saved play state is trusted only for the same title: a missing or
        // different saved titleid sets playing to true. For example, a saved id equal to
        // lendedTitle.titleId with playStatus false keeps playback paused.
        if (savedInstanceState != null) {
            String titleid = savedInstanceState.getString("titleid");
            track = savedInstanceState.getInt("track");

            if (
                    titleid == null ||
                            titleid.isEmpty() ||
                            !titleid.equals(lendedTitle.titleId)
                    ) {

                playing = true;

            } else {
                playing = savedInstanceState.getBoolean("playStatus");
            }

        } else {
            // A fresh start begins at the intent's track, or at 0, and in the playing state.
            track = getIntent().getIntExtra("track", 0);
            playing = true;

        }

        initDrawer(this, true);

        fromNotification = getIntent().getBooleanExtra("fromNotification", false);

        // Compares the two most recent tasks; if both have the same activity class on top, this
        // instance finishes and returns before wsReceiver is created.
        if (fromNotification) {
            ActivityManager activityManager = (ActivityManager) getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(2);
            if (!taskInfo.isEmpty()) {
                if (taskInfo.size() > 1 && (
                        "" + taskInfo.get(0).topActivity.getClassName()).equalsIgnoreCase(
                        "" + taskInfo.get(1).topActivity.getClassName()
                )) {

                    finish();
                    return;
                }
            }
        }

        // A Handler made here binds to the main thread on which onCreate runs, so result callbacks
        // can update views.
        wsReceiver = new WSResultReceiver(new Handler());
        wsReceiver.setReceiver(this);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle with the drawer state once restoration has run.
        drawerToggle.syncState();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // When the application reports playback completed, playing is cleared so the next start
        // broadcast carries playStatus false.
        if (playing && app.isCompleted) {
            playing = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop for the analytics library's screen tracking.
        EasyTracker.getInstance(this).activityStart(this);

    }

    @Override
    protected void onResume() {

        // Same title and track already playing in a running service means no restart; anything
        // else marks the title as new. Example: app.playingTitle maintitle "Abc", lendedTitle
        // maintitle "ABC", both on track 2 gives playNewTitle false; track 3 against 2 gives true.
        if (app.isAudioServiceRunning &&
                app.isMediaPlayerPlaying &&
                checkPlayingTitle(lendedTitle, track)
                ) {

        	reinit = false;
        	playNewTitle = false;

        } else {
        	playNewTitle = true; 
        }
        
        // Must follow checkPlayingTitle, which compares against these two fields before they are
        // overwritten.
        app.playingTitle = lendedTitle;
        app.playingTrack = track;

        // Each resume returns to the cover view with placeholder images until fillScreen loads the
        // real cover.
        View cv = findViewById(R.id.coverview);
        View dv = findViewById(R.id.detailview);

        cv.setVisibility(View.VISIBLE);
        dv.setVisibility(View.GONE);

        ImageView iv = (ImageView) findViewById(R.id.detailimage);

        ImageView iv2 = (ImageView) findViewById(R.id.detailimage_cv);

        iv.setImageResource(R.drawable.placeholder);
        iv2.setImageResource(R.drawable.placeholder);

        // View fields are looked up here, before fillScreen and before the receivers that use them
        // are registered.
        mSongCurrentDurationLabel = (TextView) findViewById(R.id.currentPos);
        mSongTotalDurationLabel = (TextView) findViewById(R.id.maxPos);

        trackText = (TextView) findViewById(R.id.tracktext);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        playButton = (ImageView) findViewById(R.id.playbutton);

        mNext = (ImageView) findViewById(R.id.nexttrackbutton);
        mPrevious = (ImageView) findViewById(R.id.prevtrackbutton);

        super.loadLogo();

        // With neither title in the intent, nothing is loaded and fillScreen never runs, so the
        // control intents stay null.
        if (filledTitle != null) {
            title = filledTitle;
            fillScreen();
        } else if (lendedTitle != null) {

            // Spins and disables the controls until fillScreen or the error branch of
            // onReceiveResult calls stopProgressIndicator.
            startProgressIndicator();

            // The answer returns through wsReceiver to onReceiveResult, tagged with command
            // getTitle.
            Intent intent = new Intent(AudioPlayer.this, WSClientAsyncTask.class);
            intent.putExtra("receiver", wsReceiver);
            intent.putExtra("command", "getTitle");
            intent.putExtra("libId", app.getLibraryId());
            intent.putExtra("titleId", lendedTitle.titleId);

            // WSClientAsyncTask receives the request intent and this activity as its two
            // parameters.
            Object[] webServiceParams = {intent, AudioPlayer.this};
            new WSClientAsyncTask(AudioPlayer.this).execute(webServiceParams);
        }
/**
 *  Broadcast Receiver für Player Control Commands registrieren 
 */
        if (!updatePlayerControlBroadcastIsRegistered) {
            // Registration happens on every resume after views are bound, since onPause removes
            // all five receivers.
            registerReceiver(
                    updatePlayerControlBroadcast,
                    new IntentFilter(
                            "de.lorbevex.ekz.onleihe.services.audioservice.updateplayercontrol"
                    )
            );
            updatePlayerControlBroadcastIsRegistered = true;
        }
/**
 * Broadcast Receiver für Buffer Fortschritt registrieren
 */
        if (!mBufferBroadcastIsRegistered) {

            registerReceiver(
                    bufferingBroadcastReceiver,
                    new IntentFilter(
                            "de.lorbevex.ekz.onleihe.services.audioservice.buffering"
                    )
            );

            mBufferBroadcastIsRegistered = true;

        }
/**
 * Broadcast Receiver für Trackwechsel registrieren
 */

        if (!trackChangedBroadcastIsRegistered) {

            registerReceiver(
                    trackchangedBroadcastReceiver,
                    new IntentFilter(
                            "de.lorbevex.ekz.onleihe.services.audioservice.trackchanged"
                    )
            );

            trackChangedBroadcastIsRegistered = true;
        }
/**
 * Broadcast Receiver für Seekbar Änderung registrieren
 */
        if (!mSeekBroadcastIsRegistered) {

            registerReceiver(
                    seekingBroadcastReceiver,
                    new IntentFilter(
                            "de.lorbevex.ekz.onleihe.services.audioservice.seeking"
                    )
            );

            mSeekBroadcastIsRegistered = true;
        }
/**
 * Broadcast Receiver für Networkissues registrieren
 */
        if (!networkIssueBroadcastIsRegistered) {
            registerReceiver(
                    networkIssueBroadcast,
                    new IntentFilter(
                            "de.lorbevex.ekz.onleihe.services.audioservice.networkissue"
                    )
            );

            networkIssueBroadcastIsRegistered = true;
        }

        // The superclass call comes last here, after all views and receivers are set up.
        super.onResume();
    }

    @Override
    protected void onPause() {

        // A failed unregister leaves its flag true, prints the stack trace and shows the exception
        // class and message in a long toast; the same pattern repeats for each receiver below.
        if (updatePlayerControlBroadcastIsRegistered) {
            try {
                unregisterReceiver(updatePlayerControlBroadcast);
                updatePlayerControlBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
    

            Toast.makeText(
                    getApplicationContext(),
                    e.getClass().getName() + " " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
			}
        }

        if (mBufferBroadcastIsRegistered) {
            try {
                unregisterReceiver(bufferingBroadcastReceiver);
                mBufferBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
    

            Toast.makeText(
                    getApplicationContext(),
                    e.getClass().getName() + " " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
			}
        }

        if (mSeekBroadcastIsRegistered) {
            try {
                unregisterReceiver(seekingBroadcastReceiver);
                mSeekBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
    

            Toast.makeText(
                    getApplicationContext(),
                    e.getClass().getName() + " " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
			}
        }

        if (trackChangedBroadcastIsRegistered) {
            try {
                unregisterReceiver(trackchangedBroadcastReceiver);
                trackChangedBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
    

            Toast.makeText(
                    getApplicationContext(),
                    e.getClass().getName() + " " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
			}
        }

        if (networkIssueBroadcastIsRegistered) {
            try {
                unregisterReceiver(networkIssueBroadcast);
                networkIssueBroadcastIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
    

            Toast.makeText(
                    getApplicationContext(),
                    e.getClass().getName() + " " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
			}
        }

        // All five receivers are removed before the superclass pause, so no service message
        // reaches this screen while it is paused.
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Track and play state are restored in onCreate, but playStatus only when the saved
        // titleid matches the lent title.
        outState.putInt("track", track);
        outState.putBoolean("playStatus", playing);

        // The titleId is stored in preference to the title's id. If both are null or empty, no key is
        // written, and the next onCreate treats the title as changed.
        if (lendedTitle.titleId != null && !lendedTitle.titleId.isEmpty()) {
            outState.putString("titleid", lendedTitle.titleId);
        } else {
            if (lendedTitle.id != null && !lendedTitle.id.isEmpty()) {
                outState.putString("titleid", lendedTitle.id);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);

    }

    @Override
    public void onDestroy() {
        // No extra cleanup is needed here, because onPause has already removed the receivers.
        super.onDestroy();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles results from WSClientAsyncTask; any code other than finished or error is ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // Only the getTitle command is handled; results for other commands are dropped without
            // effect.
            case Constants.WS_REQUEST_FINISHED:
                String command = resultData.getString("command");
                if ("getTitle".equals(command)) {
                    title = (Title) resultData.getParcelable("result");
                    fillScreen();
                }
                break;
            case Constants.WS_REQUEST_ERROR:
                AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlayer.this);
                String message;
                // Maps the service's error text to a message resource: "22" shows
                // mediumNotAvailableMessage, "36" tooManyLendedMessage, "37"
                // tooManyReservationsMessage, "mailError" mailerror; any other value, including
                // null, shows webserviceerror.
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
                // The dialog cannot be cancelled; OK dismisses it and opens MyMedia, while this
                // activity is not finished.
                builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ignore) {
                            }
                        }
                        Intent intent = new Intent(AudioPlayer.this, MyMedia.class);
                        startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                // Skips showing when the activity is finishing, since the dialog needs a live
                // window.
                if (alert != null && !isFinishing()) {
                    alert.show();
                }
                // Re-enables the controls that the request had disabled.
                stopProgressIndicator();
                break;
            default:
                break;
        }
    }

//--------------------------------------------------------------- update PlayerControl from PlayerService BroadcastReceiver
    private BroadcastReceiver trackchangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            updateTrackNumber(serviceIntent);
        }
    };

    /**
     * Both this receiver and the seeking one call updatePlayerControl, which tells them apart by
     * the intent action.
     */
    private BroadcastReceiver updatePlayerControlBroadcast =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent serviceIntent) {
                    updatePlayerControl(serviceIntent);
                }
            };


    private BroadcastReceiver seekingBroadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent serviceIntent) {
                    updatePlayerControl(serviceIntent);

                }
            }; 

    /**
     * Buffering messages go to showPD, which acts on a numeric buffering state.
     */
    private BroadcastReceiver bufferingBroadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent bufferIntent) {
                    showPD(bufferIntent);
                }
            };

    /**
     * Each network-issue broadcast opens its own error dialog.
     */
    private BroadcastReceiver networkIssueBroadcast =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent networkIssueIntent) {
                    showNetworkIssueDialog(networkIssueIntent);
                }
            };



    /**
     * Only user drags are forwarded: the setProgress calls in updatePlayerControl and showPD
     * report fromUser false, so service updates do not echo back. A drag sends one broadcast per
     * progress step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (fromUser) {
            int seekPos = seekBar.getProgress();
            playerControlSeekBarIntent.putExtra("seekpos", seekPos);
            sendBroadcast(playerControlSeekBarIntent);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
//------------------------------------------------------------------------------ Screen handling/controlling Userinput

    private void fillScreen() {

        if (title != null) {
        }


        // The init intent is remade each time, scoped to this package.
        try {
            playerInitIntent = new Intent(BROADCAST_PLAYER_INIT);
            playerInitIntent.setPackage(getPackageName());

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(
                    getApplicationContext(),
                    e.getClass().getName() + " " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        }

    /*
     * Player Init Intent message an AudioService senden
     */

        if ((app.isMediaPlayerAvailable && playerInitIntent != null && reinit) ||
                (!app.isMediaPlayerAvailable && playerInitIntent != null)
                ) {

            if (!app.isMediaPlayerAvailable) {
            }

            // Sent when the media player is unavailable, whatever reinit says, or when it is
            // available and reinit is true; available with reinit false sends nothing.
            sendBroadcast(playerInitIntent);

        }

        try {
            playerStartIntent = new Intent(BROADCAST_PLAYER_START);
            playerStartIntent.setPackage(getPackageName());

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(
                    getApplicationContext(),
                    e.getClass().getName() + " " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        }

		/*
         * Player Start Intent message an AudioService senden
		 */

        if (playNewTitle &&
                playerStartIntent != null &&
                lendedTitle != null &&
                lendedTitle.downloadList != null &&
                lendedTitle.downloadList.size() > 0
                ) {

            // Reached only when onResume chose playNewTitle and the lent title has at least one
            // download entry; audioType 0 is the value checkPlayingTitle requires from
            // app.currentAudioType.
            playerStartIntent.putExtra("audioType", 0);
            playerStartIntent.putExtra("filledTitle", title);
            playerStartIntent.putExtra("lendedTitle", lendedTitle);
            playerStartIntent.putExtra("reinit", reinit);
            playerStartIntent.putExtra("isMultiTrackTitle", checkMultiTrackTitle());
            playerStartIntent.putExtra("track", track);
            playerStartIntent.putExtra("playStatus", playing);
            sendBroadcast(playerStartIntent);

        /*
        Broadcast Receiver für seekbar updates erst nach dem Starten des Players registrieren
         */

            if (!mSeekBroadcastIsRegistered) {
                // Usually already registered by onResume; the flag prevents a second registration.
                registerReceiver(
                        seekingBroadcastReceiver,
                        new IntentFilter(
                                "de.lorbevex.ekz.onleihe.services.audioservice.seeking"
                        )
                );

                mSeekBroadcastIsRegistered = true;
            }


        } else {
            if (playerStartIntent == null) {
            }
        }

        try {
            // The shared intent for prev, next, play, pause, rew and ffw commands, distinguished
            // by its command extra.
            playerControlIntent = new Intent(BROADCAST_PLAYER_CONTROL);
            playerControlIntent.setPackage(getPackageName());

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(
                    getApplicationContext(),
                    e.getClass().getName() + " " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        }

        try {
            // Used only by onProgressChanged to carry the dragged position.
            playerControlSeekBarIntent = new Intent(BROADCAST_PLAYER_CONTROL_SEEKBAR);
            playerControlSeekBarIntent.setPackage(getPackageName());

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(
                    getApplicationContext(),
                    e.getClass().getName() + " " + e.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
        }
	
/*
 * Darstellung des Titels und weitere Formvorbereitungen
 */
        try {

            // Any exception in this block lands in the catch below, which shows the detail error
            // dialog and finishes the activity.
            if (title != null) {
                ((TextView) findViewById(R.id.titletext)).setText(title.maintitle);
                ((TextView) findViewById(R.id.subtitletext)).setText(title.subtitle);
                ((TextView) findViewById(R.id.authortext)).setText(title.getAuthorString());
                ((TextView) findViewById(R.id.titletext_cv)).setText(title.maintitle);

                // A single author string fills both views; when it is empty, the cover-view author
                // line is hidden instead.
                if (title.getAuthorString().isEmpty()) {
                    ((TextView) findViewById(R.id.authortext_cv)).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.authortext_cv)).setText(title.getAuthorString());
                }

                // Without a length, the whole play-time row is hidden.
                if (title.length != null) {
                    ((TextView) findViewById(R.id.spieldauer)).setText(title.length + " " + getString(R.string.spieldauer_einheit));
                } else {
                    ((TableRow) findViewById(R.id.spieldauerRow)).setVisibility(View.GONE);
                }
                // Both cover views are tagged with the URL and loaded asynchronously by the image
                // loader from the same large cover URL.
                ImageView iv = (ImageView) findViewById(R.id.detailimage_cv);
                ImageView iv2 = (ImageView) findViewById(R.id.detailimage);
                iv.setTag(title.largeCoverImageUrl);
                iv2.setTag(title.largeCoverImageUrl);
                ImageLoader.getInstance().displayImage(title.largeCoverImageUrl, iv);
                ImageLoader.getInstance().displayImage(title.largeCoverImageUrl, iv2);

                // Shows the publication date as two-digit day and month with a four-digit year,
                // separated by dots.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                ((TextView) findViewById(R.id.erschienen)).setText(sdf.format(title.publicationDate));
                ((TextView) findViewById(R.id.verlag)).setText(title.publisher);
                ((TextView) findViewById(R.id.sprache)).setText(title.language);

                // An empty detail text makes its label invisible, which keeps its space in the
                // layout, and leaves the text view as it was; the same applies to the next two
                // details.
                if (title.detailText1 != null && title.detailText1.length() > 0) {
                    ((TextView) findViewById(R.id.detailText1)).setText(title.detailText1);
                } else {
                    ((TextView) findViewById(R.id.detailLabel1)).setVisibility(View.INVISIBLE);
                }

                if (title.detailText2 != null && title.detailText2.length() > 0) {
                    ((TextView) findViewById(R.id.detailText2)).setText(title.detailText2);
                } else {
                    ((TextView) findViewById(R.id.detailLabel2)).setVisibility(View.INVISIBLE);
                }

                if (title.detailText3 != null && title.detailText3.length() > 0) {
                    ((TextView) findViewById(R.id.detailText3)).setText(title.detailText3);
                } else {
                    ((TextView) findViewById(R.id.detailLabel3)).setVisibility(View.INVISIBLE);
                }

            }



//---------------------------------------------------------------- MultiTrackTitle Behandlung

            if (!checkMultiTrackTitle()) {
                ((TextView) findViewById(R.id.tracktext)).setVisibility(View.GONE);
                // A single-track title hides the part label and both track buttons.
                mNext.setVisibility(View.INVISIBLE);
                mPrevious.setVisibility(View.INVISIBLE);

            } else {

                ((TextView) findViewById(R.id.tracktext)).setText(getString(R.string.audio_track_part) + " " + (track + 1));

                // The previous button is usable only after the first track.
                if (track == 0) {
                    mPrevious.setEnabled(false);
                } else {
                    mPrevious.setEnabled(true);
                }

                // Next is disabled on the last index; with three download entries, track 2
                // disables it and track 1 enables it.
                if (lendedTitle != null &&
                        lendedTitle.downloadList != null &&
                        !lendedTitle.downloadList.isEmpty() &&
                        track == (lendedTitle.downloadList.size() - 1)) {

                    mNext.setEnabled(false);
                } else {
                    mNext.setEnabled(true);
                }
            }

//------------------------------------------------------------------ Playbutton Status Behandlung

            updatePlayButton();

            // Reached only when no exception was thrown; it re-enables the controls within the
            // track bounds.
            stopProgressIndicator();

        } catch (Exception ex) {
            // Any failure ends in a non-cancellable dialog whose OK button closes the player.
            ex.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlayer.this);
            builder.setMessage(R.string.detailError).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    AudioPlayer.this.finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


//------------------------------------------------------------ PlayerService Nachrichten

    private void updatePlayerControl(Intent serviceIntent) {

        // Seeking messages carry position strings in milliseconds. Example: mediaPos "65000" with
        // mediaEndCurrent "300000" sets the bar to 65000 of 300000 and both labels via
        // millisToString.
        if ("de.lorbevex.ekz.onleihe.services.audioservice.seeking".equalsIgnoreCase("" + serviceIntent.getAction())) {

            String mediaPos =
                    serviceIntent.getStringExtra("mediaPos");
            serviceIntent.getStringExtra("mediaEndMax");
            serviceIntent.getStringExtra("mediaEndMin");
            String mediaEndCurrent =
                    serviceIntent.getStringExtra("mediaEndCurrent");

            // mediaPos must be present and numeric; Integer.parseInt throws NumberFormatException
            // otherwise, and nothing here catches it.
            int seekProgress = Integer.parseInt(mediaPos);

            // An empty or missing current end keeps the previous seekMax.
            if (mediaEndCurrent != null && !mediaEndCurrent.isEmpty()) {
                seekMax = Integer.parseInt(mediaEndCurrent);
            }

            if (mSongCurrentDurationLabel != null) {
                mSongCurrentDurationLabel.setText(Util.millisToString(seekProgress));
            }

            if (mSongTotalDurationLabel != null) {
                mSongTotalDurationLabel.setText(Util.millisToString(seekMax));
            }

            seekBar.setMax(seekMax);
            seekBar.setProgress(seekProgress);
        }


        // Play-state messages overwrite playing with the service's playStatus, defaulting to
        // false.
        if ("de.lorbevex.ekz.onleihe.services.audioservice.updateplayercontrol".equalsIgnoreCase("" + serviceIntent.getAction())) {

            playing = serviceIntent.getBooleanExtra("playStatus", false);

            boolean startPlaying =
                    serviceIntent.getBooleanExtra("startPlaying", false);

            // When playback has just started, the spinner and the disabled controls stay three
            // more seconds before StopProgressIndicatorDelay restores them.
            if (startPlaying) {
                new StopProgressIndicatorDelay()
                        .execute();
            }

            // The icon follows app.isMediaPlayerPlaying, not the playStatus extra read above.
            updatePlayButton();
        }
    }

    private void updatePlayButton() {
        // Shows pause while the application flag says the player is playing, and play otherwise.
        if (app.isMediaPlayerPlaying) {

            playButton.setImageResource(R.drawable.ic_action_pause);

        } else {

            playButton.setImageResource(R.drawable.ic_action_play);
        }
    }

//------------------------------------------------------------------ update TrackNumber from Playereservice BroadcastReceiver

    private void updateTrackNumber(Intent serviceIntent) {
        // The track index comes from the service, defaulting to 0; for a multi-track title the
        // label and button states are refreshed just as fillScreen does it.
        track = serviceIntent.getIntExtra("track", 0);
        if (checkMultiTrackTitle()) {

            trackText.setText("Teil " + (track + 1));

            if (track == 0) {
                mPrevious.setEnabled(false);
            } else {
                mPrevious.setEnabled(true);
            }

            if (lendedTitle != null &&
                    lendedTitle.downloadList != null &&
                    !lendedTitle.downloadList.isEmpty() &&
                    track == (lendedTitle.downloadList.size() - 1)) {

                mNext.setEnabled(false);
            } else {
                mNext.setEnabled(true);
            }

        }
    }


    /**
     * Switches between the cover view and the detail view on each tap.
     */
    public void onClickCover(View view) {
        if (coverMode) {
            View dv = findViewById(R.id.detailview);
            View cv = findViewById(R.id.coverview);
            cv.setVisibility(View.GONE);
            dv.setVisibility(View.VISIBLE);
            coverMode = false;
        } else {
            View dv = findViewById(R.id.detailview);
            View cv = findViewById(R.id.coverview);
            dv.setVisibility(View.GONE);
            cv.setVisibility(View.VISIBLE);
            coverMode = true;
        }
    }


    /**
     * The controls stay disabled until stopProgressIndicator runs, which from service messages
     * happens three seconds after an updateplayercontrol broadcast with startPlaying true.
     */
    public void onClickPrev(View view) {

	/*
     * Buttonklick zurück Intent message an AudioService senden
	 */

        startProgressIndicator();

        // Any seekpos left on the shared intent by an earlier rew or ffw is still attached when
        // prev is sent.
        playerControlIntent.putExtra("command", "prev");

        sendBroadcast(playerControlIntent);

    }

    public void onClickRew(View view) {

        playerControlIntent.putExtra("command", "rew");

        int currentPos = seekBar.getProgress();

        // Jumps back by seekBackwardTime milliseconds from the current bar position, clamped at 0;
        // a position of 3000 with a larger step sends seekpos 0.
        int newSeekPos = (currentPos - Constants.seekBackwardTime);

        if (newSeekPos >= 0) {

            playerControlIntent.putExtra("seekpos", newSeekPos);

        } else {
            playerControlIntent.putExtra("seekpos", 0);
        }

	
	/*
     * Buttonklick Vor oder Zurück Intent message an AudioService senden
	 */

        startProgressIndicator();

        sendBroadcast(playerControlIntent);
    }

    /**
     * Chooses the command from the application's player flag, not from the local playing field.
     */
    public void onClickPlay(View view) {

	
	/*
     * Buttonklick Play oder Pause Intent message an AudioService senden
	 */

        if (!app.isMediaPlayerPlaying) {
        	playAudio();
        } else if (app.isMediaPlayerPlaying) {
            pauseAudio();
        }

    }

    /**
     * Records the wish to play, asks the service to play and disables the controls until the
     * service reports back.
     */
    private void playAudio() {
        playing = true;

        playerControlIntent.putExtra("command", "play");

        sendBroadcast(playerControlIntent);
        startProgressIndicator();

        // The icon reads app.isMediaPlayerPlaying, so it changes only once that flag does.
        updatePlayButton();
    }

    /**
     * Pausing shows no spinner and leaves the controls enabled.
     */
    private void pauseAudio() {
        playing = false;

        playerControlIntent.putExtra("command", "pause");

        sendBroadcast(playerControlIntent);

        updatePlayButton();
    }

    public void onClickFfw(View view) {

	
	/*
     * Buttonklick Vor Intent message an AudioService senden
	 */

        playerControlIntent.putExtra("command", "ffw");

        int currentPos = seekBar.getProgress();

        // Jumps ahead by seekForwardTime milliseconds, clamped to the bar maximum; with maximum
        // 600000 and position 595000, any step above 5000 sends 600000.
        int newSeekPos = (currentPos + Constants.seekForwardTime);

        if (seekBar.getMax() >= newSeekPos) {

            playerControlIntent.putExtra("seekpos", newSeekPos);

        } else {
            playerControlIntent.putExtra("seekpos", seekBar.getMax());
        }

	
	/*
     * Buttonklick Vor oder Zurück Intent message an AudioService senden
	 */

        startProgressIndicator();

        sendBroadcast(playerControlIntent);
    }

    public void onClickNext(View view) {

	
	/*
     * Buttonklick vor Intent message an AudioService senden
	 */
        startProgressIndicator();

        // Like prev, this leaves the controls disabled until a later stopProgressIndicator call.
        playerControlIntent.putExtra("command", "next");

        sendBroadcast(playerControlIntent);
    }

    private void showPD(Intent bufferIntent) {

        String bufferValue = bufferIntent.getStringExtra("buffering");

        // The buffering extra must be a numeric string; values other than 0, 1 and 2 fall through
        // the switch unchanged.
        int bufferIntValue = Integer.parseInt(bufferValue);

        switch (bufferIntValue) {
            case 0:
                String mediaPos =
                        bufferIntent.getStringExtra("mediaPos");
                String mediaMax =
                        bufferIntent.getStringExtra("mediaEndMax");

                // State 0 updates the position only when both strings are present; the labels are
                // non-null because receivers are registered after onResume binds them.
                if (mediaPos != null && mediaMax != null) {

                    int seekProgress = Integer.parseInt(mediaPos);

                    seekMax = Integer.parseInt(mediaMax);

                    seekBar.setMax(seekMax);
                    seekBar.setProgress(seekProgress);
                    mSongCurrentDurationLabel.setText(Util.millisToString(seekProgress));
                    mSongTotalDurationLabel.setText(Util.millisToString(seekMax));
                }
                break;
            // State 1 starts the spinner and disables the controls; nothing in this method stops
            // it again.
            case 1:
                startProgressIndicator();
                break;
            case 2:
                // State 2 shows the play icon without changing playing or the application flag.
                playButton.
                        setImageResource(R.drawable.ic_action_play);

                break;
        }
    }

    private void startProgressIndicator() {
        // Needs the window feature requested in onCreate to show the title-bar spinner.
        setProgressBarIndeterminateVisibility(true);
        disablePlayerControlPanel();
    }

    /*
     * Stop ProgressIndicatorDialog
     */
    private void stopProgressIndicator() {

        // Enabling keeps prev and next disabled at the track bounds, as enablePlayerControlPanel
        // checks them.
        setProgressBarIndeterminateVisibility(false);
        enablePlayerControlPanel();

    }

    /**
     * The intent's extras are not read; every network message produces the same non-cancellable
     * dialog, closed by its OK button.
     */
    private void showNetworkIssueDialog(Intent networkIssueIntent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlayer.this);

        builder.setMessage(R.string.networkerror).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True only for more than one download entry; a null title, a null list or an empty list all
     * count as single-track.
     */
    private boolean checkMultiTrackTitle() {

        if (lendedTitle != null &&
                lendedTitle.downloadList != null &&
                !lendedTitle.downloadList.isEmpty()) {
            if (lendedTitle.downloadList.size() > 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when app.currentAudioType is 0, both main titles are non-empty and equal ignoring
     * case, and both tracks are non-negative and equal; any other case returns false.
     */
    private boolean checkPlayingTitle(Title lendedTitleTemp, int trackTemp) {

        boolean samePlayingTitle = true;

        if (app.currentAudioType == 0) {
            if (app.playingTitle != null) {
                if (app.playingTitle.maintitle != null && !app.playingTitle.maintitle.isEmpty()) {
                    if (lendedTitleTemp != null) {
                        if (lendedTitleTemp.maintitle != null && !lendedTitleTemp.maintitle.isEmpty()) {
                            if (lendedTitleTemp.maintitle.equalsIgnoreCase(app.playingTitle.maintitle)) {
                                samePlayingTitle = true;
                            } else {

                                return false;
                            }
                        } else {

                            return false;
                        }
                    } else {
       
                        return false;
                    }
                } else {

                    return false;
                }
            } else {

                return false;
            }
        } else {

            return false;
        }

        if (app.playingTrack >= 0 && trackTemp >= 0) {
            if (app.playingTrack == trackTemp) {
            } else {

                return false;
            }
        } else {

            return false;
        }

        return samePlayingTitle;
    }

    /**
     * Disable all interactive Control Elements
     */

    public void disablePlayerControlPanel() {
        // Views are found by id with a null check each, so this works without the view fields from
        // onResume.
        ImageView iv = (ImageView) findViewById(R.id.prevtrackbutton);

        if (iv != null) {
            iv.setEnabled(false);
        }

        iv = (ImageView) findViewById(R.id.rewbutton);

        if (iv != null) {
            iv.setEnabled(false);
        }

        iv = (ImageView) findViewById(R.id.playbutton);

        if (iv != null) {
            iv.setEnabled(false);
        }

        iv = (ImageView) findViewById(R.id.ffwbutton);

        if (iv != null) {
            iv.setEnabled(false);
        }

        iv = (ImageView) findViewById(R.id.nexttrackbutton);

        if (iv != null) {
            iv.setEnabled(false);
        }

        // This local seek bar hides the field of the same name but refers to the same view.
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        if (seekBar != null) {
            seekBar.setEnabled(false);
        }

    }

    /**
     * Enable all interactive Control Elements
     */

    public void enablePlayerControlPanel() {
        ImageView iv = (ImageView) findViewById(R.id.prevtrackbutton);

        // Prev is re-enabled only past the first track; otherwise it keeps whatever state it had.
        if (iv != null && track != 0) {
            iv.setEnabled(true);
        }

        iv = (ImageView) findViewById(R.id.rewbutton);

        if (iv != null) {
            iv.setEnabled(true);
        }

        iv = (ImageView) findViewById(R.id.playbutton);

        if (iv != null) {
            iv.setEnabled(true);
        }

        iv = (ImageView) findViewById(R.id.ffwbutton);

        if (iv != null) {
            iv.setEnabled(true);
        }

        iv = (ImageView) findViewById(R.id.nexttrackbutton);

        // Next is re-enabled only when download entries exist and the track is not the last one; a
        // missing or empty list leaves it disabled after a disable call.
        if (iv != null && lendedTitle != null &&
                lendedTitle.downloadList != null &&
                !lendedTitle.downloadList.isEmpty() &&
                track != (lendedTitle.downloadList.size() - 1)) {

            iv.setEnabled(true);
        }

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        if (seekBar != null) {
            seekBar.setEnabled(true);
        }
    }


    /*
     * Beendet die Fortschrittsanzeige erst nach einer Wartezeit von 3 Sekunden
     */
    public class StopProgressIndicatorDelay extends AsyncTask<String, Integer, Boolean> {

        /**
         * Holds its own log tag, separate from the activity's.
         */
        public static final String TAG = "ProgressIndicatorDelay";

        @Override
        protected Boolean doInBackground(String... params) {

            // Runs on a background thread and loops on the system clock until 3000 ms have passed,
            // then returns true in every case.
            long delay = 3000;
            long startTime = System.currentTimeMillis();
            long currentTime = System.currentTimeMillis();
            while ((currentTime - startTime) < delay) {
                currentTime = System.currentTimeMillis();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                // onPostExecute runs on the main thread, so stopProgressIndicator can change views
                // here.
                stopProgressIndicator();
            }

        }
    }
}
