/*
 * Stand-in for the DRM client of the Adobe RMSDK native library (libRMSDKWrapper): the device's
 * activation record, the library of fulfilled records with their private data, and the
 * activation, fulfilment and return workflows. No Adobe server is reached:
 * - Adobe IDs: the stand-in's account directory is the system property "rmsdk.adobeids"
 *   ("mail:password,mail2:password2"); an Adobe ID activates only with its password there.
 * - Fulfilment reads the ACSM (an ADEPT fulfillmentToken) and downloads the book from the
 *   <src> it names or, without one, from what the operator answers to the token posted to
 *   <operatorURL>/Fulfill; the loan ends at the licence's <until>. The ACSM's own <expiration>
 *   is checked, and only an activated user fulfils.
 * - A loan is returned to the operator its ACSM names (<operatorURL>/LoanReturn, the loan being
 *   the token's transaction); only a return the operator accepts marks the record returned.
 * - A returned or expired record, or one of a user no longer activated, does not open.
 * Library and activation are kept as files in the app's documents folder (JNIReaderBridge).
 */
package com.adobe.rmsdk.android;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.utils.MulticastDelegate;

final class RMSDKLibrary {

    private static final String TAG = "RMSDKWrapper";
    static final String NS_ADEPT = "http://ns.adobe.com/adept";

    static final class Record {
        long id;
        String contentUrl = "";
        String annotationUrl = "";
        String userId = "";
        long creationTime, lastReadTime, expirationTime;
        String lastReadBookmark = "";
        final Map<String, String> metadata = new LinkedHashMap<>();
        final Map<String, String> privateData = new LinkedHashMap<>();

        String privateData(String ns, String key) {
            String value = privateData.get(ns + "|" + key);
            return value != null ? value : "";
        }
    }

    private static final Map<Long, Record> records = new LinkedHashMap<>();
    /** The library file the records were read from; another documents folder reads anew. */
    private static File loadedFrom = null;

    // ---- files

    static File folder() {
        return new File(JNIReaderBridge.getDocumentsDirectory());
    }

    private static File libraryFile() {
        return new File(folder(), ".rmsdk-library.json");
    }

    private static File activationFile() {
        return new File(folder(), ".rmsdk-activation.xml");
    }

    // ---- library

    static synchronized Map<Long, Record> records() {
        if (!libraryFile().equals(loadedFrom)) {
            loadedFrom = libraryFile();
            records.clear();
            try {
                if (libraryFile().exists()) {
                    JSONArray list = new JSONArray(new String(read(libraryFile()), StandardCharsets.UTF_8));
                    for (int i = 0; i < list.length(); i++) {
                        Record r = fromJson(list.getJSONObject(i));
                        records.put(r.id, r);
                    }
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Library not readable: " + e);
            }
        }
        return records;
    }

    static synchronized Record record(long id) {
        return records().get(id);
    }

    static synchronized Record recordByContent(String contentUrl) {
        for (Record r : records().values()) {
            if (r.contentUrl.equals(contentUrl)) {
                return r;
            }
        }
        return null;
    }

    static synchronized void save() {
        JSONArray list = new JSONArray();
        try {
            for (Record r : records().values()) {
                list.put(toJson(r));
            }
            write(libraryFile(), list.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Library not written: " + e);
        }
    }

    static synchronized boolean remove(long id) {
        boolean removed = records().remove(id) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    private static JSONObject toJson(Record r) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", r.id).put("contentUrl", r.contentUrl).put("annotationUrl", r.annotationUrl)
                .put("userId", r.userId).put("creationTime", r.creationTime).put("lastReadTime", r.lastReadTime)
                .put("expirationTime", r.expirationTime).put("lastReadBookmark", r.lastReadBookmark)
                .put("metadata", new JSONObject(r.metadata)).put("privateData", new JSONObject(r.privateData));
        return o;
    }

    private static Record fromJson(JSONObject o) throws JSONException {
        Record r = new Record();
        r.id = o.getLong("id");
        r.contentUrl = o.getString("contentUrl");
        r.annotationUrl = o.getString("annotationUrl");
        r.userId = o.optString("userId");
        r.creationTime = o.getLong("creationTime");
        r.lastReadTime = o.getLong("lastReadTime");
        r.expirationTime = o.getLong("expirationTime");
        r.lastReadBookmark = o.optString("lastReadBookmark");
        copy(o.getJSONObject("metadata"), r.metadata);
        copy(o.getJSONObject("privateData"), r.privateData);
        return r;
    }

    private static void copy(JSONObject from, Map<String, String> to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.getString(key));
        }
    }

