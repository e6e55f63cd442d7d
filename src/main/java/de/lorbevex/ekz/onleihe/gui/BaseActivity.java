/*
 * Base class for the app's screens: it builds a left navigation drawer, routes drawer and
 * options-menu picks to navigation, dialog and logout handlers, and shows the library logo. On
 * restart it reads the stored credentials and library id and, when all three are present, starts a
 * login web-service task that reports back through a WSResultReceiver held in a static field
 * shared by every instance. Logo loading builds a density-specific URL, checks it on a background
 * task, and then shows either that image or the library's default logo on the UI thread.
 * initDrawer must run before either logout path, because it creates the logout broadcast intent
 * both of them send.
 */
package de.lorbevex.ekz.onleihe.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.DrawerItemAdapter;
import de.lorbevex.ekz.onleihe.common.Constants;
import de.lorbevex.ekz.onleihe.common.Crypto;
import de.lorbevex.ekz.onleihe.common.CustomDrawerLayout;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.model.Library;
import de.lorbevex.ekz.onleihe.services.WSClientAsyncTask;
import de.lorbevex.ekz.onleihe.services.WSResultReceiver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.acra.ACRA;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements WSResultReceiver.Receiver so results of the login task started in onRestart are
 * delivered to this activity through ownReceiver.
 */
public abstract class BaseActivity extends Activity implements WSResultReceiver.Receiver {

  public static final String TAG = "BaseActivity";

  private DrawerItemAdapter drawerItemAdapter;
  private ListView listView;
  /**
   * Singleton crypto helper exposed to subclasses; onRestart fetches its own local instance
   * instead of using this field.
   */
  public Crypto crypto = Crypto.getInstance();

  protected ActionBarDrawerToggle drawerToggle;
  private CustomDrawerLayout drawerLayout;
  /**
   * Broadcast intent announcing logout; it stays null until initDrawer creates it, and both the
   * logout confirmation and the close dialog's neutral button send it.
   */
  private Intent logoutFromLibrary;
  public static final String BROADCAST_LOGOUT_FROM_LIBRARY = "de.lorbevex.ekz.onleihe.gui.baseactivity.logoutfromlibrary";
  /**
   * Static, so every activity instance sees the most recently created login receiver, not
   * necessarily its own.
   */
  public static WSResultReceiver wsReceiver;
  /**
   * Remembers which receiver this instance created, so onDestroy can detach and clear only that
   * one.
   */
  private WSResultReceiver ownReceiver;

  @Override
  protected void onDestroy() {
    // Detaching the callback keeps late web-service results from reaching a destroyed activity.
    if (ownReceiver != null) {
      ownReceiver.setReceiver(null);
      // Clears the shared field only if no other activity has replaced it. For example, if A
      // restarts, then B restarts and overwrites wsReceiver, A's onDestroy leaves B's receiver in
      // place.
      if (wsReceiver == ownReceiver)
        wsReceiver = null;
      ownReceiver = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    String un;
    String pw;

    String li;

    app = (OnleiheApplication) this.getApplicationContext();
    // stored credentials may be encrypted; fall back to the raw values otherwise
    try {
      Crypto crypto = Crypto.getInstance();
      un = (crypto.decrypt(app.settings.getString("userkey", "")));
      pw = crypto.decrypt(app.settings.getString("password", ""));
    } catch (Exception e) {
      un = app.settings.getString("userkey", "");
      pw = app.settings.getString("password", "");
    }
    li = app.getLibraryId();
    // The login is attempted only when user key, password and library id are all non-empty;
    // otherwise nothing is started and the receivers stay as they were.
    if (un != null && un.length() > 0 && pw != null && pw.length() > 0 && li != null && li.length() > 0) {
      wsReceiver = new WSResultReceiver(new Handler());
      wsReceiver.setReceiver(this);
      // Stored so onDestroy can later tell whether the static receiver still belongs to this
      // instance.
      ownReceiver = wsReceiver;

      Intent intent = new Intent(this, WSClientAsyncTask.class);
      intent.putExtra("receiver", wsReceiver);
      intent.putExtra("command", "login");
      intent.putExtra("libId", li);
      intent.putExtra("username", un);
      intent.putExtra("password", pw);


      // The task gets both the command intent and this activity as its parameters.
      Object[] webServiceParams = {intent, this};

      new WSClientAsyncTask(this).execute(webServiceParams);
    }
  }

  /*
  * (non-Javadoc)
  *
  * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
  */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  /*
  * (non-Javadoc)
  *
  * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
  */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The drawer toggle gets the first chance, so tapping the home icon opens or closes the drawer
    // instead of reaching the handlers below.
    if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
      return true;

    // The base optionsItemSelected always returns true, so super.onOptionsItemSelected is reached
    // only when a subclass override returns false.
    if (optionsItemSelected(item))
      return true;

    return super.onOptionsItemSelected(item);
  }

