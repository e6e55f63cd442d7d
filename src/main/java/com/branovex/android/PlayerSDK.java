package com.branovex.android;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.branovex.LicenseLoader;
import com.branovex.analytics.Analytics;
import com.branovex.android.drm.DrmType;
import com.branovex.android.drm.DrmUtil;
import com.branovex.android.drm.KeyStorage;
import com.branovex.android.drm.SharedPrefsKeyStorage;
import com.branovex.android.drmsystem.DrmSystem;
import com.branovex.android.datasource.ConnectivityChecker;
import com.branovex.android.datasource.DefaultHttpSourceFactory;
import com.branovex.android.datasource.HttpSourceFactory;
import com.branovex.android.datasource.NetworkConnectivityChecker;
import com.branovex.android.datasource.SdkInfo;
import com.branovex.android.subtitle.SubtitleOutput;
import com.branovex.android.player.DefaultPluginRegistry;
import com.branovex.android.player.NativeLibraryLoader;
import com.branovex.android.player.PlaybackStateListenerProvider;
import com.branovex.android.player.PlayerConfigurator;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.android.player.QualityRanker;
import com.branovex.android.player.RendererCapabilitiesProvider;
import com.branovex.android.player.TrackSelectionEvaluator;
import com.branovex.android.player.error.PlayerException;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The central SDK class
 *
 * Call {@link #init(Context, LicenseLoader)} to initialize the SDK
 */
public final class PlayerSDK {

  /**
   * Static-only holder; it is never instantiated.
   */
  private PlayerSDK() {
  }

  /**
   * Set only on the main thread, after the native libraries loaded. Once true, ensureInitialized
   * returns without touching the semaphore.
   */
  private static boolean initialized;
  /**
   * Set by the first init call and never cleared, even after a failure, so later init calls do
   * nothing for the life of the process.
   */
  private static boolean initRequested;
  /**
   * Non-null after a failed init. Every later ensureInitialized rethrows this same object.
   */
  private static Throwable initError;

  private static Context appContext;
  private static final List<RendererCapabilitiesProvider> rendererPlugins = new ArrayList<>();
  private static final List<PlayerConfigurator> playerPlugins = new ArrayList<>();
  private static final List<DrmSystem> drmSystems = new ArrayList<>();
  private static final List<PlayerViewPlugin> playerViewPlugins = new ArrayList<>();
  private static final List<PlaybackStateListenerProvider> streamPlugins = new ArrayList<>();
  private static final Map<Class, Plugin> pluginsByClass = new HashMap<>();
  /**
   * Single fair permit, used as a gate. InitThread holds it from the native load until
   * onInitialized has run on the main thread, or until the load fails. ensureInitialized waits on
   * it.
   */
  private static final Semaphore initSemaphore = new Semaphore(1, true);


  public static boolean offlineEnabled = false;
  public static boolean keepAliveEnabled = false;
  public static boolean fastSwitchingEnabled = false;
  public static TrackSelectionEvaluator playerFactory;
  public static KeyStorage storageHandler;
  public static int maxRetries = 6;
  public static int maxConnections = 6;
  public static int unsupportedDeviceMode = 0;
  /**
   * This shares the SdkUtils.zeroSize instance. Point is mutable, so changing defaultSize in place
   * also changes zeroSize.
   */
  public static Point defaultSize = SdkUtils.zeroSize;
  public static boolean hardwareDecodeEnabled = true;
  public static float maxBufferTime = 100f;
  public static float minBufferTime = 40f;
  public static float bufferRefillTime = 20f;
  public static float stallThreshold = 10f;
  public static float defaultPlaybackRate = 1f;
  public static float minPlaybackRate = 0.5f;
  public static float maxPlaybackRate = 1f;
  public static float bandwidthSafetyFactor = 0.3f;
  public static float bandwidthEstimateWeight = 0.5f;
  public static float abrUpswitchFactor = 0.4f;
  public static float abrDownswitchFactor = 0.2f;
  public static int maxRetryCount = 2;
  public static int fastSwitchingMode = 0;
  public static boolean lowLatencyEnabled = false;

  public static LicenseLoader licenseLoader;
  public static ConnectivityChecker connectivityChecker;
  public static SubtitleOutput subtitleOutput;

  /**
   * Matched with case-sensitive String.equals against Build.MANUFACTURER and Build.MODEL. A match
   * forces fastSwitchingMode to 2 in onInitialized.
   */
  private static final Device[] UNSUPPORTED_DEVICES = new Device[]{
      new Device("samsung", "Nexus 10")
  };
  /**
   * Plain statics with no synchronization; they are read and written on any thread as-is.
   */
  public static boolean verboseLogging = false;
  public static HttpSourceFactory adRequestFactory = new DefaultHttpSourceFactory();
  public static boolean adsEnabled = false;
  /**
   * Where the player registers each playback with its licence key (see the player's registration
   * thread). A setting, so that runs point it at a server on this machine.
   */
  public static String registrationUrl = "https://downloads.player-vendor.example/r/register/";

  /**
   * Track selection: 0 selects by the renderers' reported support, 1 by the device's decoders.
   */
  public static int FORMAT_SUPPORT_MODE = 0;
  public static final TrackTypeClassifier TRACK_TYPE_CLASSIFIER = new TrackTypeClassifier();
  public static float AVC_FITNESS_SUPPORTED = 1f;
  public static float AVC_FITNESS_UNSUPPORTED = 0f;
  public static float HEVC_FITNESS_SUPPORTED = 0.8f;
  public static float HEVC_FITNESS_UNSUPPORTED = 0f;
  public static float OTHER_CODEC_FITNESS = 0.5f;
  public static float DECODER_FITNESS_SUPPORTED = 1f;
  public static float DECODER_FITNESS_UNSUPPORTED = 0f;
  public static float FITNESS_WEIGHT_DECODER = 0.4f;
  public static float FITNESS_WEIGHT_TYPE = 0.2f;
  public static float FITNESS_WEIGHT_CODEC = 0.2f;
  public static float FITNESS_WEIGHT_PIXELS = 0.2f;

  /**
   * Sorts a format into ExoPlayer's track type (C.TRACK_TYPE_*), joins the types of a group as a
   * bit set and scores a type for the track selector.
   */
  public static class TrackTypeClassifier {
    public int classify(com.google.android.exoplayer2.Format format) {
      int type = com.google.android.exoplayer2.util.MimeTypes.getTrackType(format.sampleMimeType);
      if (type == com.google.android.exoplayer2.C.TRACK_TYPE_UNKNOWN) {
        type = com.google.android.exoplayer2.util.MimeTypes.getTrackType(format.containerMimeType);
      }
      return type;
    }

    public int combine(int groupType, int trackType) {
      return trackType < 0 ? groupType : groupType | (1 << trackType);
    }

    public float getFitness(int trackType) {
      return trackType == com.google.android.exoplayer2.C.TRACK_TYPE_VIDEO ? 1f : 0f;
    }
  }

  /**
   * Value pair. Two devices are equal when both fields match, and null matches only null.
   */
  private static class Device {
    public final String manufacturer;
    public final String model;

    public Device(String manufacturer, String model) {
      this.manufacturer = manufacturer;
      this.model = model;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Device device = (Device) o;

      if (manufacturer != null ? !manufacturer.equals(device.manufacturer) : device
          .manufacturer != null) return false;
      return !(model != null ? !model.equals(device.model) : device.model != null);

    }

    @Override
    public int hashCode() {
      int result = manufacturer != null ? manufacturer.hashCode() : 0;
      // Standard 31-multiplier combination; a null field counts as 0, consistent with equals.
      result = 31 * result + (model != null ? model.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "Device{" +
          "manufacturer='" + manufacturer + '\'' +
          ", model='" + model + '\'' +
          '}';
    }
  }

  /**
   * Loads the native libraries off the main thread. On success it keeps the permit and hands off
   * to the main thread. On failure it records the error and releases the permit.
   */
  private static class InitThread extends Thread {
    @Override
    public void run() {
      try {
        NativeLibraryLoader.load();
        // The permit is deliberately not released here. onInitialized releases it after the
        // main-thread setup, so waiters cannot pass before that setup is done.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            onInitialized();
          }
        });
      } catch (Throwable e) {
        // Catching Throwable also routes Errors from the native load into initError instead of
        // ending the thread silently.
        Log.e("PlayerSDK", "Error while initializing the Player SDK: " + e.getMessage(), e);
        Analytics.logError("PlayerSDK", "Error while initializing the Player SDK: " + e.getMessage());
        Analytics.logException(e);

        // clean up
        appContext = null;
        // This also drops a storageHandler or playerFactory that the app set before init.
        // getContext throws from now on.
        storageHandler = null;
        playerFactory = null;

        //lock the init permanently
        initError = e;

        // This wakes waiters in ensureInitialized, which then find initError and rethrow it.
        initSemaphore.release();
      }
    }
  }

  /**
   * Bound to the main looper at class load, so onInitialized always runs on the main thread.
   */
  private static Handler mainHandler = new Handler(Looper.getMainLooper());
  public static boolean analyticsEnabled = false;
  public static boolean enabledByDefault = true;
  private static List<DrmType> registeredDrms = new ArrayList<>();

  /**
   * Assigned in the second static block and installed as the process default only if no
   * CookieHandler exists yet.
   */
  private static final CookieManager cookieManager;
  /**
   * Initializes the SDK.
   *
   * @param context Your application context. An activity context also works but for everything except the video playback the application context works best.
   */
  public static void init(Context context, LicenseLoader licenseLoader) {
    // Runs at most once per process. Later calls are ignored, even with another context or loader,
    // and even after a failed init.
    if(appContext != null || initRequested) {
      return;
    }
    // Only the application context is kept, so no Activity is held beyond its life.
    Context ctx = context.getApplicationContext();
    appContext = ctx;
    PlayerSDK.licenseLoader = licenseLoader;
    initRequested = true;

    // Defaults are filled in only where the app has not assigned its own, so custom instances must
    // be set before calling init.
    if(storageHandler == null) {
      storageHandler = new SharedPrefsKeyStorage(appContext);
    }
    if(connectivityChecker == null) {
      connectivityChecker = new NetworkConnectivityChecker(context, "google.com");
    }

    if(playerFactory == null) {
      playerFactory = new QualityRanker();
    }

    // Returns at once; the native load continues in the background. Use ensureInitialized to wait
    // for it.
    initSemaphore.acquireUninterruptibly();
    new InitThread().start();
  }

  /**
   * Throws a {@link PlayerException} if {@link #init(Context, LicenseLoader)} was not called,
   * and rethrows the initialization error if the initialization failed.
   *
   * @throws PlayerException
   */
  public static void ensureInitialized() throws Throwable {
    if(!initRequested) {
      throw new PlayerException(2, 8, "PlayerSDK is not initialized! Make sure you call PlayerSDK.init!", null);
    }
    // Fail fast if an earlier attempt already failed.
    throwInitError();
    if(initialized) {
      return;
    }
    // Waits up to 5000 ms for InitThread to finish, either way. On the main thread, while init is
    // pending, the release is queued on that same thread, so this waits out the full 5 s.
    if(!initSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
      Log.e("PlayerSDK", "Unable to initialize in time!");
      throw new PlayerException(2, 8, "Unable to initialize the player in time!", null);
    }
    // Returned at once; the permit is only a gate and must stay free for other waiters.
    initSemaphore.release();
    // The load may have failed while this thread was waiting.
    throwInitError();
  }

  /**
   * Returns the context we use for this SDK. This is an application context.
   *
   * @return The context
   */
  public static Context getContext() {
    // Null before init and again after a failed init.
    if(appContext == null) {
      throw new RuntimeException("branoVex SDK not initialized!");
    }
    return appContext;
  }

  /**
   * Register a new renderer plugin to be used by the player.
   *
   * @param plugin The plugin to register.
   */
  public static void registerRendererPlugin(RendererCapabilitiesProvider plugin) {
    // At most one plugin per concrete class. A second instance of the same class is ignored with a
    // warning.
    for (RendererCapabilitiesProvider p : rendererPlugins) {
      if(p.getClass().equals(plugin.getClass())) {
        Log.w("PlayerSDK", "Renderer plugin of type " + plugin.getClass()  + " is already registered");
        return;
      }
    }
    if(!rendererPlugins.contains(plugin)) {
      // Inserted at the front, so the latest registration comes first in the list.
      rendererPlugins.add(0, plugin);
    }
  }

  /**
   * Register a new player plugin to be used by the player.
   *
   * @param plugin The plugin to register.
   */
  public static void registerPlayerPlugin(PlayerConfigurator plugin) {
    for (PlayerConfigurator p : playerPlugins) {
      if(p.getClass().equals(plugin.getClass())) {
        Log.w("PlayerSDK", "Player plugin of type " + plugin.getClass()  + " is already registered");
        return;
      }
    }
    if(!playerPlugins.contains(plugin)) {
      playerPlugins.add(0, plugin);
    }
  }

  /**
   * Registers the given {@link Plugin}.
   * @param plugin The plugin to register
   */
  public static void registerPlugin(Plugin plugin) {
    // Keyed by exact runtime class; a subclass counts as a different plugin.
    if(pluginsByClass.containsKey(plugin.getClass())) {
      Log.w("PlayerSDK", "Plugin " + plugin.getClass().getName() + " already registered");
      return;
    }
    // onRegister runs before the plugin is stored, so if it throws, the plugin stays unregistered.
    // Plugins registered after onInitialized never get init(Context).
    plugin.onRegister();
    pluginsByClass.put(plugin.getClass(), plugin);

  }

  /**
   * Registers a player view plugin.
   * @param playerViewPlugin The plugin to register
   */
  public static void registerPlayerViewPlugin(PlayerViewPlugin playerViewPlugin) {
    for (PlayerViewPlugin p : playerViewPlugins) {
      if (p.getClass().equals(playerViewPlugin.getClass())) {
        Log.w("PlayerSDK", "PlayerView-plugin of type " + playerViewPlugin.getClass() + " is already registered");
        return;
      }
    }
    playerViewPlugins.add(0, playerViewPlugin);
  }

  /**
   * Returns the list of registered renderer plugins
   */
  public static List<RendererCapabilitiesProvider> getRendererPlugins() {
    // Read-only view of the live list; later registrations show through.
    return Collections.unmodifiableList(rendererPlugins);
  }

  /**
   * Returns the list of registered player plugins
   */
  public static List<PlayerConfigurator> getPlayerPlugins() {
    return Collections.unmodifiableList(playerPlugins);
  }

  /**
   * Returns all of the registered plugins.
   *
   * @return a collection of all of the registered plugins.
   */
  public static Collection<Plugin> getPlugins() {
    // Live read-only view; HashMap order, so iteration order is unspecified.
    return Collections.unmodifiableCollection(pluginsByClass.values());
  }


  /**
   * @return The currently registered DRM systems
   */
  public static List<DrmSystem> getDrmSystems() {
    return Collections.unmodifiableList(drmSystems);
  }

  /**
   * @return The currently enabled player view plugins
   */
  public static List<PlayerViewPlugin> getPlayerViewPlugins() {
    return Collections.unmodifiableList(playerViewPlugins);
  }

  /**
   * @return The currently enabled stream plugins
   */
  public static List<PlaybackStateListenerProvider> getStreamPlugins() {
    return Collections.unmodifiableList(streamPlugins);
  }

  public static boolean isDrmRegistered(DrmType type) {
    return registeredDrms.contains(type);
  }

  private static void throwInitError() throws Throwable {
    if(initError != null) {
      Log.e("PlayerSDK", "Initialization failed: " + initError.getMessage(), initError);
      throw initError;
    }
  }

  private static void onInitialized() {
    String userAgent = new SdkInfo().toString();
    Analytics.set("CL-SDK-Version", PlayerSDK.getVersion() + " [28]");

    Log.d("PlayerSDK", "UserAgent: " + userAgent);
    Log.i("PlayerSDK", "Initialized branoVex SDK version " + PlayerSDK.getVersion());
    Log.i("PlayerSDK", "Number of supported DRM systems: " + DrmUtil.getSupportedSchemes().size());
    // Each supported DRM type is logged with its security level.
    for (final DrmType scheme : DrmUtil.getSupportedSchemes()) {
      final String secLevel = String.valueOf(DrmUtil.getSecurityLevel(scheme));
      Log.i("PlayerSDK", "Supported DRM " + scheme + " security level: " + secLevel);
    }
    Device device = new Device(Build.MANUFACTURER, Build.MODEL);
    for (Device d : UNSUPPORTED_DEVICES) {
      if(d.equals(device)) {
        Log.i("PlayerSDK", "Disabling Fast Bitrate Switching for known unsupported device: " + device);
        // This overrides any value the app set before init.
        fastSwitchingMode = 2;
      }
    }

    // setup the default cookie manger if not set already
    if(CookieHandler.getDefault() == null) {
      CookieHandler.setDefault(cookieManager);
    }

    // The flag is written before the release. The release happens-before the acquire in
    // ensureInitialized, which makes this and earlier writes visible to the waiting thread.
    initialized = true;
    initSemaphore.release();

    // Runs after the permit is released, so ensureInitialized may return before plugin init
    // finishes. Only plugins registered by now are initialized.
    for (Plugin plugin : pluginsByClass.values()) {
      plugin.init(PlayerSDK.getContext());
    }

  }

  public static String getVersion() {
    return "4.1.7";
  }

  static {
    // Library names must be registered before InitThread calls NativeLibraryLoader.load. This
    // block must also stay below pluginsByClass: static initializers run in text order, and
    // registerPlugin needs the map.
    NativeLibraryLoader.registerLibrary("gnustl_shared");
    NativeLibraryLoader.registerLibrary("sdk");
    registerPlugin(new DefaultPluginRegistry());
  }

  static {
    // Setup the cookie manager
    cookieManager = new CookieManager();
    // Accepts cookies only from the server that set them.
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

}
