// Stand-in for the Readium LCP library's network provider (the app-side HTTP access the library
// uses for status documents, renew and return), which no registry serves. Plain HttpURLConnection,
// answers on the activity's UI thread.
package org.readium.sdkforcare.lcp;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetProvider {

    public interface Callback {
        void onResponse(int httpCode, String body);
    }

    private final Context mContext;
    private final Activity mActivity;

    public NetProvider(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    /** Runs the request on a background thread; httpCode 0 when no answer came. */
    public void request(final String method, final String url, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                String body = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        in.close();
                    }
                    body = out.toString("UTF-8");
                } catch (Exception e) {
                    code = 0;
                }
                final int fcode = code;
                final String fbody = body;
                Runnable answer = new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(fcode, fbody);
                    }
                };
                if (mActivity != null) mActivity.runOnUiThread(answer); else answer.run();
            }
        }).start();
    }
}