  /**
   * Default hook for subclasses; it consumes every item without acting on it.
   */
  public boolean optionsItemSelected(MenuItem item) { // to override by subclasses
    item.getItemId();
    return true;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (drawerToggle != null) {
      // Forwarding the new configuration lets the toggle resync its indicator after rotation or
      // similar changes.
      drawerToggle.onConfigurationChanged(newConfig);
    }
  }

  /**
   * Sets up the drawer layout, the optional toggle, the item list and the action bar home button,
   * and creates the logout broadcast intent. Call it after the content view is set, since it looks
   * up views by id.
   */
  public void initDrawer(final Activity activity, boolean hasToogle) {

    try {
      logoutFromLibrary = new Intent(BROADCAST_LOGOUT_FROM_LIBRARY);
    } catch (Exception e) {
      e.printStackTrace();

      Toast.makeText(activity.getBaseContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
    }

    drawerLayout = (CustomDrawerLayout) findViewById(R.id.drawerLayout);
    // With hasToogle false, drawerToggle is not created here, and the toggle helpers below, which
    // use drawerToggle directly, need it to have been set.
    if (hasToogle) {
      drawerToggle = new ActionBarDrawerToggle(
              this,
              drawerLayout,
              R.string.navigation_drawer_open,
              R.string.navigation_drawer_close) {
        @Override
        public void onDrawerOpened(View drawerView) {
          super.onDrawerOpened(drawerView);
          Toast.makeText(BaseActivity.this.getApplicationContext(), R.string.navigation_drawer_open, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
          super.onDrawerClosed(drawerView);
          Toast.makeText(BaseActivity.this.getApplicationContext(), R.string.navigation_drawer_close, Toast.LENGTH_LONG).show();
        }
      };

      drawerLayout.setDrawerListener(drawerToggle);
    }

    listView = (ListView) findViewById(R.id.nav_drawer_left_list);
    // Names and icons come from two parallel resource arrays; their order must match the position
    // numbers in the click switch below.
    drawerItemAdapter = new DrawerItemAdapter(this, getResources().getStringArray(R.array.nav_drawer_left_items_names_main), getResources().obtainTypedArray(R.array.nav_drawer_left_items_icons_main));


    listView.setAdapter(drawerItemAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The drawer closes before any action runs, so it is already shut when a dialog or new
        // screen appears.
        drawerLayout.closeDrawer(Gravity.LEFT);
        // Positions 1 to 9 map to handlers; position 0 and any higher position do nothing except
        // mark the row as checked.
        switch (position) {
          case 1:
            onClickHome(view);
            break;
          case 2:
            onClickRummage(view);
            break;
          case 3:
            onClickLendedTitles(view);
            break;
          case 4:
            onClickReservedTitles(view);
            break;
          case 5:
            onClickHelp(activity, view);
            break;
          case 6:
            onClickAccount(activity, view);
            break;
          case 7:
            onClickApp(activity, view);
            break;
          case 8:
            onClickLogout(activity, view);
            break;
          case 9:
            onClickClose(activity, view);
            break;

          default:
            break;
        }

        // Marks the row as checked for every position, including those the switch ignores.
        listView.setItemChecked(position, true);
      }
    });
    // Shows the up affordance and makes the home icon clickable, so its clicks arrive in
    // onOptionsItemSelected and reach the toggle.
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setHomeButtonEnabled(
            true);

  }

