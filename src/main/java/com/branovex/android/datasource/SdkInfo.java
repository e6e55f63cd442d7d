/*
 * Builds a user-agent string from the SDK name and version, the device model, the API level, the
 * ExoPlayer library version, the Android ID and any extra key/value pairs. Each part is encoded as
 * "Key/Value " with spaces turned into underscores. toString places all parts but the SDK token
 * inside parentheses, and can strip characters that are not printable ASCII.
 */
package com.branovex.android.datasource;

import android.os.Build;
import android.provider.Settings;

import com.branovex.android.PlayerSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a user agent such as "branoVexAndroidSDK/4.1.7 (Model/Pixel_2 Api/26 ExoPlayerLib/2.6.1
 * Device/abc)", with extras appended after Device.
 */
public class SdkInfo {

    /**
     * Strips any non-ASCII characters from the generated user agent string.
     */
    public static boolean stripNonAscii = true;

    /**
     * Static, so it is shared by every instance. Entries are appended after Device in HashMap
     * iteration order, which is not fixed.
     */
    private static final Map<String, String> extras = new HashMap<>();

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append(modelInfo());
        sb.append(apiInfo());
        sb.append(exoPlayerInfo());
        sb.append(deviceInfo());
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            sb.append(encode(entry.getKey(), entry.getValue()));
        }
        // trim drops the trailing space left by the last encode, so the result ends in ")" and not
        // " )". sdkInfo already ends with a space, giving "branoVexAndroidSDK/4.1.7 (".
        String userAgent = sdkInfo() + "(" + sb.toString().trim() + ")";
        if (stripNonAscii) {
            // Keeps only 0x20 to 0x7E, so a model name such as "Café 1" becomes "Caf_1".
            return userAgent.replaceAll("[^\\x20-\\x7E]", "");
        }
        return userAgent;
    }

    private String encode(String key, String value) {
        // For example, encode("Model", "Pixel 2") gives "Model/Pixel_2 ".
        return key.replaceAll(" ", "_") + "/" + value.replaceAll(" ", "_") + " ";
    }

    private String sdkInfo() {
        return encode("branoVexAndroidSDK", "4.1.7");
    }

    private String exoPlayerInfo() {
        return encode("ExoPlayerLib", "2.6.1");
    }

    private String deviceInfo() {
        try {
            // A null Android ID makes value.replaceAll throw, so it also lands in the catch and
            // yields "Device/UNAVAILABLE".
            return encode("Device", Settings.Secure.getString(PlayerSDK.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Throwable t) {
            return encode("Device", "UNAVAILABLE");
        }
    }


    private String modelInfo() {
        return encode("Model", android.os.Build.MODEL);

    }

    private String apiInfo() {
        return encode("Api", android.os.Build.VERSION.SDK_INT + "");
    }

}
