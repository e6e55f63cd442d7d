/*
 * Sets up the app's process-wide services when the process starts and holds state shared across
 * screens. onCreate moves the old "OnleihePreferences" file into the default preferences, then
 * starts crash reporting, analytics, push, image loading, the audio service, notification channels
 * and the player SDK's downloader. Other code reads login state, the library and title lists from
 * an in-memory key/value map, and reads and writes preferences through the settings field. The
 * library id is kept both in that map (inside the "library" object) and in the "libraryid"
 * preference, and getLibraryId reconciles the two. A lifecycle tracker serves the resumed
 * FragmentActivity as the ActivityProvider, and the application itself serves as the
 * ReaderProvider.
 */
package de.lorbevex.ekz.onleihe;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.branovex.android.PlayerSDK;
import com.branovex.sdk.downloader.DownloadBinder;
import com.branovex.sdk.downloader.DownloadNotification;
import com.branovex.sdk.downloader.DownloaderPlugin;
import com.branovex.stub.NativeParts;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import de.lorbevex.ekz.onleihe.gui.Start;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.interfaces.impl.ReaderFacadeImpl;
import de.lorbevex.ekz.onleihe.interfaces.utils.LibraryException;
import de.lorbevex.ekz.onleihe.media.LaunchTarget;
import de.lorbevex.ekz.onleihe.model.Library;
import de.lorbevex.ekz.onleihe.model.Title;
import de.lorbevex.ekz.onleihe.services.AudioService;
import de.lorbevex.ekz.onleihe.util.BranovexBroadcastListener;
import de.lorbevex.ekz.onleihe.util.provider.ActivityProvider;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.json.JSONArray;

/**
 * Die OnleiheApplication benutzt das ACRA-Framework zur Abfrage von
 * App-Fehlern. Dabei ist das Berichts-Format sowie die Art des Versands für
 * ACRA zu definieren.
 */
@ReportsCrashes(formUri = "https://www.birdflightapp.com/apps/YOUR_APP_ID/app-builds/YOUR_APP_BUILD/crashlogs/log.json?apikey=YOUR_API_KEY", reportType = HttpSender.Type.JSON)
public class OnleiheApplication extends Application implements ReaderProvider {

    public static final String TAG = "OnleiheApplication";
    /**
     * Assigned only in onCreate, after ACRA.init, so getAppContext returns null until then and
     * getAppResources guards against that.
     */
    static OnleiheApplication instance;
    public static final boolean functionLogging = false;
    public static final boolean intentLogging = false;
    public static final boolean connectionLogging = false;
    public static final boolean deviceInfoLogging = false;
    public static final boolean eventTrackerLogging = false;
    /**
     * The default shared preferences, assigned in onCreate after convertSettings has run, so reads
     * see migrated values; null before that, which is why the push methods check it.
     */
    public SharedPreferences settings;
    public boolean isAudioServiceRunning = false;
    public boolean inLendedMode = true;
    public Title playingTitle;
    public boolean isMediaPlayerAvailable = false;
    public boolean isMediaPlayerPlaying = false;
    public boolean isCompleted = false;
    public int playingTrack;
    public int currentAudioType = -1;
    public Intent serviceIntentAudioService;
    public boolean eBooksEpub = true;
    public boolean eBooksPdf = true;
    public boolean eMagazine = true;
    public boolean eAudio = true;
    public boolean eMusic = true;
    public boolean availableOnly = false;
    /**
     * Stays null until onCreate asks Google Analytics for a tracker; every send in this class
     * checks it for null first.
     */
    public Tracker eventTracker = null;
    /**
     * Untyped in-memory store that is lost with the process; keys read here are "userHandle",
     * "library", "reservedTitles", "lendedTitles" and "restarted".
     */
    private HashMap<Object, Object> appData;
    /**
     * One String[4] per topic level, indexed by depth: topic id, display name, selected item id,
     * selected item position.
     */
    private List<String[]> themenEbene;
    /**
     * Type name of the network found connected by the last checkConnection call, or empty when
     * none was found; onCreate sends it as an analytics label.
     */
    private String verbindungstyp = "";
    /**
     * Guards registerReceiver and unregisterReceiver so the logout receiver is registered at most
     * once and unregistered only if registered.
     */
    private boolean logoutFromLibraryIsRegistered;
    private final FrontmostActivityTracker activityTracker = new FrontmostActivityTracker();