  public void deacticateDrawerToggle() {
    // Hides the drawer icon on the action bar; this needs a toggle created by initDrawer with
    // hasToogle true.
    drawerToggle.setDrawerIndicatorEnabled(false);
  }

  public void activateDrawerToggle(final Activity act) {
    drawerToggle.setDrawerIndicatorEnabled(true);

  }

  public boolean isDrawerToggleActivated() {
    return drawerToggle.isDrawerIndicatorEnabled();
  }


  //*******************************************************************************************
  //*******************************************************************************************
  // Logo-Link-Prüfung START
  //*******************************************************************************************
  private ImageView ivLogo = null;


  OnleiheApplication app = null;

  private Library library = null;


  /**
   * Does nothing when the logo view is absent from the layout or no library is set; otherwise it
   * starts the link check, whose result decides which logo URL is displayed.
   */
  public void loadLogo() {
    ivLogo = (ImageView) findViewById(R.id.logo);
    app = (OnleiheApplication) getApplicationContext();
    if (app != null && ivLogo != null) {
      library = app.getLibrary();
      if (library != null) {
        app.getData("logo");
        logoUrlDensity = addDensityToUrl(library.logoUrl, "_" + Util.getDensityName(getApplicationContext()));
        // Each call starts a new task, which reads the shared fields only when it finishes.
        new LinkChecker().execute(logoUrlDensity);
      }
    }
  }

  // checks whether the density specific logo exists, otherwise the default logo is shown
  public class LinkChecker extends AsyncTask<String, Integer, Boolean> {

    public static final String TAG = "LinkChecker";

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... args) {
      // false here falls through to showing library.logoUrl in onPostExecute.
      if (args == null)
        return false;


      URL u = null;
      HttpURLConnection huc = null;
      // Stays 0 when connecting or reading the status fails, which the switch below treats as a
      // failed check.
      int code = 0;

      if (args[0] != null) {

        try {

          u = new URL(args[0]);
        } catch (MalformedURLException e) {
          Log.e(TAG, "LinkChecker URL malformed = " + args[0]);

          ACRA.getErrorReporter().putCustomData("LinkChecker URL malformed", args[0]);
          e.printStackTrace();
        }
      } else {
        Log.e(TAG, "LinkChecker URL = " + args[0]);
        ACRA.getErrorReporter().putCustomData("LinkChecker URL", args[0]);
      }
      // u remains null for a null or malformed URL, so both cases return false without any network
      // access.
      if (u != null) {
        try {
          huc = (HttpURLConnection) u.openConnection();
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (huc != null) {

          try {
            huc.setRequestMethod("GET");
          } catch (ProtocolException e) {
            e.printStackTrace();
          }

          try {
            huc.connect();
            code = huc.getResponseCode();
          } catch (IOException e) {
            e.printStackTrace();
          }
          // Disconnects once the status code is read; the body is never read.
          huc.disconnect();
          // Only HTTP 200 counts as an existing density logo; any other code, including redirects
          // and 404, shows the default logo.
          switch (code) {
            case HttpURLConnection.HTTP_OK:
              return true;
          }
        }
      }
      return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
      super.onPostExecute(aBoolean);
      // Runs on the UI thread. It reads the fields logoUrlDensity and library at that moment, so a later
      // loadLogo call before this runs changes which URLs are shown.
      if (aBoolean) {
        ImageLoader.getInstance().displayImage(logoUrlDensity, ivLogo);
      } else
        ImageLoader.getInstance().displayImage(library.logoUrl, ivLogo);
    }


  }

  /**
   * Written by loadLogo on the UI thread and read in LinkChecker.onPostExecute, also on the UI
   * thread.
   */
  private String logoUrlDensity = null;

  // appends the density suffix to the file name part before the extension
  private String addDensityToUrl(String logoUrl, String density) {
    // Returns null when logoUrl is null or contains no dot.
    String ret = null;
    String[] split = null;
    if (logoUrl != null && logoUrl.contains(".")) {
      split = logoUrl.split("\\.");
      if (split.length > 0) {
        split[split.length - 2] += density;
        ret = StringUtils.join(split, ".");
      } else ret = logoUrl.replace(".", density + ".");
    }
    return ret;
  }
//*******************************************************************************************
  //*******************************************************************************************
  // Logo-Link-Prüfung END
  //*******************************************************************************************

