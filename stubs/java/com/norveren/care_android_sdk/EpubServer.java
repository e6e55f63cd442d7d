// Stand-in for the Readium launcher's EpubServer (a small HTTP server on the loopback address
// that serves the open book's resources to the reader WebView), which no registry serves.
// It answers GET requests for package resources, passing HTML through the pre-processor.
package com.norveren.care_android_sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.readium.sdkforcare.android.ManifestItem;

public class EpubServer {

    public interface DataPreProcessor {
        byte[] handle(byte[] data, String mime, String uriPath, ManifestItem item);
    }

    public static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("xhtml", "application/xhtml+xml");
        MIME_TYPES.put("xml", "application/xml");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("js", "text/javascript");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("ncx", "application/x-dtbncx+xml");
        MIME_TYPES.put("opf", "application/oebps-package+xml");
        MIME_TYPES.put("ttf", "application/x-font-ttf");
        MIME_TYPES.put("otf", "application/x-font-opentype");
        MIME_TYPES.put("woff", "application/font-woff");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
    }

    private static final String TAG = "EpubServer";

    private final String mHost;
    private final int mPort;
    private final org.readium.sdkforcare.android.Package mPackage;
    private final boolean mQuiet;
    private final DataPreProcessor mPreProcessor;
    private ServerSocket mSocket;

    public EpubServer(String host, int port, org.readium.sdkforcare.android.Package pckg, boolean quiet, DataPreProcessor preProcessor) {
        mHost = host;
        mPort = port;
        mPackage = pckg;
        mQuiet = quiet;
        mPreProcessor = preProcessor;
    }

    public void startServer() {
        try {
            mSocket = new ServerSocket(mPort, 10, InetAddress.getByName(mHost));
        } catch (IOException e) {
            Log.e(TAG, "cannot listen on " + mHost + ":" + mPort + ": " + e);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mSocket != null && !mSocket.isClosed()) {
                    try {
                        serve(mSocket.accept());
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            // already closed
        }
        mSocket = null;
    }

    private void serve(Socket socket) throws IOException {
        try {
            InputStream in = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') line.append((char) c);
            String[] request = line.toString().trim().split(" ");
            String path = request.length > 1 ? URLDecoder.decode(request[1], "UTF-8") : "/";
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            String base = mPackage.getBasePath();
            if (base.charAt(0) != '/') base = "/" + base;
            String rel = path.startsWith(base) ? path.substring(base.length()) : path.substring(1);
            if (!mQuiet) Log.d(TAG, "GET " + rel);
            InputStream res = mPackage.getInputStream(rel);
            OutputStream out = socket.getOutputStream();
            if (res == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            } else {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = res.read(b)) > 0) buf.write(b, 0, n);
                byte[] data = buf.toByteArray();
                int dot = rel.lastIndexOf('.');
                String mime = dot >= 0 ? MIME_TYPES.get(rel.substring(dot + 1).toLowerCase()) : null;
                ManifestItem mi = mPackage.getManifestItem(rel);
                if (mi != null && mi.getMediaType().length() > 0) mime = mi.getMediaType();
                if (mPreProcessor != null) {
                    byte[] processed = mPreProcessor.handle(data, mime, path, mi);
                    if (processed != null) data = processed;
                }
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (mime != null ? mime : "application/octet-stream")
                        + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(data);
            }
            out.flush();
        } finally {
            socket.close();
        }
    }
}
