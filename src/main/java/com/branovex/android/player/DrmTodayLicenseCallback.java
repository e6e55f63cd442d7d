/*
 * Fetches device provisioning and content licenses from a DRMToday server for ExoPlayer's DRM
 * sessions. Key requests go to the request's own license server URL, or else to a URI built from
 * the configuration together with its request headers. Each JSON reply yields a Base64 license and
 * a list of supported key IDs. A tracking token read from a reply's headers is sent with later key
 * requests until reset clears it along with the key ID list.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.DrmTodayUriFactory;
import com.branovex.android.drm.DrmUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(18)
class DrmTodayLicenseCallback implements DrmSchemeSupport {

	private final DrmTodayConfiguration drmConfig;
	/**
	 * Taken from the most recent parsed key reply that carried the tracking header; null until
	 * then and again after reset.
	 */
	private String trackingToken;
	/**
	 * Null until a reply contains a supported_tracks array; emptied when parsing fails or on
	 * reset.
	 */
	private List<UUID> supportedTrackKids;

	public DrmTodayLicenseCallback(DrmTodayConfiguration drmConfig) {
		this.drmConfig = drmConfig;
	}

	@Override
	public byte[] executeProvisionRequest(UUID uuid, com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest request)
			throws com.google.android.exoplayer2.drm.MediaDrmCallbackException {
		try {
			return provision(uuid, request);
		} catch (Exception e) {
			// Any failure, including a DrmTodayException, is wrapped with the provisioning URL
			// into the exception type ExoPlayer expects.
			throw com.branovex.android.drm.LicenseCallback.callbackException(request.getDefaultUrl(), e);
		}
	}

	@Override
	public byte[] executeKeyRequest(UUID uuid, com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest request)
			throws com.google.android.exoplayer2.drm.MediaDrmCallbackException {
		try {
			return license(uuid, request);
		} catch (Exception e) {
			throw com.branovex.android.drm.LicenseCallback.callbackException(request.getLicenseServerUrl(), e);
		}
	}

	private byte[] provision(UUID uuid, com.google.android.exoplayer2.drm.ExoMediaDrm.ProvisionRequest provisionRequest) throws Exception {
		// The provisioning data is decoded with the platform default charset and appended to the
		// default URL as the signedRequest parameter.
		String url = provisionRequest.getDefaultUrl() + "&signedRequest=" + new String(provisionRequest.getData());
		try {
			Log.i("DRMTodayCallback", "Executing DRMToday Provisioning request to : " + url);
			return DrmUtil.post(url, null, null);
		} catch (IOException e) {
			throw new DrmTodayException("Provisioning failed", 5, e);
		}
	}

	private byte[] license(UUID uuid, com.google.android.exoplayer2.drm.ExoMediaDrm.KeyRequest request) throws Exception {
		HashMap<String, String> headers = null;
		String drmKeyMessageUrl = request.getLicenseServerUrl();
		Uri uri;
		// Without a URL in the key request, the URI and headers come from the configuration,
		// adding the cenc proxy path when onboard is false; a URL from the request is used as is,
		// with no configured headers.
		if (TextUtils.isEmpty(drmKeyMessageUrl)) {
			Uri.Builder builder = DrmTodayUriFactory.buildUri(drmConfig);

			if (!drmConfig.onboard) {
				// Configure the cenc mode.
				builder.appendEncodedPath("license-proxy-widevine/cenc/");
			}

			uri = builder.build();
			headers = new HashMap<String, String>();
			DrmTodayUriFactory.addRequestHeaders(drmConfig, headers);
		} else {
			uri = Uri.parse(drmKeyMessageUrl);
		}
		Log.i("DRMTodayCallback", "Executing DRMToday request to : " + uri);
		HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
		// The headers map is created here when the request's own URL left it null.
		if (trackingToken != null) {
			Log.d("DRMTodayCallback", "Attaching CSL Tracking token");
			if (headers == null) {
				headers = new HashMap<String, String>();
			}
			headers.put("x-dt-csl-tracking-token", trackingToken);
		}

		byte[] bytes;
		try {
			bytes = DrmUtil.postRequest(uri.toString(), request.getData(),
					headers, responseHeaders);
		} catch (FileNotFoundException e) {
			throw new DrmTodayException("License Key not found", 3);
		} catch (IOException e) {
			Throwable cause = e.getCause();
			// A DrmTodayException wrapped in the IOException is rethrown unchanged so its own code
			// reaches the caller.
			if (cause != null && cause instanceof DrmTodayException) {
				throw (DrmTodayException) cause;
			}
			throw new DrmTodayException("Error during license acquisition", 4, e);
		}

		String license;
		try {
			// The reply is decoded with the platform default charset; a missing supported track
			// list is tolerated, but a missing license string throws and is reported as code 0.
			JSONObject obj = new JSONObject(new String(bytes));
			parseSupportedTracks(obj);
			license = obj.getString("license");
		} catch (JSONException ex) {
			Log.e("DRMTodayCallback", "Error while parsing DRMToday response: " + new String(bytes), ex);
			throw new DrmTodayException("Error while parsing response", 0, ex);
		}
		// The token is only updated after the reply parsed, so a failed reply keeps the earlier
		// token.
		extractTrackingToken(responseHeaders);

		// The license field is Base64 and is decoded into the raw key response handed back to the
		// DRM session.
		return Base64.decode(license, Base64.DEFAULT);
	}

	@Override
	public void reset() {
		trackingToken = null;
		if (supportedTrackKids != null) {
			supportedTrackKids.clear();
		}
	}

	private void extractTrackingToken(HashMap<String, List<String>> responseHeaders) {
		// Only the first value is kept; an absent header or an empty list leaves the current token
		// unchanged.
		List<String> trackingTokens = responseHeaders.get("x-dt-csl-tracking-token");
		// Detect tracking token in reply
		if (trackingTokens != null) {
			if (trackingTokens.size() > 1) {
				Log.w("DRMTodayCallback", "Found more than one tracking token in response header");
			}

			if (trackingTokens.size() >= 1) {
				trackingToken = trackingTokens.get(0);
				Log.d("DRMTodayCallback", "Extracted CSL Tracking token");
			}
		}
	}

	private void parseSupportedTracks(JSONObject obj) {
		try {
			// A reply without supported_tracks throws before the list is replaced, so the catch
			// below clears the previous reply's key IDs.
			JSONArray supportedTracksNode = obj.getJSONArray("supported_tracks");
			supportedTrackKids = new ArrayList<UUID>();

			for (int i = 0; i < supportedTracksNode.length(); ++i) {
				JSONObject node = supportedTracksNode.getJSONObject(i);
				UUID keyId = DrmUtil.uuidFromBase64(node.getString("key_id"));
				Log.i("DRMTodayCallback", "Found license support for KID: " + keyId + " [" + node.getString("type") + "]");
				supportedTrackKids.add(keyId);
			}
		} catch (Exception ex) {
			// Any failure, such as a bad key_id or a missing type, also drops the IDs already
			// added in this loop, so the result is all or nothing.
			if (supportedTrackKids != null) {
				supportedTrackKids.clear();
			}
			Log.w("DRMTodayCallback", "Unable to extract supported track KID(s) from response. Skipping.");
		}
	}

	@Override
	public List<UUID> getSupportedUuids() {
		// Returns a copy, so callers cannot change the stored list.
		return supportedTrackKids ==  null ? null : new ArrayList<UUID>(supportedTrackKids);
	}
}
