package de.lorbevex.ekz.onleihe.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import de.lorbevex.ekz.onleihe.model.ImageResource;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

/**
 * utility methods for app usage
 */
public class AppUtils {

    private static final String TAG = "x";

    /**
     * Returns false when there is no active network; a connection that is still being set up
     * counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * True when both are null or are the same reference. Otherwise o1.equals decides, so a null o1
     * with a non-null o2 gives false.
     */
    public static boolean equalsNullSafe(Object o1, Object o2) {
        //noinspection ObjectEquality
        return o1 == o2 || o1 != null && o1.equals(o2);
    }

    /**
     * Hashes the varargs array, so the order of the arguments changes the result.
     */
    public static int hash(Object... o) {
        return Arrays.hashCode(o);
    }

    /**
     * API 24 and up need the flags overload; legacy mode matches the single-argument form used
     * below 24.
     */
    public static CharSequence fromHtmlCompat(String htmlText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        else
            //noinspection deprecation
            return Html.fromHtml(htmlText);
    }

    /***
     * Parse a color string to its integer representation.<br>
     * <b>NOTE:</b> A nine character value is read as <i>#rrggbbaa</i> and reordered to the
     * <i>#aarrggbb</i> order that {@link Color#parseColor(String)} expects.
     *
     * @param value the color string to parse
     * @return the parsed integer value of this color.
     */
    public static int parseColorCompat(String value) {
        // Reorders only nine-character values, e.g. "#11223380" becomes "#80112233". Other lengths
        // go to Color.parseColor unchanged.
        if (value != null && value.length() == 9)
            value = "#" + value.substring(7, 9) + value.substring(1, 7);
        return Color.parseColor(value);
    }

    /**
     * Ties keep the earlier image. If no height is above zero, the first image is used.
     */
    public static String getLargestImageUrl(MobileSearchEntry result) {
        List<ImageResource> images = result.cover.images;
        int height = 0, index = 0;
        for (int i = 0; i < images.size(); i++) {
            ImageResource image = images.get(i);
            if (image.height > height) {
                index = i;
                height = image.height;
                Log.d(TAG, "Image height:" + height);
            }
        }
        return images.get(index).url;
    }

    /**
     * Reads the whole asset as UTF-8 in 1024-char chunks. Any IOException yields an empty string
     * instead of an error.
     */
    public static String readAssetAsString(AssetManager assets, String filename) {
        try {
            InputStream is = assets.open(filename);

            int size = 1024;
            char[] buffer = new char[size];
            StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(is, "UTF-8");
            while (true) {
                int rsz = in.read(buffer, 0, buffer.length);
                // read returns -1 only at end of stream; a short read just loops again.
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
            is.close();
            return out.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The key is kept and the value is inserted right after it at every occurrence. E.g. key
     * "{a}", value "1", suffix "x" turns "{a}" into "{a}1 x". A null suffix adds nothing, not even
     * the space.
     */
    public static String replaceAndAppend(String template, String key, String value, String suffix) {
        return template.replace(key, key + value + (suffix == null ? "" : " " + suffix));
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it. The comparison
     * ignores case.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Only the first character is upper-cased; the rest is left as
     * is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Runs the processor on a background thread and delivers its result to the callback on the
     * main thread.
     *
     * @param processor the processor producing the result.
     * @param callback  the callback receiving the result.
     */
    public static <T> void runAsync(final Processor<T> processor,
                                    final ResultCallback<T> callback) {
        AsyncTask.execute(() -> processInBackground(processor, callback));
    }

    /**
     * Runs the processor on the calling thread and delivers its result to the callback on the
     * main thread, where the views that the callback changes live.
     *
     * @param processor the processor encapsulating the running code
     * @param callback  the callback where the result will be delivered.
     */
    private static void processInBackground(final Processor processor,
                                            final ResultCallback callback) {
        // Raw types pass the result as Object. Types still match because runAsync always pairs a
        // processor and callback of the same T.
        final Object result = processor.process();
        new Handler(Looper.getMainLooper()).post(() -> deliverResult(callback, result));
    }

    private static void deliverResult(final ResultCallback callback, final Object result) {
        callback.callback(result);
    }

    /**
     * The Processor interface which produces the result for {@link #runAsync}.
     */
    public interface Processor<T> {
        T process();
    }

    /**
     * the ResultCallback which delivers running results back.
     *
     * @param <T> the result type
     */
    public interface ResultCallback<T> {
        void callback(T result);
    }
}