    public static Context getAppContext() {
        return OnleiheApplication.instance;
    }

    /**
     * Casts the application context, so it works from any Context of this app, but throws
     * ClassCastException if the manifest's Application is another class.
     */
    public static OnleiheApplication from(Context ctx) {
        return (OnleiheApplication) ctx.getApplicationContext();
    }

    public static ActivityProvider getActivityProvider(Context ctx) {
        return from(ctx).activityTracker;
    }

    public static ReaderProvider getReaderProvider(Context ctx) {
        return from(ctx);
    }

    /**
     * The Adobe reader, initialized (its callers use books and logout, which need that); null
     * when its native bridge or the RMSDK cannot start.
     */
    @Override
    public ReaderFacade getReader() {
        // Each call runs initialize(null) on the instance getInstance returns; a LibraryException
        // from either step is logged and turned into null, so callers must check the result.
        try {
            ReaderFacade reader = ReaderFacadeImpl.getInstance(this);
            reader.initialize(null);
            return reader;
        } catch (LibraryException e) {
            Log.e(TAG, "reader not available", e);
            return null;
        }
    }

    public static Resources getAppResources() {
        return instance == null ? null : OnleiheApplication.instance.getResources();
    }

    /**
     * The containers are created here rather than in onCreate, so putData and the topic-level
     * methods work even if they are called before onCreate finishes.
     */
    public OnleiheApplication() {
        appData = new HashMap<Object, Object>();
        themenEbene = new ArrayList<String[]>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, before any activity can resume, so getFrontmostActivity sees every
        // resume from then on.
        registerActivityLifecycleCallbacks(activityTracker);
        // Anpassen der alten Einstellungen an das neue Format!
        convertSettings();

        // Tracker zur Event-Verfolgung in GoogleAnalytics initialisieren
        eventTracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");

        // Event zur Verwendung der Verbindungstypen
        if (checkConnection(getApplicationContext()) && eventTracker != null) {
            // checkConnection has just set verbindungstyp, so the event label is the connected
            // network's type name (mobile wins when both are up), with value 1; nothing is sent
            // when offline.
            eventTracker.send(MapBuilder.createEvent(getString(R.string.tracking_category_network), getString(R.string.tracking_action_connection), verbindungstyp, 1L).build());
        }

        ACRA.init(this);
        // Filled here rather than earlier because convertSettings must commit the migrated entries
        // first; startPushReceiver below relies on this field being set.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        OnleiheApplication.instance = this;

        // Initialisiere Parse
        Parse.initialize(new Parse.Configuration.Builder(this).applicationId(getString(R.string.parse_applicationId)).clientKey(getString(R.string.parse_clientKey)).server(getString(R.string.parse_server)).build());
        // Must run after Parse.initialize on the line above and after settings is assigned,
        // otherwise it does nothing.
        startPushReceiver();

        // Initialisiere image and cache loader. This global configuration will be used for all ImageLoader's instances by default
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        // Disk cache capped at 100 * 1024 * 1024 bytes, with files named by the MD5 hash of the
        // image URI; only one decoded size per URI is kept in memory, and loads run in FIFO order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPriority(Thread.NORM_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(100 * 1024 * 1024) // 100 Mb
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        // Initialize ImageLoader
        ImageLoader.getInstance().init(config);

        // Audioservice starten
        startAudioService();

        // the notification channels the app posts to (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The names array is indexed by LaunchTarget ordinal, so it must list one name per
            // enum constant in the same order; a shorter array throws
            // ArrayIndexOutOfBoundsException here. Each channel id is the constant's name, which
            // the download notification below uses.
            final String[] channelNames = getResources().getStringArray(R.array.notification_channel_names);
            for (LaunchTarget target : LaunchTarget.values()) {
                getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(target.name(), channelNames[target.ordinal()], NotificationManager.IMPORTANCE_LOW));
            }
        }

        // Player SDK with its downloader; the vendor's native parts are stood in for (stubs/)
        NativeParts.install();
        // The downloader's notification is built with the id R.id.audio_download_notification; the
        // trailing arguments 3 and 1 go to DownloaderPlugin unchanged.
        PlayerSDK.registerPlugin(new DownloaderPlugin(new DownloadNotification(R.id.audio_download_notification) {
            @Override
            public Notification buildNotification(DownloadBinder binder, Context context) {
                // Posts on the MEDIA_DOWNLOAD channel created above, so on Android 8+ that channel
                // must already exist when this runs; the content carries only the generic loading
                // title.
                return new NotificationCompat.Builder(context, LaunchTarget.MEDIA_DOWNLOAD.name())
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(context.getText(R.string.operation_is_loading)).build();
            }

            // only the foreground's notification (the operation queue's shows the progress): it goes
            // with the foreground, and the download events do not post it again
            @Override
            public boolean shouldShow(DownloadBinder binder) {
                return false;
            }

            @Override
            public boolean shouldHandle(DownloadBinder binder, Intent intent) {
                return false;
            }
        }, 3, 1));
        // the SDK's download events go out through the local broadcasts
        final IntentFilter downloadEvents = new IntentFilter();
        // Each event suffix in the loop is appended to the shared action prefix, so "completed"
        // becomes the action ending in ".completed"; the listener then receives all ten events
        // through LocalBroadcastManager, which delivers only within this process.
        downloadEvents.addCategory("com.branovex.intent.downloads");
        for (String event : new String[]{"stopped", "completed", "no.pending", "deleted", "created", "started",
                "error", "storage_low", "storage_ok", "progress"}) {
            downloadEvents.addAction("com.branovex.downloads.action." + event);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(new BranovexBroadcastListener(), downloadEvents);
        // No licence key ships with this build: the key is a setting, and the player's licence check decides.
        PlayerSDK.init(this, () -> getString(R.string.player_license_key).getBytes());

        try {
            // onCreate runs once per process, and the flag is cleared again only in onTerminate
            // after a successful unregister.
            if (!logoutFromLibraryIsRegistered) {
                final IntentFilter intentfitler = new IntentFilter();
                intentfitler.addAction("de.lorbevex.ekz.onleihe.gui.settings.logoutfromlibrary");
                intentfitler.addAction("de.lorbevex.ekz.onleihe.gui.baseactivity.logoutfromlibrary");
                // Registered as a context receiver for the two logout actions, so unlike the
                // download events above it receives global broadcasts.
                registerReceiver(logoutFromLibraryBroadcastReceiver, intentfitler);
                logoutFromLibraryIsRegistered = true;
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Startup continues after a failed registration; the failure is only printed and shown
            // as a long toast with class name and message.
            Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, never on a production
        // device, so this cleanup does not run when a real process is killed.
        stopAudioService();

        if (logoutFromLibraryIsRegistered) {
            try {
                unregisterReceiver(logoutFromLibraryBroadcastReceiver);
                logoutFromLibraryIsRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();

                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Any object can serve as a key; a second put under the same key replaces the earlier value.
     */
    public void putData(Object key, Object data) {
        appData.put(key, data);
    }

    public void removeData(Object key) {
        appData.remove(key);
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public Object getData(Object key) {
        return appData.get(key);
    }

    public boolean isLoggedIn() {
        // All checks must pass, so a stored library with a null id means logged out. getLibraryId
        // can have side effects: with an empty "libraryid" preference and a library whose id is
        // "", it may start Start (see getLibraryId). With an empty preference but a library id
        // such as "17", getLibraryId returns "17" and the user counts as logged in.
        return appData.containsKey("userHandle") && appData.containsKey("library") && (getLibrary() != null) && (getLibrary().id != null) && (getLibraryId() != null) && !getLibraryId().isEmpty();
    }

    public List<Title> getReservedTitles() {
        // When nothing is stored, a new empty list is returned that is not put into appData, so
        // adding to it changes nothing; a stored value of another type fails with
        // ClassCastException when it is used.
        return (appData.get("reservedTitles") == null) ? new ArrayList<Title>() : (List<Title>) appData.get("reservedTitles");
    }

    public List<Title> getLendedTitles() {
        return (appData.get("lendedTitles") == null) ? new ArrayList<Title>() : (List<Title>) appData.get("lendedTitles");
    }

    /**
     * Each overload opens its own editor and calls commit, which writes to disk synchronously
     * before returning; the boolean result of commit is ignored.
     */
    public void savePreference(String prefName, int prefValue) {
        Editor editor = settings.edit();
        editor.putInt(prefName, prefValue);
        editor.commit();
    }

    public void savePreference(String prefName, long prefValue) {
        Editor editor = settings.edit();
        editor.putLong(prefName, prefValue);
        editor.commit();
    }

    public void savePreference(String prefName, String prefValue) {
        Editor editor = settings.edit();
        editor.putString(prefName, prefValue);
        editor.commit();
    }

    public void savePreference(String prefName, boolean prefValue) {
        Editor editor = settings.edit();
        editor.putBoolean(prefName, prefValue);
        editor.commit();
    }

    // für jede Themenebene ein Array ablegen der folgenden Form :
    // Thema1 - Anzeigetext1 - idAusgewaehltesElement1 - positionAusgewaehltesElement1
    public void updateThemenEbene(int ebene, String themenId, String themenName, String selectedItemId, String selectedItemPosition) {
        // String als Platzhalter - sollte später besser mit den Thema Objekten erfolgen
        String[] tempThema = new String[]{ themenId, themenName, selectedItemId, selectedItemPosition };
        // Level 0 resets the list to this one entry. A level equal to the size appends a deeper
        // level. A smaller level cuts the list to its first ebene entries and then appends, so the
        // entry at that level is replaced and deeper ones are dropped. A level beyond the size is
        // ignored. Example: with 3 levels stored, ebene 1 keeps entry 0, adds the new one, and
        // leaves size 2.
        if (ebene == 0) {
            if (themenEbene.size() > 0) {
                themenEbene.clear();
            }
            themenEbene.add(tempThema);
        } else if (themenEbene.size() == ebene) {
            themenEbene.add(tempThema);
        } else if (themenEbene.size() > ebene) {
            themenEbene = themenEbene.subList(0, ebene);
            themenEbene.add(tempThema);
        }
    }

    public String[] getThemenEbene(int ebene) {
        String[] tempThema = null;

        // Negative levels and levels at or past the size skip the lookup, so the method returns
        // null for them.
        if ((themenEbene.size() > ebene) && (ebene >= 0)) {
            /*
             * Abfangen von Abstürzen beheben. If the index requested is equal
             * to or larger than the current size of the list or less than 0.
             */
            try {
                tempThema = themenEbene.get(ebene);
            }
            catch (IndexOutOfBoundsException ex) {
                // An IndexOutOfBoundsException from get is sent to analytics with level and size,
                // then attached to ACRA as custom data and reported silently; the method then
                // returns null without crashing.
                if (eventTracker != null) {
                    eventTracker.send(MapBuilder.createEvent(getString(R.string.tracking_category_error), getString(R.string.tracking_action_topic_level),
                            "ebene = " + ebene + " / size = " + themenEbene.size(), 1L).build());
                }
                // ACRA einsetzen, um IndexOutOfBoundsException anzeigen zu lassen.
                ACRA.getErrorReporter().putCustomData(getString(R.string.tracking_action_topic_level), ebene + " <= " + themenEbene.size());
                ACRA.getErrorReporter().handleSilentException(ex);
            }


        }
        return tempThema;
    }

    // Gib die Länge der themenEbene zurück
    public int getThemenEbeneSize() {
        return themenEbene.size();
    }


    /**
     * A non-empty "libraryid" preference is returned at once, with no comparison against the
     * in-memory library. If the preference is empty, a library whose id is non-empty supplies the
     * result, and that id is not written back to the preference.
     */
    public String getLibraryId() {
        final String libraryId = settings.getString("libraryid", "");
        final Library library = getLibrary();
        boolean restart = false;
        if (libraryId == null || libraryId.isEmpty()) {
            ACRA.getErrorReporter().putCustomData("App.SharedPreferences", "PREFS_LIBRARY_ID = " + libraryId);
            if (library == null) {
                ACRA.getErrorReporter().putCustomData("App.Data", "Library Object = null");
                restart = true;
            } else if (library.id == null) {
                ACRA.getErrorReporter().putCustomData("App.Data", "Library.id = null");
                restart = true;
            } else if (library.id.isEmpty()) {
                ACRA.getErrorReporter().putCustomData("App.Data", "Library.id = empty");
                restart = true;
            } else {
                return library.id;
            }
        }

        // Only reached with an empty preference and no usable library id. While a user handle is
        // stored, calls alternate: the first one launches Start and sets "restarted", the next one
        // removes the flag without launching, and so on. In every such case the empty preference
        // value is returned.
        if (restart && appData.containsKey("userHandle")) {
            // Nur einmal neu starten: beim nächsten Aufruf wird die Markierung wieder entfernt
            if (appData.containsKey("restarted")) {
                appData.remove("restarted");
            } else {
                Log.e(TAG, "restart");
                if (eventTracker != null) {
                    eventTracker.send(MapBuilder.createEvent(getString(R.string.tracking_category_error), getString(R.string.tracking_action_restart), null, 1L).build());
                }
                ACRA.getErrorReporter().putCustomData("Library.id", "Restart wird benötigt mit Bibliotheksauswahl.");
                appData.put("restarted", true);
                final Intent intent = new Intent(this, Start.class);
                // Required because the activity is started from the application context, which has
                // no task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        return libraryId;
    }

    public void putLibraryId(String libraryid) {
        // Null or empty ids are ignored, so this never clears the stored id; removeLibrary is the
        // only place here that removes it.
        if (libraryid != null && !libraryid.isEmpty()) {
            final Editor editor = settings.edit();
            editor.putString("libraryid", libraryid);
            editor.commit();
        }
    }

    /**
     * Clears both copies of the library identity, the in-memory object and the preference, so
     * getLibraryId falls into its restart path afterwards.
     */
    public void removeLibrary() {
        removeData("library");
        final Editor editor = settings.edit();
        editor.remove("libraryid");
        editor.commit();
    }

    public Library getLibrary() {
        Library library = null;
        if (appData.containsKey("library")) {
            // Throws ClassCastException if something other than a Library was stored under
            // "library".
            library = (Library) getData("library");
        }
        return library;
    }

    public void updateLibrary(String mIntentLibraryId, Library mResultLibrary) {
        // Four cases: an empty intent id changes nothing. A result with no usable id stores only
        // the intent id in the preference. Matching ids store both the library object and the id.
        // Different ids store neither and leave a note in ACRA. Example: intent "12" with a result
        // whose id is "12" updates both, while a result whose id is "15" updates nothing.
        if ((mIntentLibraryId == null || mIntentLibraryId.isEmpty()) && (mResultLibrary == null || mResultLibrary.id == null || mResultLibrary.id.isEmpty())) {
        } else if (mIntentLibraryId == null || mIntentLibraryId.isEmpty()) {
        } else if ((mResultLibrary == null || mResultLibrary.id == null || mResultLibrary.id.isEmpty())) {
            putLibraryId(mIntentLibraryId);
        } else if (mIntentLibraryId.equals(mResultLibrary.id)) {
            putLibrary(mResultLibrary);
            putLibraryId(mIntentLibraryId);
        } else {
            ACRA.getErrorReporter().putCustomData("updateLibrary", "Library.id != Intent.Library.id");
        }
    }

    private void putLibrary(Library mResultLibrary) {
        appData.put("library", mResultLibrary);
    }

    /**
     * Does nothing for an empty id or a null library.
     */
    public void putLibraryPref(String id, Library lib) {
        if (id == null || id.isEmpty() || lib == null) {
        } else {
            final Editor editor = settings.edit();
            // The set is copied because the set returned by getStringSet must not be changed in
            // place.
            final Set<String> libraries = new HashSet<String>(settings.getStringSet("libraries", new HashSet<String>()));
            // An id is added only while 4 or fewer are stored, so at most 5 ids are kept; with 5
            // stored, a sixth library is not recorded and the set is written back unchanged.
            if (libraries != null && libraries.size() <= 4) {
                if (!libraries.contains(id)) {
                    libraries.add(id);
                }
                editor.putStringSet("libraries", libraries);
            }
            // Only the first name saved for an id is kept; later calls with another name for the
            // same id leave the stored name as it is.
            if (!settings.contains("libraryname" + id)) {
                editor.putString("libraryname" + id, lib.name);
            }
            editor.commit();
        }
    }

    /**
     * Any null argument or an empty id makes this a no-op. Otherwise the three values are written
     * as a JSON array string, in the order username, password, agb, under "libraryuser" plus the
     * id, so readers must parse them by position.
     */
    public void putLibraryUserPref(String id, String username, String passwd, String agb) {
        if (id == null || id.isEmpty() || username == null || passwd == null || agb == null) {
        } else {
            final Editor editor = settings.edit();
            final ArrayList<String> userdata = new ArrayList<String>();
            userdata.add(username);
            userdata.add(passwd);
            userdata.add(agb);

            String key = "libraryuser" + id;
            String data = new JSONArray(userdata).toString();
            editor.putString(key, data);
            editor.commit();
        }
    }

    /**
     * Only the Wi-Fi and mobile network types are checked, so a device connected only by another
     * type reports false. The type name is recorded only when one of the two is both available and
     * connected.
     */
    public boolean checkConnection(Context cont) {
        boolean status = true;
        verbindungstyp = "";
        ConnectivityManager connMgr = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            status = false;
        } else {
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable())) {
                if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
                    // When both networks report connected, mobile is checked first, so its type
                    // name is the one recorded.
                    if (mobile != null && mobile.isConnected()) {
                        verbindungstyp = mobile.getTypeName();
                    } else if (wifi != null && wifi.isConnected()) {
                        verbindungstyp = wifi.getTypeName();
                    }
                } else {
                    status = false;
                }
            } else {
                status = false;
            }
        }
        return status;
    }

    /**
     * Subscribes only while the "pushnotification" preference is true, which is also its default
     * when the preference is unset. The result is logged asynchronously from Parse's callback.
     */
    public void startPushReceiver() {
        if (settings != null) {
            if (settings.getBoolean("pushnotification", true)) {
                ParsePush.subscribeInBackground("", new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                        } else {
                            Log.e("com.parse.push", "failed to subscribe for push", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Acts only once "pushnotification" is false, so callers must save the new preference value
     * before calling this.
     */
    public void stopPushReceiver() {
        if (settings != null) {
            if (!settings.getBoolean("pushnotification", true)) {
                ParsePush.unsubscribeInBackground("", new SaveCallback() {

                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Log.d("com.parse.push", "successfully unsubscribe to the broadcast channel.");
                        } else {
                            Log.e("com.parse.push", "failed to unsubscribe for push" + e);
                        }
                    }
                });
            }
        }
    }

    // Einstellungen aus alter Onleihe App übernehmen
    private void convertSettings() {
        // Runs the migration at most once: the "DefaultPreferencesMigration" flag is set only when
        // the old file had entries. An empty old file leaves the flag unset, so the check repeats
        // on every start.
        SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean settingState = !defaultSettings.getBoolean("DefaultPreferencesMigration", false);

        SharedPreferences customSettings = getSharedPreferences("OnleihePreferences", MODE_PRIVATE);

        if (!customSettings.getAll().isEmpty() && settingState) {

            Map<String, ?> customsettings = customSettings.getAll();
            //Start editing default preferences.xml
            Editor editor = defaultSettings.edit();

            // Values are matched by simple class name, so only String, HashSet, Integer and
            // Boolean entries are copied; Long and Float entries, and sets of any other class, are
            // dropped.
            for (Map.Entry<String, ?> entry : customsettings.entrySet()) {
                if (entry.getValue().getClass().getSimpleName().equals("String")) {
                    editor.putString(entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue().getClass().getSimpleName().equals("HashSet")) {
                    editor.putStringSet(entry.getKey(), (HashSet<String>) entry.getValue());
                } else if (entry.getValue().getClass().getSimpleName().equals("Integer")) {
                    editor.putInt(entry.getKey(), (int) entry.getValue());
                } else if (entry.getValue().getClass().getSimpleName().equals("Boolean")) {
                    editor.putBoolean(entry.getKey(), (boolean) entry.getValue());
                }
            }
            editor.putBoolean("DefaultPreferencesMigration", true);
            //Apply everything at once
            editor.commit();

            // Lösche die alten Einstellungen nur solange, wie die neuen Einträge nicht leer sind.
            if (!defaultSettings.getAll().isEmpty()) {
                // The old file is cleared only after the default preferences show entries, so a
                // failed write does not lose the old values.
                customSettings.edit().clear().commit();
            }
        }
    }

    // Ermittlung eines Ressourcentexts via String-Name
    public String getStringResourceByName(Context ctx, String aString) {
        // The name is resolved in ctx's package. An unknown name gives id 0, and getString then
        // throws Resources.NotFoundException instead of returning null. Null is returned only when
        // ctx has no Resources.
        String packageName = ctx.getPackageName();
        Resources getResources = ctx.getResources();
        String result = null;
        if (getResources != null) {
            int resId = getResources.getIdentifier(aString, "string", packageName);
            result = ctx.getString(resId);
            return result;
        } else {
            return null;
        }
    }

    // Ermittle raw Textfile als String
    public String readTextFromResource(int resourceID) {

        // Reads one byte per call until end of stream. toString decodes the bytes with the
        // platform default charset. On an IOException, the text read up to that point is returned.
        InputStream raw = getResources().openRawResource(resourceID);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        int i;
        try {
            i = raw.read();
            while (i != -1) {

                stream.write(i);
                i = raw.read();
            }
            raw.close();
        } catch (IOException e) {

            e.printStackTrace();
        }

        return stream.toString();
    }

    public void startAudioService() {

        // The intent is created once and then reused, so stopAudioService stops the same service
        // that was started here.
        if (serviceIntentAudioService == null) {
            serviceIntentAudioService  = new Intent(this, AudioService.class);
        }

        if (serviceIntentAudioService != null) {
            try {
                // Any exception from startService is printed and shown as a long toast rather than
                // thrown to onCreate.
                this.startService(serviceIntentAudioService);
            } catch (Exception e) {
                e.printStackTrace();

                Toast.makeText(getApplicationContext(), e.getClass().getName() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing if startAudioService never created the intent.
     */
    public void stopAudioService() {
        if (serviceIntentAudioService != null) {
            this.stopService(serviceIntentAudioService);
        }
    }



    /**
     * Registered in onCreate for the two logout actions and unregistered in onTerminate.
     */
    private BroadcastReceiver logoutFromLibraryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent bufferIntent) {
        }
    };

    /**
     * Keeps the activity last resumed, until it is paused.
     */
    private static class FrontmostActivityTracker implements ActivityProvider, ActivityLifecycleCallbacks {
        /**
         * A weak reference, so the application never keeps a closed activity in memory; it starts
         * empty, so getFrontmostActivity returns null before the first resume.
         */
        private WeakReference<FragmentActivity> frontmost = new WeakReference<>(null);

        @Override
        public FragmentActivity getFrontmostActivity() {
            return frontmost.get();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Activities that are not FragmentActivity are not tracked; the activity in front
            // before them was paused and cleared first, so the provider returns null while such an
            // activity is shown.
            if (activity instanceof FragmentActivity) {
                frontmost = new WeakReference<>((FragmentActivity) activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Compares by identity, so only a pause of the tracked activity clears it; pauses of
            // other activities leave the current reference in place.
            if (frontmost.get() == activity) {
                frontmost.clear();
            }
        }

        /**
         * The remaining lifecycle callbacks are required by the interface and do no tracking.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