  public void onClickLogo(View view) {
    // Unlike onClickHome, this starts Start without FLAG_ACTIVITY_NO_ANIMATION, so the normal
    // transition plays.
    Intent intent = new Intent(this, Start.class);
    startActivity(intent);
  }

  public void onClickHome(View view) {
    navigateTo(Start.class);
  }

  public void onClickLendedTitles(View view) {
    app = (OnleiheApplication) this.getApplicationContext();
    // Sets the application-wide mode flag before the screen starts; onClickReservedTitles sets it
    // back to false.
    app.inLendedMode = true;
    navigateTo(MyMedia.class, Constants.MM_COMMAND_LENDEDTITLES);
  }

  public void onClickReservedTitles(View view) {
    app = (OnleiheApplication) this.getApplicationContext();
    app.inLendedMode = false;
    navigateTo(MyMedia.class, Constants.MM_COMMAND_RESERVEDTITLES);
  }

  public void onClickRummage(View view) {
    navigateTo(Rummage.class);
  }

  public void onClickBestleiher(View view) {
    // Uses the app field, which is assigned only in onRestart, loadLogo and the lended or reserved
    // handlers. Large layouts go to Rummage with the command, which navigateTo turns into a tab
    // position; other layouts open SearchResult.
    if (Util.getScreenLayoutSizeName(app).contains("large"))
      navigateTo(Rummage.class, Constants.SR_COMMAND_BESTTITLES);
    else navigateTo(SearchResult.class, Constants.SR_COMMAND_BESTTITLES);
  }

  public void onClickNewTitles(View view) {
    if (Util.getScreenLayoutSizeName(app).contains("large"))
      navigateTo(Rummage.class, Constants.SR_COMMAND_NEWTITLES);
    else navigateTo(SearchResult.class, Constants.SR_COMMAND_NEWTITLES);
  }

  public void onClickBackTitles(View view) {
    if (Util.getScreenLayoutSizeName(app).contains("large"))
      navigateTo(Rummage.class, Constants.SR_COMMAND_RETURNEDTITLES);
    else navigateTo(SearchResult.class, Constants.SR_COMMAND_RETURNEDTITLES);
  }

  public void onClickHelp(final Activity activity, View view) {
    Intent intent = new Intent(activity, ContentView.class);
    // Title and file are passed as resource ids (ints), not as resolved strings.
    intent.putExtra("title", R.string.title_hilfe);
    intent.putExtra("file", R.raw.help);
    activity.startActivity(intent);
  }

  public void onClickAccount(final Activity activity, View view) {
    Intent intent = new Intent(activity, Preferences.class);
    activity.startActivity(intent);
  }

