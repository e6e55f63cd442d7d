package de.lorbevex.ekz.onleihe.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.WindowManager;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.gui.Login;
import de.lorbevex.ekz.onleihe.gui.Start;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Util {

    public static final String TAG = "Util";

    public static boolean autoLoginAllowed = true;

    static public String sanitizeColor(String s) {

	// Remove octothorpes
	String sanitized = s.replace("#", "");

	// Handling short css notation colors (#FFF)
	if (sanitized.length() == 3) {
	    // Short notation doubles each digit, so "#abc" becomes "aabbcc".
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < 3; i++) {
		buf.append(sanitized.charAt(i)).append(sanitized.charAt(i));
	    }
	    sanitized = buf.toString();
	}

	// Fill up the color css attribute
	if (sanitized.length() != 6) {

	    // If the string is under length 6 add 0
	    while (sanitized.length() < 6) {
		sanitized += "0";
	    }

	    // If the string is above length 6 cut the string
	    if (sanitized.length() > 6) {
		sanitized = sanitized.substring(0, 6);
	    }
	}

	// Return the sanitized string
	return sanitized;
    }

    static public int[] hexStringToByteArray(String hexString) {

	// Remove tag to mark hex sring if present
	if (hexString.startsWith("#")) {
	    hexString = hexString.replace("#", "");
	}

	// Initialize result array
	int[] decimalArray = null;

	try {

	    // Initialize variables
	    int len = hexString.length();
	    decimalArray = new int[len / 2];

	    // Iterate through each byte
	    for (int i = 0; i < len; i += 2) {
		// An odd-length string makes the last substring run past the end, and any non-hex pair
		// fails parsing; both land in the catch and yield null. For example, "#0A10" gives {10,
		// 16} and "" gives an empty array.
		decimalArray[i / 2] = Integer.parseInt(hexString.substring(i, i + 2), 16);
	    }
	}

	// Exceptions can occur if wrong values are given or parsing fails
	catch (Exception ex) {
	    decimalArray = null;
	}

	// Return the array
	return decimalArray;
    }

    static public boolean copyStream(InputStream is, OutputStream os) {

	// Neither stream is closed here, so the caller owns both. A read or write exception ends the
	// copy and gives false, as the output may then hold only part of the input.
	try {

	    // Initialize variables
	    byte[] buffer = new byte[1024];
	    int count = 0;

	    // Write all bytes
	    while ((count = is.read(buffer, 0, buffer.length)) != -1) {
		os.write(buffer, 0, count);
	    }
	    return true;
	}

	// Exceptions can occur if wrong formats are given or writing fails
	catch (Exception ex) {
	    return false;
	}
    }

    static public boolean externalStrorageAvailable() {

	// if external memory exists and is writable, return true
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;

	// Fetch the external storage state
	String state = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(state)) {

	    // We can read and write the media
	    mExternalStorageAvailable = mExternalStorageWriteable = true;
	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

	    // We can only read the media
	    mExternalStorageAvailable = true;
	    mExternalStorageWriteable = false;
	} else {

	    // We can't even read the media
	    mExternalStorageAvailable = mExternalStorageWriteable = false;
	}

	// Return if we are allowed to read and write
	return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    public static String decodeLendingPeriod(Activity activity, String inputString) {

	// get suffix
	String returnString = "";
	// The first character and a trailing "D" are dropped, so "P14D" gives "14 " plus the suffix
	// text. Any other suffix gives "", and an empty input throws.
	String suffix = inputString.substring(inputString.length() - 1);

	// do checks for suffix
	if ("D".equals(suffix)) {
	    returnString = inputString.substring(1, inputString.length() - 1) + " "
		    + activity.getString(R.string.verleihdauer_suffix);
	}

	// return data
	return returnString;
    }

    static public void goLoginOrStartOnNotLoggedIn(Activity currentActivity) {

	// Get the application object
	OnleiheApplication app = (OnleiheApplication) currentActivity.getApplicationContext();

	// Check if the user is logged in
	if (!app.isLoggedIn()) {

	    // If autologin could not find login settings to proceed, redirect to start page
	    if (!tryAutologin(currentActivity)) {

		// Start the start activity from the current activity
		Intent goToStart = new Intent(currentActivity, Start.class);
		currentActivity.startActivity(goToStart);
	    }
	}
    }

    static public boolean tryAutologin(Activity currentActivity) {

	// Initialize return value
	boolean autologged = false;

	// Check if autologin is done or disabled programmatically for this session
	if (autoLoginAllowed == true) {

	    // Fetch the application object
	    OnleiheApplication app = (OnleiheApplication) currentActivity.getApplicationContext();

	    // Check the credentials preferences
	    String key = "";
	    String password = "";
	    // If decryption throws, the stored values are used as they stand, so credentials saved
	    // without encryption still work.
	    try {
		Crypto crypto = Crypto.getInstance();
		key = crypto.decrypt(app.settings.getString("userkey", ""));
		password = crypto.decrypt(app.settings.getString("password", ""));
	    } catch (Exception e) {
		key = app.settings.getString("userkey", "");
		password = app.settings.getString("password", "");
	    }
	    String libId = app.getLibraryId();

	    // If all parameters are available, then forward to the login page for autologin
	    if (null != key && key.length() > 0 && null != password && password.length() > 0 && null != libId
		    && libId.length() > 0) {

		// Start the login activity from the current activity
		Intent goToLogin = new Intent(currentActivity, Login.class);
		goToLogin.putExtra("libId", libId);
		goToLogin.putExtra("autoLogin", "true");
		currentActivity.startActivity(goToLogin);

		// Set the flag to true
		autologged = true;
	    }
	}

	// Return if we were able to autologin
	return autologged;
    }

    static public void logout(Activity currentActivity) {

	// Get the global application
	OnleiheApplication app = (OnleiheApplication) currentActivity.getApplicationContext();

	// Set the preferences in use to null
	app.removeData("userHandle");
	app.removeData("userName");
	app.removeData("lendedTitles");
	app.removeData("reservedTitles");
	// The flag is cleared before the stored credentials go, so a later not-logged-in check goes to
	// Start instead of logging back in.
	autoLoginAllowed = false;

	// Remove the stored credentials and titles from the application settings
	SharedPreferences.Editor spe = app.settings.edit();
	spe.remove("userkey");
	spe.remove("password");
	spe.remove("lendedTitles");
	spe.remove("reservedTitles");
	spe.commit();

	// remove library from application
	app.removeLibrary();

	// forward to start activity
	Intent myIntent = new Intent(currentActivity, Start.class);
	currentActivity.startActivity(myIntent);
    }

    static public void onPrepareOptionsMenu(Menu menu, Activity currentActivity) {

	// Get the global application
	OnleiheApplication app = (OnleiheApplication) currentActivity.getApplicationContext();

	// Enable or disable menu option depending on user login state
	if (app.isLoggedIn()) {
	    // The menu must contain mnu_abmelden, because findItem returns null otherwise.
	    menu.findItem(R.id.mnu_abmelden).setEnabled(true);
	} else {
	    menu.findItem(R.id.mnu_abmelden).setEnabled(false);
	}
    }

    public static String millisToString(long millis) {

	boolean negative = millis < 0;

	millis = Math.abs(millis);

	millis /= 1000;
	int sec = (int) (millis % 60);
	millis /= 60;
	int min = (int) (millis % 60);
	millis /= 60;
	int hours = (int) millis;

	String time;
	// Locale.US keeps the two-digit padding in ASCII digits whatever the device locale is.
	DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
	format.applyPattern("00");
	// After the divisions, millis holds whole hours. Hours appear only when non-zero: 3723000
	// gives "1:02:03" and 63000 gives "1:03". Sub-second parts are truncated and the sign is put
	// back in front.
	if (millis > 0) {
	    time = (negative ? "-" : "") + hours + ":" + format.format(min) + ":" + format.format(sec);
	} else {
	    time = (negative ? "-" : "") + min + ":" + format.format(sec);
	}
	return time;
    }

    public static String getRotation(Context context) {
	final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
		.getRotation();
	// The value counts quarter turns from the display's natural orientation, and the names take
	// that orientation to be portrait. Any value other than 0, 1 or 2 is reported as reverse
	// landscape.
	switch (rotation) {
	case 0:
	    return "portrait";
	case 1:
	    return "landscape";
	case 2:
	    return "reverse portrait";
	default:
	    return "reverse landscape";
	}
    }

    static public void logDeviceInfo(Context context) {

	// Fetch informations of screen
	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	DisplayMetrics metrics = new DisplayMetrics();
	display.getMetrics(metrics);

	// Initialize the screen width and height variables
	int screenWidthPixels = metrics.widthPixels;
	int screenHeightPixels = metrics.heightPixels;
	float screenDensity = metrics.density;
	int screenWidthPixelsReal = metrics.widthPixels;
	int screenHeightPixelsReal = metrics.heightPixels;
	int rawWidthAPI = 0;
	int rawHeightAPI = 0;
	int realWidthAPI = 0;
	int realHeightAPI = 0;

	// Check for the API Level forreading the real density and resolution
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
		&& Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

	    // Use reflection to call the raw resolution for API lvl 14 to 16
	    try {

		// Fetch the default display
		rawWidthAPI = (Integer) Display.class.getMethod("getRawWidth", new Class[0]).invoke(display,
			new Object[0]);
		screenWidthPixelsReal = rawWidthAPI;
		rawHeightAPI = (Integer) Display.class.getMethod("getRawHeight", new Class[0]).invoke(display,
			new Object[0]);
		screenHeightPixelsReal = rawHeightAPI;
	    } catch (Exception e) {
	    }
	}

	// Use reflection to call the real resolution for API lvl 17 and above
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    try {
		Point realSize = new Point();
		Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
		realWidthAPI = realSize.x;
		screenWidthPixelsReal = realWidthAPI;
		realHeightAPI = realSize.y;
		screenHeightPixelsReal = realHeightAPI;
	    } catch (Exception e) {
	    }
	}

	// Handling screen info - real scren width and heigth
	float xDpi = metrics.xdpi;
	float yDpi = metrics.ydpi;
	// For example, 1080x1920 px at 480 dpi gives 2.25 and 4 inches, so the diagonal is about 4.59
	// inches.
	float xInches = (float) screenWidthPixelsReal / xDpi;
	float yInches = (float) screenHeightPixelsReal / yDpi;
	double inches = Math.sqrt(xInches * xInches + yInches * yInches);

	// Setup debug text
	String debugText = "\n Debug-infos:";
	debugText += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL
		+ ")";
	debugText += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
	debugText += "\n Device: " + android.os.Build.DEVICE;
	debugText += "\n Model (and Product): " + android.os.Build.MODEL + " ("
		+ android.os.Build.PRODUCT + ")";
	debugText += "\n Screen Layout: " + context.getResources().getConfiguration().screenLayout + "";
	context.getResources().getConfiguration();
	debugText += "\n Screen Layout Size Mask: " + Configuration.SCREENLAYOUT_SIZE_MASK + "";
	debugText += "\n Screen Layout Size Name: " + getScreenLayoutSizeName(context);
	debugText += "\n Screen Size Resolution Real (WxH): " + screenWidthPixelsReal + "x"
		+ screenHeightPixelsReal;
	debugText += "\n Screen Size Resolution Density (WxH): " + xDpi + "x" + yDpi;
	debugText += "\n Device metrics density Name = " + getDensityName(context);
	debugText += "\n Device metrics density Dpi = " + metrics.densityDpi;
	debugText += "\n Device metrics density Multiplicator = " + metrics.density;
	debugText += "\n Device metrics Resolution (WxH) = " + metrics.widthPixels + "x"
		+ metrics.heightPixels;
	debugText += "\n Device screen Inches Width = " + screenWidthPixelsReal + "px / " + xDpi + " = "
		+ xInches;
	debugText += "\n Device screen Inches Height = " + screenHeightPixelsReal + "px / " + yDpi + " = "
		+ yInches;
	debugText += "\n Device screen Inches = " + xInches + "² + " + yInches + "² = " + inches;
	debugText += "\n Device Rotation = " + getRotation(context);
    }

    public static String getScreenLayoutSizeName(Context context) {
	switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	    return "xlarge";
	case Configuration.SCREENLAYOUT_SIZE_LARGE:
	    return "large";
	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	    return "normal";
	case Configuration.SCREENLAYOUT_SIZE_SMALL:
	    return "small";
	default:
	    return "undefined";
	}
    }

    public static String getDensityName(Context context) {
	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	DisplayMetrics metrics = new DisplayMetrics();
	display.getMetrics(metrics);
	// Densities not listed here are reported as "mdpi".
	switch (metrics.densityDpi) {
	case DisplayMetrics.DENSITY_LOW:
	    return "ldpi";
	case DisplayMetrics.DENSITY_MEDIUM:
	    return "mdpi";
	case DisplayMetrics.DENSITY_HIGH:
	    return "hdpi";
	case DisplayMetrics.DENSITY_XHIGH:
	    return "xhdpi";
	case DisplayMetrics.DENSITY_XXHIGH:
	    return "xxhdpi";
	case DisplayMetrics.DENSITY_XXXHIGH:
	    return "xxxhdpi";
	}
	return "mdpi";
    }

    public static String getReadableMediaType(Context context, String mediaTypNumber) {
	// The lookup key is "MEDIATYPE_" plus the number. If no text is found, the number itself is
	// returned, and null input gives the literal "null".
	if (mediaTypNumber != null) {
	    String readableMediaType = new OnleiheApplication().getStringResourceByName(context, "MEDIATYPE_"
		    + mediaTypNumber);
	    if (readableMediaType != null && !readableMediaType.isEmpty()) {
		return readableMediaType;
	    }
	    return mediaTypNumber;
	}
	return "null";
    }

}
