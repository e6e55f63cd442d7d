/*
 * Prepares a DRMtoday license request for a configuration. addRequestHeaders writes into a
 * caller-supplied map: Base64 JSON custom data, an optional auth token, and a content type and
 * SOAPAction chosen by DRM type. buildUri starts from config.getUrl() and appends identifiers and
 * a UTC timestamp as query parameters.
 */
package com.branovex.android.drm;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Takes care of formatting request URls and data.
 */
public class DrmTodayUriFactory {
    /**
     * Formats DRM time in UTC with milliseconds and literal T and Z separators; the static block
     * sets the zone before first use.
     */
    public final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Adds DRMToday HTTP request headers for the given configuration.
     */
    public static void addRequestHeaders(DrmTodayConfiguration config, Map<String, String> requestProperties) {
        String customData = config.toJson();
        Log.d("DrmTodayUriFactory", "DRMToday Custom data: " + customData);
        // NO_WRAP keeps the Base64 text on one line, since a line break cannot appear inside a
        // header value.
        requestProperties.put("dt-custom-data", Base64.encodeToString(customData.getBytes(), Base64.NO_WRAP));

        if (config.authToken != null) {
            Log.d("DrmTodayUriFactory", "Adding authToken to request properties");
            requestProperties.put("x-dt-auth-token", config.authToken);
        }

        // OMA and BestAvailable get no Content-Type from this method.
        if (config.drmType == DrmType.Playready) {
            Log.d("DrmTodayUriFactory", "Setting content-type to text/xml");
            requestProperties.put("Content-Type", "text/xml");
        } else if (config.drmType == DrmType.Widevine) {
            Log.d("DrmTodayUriFactory", "Setting content-type to application/octet-stream");
            requestProperties.put("Content-Type", "application/octet-stream");
        }


        // Only PlayReady requests carry the SOAP action header.
        if (config.drmType == DrmType.Playready) {
            Log.d("DrmTodayUriFactory", "Setting SOAPAction for PlayReady request");
            requestProperties.put("SOAPAction",
                    "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        }
    }

    /**
     * Builds the request URI for the given configuration, using the current system time as DRM time.
     */
    public static Uri.Builder buildUri(DrmTodayConfiguration config) {
        // Uses the current time; the two-argument overload lets callers pass a fixed time.
        return buildUri(config, currentDrmTime());
    }

    /**
     * Builds the request URI for the given configuration and the given DRM time.
     */
    public static Uri.Builder buildUri(DrmTodayConfiguration config, String drmTime) {
        if (config == null) {
            throw new NullPointerException("No DRMToday configuration specified");
        }

        // The environment URL is required even when onboard mode makes getUrl return the onboard
        // URI instead.
        if (config.url == null) {
            throw new NullPointerException("No DRMToday URL specified in configuration");
        }

        Uri.Builder dataUriBuilder = Uri.parse(config.getUrl()).buildUpon();

        dataUriBuilder
                .appendQueryParameter("logRequestId", config.logRequestId)
                .appendQueryParameter("sessionId", config.sessionId)
                .appendQueryParameter("userId", config.userId)
                .appendQueryParameter("drmTime", drmTime);

        // assetId and variantId are added only when non-empty, so an empty string adds no
        // parameter.
        if (config.assetId != null && !config.assetId.isEmpty()) {
            dataUriBuilder.appendQueryParameter("assetId", config.assetId);
        }

        if (config.variantId != null && !config.variantId.isEmpty()) {
            dataUriBuilder.appendQueryParameter("variantId", config.variantId);
        }

        return dataUriBuilder;
    }

    /**
     * Returns the current wall-clock time in DATE_FORMAT's UTC layout.
     */
    private static String currentDrmTime() {
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        return DATE_FORMAT.format(date);
    }
}
