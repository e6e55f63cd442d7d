package de.lorbevex.ekz.onleihe.interfaces.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.UUID;

/**
 * Bridge class for JNI calls
 * <br />
 * This class contains methods to provide services (ex. Document paths) to the
 * JNI layer
 * 
 */

public final class JNIReaderBridge {

	private static final String TAG = JNIReaderBridge.class.getSimpleName();

	/**
	 * Singleton Instance
	 */
	private static JNIReaderBridge Instance;

	private static final String READER_SHARED_PREFS_FILE = "Shared_Preferences";
	private static final String USE_INTERNAL_STORAGE = "useInternalStorage";

	private static final String appDocsFolderName = "/acsm";
	private static final String appThumbnailStoragePath = "/acsm/Thumbnails";

	private Context applicationContext;
	private Handler handler;

	/**
	 * Constructor <br />
	 * Creates JNI Bridge as Singleton
	 */
	protected JNIReaderBridge() {

	}

	/**
	 * Returns the single instance of JNIReaderBridge
	 */
	public static JNIReaderBridge getInstance() {

		if (Instance == null) {
			Instance = new JNIReaderBridge();
		}

		return Instance;
	}

	/**
	 * Initialize JNIReaderBridge <br />
	 * <span style="color: red">Note: This method has to be called prior to any
	 * other call to the bridge!</span>
	 * 
	 * @param context
	 *            the current application context
	 */
	public void init(Context context) {
		// Only the first context is kept; later calls do nothing.
		if (applicationContext == null) {
			applicationContext = context;
			// Handler() binds to the calling thread's Looper, so init must run on a thread that
			// has one, normally the UI thread.
			handler = new Handler();

			File appDocsParentStorage = new File(getACSMDirectoryPath());

			if (!appDocsParentStorage.exists()) {
				boolean appDocsFolderCreated = appDocsParentStorage.mkdirs();
				if (!appDocsFolderCreated) {
					Log.d(TAG, "RMSDK ACSM storage directory could not be created.");
				}
			}
		}

	}

	public static Handler getHandler() {
		return getInstance().handler;
	}

	public static Context getApplicationContext() {
		return getInstance().applicationContext;
	}

	// jni calls

	/**
	 * Returns path to the ACSM document place
	 * 
	 * @return String containing the absolute path to the application ACSM
	 *         document place
	 */
	public static String getACSMDirectoryPath() {
		return getDocumentsDirectory();
	}

	/**
	 * Depending on preference "useInternalStorage" determine which
	 * directory is used for document storage. If external storage not available
	 * internal storage will be used.
	 * 
	 * @return the absolute path based on the preferences
	 */
	public static String getDocumentsDirectory() {
		Context appContext = getInstance().applicationContext;
		SharedPreferences preferences = appContext.getSharedPreferences(
				READER_SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		File selectedFolder = null;
		if (preferences.getBoolean(USE_INTERNAL_STORAGE, false) == true) {
			selectedFolder = appContext.getFilesDir();
		} else {
			selectedFolder = appContext.getExternalFilesDir(null);
		}
		// Stores the fallback in preferences, so once external storage is unavailable later calls
		// always use internal storage.
		if (selectedFolder == null) {
			preferences.edit().putBoolean(USE_INTERNAL_STORAGE, true).apply();
			selectedFolder = appContext.getFilesDir();
		}

		// Always appends "/acsm" to the chosen folder, for example files dir + "/acsm".
		File appDocsParentStorage = new File(selectedFolder.getAbsolutePath()
				+ appDocsFolderName);

		if (!appDocsParentStorage.exists()) {
			boolean appDocsFolderCreated = appDocsParentStorage.mkdirs();
			if (!appDocsFolderCreated) {
				Log.d(TAG,
						"RMSDK Documents storage directory could not be created.");
			}
		}

		return appDocsParentStorage.getAbsolutePath();
	}

	/**
	 * Returns the path where fulfilled books will be stored.
	 * 
	 * @return String containing an absolute path
	 */
	public static String getFulfilledBookPath() {
		return getDocumentsDirectory();
	}

	public static String getXMLFileStorage() {
		return getDocumentsDirectory();
	}

	public static String getApplicationPrivateStorage() {
		return getDocumentsDirectory();
	}

	/**
	 * Executes a runnable immediately on the ui thread
	 * 
	 * @param runnable
	 *            {@link Runnable} with code to execute
	 */
	public static void runOnUiThreadWithNoDelay(Runnable runnable) {
		runOnUiThreadAfterDelay(runnable, 0);
	}

	/**
	 * Executes a runnable after a specific amount of time on the ui thread
	 * 
	 * @param runnable
	 *            {@link Runnable} with code to execute
	 */
	public static void runOnUiThreadAfterDelay(Runnable runnable, long delay) {
		// With no delay on the handler's own thread the runnable runs at once; otherwise it is
		// queued on the handler.
		if (delay == 0 && getInstance().handler.getLooper() == Looper.myLooper()) {
			runnable.run();
		} else if (delay == 0) {
			getInstance().handler.post(runnable);
		} else {
			getInstance().handler.postDelayed(runnable, delay);
		}
	}

	public static String getDeviceSerialAndroid() {
		String deviceSerial = "";
		deviceSerial = Settings.System.getString(getInstance().applicationContext
				.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		//if result is empty or null, use a stored or newly generated uuid
		if (deviceSerial == null || deviceSerial.isEmpty()) {
			SharedPreferences sharedPrefs =
					getInstance().applicationContext.getSharedPreferences(READER_SHARED_PREFS_FILE, Context.MODE_PRIVATE);
			deviceSerial = sharedPrefs.getString("ANDROID_SERIAL", "");

			if (deviceSerial.isEmpty()) {
				deviceSerial = UUID.randomUUID().toString();
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putString("ANDROID_SERIAL", deviceSerial);
				prefsEditor.apply();
			}
		}
		return deviceSerial;
	}

	/**
	 * A fixed relative path, not joined to the documents directory.
	 */
	public static String getThumbnailsDirectoryPath() {
		return appThumbnailStoragePath;
	}
}
