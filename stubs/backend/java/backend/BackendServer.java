// Replacement of the library's REST backend (the service behind rest/v1/ that the app's
// backend/api interfaces declare): a small working server on 127.0.0.1 over its own data file
// (stubs/backend/data.json) and small real files (stubs/backend/files/, served at /files/).
package backend;

import backend.lcp.LcpServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The HTTP side: routes each method and path under rest/v1/ to {@link Backend}, checks the bearer
 * token against the call's auth level (none, client, user or both, as the app's API declares
 * them), and answers errors as {errorCode, errorMessage, displayableMessage}.
 */
public class BackendServer {

    enum Level { NONE, CLIENT, USER, BOTH }

    interface Handler {
        Object handle(Call call) throws ApiError;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Level level;
        final boolean gated;
        final Handler handler;

        Route(String method, String path, Level level, boolean gated, Handler handler) {
            this.method = method;
            this.parts = path.split("/");
            this.level = level;
            this.gated = gated;
            this.handler = handler;
        }

        /** Matches the path; {name} segments become path parameters, "[{name}]" too. */
        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != parts.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (p.startsWith("{") && p.endsWith("}")) {
                    params.put(p.substring(1, p.length() - 1), path[i]);
                } else if (p.startsWith("[{") && p.endsWith("}]")) {
                    if (!path[i].startsWith("[") || !path[i].endsWith("]")) return null;
                    params.put(p.substring(2, p.length() - 2), path[i].substring(1, path[i].length() - 1));
                } else if (!p.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    /** One request: its query and path parameters, JSON body and the caller's session. */
    public static final class Call {
        final Map<String, String> query;
        final Map<String, String> path;
        final JsonObject body;
        final Backend.Session session;
        final String baseUrl;

        Call(Map<String, String> query, Map<String, String> path, JsonObject body,
             Backend.Session session, String baseUrl) {
            this.query = query;
            this.path = path;
            this.body = body;
            this.session = session;
            this.baseUrl = baseUrl;
        }

        String queryParam(String name) {
            return query.get(name);
        }

        String bodyParam(String name) {
            JsonElement e = body == null ? null : body.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /** An error answer of the backend. */
    public static final class ApiError extends Exception {
        final int status;
        final int errorCode;
        final String displayableMessage;

        ApiError(int status, int errorCode, String errorMessage, String displayableMessage) {
            super(errorMessage);
            this.status = status;
            this.errorCode = errorCode;
            this.displayableMessage = displayableMessage;
        }
    }

    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    private final HttpServer server;
    private final Backend backend;
    private final File filesDir;
    private final List<Route> routes = new ArrayList<>();

    private BackendServer(int port, File dir) throws IOException {
        this.backend = new Backend(new File(dir, "data.json"));
        this.filesDir = new File(dir, "files");
        declareRoutes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        // the library's LCP server beside it, for the licences of the TEA titles
        try {
            LcpServer.register(server, new File(filesDir, "lcp"), backend::isUserToken).setReturnListener(backend::licenceReturned);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1 and the given port. Its directory (data.json, files/) is
     * stubs/backend below the working directory.
     */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port, new File("stubs/backend"));
        } catch (IOException e) {
            throw new IllegalStateException("backend cannot start on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The backend's state, for a test that sets the clock or token lifetime. */
    public Backend backend() {
        return backend;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("backend listening on http://127.0.0.1:" + port + "/");
    }

    private void declareRoutes() {
        Backend b = backend;
        route("POST", "client/login", Level.NONE, b::clientLogin);
        route("GET", "client/capabilities", Level.NONE, b::capabilities);
        route("POST", "user/login", Level.CLIENT, b::userLogin);
        route("PUT", "user/login", Level.CLIENT, b::userReLogin);
        route("GET", "user/login", Level.CLIENT, b::loginInformation);
        route("GET", "user/mail", Level.USER, b::getMail);
        route("POST", "user/mail", Level.USER, b::setMail);
        routes.add(new Route("POST", "user/acceptConditions", Level.USER, false, b::acceptConditions));
        route("GET", "api/libs", Level.CLIENT, b::libraries);
        route("GET", "api/theme", Level.CLIENT, b::theme);
        route("GET", "api/tos", Level.CLIENT, c -> b.document(c, "terms"));
        route("GET", "api/privacy", Level.CLIENT, c -> b.document(c, "privacy"));
        route("GET", "api/imprint", Level.CLIENT, c -> b.document(c, "imprint"));
        route("POST", "search/query", Level.BOTH, b::search);
        route("POST", "search/browse", Level.BOTH, b::browse);
        route("POST", "search/suggest", Level.CLIENT, b::suggest);
        route("GET", "titles/details", Level.BOTH, b::details);
        route("GET", "titles/status", Level.BOTH, b::status);
        route("PUT", "titles/lend", Level.USER, b::lend);
        route("PUT", "titles/returnlending", Level.USER, b::returnLending);
        route("POST", "titles/reserve", Level.USER, b::reserve);
        route("PUT", "titles/reserve", Level.USER, b::updateReservation);
        route("DELETE", "titles/reserve", Level.USER, b::cancelReservation);
        route("GET", "titles/reserve", Level.USER, b::getReservation);
        route("GET", "titles/download", Level.USER, b::downloadFormats);
        route("POST", "titles/download", Level.USER, c -> b.downloadLinks(c, false));
        route("POST", "titles/mediadownload", Level.USER, c -> b.downloadLinks(c, true));
        route("GET", "titles/drmcredentials", Level.CLIENT, b::drmCredentials);
        route("POST", "booklist", Level.USER, b::createBookList);
        route("GET", "booklist", Level.USER, b::bookLists);
        route("PUT", "booklist/{bid}/item", Level.USER, b::addBookListEntry);
        route("PUT", "booklist/{bid}/{did}", Level.USER, b::moveBookListEntry);
        route("DELETE", "booklist/{bid}/[{dids}]", Level.USER, b::deleteBookListEntries);
        route("DELETE", "booklist/{bid}/{did}", Level.USER, b::deleteBookListEntries);
        route("GET", "account/news", Level.CLIENT, b::news);
        route("GET", "account/statistics", Level.USER, b::statistics);
        route("POST", "contact", Level.USER, b::contact);
        route("GET", "contact/option", Level.BOTH, b::contactOption);
        routes.add(new Route("GET", "dummy", Level.USER, false, b::dummy));
    }

    /** A user-level call is held back until the user accepted the library's current terms. */
    private void route(String method, String path, Level level, Handler handler) {
        routes.add(new Route(method, path, level, level == Level.USER, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, URLDecoder.decode(path.substring("/files/".length()), "UTF-8"));
            } else if (path.equals("/openid/authorize")) {
                serveOpenIdPage(ex);
            } else if (path.startsWith("/fulfillment/")) {
                serveFulfillment(ex, path.substring("/fulfillment/".length()));
            } else if (path.startsWith("/rest/v1/")) {
                serveApi(ex, path.substring("/rest/v1/".length()));
            } else {
                send(ex, 404, error(404, 404, "no such path: " + path, null));
            }
        } catch (RuntimeException e) {
            send(ex, 500, error(500, 500, String.valueOf(e), null));
        } finally {
            ex.close();
        }
    }

    private void serveApi(HttpExchange ex, String rest) throws IOException {
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        String[] path = URLDecoder.decode(rest, "UTF-8").split("/");
        String method = ex.getRequestMethod();
        for (Route route : routes) {
            Map<String, String> params = route.match(method, path);
            if (params == null) continue;
            try {
                Backend.Session session = backend.authorize(ex.getRequestHeaders().getFirst("Authorization"),
                        route.level, route.gated);
                JsonObject body = readBody(ex);
                String host = ex.getRequestHeaders().getFirst("Host");
                Call call = new Call(query(ex.getRequestURI().getRawQuery()), params, body, session,
                        "http://" + (host != null ? host : "127.0.0.1") + "/");
                Object result = route.handler.handle(call);
                send(ex, 200, result == null ? "" : GSON.toJson(result));
            } catch (ApiError e) {
                send(ex, e.status, error(e.status, e.errorCode, e.getMessage(), e.displayableMessage));
            }  catch (IllegalArgumentException e) {
                send(ex, 404, error(404, 404, e.getMessage(), "Nicht gefunden."));
            }
            return;
        }
        send(ex, 404, error(404, 404, "no such call: " + method + " " + rest, null));
    }

    /** The Adobe fulfilment operator: GET acsm/{lendingId}/{type}/{partNo}, POST Fulfill and LoanReturn. */
    private void serveFulfillment(HttpExchange ex, String rest) throws IOException {
        String[] path = rest.split("/");
        String host = ex.getRequestHeaders().getFirst("Host");
        try {
            String xml;
            if ("GET".equals(ex.getRequestMethod()) && path.length == 4 && path[0].equals("acsm")) {
                xml = backend.acsm(path[1], path[2], Integer.parseInt(path[3]));
            } else if ("POST".equals(ex.getRequestMethod()) && rest.equals("Fulfill")) {
                try (InputStream in = ex.getRequestBody()) {
                    xml = backend.fulfill(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                            "http://" + (host != null ? host : "127.0.0.1") + "/");
                }
            } else if ("POST".equals(ex.getRequestMethod()) && rest.equals("LoanReturn")) {
                try (InputStream in = ex.getRequestBody()) {
                    xml = backend.loanReturn(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, error(404, 404, "no such fulfillment call: " + rest, null));
                return;
            }
            byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/vnd.adobe.adept+xml");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (ApiError e) {
            send(ex, e.status, error(e.status, e.errorCode, e.getMessage(), e.displayableMessage));
        }
    }

    /** GET: the login form keeping the query's fields; POST: the redirect back to the app. */
    private void serveOpenIdPage(HttpExchange ex) throws IOException {
        Map<String, String> form = query(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                form.putAll(query(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            String redirect = backend.openIdAuthorize(form);
            if (redirect != null) {
                ex.getResponseHeaders().set("Location", redirect);
                ex.sendResponseHeaders(302, -1);
                return;
            }
        }
        StringBuilder page = new StringBuilder("<html><body><form method=\"post\">");
        for (String field : new String[]{"lid", "redirect_uri", "state"}) {
            page.append("<input type=\"hidden\" name=\"").append(field).append("\" value=\"")
                    .append(String.valueOf(form.get(field)).replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
        }
        page.append("Benutzernummer <input name=\"userId\"> Passwort <input type=\"password\" name=\"userPass\">")
                .append("<input type=\"submit\" value=\"Anmelden\"></form></body></html>");
        byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders("POST".equals(ex.getRequestMethod()) ? 401 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(int status, int code, String message, String displayable) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", code);
        body.put("errorMessage", message);
        body.put("displayableMessage", displayable);
        return GSON.toJson(body);
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException, ApiError {
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (com.google.gson.JsonParseException e) {
            throw new ApiError(400, 400, "body is no JSON: " + e.getMessage(), null);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                q.put(URLDecoder.decode(pair, "UTF-8"), "");
            } else {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        File file = new File(filesDir, rel).getCanonicalFile();
        if (!file.getPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(ex, 404, error(404, 404, "no such file: " + rel, null));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".epub")) return "application/epub+zip";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".acsm")) return "application/vnd.adobe.adept+xml";
        if (n.endsWith(".lcpl")) return "application/vnd.readium.lcp.license.v1.0+json";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mpd")) return "application/dash+xml";
        if (n.endsWith(".m4a") || n.endsWith(".mp4")) return "audio/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
