/*
 * Serves ExoPlayer's DRM provisioning and license requests over HTTP. Provisioning posts the
 * request data to the request's own default URL. License requests post the key request data to a
 * URI built from the configuration plus a fixed proxy path, with headers the configuration
 * supplies. Any failure is rethrown through LicenseCallback.callbackException, together with the
 * URL the request itself names.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.net.Uri;
import android.util.Log;

import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.drm.DrmUtil;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

@TargetApi(18)
class TodayDrmCallback implements MediaDrmCallback {
    private final DrmTodayConfiguration drmConfig;

    public TodayDrmCallback(DrmTodayConfiguration drmConfig) {
        this.drmConfig = drmConfig;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws com.google.android.exoplayer2.drm.MediaDrmCallbackException {
        try {
            return provision(uuid, request);
        } catch (Exception e) {
            throw com.branovex.android.drm.LicenseCallback.callbackException(request.getDefaultUrl(), e);
        }
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws com.google.android.exoplayer2.drm.MediaDrmCallbackException {
        try {
            return license(uuid, request);
        } catch (Exception e) {
            // The URL reported is the request's license server URL, not the URI that license
            // actually posts to.
            throw com.branovex.android.drm.LicenseCallback.callbackException(request.getLicenseServerUrl(), e);
        }
    }

    private byte[] provision(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
        final String url = request.getDefaultUrl();
        try {
            // No extra request headers are sent for provisioning; an IOException becomes code 5
            // with its cause.
            return DrmUtil.post(url, request.getData(), null);
        } catch (IOException e) {
            throw new DrmTodayException("Provisioning failed", 5, e);
        }
    }

    private byte[] license(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        final Uri.Builder builder = DrmTodayUriFactory.buildUri(drmConfig);
        // Appended encoded, so the path is used as written and its slashes add several segments.
        builder.appendEncodedPath("license-proxy-headerauth/drmtoday/RightsManager.asmx");
        final Uri uri = builder.build();
        final HashMap<String, String> requestProperties = new HashMap<>();
        DrmTodayUriFactory.addRequestHeaders(drmConfig, requestProperties);
        Log.i("PR-DRMTodayCallback", "Executing DRMToday request to : " + uri);
        try {
            return DrmUtil.post(uri, request.getData(), requestProperties);
        } catch (FileNotFoundException e) {
            throw new DrmTodayException("License Key not found", 3);
        } catch (IOException e) {
            // Any other I/O failure maps to code 4 and keeps the original exception as its cause.
            throw new DrmTodayException("Error during license acquisition", 4, e);
        }
    }
}