    /**
     * The reason a record does not open, or null when it opens.
     */
    static String refusal(Record r) {
        if ("true".equals(r.privateData(NS_ADEPT, "returned"))) {
            return "E_LIC_ALREADY_RETURNED " + r.contentUrl;
        }
        if (r.expirationTime != 0 && r.expirationTime < System.currentTimeMillis()) {
            return "E_LIC_LICENSE_EXPIRED " + r.contentUrl;
        }
        if (!r.userId.isEmpty() && !activatedUsers().containsKey(r.userId)) {
            return "E_ADEPT_CORE_USER_NOT_ACTIVATED " + r.contentUrl;
        }
        return null;
    }

    // ---- activation

    /** user id -> Adobe ID of the activations on this device */
    static synchronized Map<String, String> activatedUsers() {
        Map<String, String> users = new LinkedHashMap<>();
        try {
            if (activationFile().exists()) {
                Document doc = parse(read(activationFile()));
                NodeList credentials = doc.getElementsByTagNameNS(NS_ADEPT, "credentials");
                for (int i = 0; i < credentials.getLength(); i++) {
                    Element c = (Element) credentials.item(i);
                    users.put(text(c, "user"), text(c, "username"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Activation record not readable: " + e);
        }
        return users;
    }

    static synchronized String activationRecord() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<activationInfo xmlns=\"" + NS_ADEPT + "\">\n");
        for (Map.Entry<String, String> user : activatedUsers().entrySet()) {
            xml.append("  <credentials>\n    <user>").append(user.getKey()).append("</user>\n")
                    .append("    <username method=\"AdobeID\">").append(escape(user.getValue()))
                    .append("</username>\n  </credentials>\n");
        }
        return xml.append("</activationInfo>\n").toString();
    }

    private static synchronized void addActivation(String userId, String adobeId) throws IOException {
        Map<String, String> users = activatedUsers();
        users.put(userId, adobeId);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<activationInfo xmlns=\"" + NS_ADEPT + "\">\n");
        for (Map.Entry<String, String> user : users.entrySet()) {
            xml.append("  <credentials><user>").append(user.getKey()).append("</user><username method=\"AdobeID\">")
                    .append(escape(user.getValue())).append("</username></credentials>\n");
        }
        write(activationFile(), xml.append("</activationInfo>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    static synchronized boolean eraseActivations() {
        return !activationFile().exists() || activationFile().delete();
    }

    /**
     * Checks the Adobe ID against the account directory; returns the user id or null.
     */
    static String signIn(String adobeId, String password) {
        String accounts = System.getProperty("rmsdk.adobeids", "");
        for (String account : accounts.split(",")) {
            int colon = account.indexOf(':');
            if (colon > 0 && account.substring(0, colon).trim().equalsIgnoreCase(adobeId)
                    && account.substring(colon + 1).equals(password)) {
                return "urn:uuid:" + UUID.nameUUIDFromBytes(adobeId.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    static void activate(MulticastDelegate delegate, Types.UserAuth auth) {
        Types.ACTIVATION_STATE state;
        RMSDKWrapperCallbackParam param = null;
        if (auth == null || auth.username == null || auth.username.isEmpty()) {
            state = Types.ACTIVATION_STATE.AS_FAILED;
            param = new RMSDKWrapperCallbackParam("E_ACT_NO_USER");
        } else {
            String userId = signIn(auth.username, auth.password == null ? "" : auth.password);
            if (userId == null) {
                // The workflow asks for the password again, saying why.
                state = Types.ACTIVATION_STATE.AS_USER_PASSWORD;
                param = new RMSDKWrapperCallbackParam("E_AUTH_FAILED " + auth.username);
            } else {
                try {
                    addActivation(userId, auth.username);
                    state = Types.ACTIVATION_STATE.AS_SHOW_SUCCESS;
                } catch (IOException e) {
                    state = Types.ACTIVATION_STATE.AS_FAILED;
                    param = new RMSDKWrapperCallbackParam("E_ACT_NOT_WRITTEN " + e.getMessage());
                }
            }
        }
        delegate.invoke(state.ordinal(), 0, param, null);
    }

    // ---- fulfilment

    private static void state(MulticastDelegate delegate, Types.FULFILLMENT_STATE state, Object p1, Object p2) {
        delegate.invoke(state.getNumVal(), 0, p1, p2);
    }

    /**
     * Fulfils the ACSM at acsmPath for the user; adds the record and reports it as added.
     */
    static void fulfill(MulticastDelegate delegate, String acsmPath, String userId) {
        if (userId == null || !activatedUsers().containsKey(userId)) {
            state(delegate, Types.FULFILLMENT_STATE.FS_CHECK_ACTIVATION,
                    new RMSDKWrapperCallbackParam("E_ADEPT_CORE_USER_NOT_ACTIVATED"), null);
            return;
        }
        try {
            byte[] acsm = read(new File(acsmPath));
            Document token = parse(acsm);
            Element root = token.getDocumentElement();
            if (!"fulfillmentToken".equals(root.getLocalName())) {
                state(delegate, Types.FULFILLMENT_STATE.FS_SHOW_ERRORS,
                        new RMSDKWrapperCallbackParam("E_ADEPT_DOCUMENT_TYPE_UNKNOWN " + acsmPath), null);
                return;
            }
            long tokenExpires = date(text(root, "expiration"));
            if (tokenExpires != 0 && tokenExpires < System.currentTimeMillis()) {
                state(delegate, Types.FULFILLMENT_STATE.FS_SHOW_ERRORS,
                        new RMSDKWrapperCallbackParam("E_ADEPT_REQUEST_EXPIRED " + acsmPath), null);
                return;
            }
            Element result = root;
            if (text(root, "src").isEmpty()) {
                result = parse(post(text(root, "operatorURL") + "/Fulfill", acsm)).getDocumentElement();
            }
            String src = text(result, "src");
            String resource = text(root, "resource");
            String transaction = text(root, "transaction");
            String format = text(root, "format");
            String fulfillmentId = !transaction.isEmpty() ? transaction : resource;

            state(delegate, Types.FULFILLMENT_STATE.FS_DOWNLOAD_START, null, null);
            String name = new File(acsmPath).getName().replaceAll("\\.acsm$", "")
                    + (format.contains("pdf") || src.toLowerCase(Locale.ROOT).endsWith(".pdf") ? ".pdf" : ".epub");
            File book = new File(folder(), name);
            // A book fulfilled again is kept beside the earlier copy, which its record still names.
            for (int copy = 2; book.exists(); copy++) {
                book = new File(folder(), name.replaceAll("(\\.[a-z]+)$", "-" + copy + "$1"));
            }
            download(src, book, delegate);
            state(delegate, Types.FULFILLMENT_STATE.FS_DOWNLOAD_END, null, null);
            state(delegate, Types.FULFILLMENT_STATE.FS_SHOW_DOWNLOAD_PROGRESS,
                    new RMSDKWrapperCallbackParam("DWS_WRITE_WITH_LICENSE"), new RMSDKWrapperCallbackParam(1.0));

            Record r;
            synchronized (RMSDKLibrary.class) {
                r = new Record();
                r.id = 1;
                for (long id : records().keySet()) {
                    r.id = Math.max(r.id, id + 1);
                }
                r.contentUrl = book.getAbsolutePath();
                r.annotationUrl = new File(folder(), book.getName() + ".annotations.xml").getAbsolutePath();
                r.userId = userId;
                r.creationTime = System.currentTimeMillis();
                r.expirationTime = date(text(result, "until"));
                for (String key : new String[] {"title", "creator", "publisher"}) {
                    if (!text(root, key).isEmpty()) {
                        r.metadata.put("DC." + key, text(root, key));
                    }
                }
                r.privateData.put(NS_ADEPT + "|acsm", new String(acsm, StandardCharsets.UTF_8));
                r.privateData.put(NS_ADEPT + "|fulfillment", fulfillmentId);
                r.privateData.put(NS_ADEPT + "|fulfilled", "true");
                r.privateData.put(NS_ADEPT + "|synced", "false");
                r.privateData.put(NS_ADEPT + "|loan", String.valueOf("loan".equals(root.getAttribute("fulfillmentType"))
                        || r.expirationTime != 0));
                records().put(r.id, r);
                save();
            }
            state(delegate, Types.FULFILLMENT_STATE.FS_FULFILL_DONE, null, new RMSDKWrapperCallbackParam(fulfillmentId));
            RMSDKWrapper.sendEvent(Types.MSG_TYPE.LIBRARY_RECORD_ADDED, null, new RMSDKWrapperCallbackParam(r.id), null);
            state(delegate, Types.FULFILLMENT_STATE.FS_DONE, null, new RMSDKWrapperCallbackParam(fulfillmentId));
        } catch (Exception e) {
            Log.e(TAG, "Fulfilment failed", e);
            state(delegate, Types.FULFILLMENT_STATE.FS_SHOW_ERRORS,
                    new RMSDKWrapperCallbackParam("E_ADEPT_IO " + e.getMessage()), null);
        }
    }

    private static void download(String src, File target, MulticastDelegate delegate) throws IOException {
        URLConnection connection = new URL(src).openConnection();
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != 200) {
            throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + src);
        }
        long total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                state(delegate, Types.FULFILLMENT_STATE.FS_SHOW_DOWNLOAD_PROGRESS,
                        new RMSDKWrapperCallbackParam("DWS_DOWNLOAD"),
                        new RMSDKWrapperCallbackParam(total > 0 ? done / (double) total : 0.0));
            }
        }
    }

    private static byte[] post(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/vnd.adobe.adept+xml");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return RMSDKBook.readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    // ---- return

    static void returnItem(MulticastDelegate delegate, long recordId) {
        Record r = record(recordId);
        Types.RETURNITEM_STATE state;
        String message = null;
        if (r == null) {
            state = Types.RETURNITEM_STATE.RIS_FAILED;
            message = "E_LIC_NOT_FOUND " + recordId;
        } else if (!activatedUsers().containsKey(r.userId)) {
            state = Types.RETURNITEM_STATE.RIS_CHECK_ACTIVATION;
        } else if (!"true".equals(r.privateData(NS_ADEPT, "loan"))) {
            state = Types.RETURNITEM_STATE.RIS_FAILED;
            message = "E_LIC_NOT_RETURNABLE " + r.contentUrl;
        } else if (refusal(r) != null) {
            state = Types.RETURNITEM_STATE.RIS_FAILED;
            message = refusal(r);
        } else if ((message = returnToOperator(r)) != null) {
            state = Types.RETURNITEM_STATE.RIS_FAILED;
        } else {
            synchronized (RMSDKLibrary.class) {
                r.privateData.put(NS_ADEPT + "|returned", "true");
                r.expirationTime = System.currentTimeMillis();
                save();
            }
            state = Types.RETURNITEM_STATE.RIS_DONE;
        }
        delegate.invoke(state.ordinal(), 0, message != null ? new RMSDKWrapperCallbackParam(message) : null, null);
    }

    /** Posts the loan's return to the operator of its ACSM, if it names one; the failure or null. */
    private static String returnToOperator(Record r) {
        try {
            Element token = parse(r.privateData(NS_ADEPT, "acsm").getBytes(StandardCharsets.UTF_8)).getDocumentElement();
            if (!text(token, "operatorURL").isEmpty()) {
                post(text(token, "operatorURL") + "/LoanReturn", ("<loanReturn xmlns=\"" + NS_ADEPT + "\"><user>" + r.userId
                        + "</user><loan>" + escape(text(token, "transaction")) + "</loan></loanReturn>").getBytes(StandardCharsets.UTF_8));
            }
            return null;
        } catch (Exception e) {
            return "E_ADEPT_IO " + e.getMessage();
        }
    }

    // ---- helpers

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /** ISO 8601 date of the ADEPT formats, in ms; 0 for none. */
    static long date(String value) throws ParseException {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(value.replace("Z", "+00:00")).getTime();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return RMSDKBook.readAll(in);
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    static List<Record> list() {
        synchronized (RMSDKLibrary.class) {
            return new ArrayList<>(records().values());
        }
    }
}
