/*
 * Shows the tracks of a lent title together with its detail data. onCreate reads the lent title
 * from the intent and starts an asynchronous "getTitle" web service request, whose answer comes
 * back through onReceiveResult to fill the header views and rebuild the list. The track list is
 * built from the lent title's download entries alone, so onResume can show it before the request
 * returns. Clicking a track opens AudioPlayer and tells it whether to restart playback or only
 * rebuild its UI. A request counter keeps the progress spinner visible while a request is pending.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.gui.helper.AudioTrackAdapter;
import de.lorbevex.ekz.onleihe.model.AudioTrack;
import de.lorbevex.ekz.onleihe.model.DownloadEntry;
import de.lorbevex.ekz.onleihe.model.Title;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AudioTrackList extends BaseListActivity implements WSResultReceiver.Receiver {

  // Tag fuer das Logging
  public static final String TAG = "AudioTrackList";
  /**
   * Replaced in onResume, and its callback is cleared in onPause, so this activity is only the
   * receiver while it is in the foreground.
   */
  public WSResultReceiver    wsReceiver;

  /**
   * Pending-request count for the spinner; start only raises it from zero or below, so it never
   * goes above 1.
   */
  private int                webserviceRequests = 0;
  /**
   * Taken from the "lendedTitle" intent extra and dereferenced in onCreate, so it must be present;
   * it supplies titleId and downloadList.
   */
  private Title              lendedTitle;
  /**
   * Stays null until the getTitle result arrives; it is still passed to AudioPlayer as
   * "filledTitle" if a track is clicked before then.
   */
  public Title               title;

  // EVENT-HANDLERS

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate()");
    // Android requires window features to be requested before any content view is set.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreate(savedInstanceState);

    app = (OnleiheApplication)getApplicationContext();

    // Util handles the not-logged-in case, but the rest of onCreate still runs after it.
    if ( !app.isLoggedIn() ) {
      Util.goLoginOrStartOnNotLoggedIn(this);
    }

    wsReceiver = new WSResultReceiver(new Handler());
    wsReceiver.setReceiver(this);

    setContentView(R.layout.audiotracklist);

    lendedTitle = getIntent().getParcelableExtra("lendedTitle");

    initDrawer(this, true);
    // Started before the request so the stop call in onReceiveResult (success or error) balances
    // it.
    startProgressIndicatorWebservice();
    
    // The command and its parameters travel in the intent; the result comes back through
    // wsReceiver with the same "command" value in the result bundle.
    Intent intent = new Intent(this, WSClientAsyncTask.class);
    intent.putExtra("receiver", wsReceiver);
    intent.putExtra("command", "getTitle");
    intent.putExtra("libId", app.getLibraryId());
    intent.putExtra("titleId", lendedTitle.titleId);
    WSClientAsyncTask wsClientAsyncTask = new WSClientAsyncTask(this);
    Object[] params = {intent, this};
    wsClientAsyncTask.execute(params);

    super.loadLogo();

    ImageView detailimage = (ImageView)findViewById(R.id.detailimage);
    // Placeholder until fillScreen loads the real cover from largeCoverImageUrl.
    detailimage.setImageResource(R.drawable.placeholder);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    Log.v(TAG, "onPostCreate()");
    super.onPostCreate(savedInstanceState);
    // Sync the toggle state after onRestoreInstanceState has occurred.
    drawerToggle.syncState();

  }

  @Override
  public void onStart() {
    Log.d(TAG, "onStart()");
    super.onStart();
    // Google Analytics Start Session
    EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  protected void onResume() {
    Log.d(TAG, "onResume()");
    loadLogo();
    // A new receiver is needed here because onPause cleared the callback; fillList re-reads saved
    // bookmark positions, so positions stored while away show up.
    wsReceiver = new WSResultReceiver(new Handler());
    wsReceiver.setReceiver(this);
    fillList();
    super.onResume();
  }

  @Override
  public void onPause() {
    Log.d(TAG, "onPause()");
    wsReceiver.setReceiver(null);
    super.onPause();
  }

  @Override
  public void onStop() {
    Log.d(TAG, "onStop()");
    super.onStop();
    // Google Analytics End Session
    EasyTracker.getInstance(this).activityStop(this);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Log.v(TAG, "onPrepareOptionsMenu()");
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.v(TAG, "onOptionsItemSelected(" + item.getTitle() + " [" + item.getItemId() + "]) )");

    // The base class's shared handler gets the item first; only unhandled items go to the
    // framework.
    return optionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Log.d(TAG, "onListItemClick()");
    super.onListItemClick(l, v, position, id);

    OnleiheApplication app = (OnleiheApplication)getApplicationContext();

    // reinit is false only when app.playingTitle has this titleId and app.playingTrack equals
    // position; e.g. track 2 of this title playing and row 2 clicked gives false, row 3 gives
    // true.
    Intent intent = new Intent(this, AudioPlayer.class);
    intent.putExtra("isMultiTrackTitle", true);
    // Zero-based row index, the same index fillList uses in the bookmark key (i - 1).
    intent.putExtra("track", position);
    intent.putExtra("lendedTitle", lendedTitle);
    intent.putExtra("filledTitle", title);

    // wenn der Track gerade spielt nicht neu initialisieren sondern nur das UI neu aufsetzen!!!
    if ( // es laeuft noch kein Track
        (app.playingTitle == null) ||
        // es ist aber ein anderer Track als der Angeklickte
        ((app.playingTitle != null) &&
        // soll der Track neu gestartet werden da ein Track gedrueckt wurde also reinit=true
            (!app.playingTitle.titleId.equals(lendedTitle.titleId) || app.playingTrack != position))) {

      // es muss neu initialisiert werden, d.h. Track von Anfang an abspielen. Auch so wenn der
      // Benutzer das geleiche Element noch mal druekt nachdem es zwischenzeitlich schon mal aktiv war.
      intent.putExtra("reinit", true);

    } else {
      // es ist der gleiche Track wie bereits abspielt, soll nicht neu initialisiert werden
      intent.putExtra("reinit", false);
    }

    startActivity(intent);
  }

  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) {
    Log.d(TAG, "onReceiveResult(" + resultCode + ")");
    final OnleiheApplication app = (OnleiheApplication)getApplicationContext();

    switch (resultCode) {
      // Befehl erfolgreich beendet
      case Constants.WS_REQUEST_FINISHED:
        stopProgressIndicatorWebservice();

        // Only getTitle is handled; any other command just stops the spinner.
        String command = resultData.getString("command");
        if ("getTitle".equals(command)) {
          title = resultData.getParcelable("result");
          fillScreen();
          fillList();
        }
        
        break;

      // Fehler beim Webservice-Aufruf
      case Constants.WS_REQUEST_ERROR:
        stopProgressIndicatorWebservice();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg;

        // EXTRA_TEXT carries an error code that is mapped to a string resource; anything
        // unmatched, including null, falls through to the generic web service message.
        if ("22".equalsIgnoreCase((String)resultData.get(Intent.EXTRA_TEXT))) {
          msg = getString(R.string.mediumNotAvailableMessage);
        } else if ("36".equalsIgnoreCase((String)resultData.get(Intent.EXTRA_TEXT))) {
          msg = getString(R.string.tooManyLendedMessage);
        } else if ("37".equalsIgnoreCase((String)resultData.get(Intent.EXTRA_TEXT))) {
          msg = getString(R.string.tooManyReservationsMessage);
        } else if ("mailError".equalsIgnoreCase((String)resultData.get(Intent.EXTRA_TEXT))) {
          msg = getString(R.string.mailerror);
        } else {
          msg = getString(R.string.webserviceerror);
        }
        builder.setMessage(msg).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int id) {
            dialog.dismiss();
            // Confirming the dialog also closes this activity, so any request error ends the
            // screen.
            finish();
          }
        });
        final AlertDialog alert = builder.create();

        // A dialog is not shown on an activity that is already finishing, since its window may be
        // gone.
        if (alert != null && !isFinishing()) {
          alert.show();
        }
        break;
    }
  }

  // PRIVATE FUNCTIONS

  private void fillScreen() {
    Log.d(TAG, "fillScreen()");
    // Nothing is filled until the getTitle result has set title.
    if (title != null) {
      final OnleiheApplication app = (OnleiheApplication)getApplicationContext();
      ((TextView)findViewById(R.id.titletext)).setText(title.maintitle);
      ((TextView)findViewById(R.id.subtitletext)).setText(title.subtitle);

      ((TextView)findViewById(R.id.authortext)).setText(title.getAuthorString());

      // Spieldauer nur wenn Medientyp AUDIO
      if (title.isAudio()) {
        // A missing length hides the duration row; for non-audio titles the row is left as the
        // layout defines it.
        if (title.length != null) {
          ((TextView)findViewById(R.id.spieldauer)).setText(title.length + " " + getString(R.string.spieldauer_einheit));
        } else {
          ((TableRow)findViewById(R.id.spieldauerRow)).setVisibility(View.GONE);
        }
      }

      ImageView image = (ImageView)findViewById(R.id.detailimage);
      image.setTag(title.largeCoverImageUrl);
      ImageLoader.getInstance().displayImage(title.largeCoverImageUrl, image);

      // Formats the date day first, e.g. 05.03.2012.
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
      ((TextView)findViewById(R.id.erschienen)).setText(sdf.format(title.publicationDate));
      ((TextView)findViewById(R.id.verlag)).setText(title.publisher);
      ((TextView)findViewById(R.id.sprache)).setText(title.language);
    }
  }

  private void fillList() {
    Log.d(TAG, "fillList()");

    OnleiheApplication app = (OnleiheApplication)getApplicationContext();

    List<AudioTrack> tracksList = new ArrayList<AudioTrack>();

    // i is one-based for the display name, while the bookmark key uses i - 1; for titleId "X" the
    // first entry is labelled "... 1" and looked up under "X_0".
    int i = 1;
    for (DownloadEntry de : lendedTitle.downloadList) {
      AudioTrack t = new AudioTrack();
      t.name = getString(R.string.audio_track_part) + " " + i;
      t.url = de.downloadUrl;

      // check if there are already bookmarks for this track
      String configKey = lendedTitle.titleId + "_" + (i - 1);

      // Tracks without a saved key keep AudioTrack's default bookmarkPos.
      if (app.settings.contains(configKey)) {
        t.bookmarkPos = app.settings.getInt(configKey, 0);
      }

      tracksList.add(t);
      i++;
    }

    // A new adapter replaces the previous one on every call, so repeated fills do not duplicate
    // rows.
    AudioTrackAdapter ad = new AudioTrackAdapter(this, R.layout.list_item_theme, tracksList);

    setListAdapter(ad);
  }

  private void startProgressIndicatorWebservice() {
    // Several starts in a row leave the count at 1, so a single stop is enough to hide the
    // spinner.
    if (webserviceRequests <= 0) {
      webserviceRequests++;
    }
    if (webserviceRequests > 0) {
      setProgressBarIndeterminateVisibility(true);
    }
  }

  /**
   * Never goes below zero; the spinner is hidden once the count reaches 0.
   */
  private void stopProgressIndicatorWebservice() {
    if (webserviceRequests > 0) {
      webserviceRequests--;
    }
    if (webserviceRequests == 0) {
      setProgressBarIndeterminateVisibility(false);
    }
  }
}
