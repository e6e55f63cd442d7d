// Stand-in for the Readium LCP library's status-document processing, which no registry serves.
// It fetches the licence's status document (the "status" link), tells whether the loan is active,
// whether an updated licence is waiting, and runs the renew and return links (the loan's return
// with this device's id).
package org.readium.sdkforcare.lcp;

import android.content.Context;
import android.net.Uri;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusDocumentProcessing {

    public interface IDeviceIDManager {
        String getDeviceID();
        String checkDeviceID(String key);
        void recordDeviceID(String key);
        String getDeviceNAME();
    }

    public static abstract class Listener {
        private final StatusDocumentProcessing mProcessing;

        public Listener(StatusDocumentProcessing processing) {
            mProcessing = processing;
        }

        public abstract void onStatusDocumentProcessingComplete_(StatusDocumentProcessing lsd);
    }

    private final Context mContext;
    private final Service mService;
    private final String mBookPath;
    private final License mLicense;
    private final IDeviceIDManager mDeviceIDManager;
    private boolean mCancelled = false;
    private JSONObject mStatus;

    public StatusDocumentProcessing(Context context, Service service, String bookPath, License license, IDeviceIDManager deviceIDManager) {
        mContext = context;
        mService = service;
        mBookPath = bookPath;
        mLicense = license;
        mDeviceIDManager = deviceIDManager;
    }

    public void start(final Listener listener) {
        String url = mLicense.getLink_Status();
        if (url.length() == 0) {
            listener.onStatusDocumentProcessingComplete_(this);
            return;
        }
        // Only the status document is fetched here. This stub follows no register link and never
        // calls checkDeviceID or recordDeviceID, whereas Readium LCP clients register the device
        // through the status document's register link.
        mService.getNetProvider().request("GET", url, new NetProvider.Callback() {
            @Override
            public void onResponse(int httpCode, String body) {
                if (httpCode >= 200 && httpCode < 300 && body != null) {
                    try {
                        mStatus = new JSONObject(body);
                    } catch (Exception e) {
                        mStatus = null;
                    }
                }
                listener.onStatusDocumentProcessingComplete_(StatusDocumentProcessing.this);
            }
        });
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean wasCancelled() {
        return mCancelled;
    }

    public boolean isInitialized() {
        return mStatus != null;
    }

    /** "ready" and "active" are the states of a running loan. */
    public boolean isActive() {
        if (mStatus == null) return false;
        String status = mStatus.optString("status");
        return "ready".equals(status) || "active".equals(status);
    }

    /** The status document names a licence newer than the one the book holds. */
    public boolean hasLicenseUpdatePending() {
        if (mStatus == null) return false;
        JSONObject updated = mStatus.optJSONObject("updated");
        if (updated == null) return false;
        Date statusLicense = License.parseDate(updated.optString("license"));
        Date ours = License.parseDate(mLicense.getUpdated());
        return statusLicense != null && ours != null && statusLicense.after(ours);
    }

    private String getLink(String rel) {
        JSONArray links = mStatus != null ? mStatus.optJSONArray("links") : null;
        if (links == null) return "";
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null && rel.equals(link.optString("rel"))) return link.optString("href");
        }
        return "";
    }

    public boolean hasRenewLink() {
        return getLink("renew").length() > 0;
    }

    public boolean hasReturnLink() {
        return getLink("return").length() > 0;
    }

    public void doRenew(DoneCallback callback) {
        call(getLink("renew"), callback);
    }

    public void doReturn(DoneCallback callback) {
        call(getLink("return"), callback);
    }

    private void call(String template, final DoneCallback callback) {
        String url = template.replaceAll("\\{\\?[^}]*\\}", "");
        url = Uri.parse(url).buildUpon()
                .appendQueryParameter("id", mDeviceIDManager.getDeviceID())
                .appendQueryParameter("name", mDeviceIDManager.getDeviceNAME())
                .build().toString();
        mService.getNetProvider().request("PUT", url, new NetProvider.Callback() {
            @Override
            public void onResponse(int httpCode, String body) {
                boolean ok = httpCode >= 200 && httpCode < 300;
                if (ok && body != null) {
                    try {
                        mStatus = new JSONObject(body);
                    } catch (Exception e) {
                        // the answer need not be a status document
                    }
                }
                callback.Done(ok);
            }
        });
    }
}