  public void onClickApp(final Activity activity, View view) {
    final Dialog dialog = new Dialog(activity);
    dialog.setCancelable(true);
    dialog.setContentView(R.layout.about);
    String version = "";
    PackageInfo pInfo = null;
    try {
      pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // The dialog title is the about string followed by the versionName from the package manager.
    version = pInfo.versionName;
    dialog.setTitle(activity.getString(R.string.title_about) + " " + version);

    Button button = (Button) dialog.findViewById(R.id.about_btn_impressum);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, ContentView.class);
        intent.putExtra("title", R.string.title_impressum);
        intent.putExtra("file", R.raw.impressum);
        activity.startActivity(intent);
        // Each link button opens its text page and then closes the about dialog, so returning
        // shows the previous screen.
        dialog.dismiss();
      }
    });
    button = (Button) dialog.findViewById(R.id.about_btn_datenschutz);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, ContentView.class);
        intent.putExtra("title", R.string.title_datenschutz);
        intent.putExtra("file", R.raw.datenschutz);
        activity.startActivity(intent);
        dialog.dismiss();
      }
    });
    button = (Button) dialog.findViewById(R.id.about_btn_nutz_bed);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, ContentView.class);
        intent.putExtra("title", R.string.title_nutzungsbedingungen);
        intent.putExtra("file", R.raw.bedingungen);
        activity.startActivity(intent);
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  public void onClickContact(final Activity activity, View view) {

  }

  /**
   * Asks for confirmation first; "no" only dismisses the dialog.
   */
  public void onClickLogout(final Activity activity, View view) {
    new AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.logout_confirm))
            .setCancelable(true)
            .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                OnleiheApplication app = (OnleiheApplication) BaseActivity.this.getApplicationContext();
                // If audio is playing, it is paused by broadcast before logout, so playback does
                // not go on after the session ends.
                if (app != null && app.isAudioServiceRunning && app.isMediaPlayerPlaying) {
                  Intent playerControlIntent = new Intent("de.lorbevex.ekz.onleihe.gui.mediaplayer.playercontrol");
                  playerControlIntent.putExtra("command", "pause");
                  sendBroadcast(playerControlIntent);
                }
                // Notifies listeners of the logout before Util.logout runs.
                activity.sendBroadcast(logoutFromLibrary);
                Util.logout(activity);
              }
            })
            .setNegativeButton(activity.getString(R.string.no), null)
            .show();
  }

  public void onClickClose(final Activity activity, View view) {
    closeApp(activity);
  }

  public void onClickSelectLibrary(View view) {
    navigateTo(SelectLibrary.class);
  }

  protected void navigateTo(Class<?> cls) {
    Intent intent = new Intent(this, cls);
    // Suppresses the transition animation for drawer navigation.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
  }

  protected void navigateTo(Class<?> cls, String command) {
    Intent intent = new Intent(this, cls);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    intent.putExtra("command", command);
    // Matches by simple class name. For Rummage, the new, best and returned commands select
    // positions 1, 2 and 3; any other command adds no position.
    if (cls.getSimpleName().equals(Rummage.class.getSimpleName())) {
      if (command.equals(Constants.SR_COMMAND_NEWTITLES)) intent.putExtra("selectedViewPosition", 1);
      if (command.equals(Constants.SR_COMMAND_BESTTITLES)) intent.putExtra("selectedViewPosition", 2);
      if (command.equals(Constants.SR_COMMAND_RETURNEDTITLES)) intent.putExtra("selectedViewPosition", 3);
    }
    startActivity(intent);
  }


  protected void showAlertDialog(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Not cancelable, so only the OK button closes it.
    builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();

    alert.show();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  protected void closeApp(final Activity activity) {

    // Offers three choices: the positive button leaves the app, the neutral button logs out
    // without a further prompt, and the negative button just dismisses.
    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).
            setTitle(R.string.close_dialog_title).setMessage(R.string.close_dialog_message)
            .setPositiveButton(R.string.close_dialog_positive_button, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                OnleiheApplication app = (OnleiheApplication) BaseActivity.this.getApplicationContext();
                if (app != null && app.isAudioServiceRunning) {
                  // Stops the audio service whenever it runs, whether or not it is playing, before
                  // leaving.
                  activity.stopService(app.serviceIntentAudioService);
                }

                // Launching the home screen in a new task moves the app to the background instead
                // of ending the process.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Finishes this activity (BaseActivity.this), not the activity argument.
                finish();
              }
            })
            .setNeutralButton(R.string.close_dialog_neutral_button, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                OnleiheApplication app = (OnleiheApplication) BaseActivity.this.getApplicationContext();
                // Same pause-then-logout sequence as onClickLogout, but without the confirmation
                // prompt.
                if (app != null && app.isAudioServiceRunning && app.isMediaPlayerPlaying) {
                  Intent playerControlIntent = new Intent("de.lorbevex.ekz.onleihe.gui.mediaplayer.playercontrol");
                  playerControlIntent.putExtra("command", "pause");
                  sendBroadcast(playerControlIntent);
                }
                activity.sendBroadcast(logoutFromLibrary);
                Util.logout(activity);
              }
            })
            .setNegativeButton(R.string.close_dialog_negative_button, null)
            .show();

  }

}
