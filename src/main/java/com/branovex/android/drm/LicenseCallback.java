/*
 * Lets ExoPlayer's DRM session send its provisioning and license requests as HTTP POSTs through
 * DrmUtil.post. Both overridden entry points hand off to a private helper and wrap any failure in
 * a MediaDrmCallbackException carrying the URL that was used. License requests take their headers
 * from the drmType and extras of the held DrmConfiguration. Widevine responses that are JSON are
 * unwrapped from a base64 "license" field.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(18)
public class LicenseCallback implements com.google.android.exoplayer2.drm.MediaDrmCallback {

    private final DrmConfiguration config;

    public LicenseCallback(DrmConfiguration config) {
        this.config = config;
    }

    @Override
    public byte[] executeProvisionRequest(UUID drmUuid, com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest provisionRequest)
            throws com.google.android.exoplayer2.drm.MediaDrmCallbackException {
        try {
            return provision(drmUuid, provisionRequest);
        } catch (Exception e) {
            throw callbackException(provisionRequest.getDefaultUrl(), e);
        }
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest request)
            throws com.google.android.exoplayer2.drm.MediaDrmCallbackException {
        try {
            return license(uuid, request);
        } catch (Exception e) {
            // Reports config.url when the request carries no URL, which is the same fallback
            // license() uses when it posts.
            throw callbackException(TextUtils.isEmpty(request.getLicenseServerUrl()) ? config.url : request.getLicenseServerUrl(), e);
        }
    }

    public static com.google.android.exoplayer2.drm.MediaDrmCallbackException callbackException(String url, Exception cause) {
        // A null URL becomes an empty Uri so the exception can still be built; the response code 0
        // and the empty header map are given because no HTTP response is passed in here.
        android.net.Uri uri = android.net.Uri.parse(url == null ? "" : url);
        return new com.google.android.exoplayer2.drm.MediaDrmCallbackException(
                new com.google.android.exoplayer2.upstream.DataSpec(uri), uri,
                java.util.Collections.<String, java.util.List<String>>emptyMap(), 0, cause);
    }

    private byte[] provision(UUID drmUuid, com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest provisionRequest) throws
            Exception {
        // The signed request data is appended to the default URL after an "&", and the POST is
        // sent with no body.
        String requestUrl = provisionRequest.getDefaultUrl() + "&signedRequest=" + new String
                (provisionRequest.getData());
        return DrmUtil.post(requestUrl, null, null);
    }

    private byte[] license(UUID uuid, com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest request) throws Exception {
        String licenseUrl = request.getLicenseServerUrl();
        if (TextUtils.isEmpty(licenseUrl)) {
            licenseUrl = config.url;
        }
        Log.i("DrmCallback", "Executing DRM request to : " + licenseUrl);
        Map<String, String> properties = new HashMap<String, String>();
        // Playready gets SOAP headers and Widevine gets an octet-stream content type; any other
        // type starts with no headers.
        if (config.drmType == DrmType.Playready) {
            properties.put("Content-Type", "text/xml");
            properties.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
        } else if (config.drmType == DrmType.Widevine) {
            properties.put("Content-Type", "application/octet-stream");
        }
        // Extras are put after the defaults, so an extra with the same key, such as
        // "Content-Type", replaces them; entries with null values are skipped.
        if (config.extras != null) {
            for (String key : config.extras.keySet()) {
                Object value = config.extras.get(key);
                if (value != null) {
                    properties.put(key, value.toString());
                }
            }
        }
        byte[] response = DrmUtil.post(licenseUrl, request.getData(), properties);

        // If the Widevine response parses as JSON with a "license" string, that string is
        // base64-decoded and returned; if it is not JSON or has no such field, the raw response
        // bytes are returned.
        if (config.drmType == DrmType.Widevine) {
            String responseStr = new String(response);
            try {
                JSONObject obj = new JSONObject(responseStr);
                return Base64.decode(obj.getString("license"), Base64.DEFAULT);
            } catch (JSONException e) {
                Log.w("DrmCallback", "DRM response is not in JSON format!");
            }
        }
        return response;
    }
}
