/*
 * Checks that a licence callback built from a Widevine configuration turns one key request into
 * exactly one HTTP POST to the local licence server. The configuration's ids travel as query
 * parameters, the auth token and base64 JSON custom data travel as headers, and the key request
 * bytes arrive unchanged as the body. The server starts before and stops after each test, so its
 * request log holds only this test's traffic.
 */
package com.branovex.android.player;

import android.app.Application;
import android.net.Uri;
import android.util.Base64;

import com.branovex.android.SdkUtils;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmType;
import com.branovex.stub.LicenseServer;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrmTodayLicenseTest {

    private LicenseServer licenseServer;

    @Before
    public void setUp() throws Exception {
        licenseServer = LicenseServer.start(0);
    }

    @After
    public void tearDown() {
        licenseServer.stop();
    }

    @Test
    public void widevineConfigurationBecomesALicenceRequestToTheServer() throws Exception {
        // The configuration is built on licenseServer.url(), so the test does not depend on a
        // fixed port.
        DrmTodayConfiguration config = new DrmTodayConfiguration.Builder(licenseServer.url(), "user-1", "session-1",
                "merchant-1", "asset-1", DrmType.Widevine)
                .setVariantId("variant-1")
                .setAuthToken("token-1")
                .setCustomData("book-1-1")
                .build();
        // The bytes carry no meaning here; they only have to reach the server body unchanged.
        byte[] keyRequest = {8, 1, 18, 16, 42};

        // The server's reply ends in a MediaDrmCallbackException whose cause is a
        // DrmTodayException. The request itself is checked afterwards from the server's log, not
        // from the reply.
        try {
            new DrmTodayLicenseCallback(config).executeKeyRequest(SdkUtils.drmUuidPrimary,
                    new ExoMediaDrm.KeyRequest(keyRequest, ""));
            fail("the licence stand-in grants no licence");
        } catch (MediaDrmCallbackException e) {
            assertTrue(e.getCause() instanceof DrmTodayException);
        }

        assertEquals(1, licenseServer.requests().size());
        LicenseServer.Request request = licenseServer.requests().get(0);
        assertEquals("POST", request.method);
        // pathAndQuery holds no host, so one is prefixed to let Uri parse the query parameters;
        // the host is never compared.
        Uri uri = Uri.parse("http://127.0.0.1" + request.pathAndQuery);
        assertEquals("/license-proxy-widevine/cenc/", uri.getPath());
        assertEquals("user-1", uri.getQueryParameter("userId"));
        assertEquals("session-1", uri.getQueryParameter("sessionId"));
        assertEquals("asset-1", uri.getQueryParameter("assetId"));
        assertEquals("variant-1", uri.getQueryParameter("variantId"));
        assertEquals("token-1", request.headers.get("x-dt-auth-token"));
        assertEquals("application/octet-stream", request.headers.get("Content-Type"));
        // The dt-custom-data header is base64-encoded JSON, and decoding it gives back the
        // merchant passed to the builder.
        JSONObject customData = new JSONObject(new String(Base64.decode(request.headers.get("dt-custom-data"), Base64.DEFAULT)));
        assertEquals("merchant-1", customData.getString("merchant"));
        assertArrayEquals(keyRequest, request.body);
    }
}
