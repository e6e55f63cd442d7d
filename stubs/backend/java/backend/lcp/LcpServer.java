// Replacement for the LCP servers a lending library runs beside its backend (licence,
// publication, status document with the loan's return, CARE authentication and the user-key
// resource), answering from its data in stubs/backend/files/lcp/ (lcp.json and the encrypted
// test book). BackendServer registers it on the backend replacement's server:
//     LcpServer.register(httpServer, new File("stubs/backend/files/lcp"), backendTokens);
// where backendTokens accepts an access token the backend handed out to a user who has lent the
// licence's title (the app's CARE token step).
// A loan's licence is addressed as "<licence>:<loan>" (its status kept apart from other loans'); a
// return through its status document is passed on to the backend as the end of that loan.
// Licence expiry and status stay in force: the reader refuses an expired or returned licence.
package backend.lcp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LcpServer {

    private final File mDir;
    private final JSONObject mData;
    private final BiPredicate<String, String> mBackendTokens;
    private final Set<String> mTokens = new HashSet<String>();
    private final Map<String, String> mStatus = new HashMap<String, String>();
    private Consumer<String> mReturns;

    public LcpServer(File dir, BiPredicate<String, String> backendTokens) throws IOException, JSONException {
        mDir = dir;
        mData = new JSONObject(new String(Files.readAllBytes(new File(dir, "lcp.json").toPath()), StandardCharsets.UTF_8));
        mBackendTokens = backendTokens;
    }

    /** Serves the LCP endpoints under /lcp/ on the given server. */
    public static LcpServer register(HttpServer server, File dir, BiPredicate<String, String> backendTokens) throws IOException, JSONException {
        final LcpServer lcp = new LcpServer(dir, backendTokens);
        server.createContext("/lcp/", exchange -> lcp.serve(exchange));
        return lcp;
    }

    /** Told the loan of each "<licence>:<loan>" returned through its status document. */
    public void setReturnListener(Consumer<String> returns) {
        mReturns = returns;
    }

    /** The licence of the test data that an id, with or without its loan, names. */
    private static String book(String id) {
        return id.split(":")[0];
    }

    /** A licence of the test data, its links pointing at baseUrl (e.g. "http://127.0.0.1:8089/"). */
    public String license(String id, String baseUrl) throws JSONException {
        JSONObject book = mData.getJSONObject("licenses").getJSONObject(book(id));
        String base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        // The licence has no signature object, which licences from an LCP licence server carry and
        // a reader checks against the provider certificate.
        JSONObject lic = new JSONObject();
        lic.put("id", book(id));
        lic.put("provider", base);
        lic.put("issued", "2026-01-01T00:00:00");
        lic.put("updated", "2026-01-01T00:00:00");
        JSONObject encryption = new JSONObject();
        encryption.put("profile", "http://readium.org/lcp/basic-profile");
        encryption.put("content_key", new JSONObject()
                .put("algorithm", "http://www.w3.org/2001/04/xmlenc#aes256-cbc")
                .put("encrypted_value", book.getString("content_key")));
        encryption.put("user_key", new JSONObject()
                .put("algorithm", "http://www.w3.org/2001/04/xmlenc#sha256")
                .put("text_hint", book.getString("hint"))
                .put("key_check", book.getString("key_check")));
        lic.put("encryption", encryption);
        // No hint link is listed, though the LCP licence format requires one beside the
        // publication link.
        JSONArray links = new JSONArray();
        links.put(link("publication", base + "lcp/publication/" + id, "application/epub+zip"));
        links.put(link("status", base + "lcp/status/" + id, "application/vnd.readium.license.status.v1.0+json"));
        links.put(link("authentication", base + "lcp/auth", "application/json"));
        links.put(link("resource", base + "lcp/key/" + id + "{?device_id}", "application/json"));
        lic.put("links", links);
        lic.put("rights", new JSONObject().put("start", "2026-01-01T00:00:00").put("end", book.getString("end")));
        return lic.toString();
    }

    private static JSONObject link(String rel, String href, String type) throws JSONException {
        return new JSONObject().put("rel", rel).put("href", href).put("type", type);
    }

    private String status(String id) throws JSONException {
        String s = mStatus.get(id);
        return s != null ? s : mData.getJSONObject("licenses").getJSONObject(book(id)).getString("status");
    }

    private String statusDocument(String id, String base) throws JSONException {
        JSONObject doc = new JSONObject();
        doc.put("id", book(id));
        doc.put("status", status(id));
        doc.put("message", "The license is " + status(id));
        doc.put("updated", new JSONObject().put("license", "2026-01-01T00:00:00").put("status", "2026-01-01T00:00:00"));
        JSONArray links = new JSONArray();
        links.put(link("license", base + "lcp/license/" + id, "application/vnd.readium.lcp.license.v1.0+json"));
        if ("active".equals(status(id)) || "ready".equals(status(id))) {
            links.put(link("return", base + "lcp/status/" + id + "/return{?id,name}", "application/vnd.readium.license.status.v1.0+json"));
        }
        doc.put("links", links);
        return doc.toString();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1") + "/";
            String[] parts = path.substring("/lcp/".length()).split("/");
            JSONObject licenses = mData.getJSONObject("licenses");
            if (parts.length >= 2 && !licenses.has(book(parts[1]))) {
                send(ex, 404, "application/json", "{\"error\":\"unknown license\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            switch (parts[0]) {
                case "license":
                    send(ex, 200, "application/vnd.readium.lcp.license.v1.0+json", license(parts[1], base).getBytes(StandardCharsets.UTF_8));
                    return;
                case "publication":
                    byte[] book = Files.readAllBytes(new File(mDir, licenses.getJSONObject(book(parts[1])).getString("publication")).toPath());
                    send(ex, 200, "application/epub+zip", book);
                    return;
                case "status":
                    // The id and name parameters are not read, and the document sent back has no
                    // events list, where a status server records a return as an event naming that
                    // device; the returned state lives only in mStatus, so a new server instance
                    // makes the loan returnable again.
                    if (parts.length == 3 && "return".equals(parts[2]) && "PUT".equals(method)) {
                        if (!"active".equals(status(parts[1])) && !"ready".equals(status(parts[1]))) {
                            send(ex, 400, "application/json", "{\"error\":\"not returnable\"}".getBytes(StandardCharsets.UTF_8));
                            return;
                        }
                        mStatus.put(parts[1], "returned");
                        if (mReturns != null && parts[1].contains(":")) mReturns.accept(parts[1].substring(parts[1].indexOf(':') + 1));
                    }
                    send(ex, 200, "application/vnd.readium.license.status.v1.0+json", statusDocument(parts[1], base).getBytes(StandardCharsets.UTF_8));
                    return;
                case "auth":
                    Map<String, String> form = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                    String pass = mData.getJSONObject("users").optString(String.valueOf(form.get("username")), null);
                    // The form's grant_type is not read, so any POST with a known username and its
                    // password gets a token, where an OAuth password grant requires
                    // grant_type=password.
                    if (!"POST".equals(method) || pass == null || !pass.equals(form.get("password"))) {
                        send(ex, 401, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    String token = UUID.randomUUID().toString();
                    // The token is never dropped, so the key endpoint accepts it as long as this
                    // server runs, though the answer says it expires in 3600 seconds; the refresh
                    // token is not stored, and no grant here exchanges it.
                    mTokens.add(token);
                    JSONObject answer = new JSONObject().put("access_token", token).put("refresh_token", UUID.randomUUID().toString())
                            .put("expires_in", 3600).put("token_type", "Bearer");
                    send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "key":
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                    boolean known = bearer != null && (mTokens.contains(bearer) || (mBackendTokens != null && mBackendTokens.test(bearer, book(parts[1]))));
                    if (!known) {
                        send(ex, 401, "application/json", "{\"error\":\"invalid_token\",\"error_description\":\"The token is not valid\"}".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    if (!"active".equals(status(parts[1])) && !"ready".equals(status(parts[1]))) {
                        send(ex, 403, "application/json", "{\"error\":\"license\",\"error_description\":\"The license is not active\"}".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    JSONObject key = new JSONObject().put("user_key", licenses.getJSONObject(book(parts[1])).getString("user_key"));
                    send(ex, 200, "application/json", key.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }
}
