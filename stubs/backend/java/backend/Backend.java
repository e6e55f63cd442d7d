// Replacement of the library's REST backend: its data (libraries, users, catalogue from
// data.json) and its state (tokens, loans, reservations, wish lists), with the rules of each call.
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;
import backend.BackendServer.Level;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class Backend {

    /** Who calls: a client token, or a user token (then user is set). */
    public static final class Session {
        final String token;
        final String clientId;
        final JsonObject user;
        final long expires;

        Session(String token, String clientId, JsonObject user, long expires) {
            this.token = token;
            this.clientId = clientId;
            this.user = user;
            this.expires = expires;
        }

        String userKey() {
            return user == null ? null : key(user);
        }
    }

    static final class Loan {
        final String lendingId;
        final String userKey;
        final String did;
        final Date until;

        Loan(String lendingId, String userKey, String did, Date until) {
            this.lendingId = lendingId;
            this.userKey = userKey;
            this.did = did;
            this.until = until;
        }
    }

    static final class Reservation {
        final String userKey;
        final String did;
        final Date created;
        String email;
        boolean automaticLending;
        Date pauseUntil;

        Reservation(String userKey, String did, Date created) {
            this.userKey = userKey;
            this.did = did;
            this.created = created;
        }
    }

    static final class BookList {
        final String bid;
        final String type;
        String title;
        int pos;
        final Date createdAt;
        Date modifiedAt;
        final List<String> dids = new ArrayList<>();

        BookList(String bid, String type, String title, int pos, Date now) {
            this.bid = bid;
            this.type = type;
            this.title = title;
            this.pos = pos;
            this.createdAt = now;
            this.modifiedAt = now;
        }
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Map<String, String[]> MEDIA = new LinkedHashMap<>();

    static {
        // iconId -> title, media version type, media type id (the app's filter value for it)
        MEDIA.put("book", new String[]{"eBook", "1", "400001"});
        MEDIA.put("audio", new String[]{"eAudio", "2", "400002"});
        MEDIA.put("music", new String[]{"eMusic", "3", "400003"});
        MEDIA.put("magazine", new String[]{"eMagazine", "4", "400005"});
        MEDIA.put("paper", new String[]{"ePaper", "5", "400006"});
        MEDIA.put("video", new String[]{"eVideo", "6", "400004"});
        MEDIA.put("eLearning", new String[]{"eLearning", "7", "400013"});
    }

    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final List<Loan> loans = new ArrayList<>();
    private final List<Reservation> reservations = new ArrayList<>();
    private final Map<String, List<BookList>> bookLists = new HashMap<>();
    private final Map<String, Integer> lendCounts = new HashMap<>();
    private final List<String> returned = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, String> openIdCodes = new HashMap<>();
    private long clockOffset;
    private long tokenLifetimeSecs;
    private int counter;

    Backend(File dataFile) throws IOException {
        this.data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        this.tokenLifetimeSecs = data.get("tokenLifetimeSecs").getAsLong();
    }

    // ---- the clock and tokens --------------------------------------------------------------

    /** Moves the backend's clock, e.g. past the end of the token lifetime or of a loan. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    public synchronized void setTokenLifetimeSecs(long secs) {
        tokenLifetimeSecs = secs;
    }

    /** Messages sent through the contact form, oldest first. */
    public synchronized List<JsonObject> messages() {
        return new ArrayList<>(messages);
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private String newToken() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * An access token this backend gave a logged-in user who has lent the title that the LCP
     * licence belongs to (the LCP server's key step takes it).
     */
    synchronized boolean isUserToken(String token, String licenseId) {
        Session session = tokens.get(token);
        if (session == null || session.user == null || session.expires <= now()) return false;
        for (Loan l : activeLoans()) {
            if (!l.userKey.equals(session.userKey())) continue;
            for (JsonElement t : data.getAsJsonArray("titles")) {
                if (!str(t.getAsJsonObject(), "documentId").equals(l.did)) continue;
                for (JsonElement f : t.getAsJsonObject().getAsJsonArray("formats")) {
                    for (JsonElement p : f.getAsJsonObject().getAsJsonArray("parts")) {
                        if (licenseId.equals(str(p.getAsJsonObject(), "lcp"))) return true;
                    }
                }
            }
        }
        return false;
    }

    synchronized Session authorize(String authorization, Level level, boolean gated) throws ApiError {
        if (level == Level.NONE) {
            return null;
        }
        Session session = null;
        if (authorization != null && authorization.startsWith("Bearer ")) {
            String token = authorization.substring("Bearer ".length()).trim();
            session = tokens.get(token);
            if (session == null) {
                throw error(401, 101, "unknown access token", "Ihre Sitzung ist nicht gültig. Bitte versuchen Sie es erneut.");
            }
            if (session.expires <= now()) {
                throw error(401, 102, "access token expired", "Ihre Sitzung ist abgelaufen. Bitte versuchen Sie es erneut.");
            }
        }
        if (level == Level.USER && (session == null || session.user == null)) {
            throw error(401, 321, "this call needs a logged in user", "Bitte melden Sie sich mit Ihrem Bibliothekskonto an.");
        }
        if (session == null) {
            throw error(401, 320, "this call needs a client token", "Zugriff verweigert.");
        }
        if (session.user != null) {
            if (session.user.has("blocked") && session.user.get("blocked").getAsBoolean()) {
                throw error(403, 152, "account blocked", "Ihr Bibliothekskonto ist gesperrt. Bitte wenden Sie sich an Ihre Bibliothek.");
            }
            if (gated) {
                JsonObject lib = library(str(session.user, "cid"));
                boolean terms = !str(lib, "termsVersion").equals(str(session.user, "acceptedTerms"));
                boolean privacy = !str(lib, "privacyVersion").equals(str(session.user, "acceptedPrivacy"));
                if (terms && privacy) {
                    throw error(409, 702, "terms and privacy policy not accepted",
                            "Bitte stimmen Sie den Nutzungsbedingungen und der Datenschutzerklärung zu.");
                } else if (terms) {
                    throw error(409, 700, "terms not accepted", "Bitte stimmen Sie den Nutzungsbedingungen zu.");
                } else if (privacy) {
                    throw error(409, 701, "privacy policy not accepted", "Bitte stimmen Sie der Datenschutzerklärung zu.");
                }
            }
        }
        return session;
    }

    private Session issue(String clientId, JsonObject user) {
        Session s = new Session(newToken(), clientId, user, now() + tokenLifetimeSecs * 1000);
        tokens.put(s.token, s);
        return s;
    }

    // ---- client and user -------------------------------------------------------------------

    synchronized Object clientLogin(Call c) throws ApiError {
        for (JsonElement e : data.getAsJsonArray("clients")) {
            JsonObject client = e.getAsJsonObject();
            if (str(client, "clientId").equals(c.bodyParam("clientId")) && str(client, "clientPass").equals(c.bodyParam("clientPass"))) {
                Session s = issue(c.bodyParam("clientId"), null);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("accessToken", s.token);
                r.put("expiresInSecs", tokenLifetimeSecs);
                r.put("downloadFormats", data.get("downloadFormats"));
                r.put("mediaVersionTypeIds", data.get("mediaVersionTypeIds"));
                r.put("forceUpdate", false);
                r.put("newVersionAvailable", false);
                return r;
            }
        }
        throw error(401, 151, "unknown client or wrong client password", "Die App konnte sich nicht beim Dienst der Bibliothek anmelden.");
    }

    synchronized Object capabilities(Call c) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("downloadFormats", data.get("downloadFormats"));
        r.put("mediaVersionTypeIds", data.get("mediaVersionTypeIds"));
        r.put("forceUpdate", false);
        r.put("newVersionAvailable", false);
        return r;
    }

    synchronized Object userLogin(Call c) throws ApiError {
        JsonObject lib = library(c.bodyParam("cid"));
        if ("openId".equals(c.bodyParam("libraryAuthType"))) {
            // the code that the library's login page handed over with the redirect, good once
            String userKey = openIdCodes.remove(c.bodyParam("code") == null ? "" : c.bodyParam("code"));
            if (userKey == null || !userKey.startsWith(str(lib, "cid") + "/")) {
                throw error(401, 151, "unknown OpenID code", "Die Anmeldung bei Ihrer Bibliothek ist fehlgeschlagen.");
            }
            return loginResponse(c, user(userKey));
        }
        String userId = c.bodyParam("userId");
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (str(user, "cid").equals(str(lib, "cid")) && str(user, "userId").equals(userId)) {
                if (!str(user, "password").equals(c.bodyParam("userPass"))) {
                    break;
                }
                if (user.has("blocked") && user.get("blocked").getAsBoolean()) {
                    throw error(401, 152, "account blocked", "Ihr Bibliothekskonto ist gesperrt. Bitte wenden Sie sich an Ihre Bibliothek.");
                }
                return loginResponse(c, user);
            }
        }
        throw error(401, 151, "wrong user id or password", "Die Benutzernummer oder das Passwort ist falsch.");
    }

    synchronized Object userReLogin(Call c) throws ApiError {
        String userKey = refreshTokens.remove(c.bodyParam("refreshToken") == null ? "" : c.bodyParam("refreshToken"));
        if (userKey == null) {
            throw error(401, 320, "unknown refresh token", "Bitte melden Sie sich erneut an.");
        }
        return loginResponse(c, user(userKey));
    }

    private Object loginResponse(Call c, JsonObject user) {
        Session s = issue(c.session != null ? c.session.clientId : null, user);
        String refresh = newToken();
        refreshTokens.put(refresh, key(user));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("userId", str(user, "userId"));
        r.put("accessToken", s.token);
        r.put("refreshToken", refresh);
        r.put("expiresInSecs", tokenLifetimeSecs);
        return r;
    }

    synchronized Object loginInformation(Call c) throws ApiError {
        JsonObject login = library(c.queryParam("lid")).getAsJsonObject("login");
        if (!"openId".equals(str(login, "libraryAuthType"))) {
            return login;
        }
        // the library's own login page on this server, which sends the browser back to the app
        JsonObject r = login.deepCopy();
        r.addProperty("openIdAuthorizeUri", c.baseUrl + "openid/authorize?lid=" + enc(c.queryParam("lid"))
                + "&redirect_uri=" + enc(c.queryParam("openIdRedirectUri")) + "&state=" + newToken());
        return r;
    }

    /**
     * The library's OpenID login page: a form for user number and password, and on a right
     * password the redirect URI with a one-time code and the given state; null on a wrong one.
     */
    synchronized String openIdAuthorize(Map<String, String> form) {
        JsonObject lib = library(form.get("lid"));
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (str(user, "cid").equals(str(lib, "cid")) && str(user, "userId").equals(form.get("userId"))
                    && str(user, "password").equals(form.get("userPass"))) {
                String code = newToken();
                openIdCodes.put(code, key(user));
                return form.get("redirect_uri") + "?code=" + enc(code) + "&state=" + enc(form.get("state"));
            }
        }
        return null;
    }

    private static String enc(String value) {
        try {
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Object getMail(Call c) {
        return Collections.singletonMap("email", str(c.session.user, "email"));
    }

    synchronized Object setMail(Call c) throws ApiError {
        String email = c.bodyParam("email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw error(400, 322, "invalid e-mail address", "Bitte geben Sie eine gültige E-Mail-Adresse ein.");
        }
        c.session.user.addProperty("email", email);
        return null;
    }

    synchronized Object acceptConditions(Call c) throws ApiError {
        JsonObject lib = library(str(c.session.user, "cid"));
        if (c.bodyParam("tv") != null) {
            if (!str(lib, "termsVersion").equals(c.bodyParam("tv"))) {
                throw error(400, 703, "not the current terms version", "Die Nutzungsbedingungen haben sich geändert. Bitte lesen Sie sie erneut.");
            }
            c.session.user.addProperty("acceptedTerms", c.bodyParam("tv"));
        }
        if (c.bodyParam("pv") != null) {
            if (!str(lib, "privacyVersion").equals(c.bodyParam("pv"))) {
                throw error(400, 703, "not the current privacy version", "Die Datenschutzerklärung hat sich geändert. Bitte lesen Sie sie erneut.");
            }
            c.session.user.addProperty("acceptedPrivacy", c.bodyParam("pv"));
        }
        return null;
    }

    synchronized Object dummy(Call c) {
        return Collections.singletonMap("accessToken", c.session.token);
    }

    // ---- libraries ---------------------------------------------------------------------------

    synchronized Object libraries(Call c) {
        List<JsonObject> libs = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("libraries")) {
            JsonObject lib = e.getAsJsonObject();
            JsonObject l = new JsonObject();
            for (String k : new String[]{"cid", "lid", "title", "address", "status"}) {
                l.add(k, lib.get(k));
            }
            libs.add(l);
        }
        if (c.queryParam("sort") != null) {
            libs.sort(Comparator.comparing(l -> str(l, "title").toLowerCase(Locale.ROOT)));
        }
        return Collections.singletonMap("libs", libs);
    }

    synchronized Object theme(Call c) throws ApiError {
        JsonObject theme = library(c.queryParam("cid")).getAsJsonObject("theme").deepCopy();
        JsonArray images = new JsonArray();
        for (JsonElement e : theme.getAsJsonArray("logo")) {
            JsonObject img = e.getAsJsonObject().deepCopy();
            img.addProperty("url", c.baseUrl + "files/" + str(img, "file"));
            img.remove("file");
            images.add(img);
        }
        JsonObject logo = new JsonObject();
        logo.add("images", images);
        theme.add("logo", logo);
        return theme;
    }

    synchronized Object document(Call c, String which) throws ApiError {
        JsonObject lib = library(c.queryParam("cid"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("text", str(lib, which));
        r.put("version", "terms".equals(which) ? str(lib, "termsVersion")
                : "privacy".equals(which) ? str(lib, "privacyVersion") : "1");
        r.put("info", str(lib, "title"));
        return r;
    }

    synchronized Object news(Call c) throws ApiError {
        JsonObject news = data.getAsJsonObject("news");
        String global = str(news, "global");
        String local = c.queryParam("cid") != null ? str(library(c.queryParam("cid")), "news") : "";
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("hashGlobal", sha1(global));
        r.put("htmlGlobalBody", global);
        r.put("hashLocal", sha1(local));
        r.put("htmlLocalBody", local);
        return r;
    }

    synchronized Object contact(Call c) throws ApiError {
        if (c.bodyParam("text") == null || c.bodyParam("text").trim().isEmpty()) {
            throw error(400, 400, "empty message", "Bitte geben Sie eine Nachricht ein.");
        }
        JsonObject message = c.body.deepCopy();
        message.addProperty("from", c.session.userKey());
        messages.add(message);
        return null;
    }

    synchronized Object contactOption(Call c) throws ApiError {
        String cid = c.queryParam("cid") != null ? c.queryParam("cid")
                : c.session.user != null ? str(c.session.user, "cid") : null;
        return library(cid).get("contact");
    }

    // ---- catalogue ---------------------------------------------------------------------------

    synchronized Object search(Call c) throws ApiError {
        JsonObject req = c.body;
        String topic = c.bodyParam("topic");
        String cid = cidOf(c);
        List<JsonObject> hits = new ArrayList<>();
        if (topic != null && Arrays.asList("a", "v", "m").contains(topic) && (c.session.user == null)) {
            throw error(401, 321, "this topic needs a logged in user", "Bitte melden Sie sich mit Ihrem Bibliothekskonto an.");
        }
        List<String> order = topicOrder(c, topic);
        for (JsonElement e : data.getAsJsonArray("titles")) {
            JsonObject t = e.getAsJsonObject();
            if (cid != null && !contains(t.getAsJsonArray("cids"), cid)) continue;
            if (order != null && !order.contains(str(t, "documentId"))) continue;
            if (req.has("dids") && req.get("dids").isJsonArray()
                    && !contains(req.getAsJsonArray("dids"), str(t, "documentId"))) continue;
            if (!matchesQuery(t, c.bodyParam("query"))) continue;
            hits.add(t);
        }
        Map<String, List<String>> filters = filters(req);
        List<JsonObject> filtered = new ArrayList<>();
        for (JsonObject t : hits) {
            if (matchesFilters(c, t, filters, null)) filtered.add(t);
        }
        String sort = c.bodyParam("sort") != null ? c.bodyParam("sort") : order != null ? "topic" : "relevance";
        sortHits(filtered, sort, order, c.bodyParam("query"));
        int from = intOf(req, "from", 0);
        int size = intOf(req, "size", 20);
        List<Object> results = new ArrayList<>();
        for (int i = from; i < Math.min(filtered.size(), from + size); i++) {
            results.add(entry(c, filtered.get(i)));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("title", searchTitle(c, topic));
        r.put("total", filtered.size());
        r.put("count", results.size());
        r.put("results", results);
        if (bool(req, "returnTabs") && order != null && !"n".equals(topic) && !"b".equals(topic) && !"l".equals(topic)) {
            r.put("tabs", myMediaTabs(topic));
        } else if (bool(req, "returnTabs")) {
            r.put("tabs", mediaTabs(req, hits, filters.getOrDefault("media", Collections.emptyList())));
        }
        if (bool(req, "sortOptions")) {
            List<Object> sorts = new ArrayList<>();
            for (String[] s : new String[][]{{"relevance", "Relevanz"}, {"title", "Titel"}, {"new", "Neueste"}}) {
                Map<String, Object> so = new LinkedHashMap<>();
                so.put("title", s[1]);
                so.put("sortValue", s[0]);
                so.put("active", s[0].equals(sort));
                sorts.add(so);
            }
            r.put("sortInfo", sorts);
        }
        List<Object> applied = new ArrayList<>();
        for (Map.Entry<String, List<String>> f : filters.entrySet()) {
            Map<String, Object> fo = new LinkedHashMap<>();
            fo.put("srcField", f.getKey());
            fo.put("srcValue", f.getValue());
            fo.put("title", facetTitle(f.getKey()));
            applied.add(fo);
        }
        r.put("filters", applied);
        if (bool(req, "fac")) {
            r.put("facets", facets(c, hits, filters, filtered.size()));
        }
        return r;
    }

    private String cidOf(Call c) {
        if (c.bodyParam("cid") != null) return c.bodyParam("cid");
        if (c.session.user != null) return str(c.session.user, "cid");
        return null;
    }

    /** The documents of a personal topic in their order, or null for the whole catalogue. */
    private List<String> topicOrder(Call c, String topic) {
        if (topic == null) return null;
        String user = c.session.userKey();
        List<String> order = new ArrayList<>();
        switch (topic) {
            case "a":
                for (Loan l : activeLoans()) if (l.userKey.equals(user)) order.add(l.did);
                return order;
            case "v":
                for (Reservation r : reservations) if (r.userKey.equals(user)) order.add(r.did);
                return order;
            case "m":
                BookList main = mainList(user, false);
                return main == null ? order : new ArrayList<>(main.dids);
            case "l":
                for (int i = returned.size() - 1; i >= 0; i--) {
                    if (!order.contains(returned.get(i))) order.add(returned.get(i));
                }
                return order;
            case "b": {
                List<JsonObject> all = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("titles")) all.add(e.getAsJsonObject());
                all.sort((a, b) -> Integer.compare(popularity(b), popularity(a)));
                for (JsonObject t : all) order.add(str(t, "documentId"));
                return order;
            }
            case "n": {
                List<JsonObject> all = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("titles")) all.add(e.getAsJsonObject());
                all.sort((a, b) -> str(b, "added").compareTo(str(a, "added")));
                for (JsonObject t : all) order.add(str(t, "documentId"));
                return order;
            }
            default:
                return null;
        }
    }

    private int popularity(JsonObject t) {
        return intOf(t, "popularity", 0) + lendCounts.getOrDefault(str(t, "documentId"), 0);
    }

    private static String searchTitle(Call c, String topic) {
        if (topic == null) {
            return c.bodyParam("query") != null && !c.bodyParam("query").isEmpty() ? "Ergebnisse für „" + c.bodyParam("query") + "“" : "Ergebnisse";
        }
        switch (topic) {
            case "n": return "Neue Titel";
            case "b": return "Meistgeliehen";
            case "l": return "Zuletzt zurückgegeben";
            case "a": return "Ausgeliehen";
            case "v": return "Vorgemerkt";
            case "m": return "Merkzettel";
            default: return "Ergebnisse";
        }
    }

    private static List<Object> myMediaTabs(String active) {
        List<Object> tabs = new ArrayList<>();
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("title", "Auf dem Gerät");
        device.put("fragment", "local://onMyDevice");
        device.put("icon", "MYMEDIA");
        device.put("active", false);
        tabs.add(device);
        for (String[] t : new String[][]{{"a", "Ausgeliehen", "LEND"}, {"v", "Vorgemerkt", "RESERVE"}, {"m", "Merkzettel", "WISHLIST"}}) {
            Map<String, Object> tab = new LinkedHashMap<>();
            tab.put("title", t[1]);
            tab.put("tabtopic", t[0]);
            tab.put("icon", t[2]);
            tab.put("active", t[0].equals(active));
            tab.put("fragment", "/search/query");
            JsonObject body = new JsonObject();
            body.addProperty("topic", t[0]);
            body.addProperty("returnTabs", true);
            tab.put("body", body);
            tabs.add(tab);
        }
        return tabs;
    }

    /** A search's tabs: all its hits, then one for each media type among them. */
    private static List<Object> mediaTabs(JsonObject req, List<JsonObject> hits, List<String> media) {
        List<Object> tabs = new ArrayList<>();
        tabs.add(mediaTab(req, "Alle", null, media.size() != 1));
        for (Map.Entry<String, String[]> m : MEDIA.entrySet()) {
            boolean active = media.size() == 1 && (media.contains(m.getKey()) || media.contains(m.getValue()[2]));
            boolean held = active;
            for (JsonObject t : hits) held |= str(t, "mediaType").equals(m.getKey());
            if (held) tabs.add(mediaTab(req, m.getValue()[0], Arrays.asList(m.getKey(), m.getValue()[2]), active));
        }
        return tabs;
    }

    private static Map<String, Object> mediaTab(JsonObject req, String title, List<String> media, boolean active) {
        JsonObject body = req.deepCopy();
        body.remove("from");
        body.remove("filter");
        if (media != null) {
            JsonObject f = new JsonObject();
            f.addProperty("srcField", "media");
            JsonArray values = new JsonArray();
            for (String v : media) values.add(v);
            f.add("srcValue", values);
            JsonArray filter = new JsonArray();
            filter.add(f);
            body.add("filter", filter);
        }
        Map<String, Object> tab = link("/search/query", body, "SECTION");
        tab.put("title", title);
        tab.put("active", active);
        return tab;
    }

    private static boolean matchesQuery(JsonObject t, String query) {
        if (query == null || query.trim().isEmpty()) return true;
        String text = (str(t, "title") + " " + str(t, "sub") + " " + str(t, "author") + " "
                + str(t, "description") + " " + str(t, "category")).toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    private static int score(JsonObject t, String query) {
        if (query == null || query.trim().isEmpty()) return 0;
        int s = 0;
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (str(t, "title").toLowerCase(Locale.ROOT).contains(word)) s += 3;
            if (str(t, "author").toLowerCase(Locale.ROOT).contains(word)) s += 2;
        }
        return s;
    }

    private static void sortHits(List<JsonObject> hits, String sort, List<String> order, String query) {
        switch (sort) {
            case "title":
                hits.sort(Comparator.comparing(t -> str(t, "title").toLowerCase(Locale.ROOT)));
                break;
            case "new":
                hits.sort((a, b) -> str(b, "year").compareTo(str(a, "year")));
                break;
            case "topic":
                hits.sort(Comparator.comparingInt(t -> order.indexOf(str(t, "documentId"))));
                break;
            default:
                hits.sort((a, b) -> Integer.compare(score(b, query), score(a, query)));
        }
    }

    private static Map<String, List<String>> filters(JsonObject req) {
        Map<String, List<String>> filters = new TreeMap<>();
        if (!req.has("filter") || !req.get("filter").isJsonArray()) return filters;
        for (JsonElement e : req.getAsJsonArray("filter")) {
            if (!e.isJsonObject()) continue;
            JsonObject f = e.getAsJsonObject();
            List<String> values = new ArrayList<>();
            if (f.has("srcValue") && f.get("srcValue").isJsonArray()) {
                for (JsonElement v : f.getAsJsonArray("srcValue")) values.add(v.getAsString());
            }
            if (!values.isEmpty()) filters.put(str(f, "srcField"), values);
        }
        return filters;
    }

    /** True when the title passes every filter but the one named skip. */
    private boolean matchesFilters(Call c, JsonObject t, Map<String, List<String>> filters, String skip) {
        for (Map.Entry<String, List<String>> f : filters.entrySet()) {
            if (f.getKey().equals(skip)) continue;
            List<String> values = f.getValue();
            switch (f.getKey()) {
                case "available":
                    if (values.contains("true") && freeUnits(t, c.session.userKey()) <= 0) return false;
                    break;
                case "media":
                    String[] media = MEDIA.get(str(t, "mediaType"));
                    if (!values.contains(str(t, "mediaType")) && (media == null || !values.contains(media[2]))) return false;
                    break;
                default:
                    if (!values.contains(str(t, f.getKey()))) return false;
            }
        }
        return true;
    }

    private static String facetTitle(String key) {
        switch (key) {
            case "media": return "Medienart";
            case "available": return "Jetzt verfügbar";
            case "category": return "Kategorie";
            case "language": return "Sprache";
            default: return key;
        }
    }

    private Object facets(Call c, List<JsonObject> hits, Map<String, List<String>> filters, int count) {
        List<Object> groups = new ArrayList<>();
        // available: a switch
        int available = 0;
        for (JsonObject t : hits) {
            if (matchesFilters(c, t, filters, "available") && freeUnits(t, c.session.userKey()) > 0) available++;
        }
        Map<String, Object> sw = group("available", "SWITCH");
        List<Object> swEntries = new ArrayList<>();
        swEntries.add(facetEntry(facetTitle("available"), Collections.singletonList("true"), available,
                filters.getOrDefault("available", Collections.emptyList()).contains("true")));
        sw.put("entries", swEntries);
        groups.add(sw);
        for (String key : new String[]{"media", "category", "language"}) {
            Map<String, Integer> counts = new TreeMap<>();
            for (JsonObject t : hits) {
                if (matchesFilters(c, t, filters, key)) {
                    String v = "media".equals(key) ? str(t, "mediaType") : str(t, key);
                    if (!v.isEmpty()) counts.merge(v, 1, Integer::sum);
                }
            }
            Map<String, Object> g = group(key, "media".equals(key) ? "MULTI" : "category".equals(key) ? "CATEGORY" : "SELECT");
            List<String> selected = filters.getOrDefault(key, Collections.emptyList());
            List<Object> entries = new ArrayList<>();
            List<Object> breadcrumbs = new ArrayList<>();
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                String title = "media".equals(key) && MEDIA.containsKey(e.getKey()) ? MEDIA.get(e.getKey())[0] : e.getKey();
                List<String> value = "media".equals(key) && MEDIA.containsKey(e.getKey())
                        ? Arrays.asList(e.getKey(), MEDIA.get(e.getKey())[2]) : Collections.singletonList(e.getKey());
                Object entry = facetEntry(title, value, e.getValue(),
                        selected.contains(e.getKey()));
                if ("category".equals(key) && selected.contains(e.getKey())) breadcrumbs.add(entry);
                else entries.add(entry);
            }
            g.put("entries", entries);
            g.put("breadcrumbs", breadcrumbs);
            groups.add(g);
        }
        Map<String, Object> facets = new LinkedHashMap<>();
        facets.put("count", count);
        facets.put("facets", groups);
        Map<String, Object> submit = new LinkedHashMap<>();
        submit.put("fragment", "/search/query");
        JsonObject body = c.body.deepCopy();
        body.remove("filter");
        body.remove("from");
        submit.put("body", body);
        submit.put("view", "SECTION");
        facets.put("submit", submit);
        return facets;
    }

    private static Map<String, Object> group(String key, String type) {
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("key", key);
        g.put("title", facetTitle(key));
        g.put("type", type);
        return g;
    }

    private static Object facetEntry(String title, List<String> value, int count, boolean selected) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("title", title);
        e.put("value", value);
        e.put("count", count);
        e.put("selected", selected);
        return e;
    }

    synchronized Object browse(Call c) {
        List<Object> sections = new ArrayList<>();
        boolean recommendation = "recommendation".equals(c.bodyParam("type"));
        String[][] topics = recommendation
                ? new String[][]{{"b", "Meistgeliehen"}, {"l", "Zuletzt zurückgegeben"}}
                : new String[][]{{"n", "Neue Titel"}, {"b", "Meistgeliehen"}};
        // a section's "more" link browses its titles: by media type for a topic, by topic for a media type
        String topic = c.bodyParam("topic");
        JsonElement media = c.body.get("filter");
        for (String[] t : topic != null ? new String[0][] : topics) {
            JsonObject body = new JsonObject();
            body.addProperty("topic", t[0]);
            if (media != null) body.add("filter", media);
            sections.add(section(t[1], body, media == null));
        }
        if (!recommendation && media == null) {
            String cid = cidOf(c);
            for (Map.Entry<String, String[]> m : MEDIA.entrySet()) {
                boolean held = false;
                for (JsonElement e : data.getAsJsonArray("titles")) {
                    JsonObject t = e.getAsJsonObject();
                    held |= str(t, "mediaType").equals(m.getKey())
                            && (cid == null || contains(t.getAsJsonArray("cids"), cid));
                }
                if (!held) continue;
                JsonObject body = new JsonObject();
                JsonArray filter = new JsonArray();
                JsonObject f = new JsonObject();
                f.addProperty("srcField", "media");
                JsonArray v = new JsonArray();
                v.add(m.getKey());
                f.add("srcValue", v);
                filter.add(f);
                body.add("filter", filter);
                if (topic != null) body.addProperty("topic", topic);
                sections.add(section(m.getValue()[0], body, topic == null));
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("title", recommendation ? "Empfehlungen" : "Stöbern");
        r.put("sub", null);
        r.put("view", "SECTION");
        r.put("sections", sections);
        return r;
    }

    private static Object section(String title, JsonObject body, boolean browse) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("title", title);
        JsonObject previewBody = body.deepCopy();
        previewBody.addProperty("size", 10);
        s.put("preview", link("/search/query", previewBody, "SECTION"));
        s.put("more", browse ? link("/search/browse", body, "SECTION") : link("/search/query", body, null));
        return s;
    }

    private static Map<String, Object> link(String fragment, JsonObject body, String view) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("fragment", fragment);
        l.put("body", body);
        l.put("view", view);
        return l;
    }

    synchronized Object suggest(Call c) {
        String query = c.bodyParam("query") == null ? "" : c.bodyParam("query").trim().toLowerCase(Locale.ROOT);
        int size = intOf(c.body, "size", 5);
        Map<String, List<String>> byGroup = new LinkedHashMap<>();
        byGroup.put("Titel", new ArrayList<>());
        byGroup.put("Autoren", new ArrayList<>());
        String cid = c.bodyParam("cid");
        if (!query.isEmpty()) {
            for (JsonElement e : data.getAsJsonArray("titles")) {
                JsonObject t = e.getAsJsonObject();
                if (cid != null && !contains(t.getAsJsonArray("cids"), cid)) continue;
                if (str(t, "title").toLowerCase(Locale.ROOT).contains(query) && !byGroup.get("Titel").contains(str(t, "title"))) {
                    byGroup.get("Titel").add(str(t, "title"));
                }
                if (str(t, "author").toLowerCase(Locale.ROOT).contains(query) && !byGroup.get("Autoren").contains(str(t, "author"))) {
                    byGroup.get("Autoren").add(str(t, "author"));
                }
            }
        }
        List<Object> groups = new ArrayList<>();
        int count = 0;
        for (Map.Entry<String, List<String>> g : byGroup.entrySet()) {
            if (g.getValue().isEmpty()) continue;
            List<Object> suggestions = new ArrayList<>();
            for (String s : g.getValue().subList(0, Math.min(size, g.getValue().size()))) {
                JsonObject body = new JsonObject();
                body.addProperty("query", s);
                Map<String, Object> sg = new LinkedHashMap<>();
                sg.put("title", s);
                sg.put("url", link("/search/query", body, "SECTION"));
                suggestions.add(sg);
            }
            count += suggestions.size();
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("title", g.getKey());
            group.put("count", g.getValue().size());
            group.put("suggestions", suggestions);
            groups.add(group);
        }
        JsonObject all = new JsonObject();
        all.addProperty("query", c.bodyParam("query"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("all", link("/search/query", all, "SECTION"));
        r.put("count", count);
        r.put("groups", groups);
        return r;
    }

    // ---- titles and their status -------------------------------------------------------------

    private Map<String, Object> entry(Call c, JsonObject t) {
        Map<String, Object> e = new LinkedHashMap<>();
        String did = str(t, "documentId");
        e.put("cid", c.session.user != null ? str(c.session.user, "cid") : cidOf(c));
        e.put("lid", c.session.user != null ? str(c.session.user, "lid") : c.bodyParam("lid"));
        e.put("documentId", did);
        e.put("title", str(t, "title"));
        e.put("sub", str(t, "author"));
        e.put("description", str(t, "description"));
        e.put("cover", cover(c, t));
        Map<String, Object> type = new LinkedHashMap<>();
        String[] media = MEDIA.get(str(t, "mediaType"));
        type.put("iconId", str(t, "mediaType"));
        type.put("title", media != null ? media[0] : str(t, "mediaType"));
        type.put("mediaVersionTypeId", media != null ? media[1] : null);
        e.put("type", type);
        e.put("status", documentStatus(t, c.session.userKey()));
        JsonObject body = new JsonObject();
        JsonArray dids = new JsonArray();
        dids.add(did);
        body.add("dids", dids);
        e.put("link", link("/search/query", body, "DETAILS"));
        if (t.has("rating")) e.put("rating", t.get("rating").getAsInt());
        if (t.has("runtimeSeconds")) e.put("runtimeSeconds", t.get("runtimeSeconds").getAsLong());
        return e;
    }

    private static Object cover(Call c, JsonObject t) {
        List<Object> images = new ArrayList<>();
        Map<String, Object> img = new LinkedHashMap<>();
        img.put("url", c.baseUrl + "files/" + str(t, "cover"));
        img.put("width", 120);
        img.put("height", 180);
        images.add(img);
        return Collections.singletonMap("images", images);
    }

    List<Loan> activeLoans() {
        List<Loan> active = new ArrayList<>();
        for (Loan l : loans) if (l.until.getTime() > now()) active.add(l);
        return active;
    }

    private Loan loanOf(String userKey, String did) {
        for (Loan l : activeLoans()) if (l.userKey.equals(userKey) && l.did.equals(did)) return l;
        return null;
    }

    private Reservation reservationOf(String userKey, String did) {
        for (Reservation r : reservations) if (r.userKey.equals(userKey) && r.did.equals(did)) return r;
        return null;
    }

    private int lentUnits(String did) {
        int n = 0;
        for (Loan l : activeLoans()) if (l.did.equals(did)) n++;
        return n;
    }

    private List<Reservation> queue(String did) {
        List<Reservation> q = new ArrayList<>();
        for (Reservation r : reservations) if (r.did.equals(did)) q.add(r);
        return q;
    }

    /**
     * Units this user can lend now. Free units go first to the reservations in their queue
     * order: a reserving user gets a unit when it is among the first free ones; anyone else only
     * what the queue leaves.
     */
    int freeUnits(JsonObject t, String userKey) {
        if (bool(t, "unlimited")) return Integer.MAX_VALUE;
        String did = str(t, "documentId");
        int free = intOf(t, "units", 1) - lentUnits(did);
        List<Reservation> q = queue(did);
        for (int i = 0; i < q.size(); i++) {
            if (q.get(i).userKey.equals(userKey)) return i < free ? 1 : 0;
        }
        return Math.max(0, free - q.size());
    }

    private Map<String, Object> documentStatus(JsonObject t, String userKey) {
        String did = str(t, "documentId");
        Map<String, Object> s = new LinkedHashMap<>();
        Loan loan = userKey != null ? loanOf(userKey, did) : null;
        Reservation res = userKey != null ? reservationOf(userKey, did) : null;
        boolean available = freeUnits(t, userKey) > 0;
        boolean unlimited = bool(t, "unlimited");
        s.put("available", available);
        s.put("unlimited", unlimited);
        s.put("lent", loan != null);
        s.put("lendingId", loan != null ? loan.lendingId : null);
        s.put("lentUntilDate", loan != null ? loan.until : null);
        s.put("canLend", userKey != null && loan == null && available);
        s.put("reserved", res != null);
        s.put("reservedAndReadyForLending", res != null && available);
        boolean reservable = !unlimited && !available && loan == null && res == null;
        s.put("reservable", reservable);
        s.put("canReserve", userKey != null && reservable);
        s.put("automaticLending", res != null && res.automaticLending);
        s.put("paused", res != null && res.pauseUntil != null && res.pauseUntil.getTime() > now());
        s.put("pausedUntil", res != null ? res.pauseUntil : null);
        BookList main = userKey != null ? mainList(userKey, false) : null;
        s.put("inBookList", main != null && main.dids.contains(did));
        if (!available && !unlimited) {
            Date next = null;
            for (Loan l : activeLoans()) {
                if (l.did.equals(did) && (next == null || l.until.before(next))) next = l.until;
            }
            s.put("availableDate", next);
        }
        s.put("deleted", false);
        return s;
    }

    private JsonObject title(String did) throws ApiError {
        for (JsonElement e : data.getAsJsonArray("titles")) {
            if (str(e.getAsJsonObject(), "documentId").equals(did)) return e.getAsJsonObject();
        }
        throw error(404, 404, "no title " + did, "Dieser Titel ist nicht im Katalog.");
    }

    private Map<String, Object> titleStatus(JsonObject t, String userKey) {
        Map<String, Object> s = new LinkedHashMap<>();
        String did = str(t, "documentId");
        int units = intOf(t, "units", 1);
        s.put("totalUnits", units);
        s.put("availableUnits", bool(t, "unlimited") ? units : Math.max(0, units - lentUnits(did)));
        s.put("reservedUnits", queue(did).size());
        s.put("unlimited", bool(t, "unlimited"));
        s.put("customizable", bool(t, "customizable"));
        s.put("maxLent", intOf(t, "maxLent", 14));
        s.put("maxLentUnit", t.has("maxLentUnit") ? str(t, "maxLentUnit") : "DAYS");
        return s;
    }

    synchronized Object status(Call c) throws ApiError {
        return titleStatus(title(c.queryParam("did")), c.session.userKey());
    }

    synchronized Object details(Call c) throws ApiError {
        JsonObject t = title(c.queryParam("did"));
        List<Object> sections = new ArrayList<>();
        for (String[] f : new String[][]{{"author", "Autor"}, {"publisher", "Verlag"}, {"year", "Jahr"},
                {"language", "Sprache"}, {"description", "Beschreibung"}}) {
            if (!str(t, f[0]).isEmpty()) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("title", f[1]);
                s.put("values", Collections.singletonList(str(t, f[0])));
                sections.add(s);
            }
        }
        if (!str(t, "category").isEmpty()) {
            JsonObject body = new JsonObject();
            JsonArray filter = new JsonArray();
            JsonObject f = new JsonObject();
            f.addProperty("srcField", "category");
            JsonArray v = new JsonArray();
            v.add(str(t, "category"));
            f.add("srcValue", v);
            filter.add(f);
            body.add("filter", filter);
            Map<String, Object> url = link("/search/query", body, "SECTION");
            url.put("title", str(t, "category"));
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("title", "Kategorie");
            s.put("urls", Collections.singletonList(url));
            sections.add(s);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", titleStatus(t, c.session.userKey()));
        r.put("sections", sections);
        r.put("previewUrl", t.has("preview") ? c.baseUrl + "files/" + str(t, "preview") : null);
        return r;
    }

    // ---- lending -----------------------------------------------------------------------------

    synchronized Object lend(Call c) throws ApiError {
        JsonObject t = title(c.bodyParam("did"));
        lendTo(c.session.user, t, c.body);
        return Collections.singletonMap("title", str(t, "title"));
    }

    private String lendTo(JsonObject user, JsonObject t, JsonObject req) throws ApiError {
        String userKey = key(user);
        String did = str(t, "documentId");
        JsonObject lib = library(str(user, "cid"));
        if (!contains(t.getAsJsonArray("cids"), str(user, "cid"))) {
            throw error(404, 404, "title not held by library", "Ihre Bibliothek bietet diesen Titel nicht an.");
        }
        if (loanOf(userKey, did) != null) {
            throw error(400, 303, "already lent", "Sie haben diesen Titel bereits ausgeliehen.");
        }
        int mine = 0;
        for (Loan l : activeLoans()) if (l.userKey.equals(userKey)) mine++;
        if (mine >= intOf(lib, "lendLimit", 5)) {
            throw error(400, 301, "lend limit reached",
                    "Sie haben die Grenze von " + intOf(lib, "lendLimit", 5) + " ausgeliehenen Titeln erreicht.");
        }
        if (freeUnits(t, userKey) <= 0) {
            throw error(400, 300, "not available", "Dieser Titel ist zurzeit nicht verfügbar. Sie können ihn vormerken.");
        }
        int maxLent = intOf(t, "maxLent", 14);
        String unit = t.has("maxLentUnit") ? str(t, "maxLentUnit") : "DAYS";
        int period = req != null && req.has("p") && !req.get("p").isJsonNull() ? req.get("p").getAsInt() : maxLent;
        String reqUnit = req != null && req.has("u") && !req.get("u").isJsonNull() ? req.get("u").getAsString() : unit;
        if (!unit.equals(reqUnit) || period < 1 || period > maxLent || (!bool(t, "customizable") && period != maxLent)) {
            throw error(400, 302, "lending period not allowed",
                    "Dieser Titel kann höchstens " + maxLent + ("HOURS".equals(unit) ? " Stunden" : " Tage") + " ausgeliehen werden.");
        }
        long millis = period * ("HOURS".equals(unit) ? 3600_000L : 86_400_000L);
        Loan loan = new Loan("L" + (++counter), userKey, did, new Date(now() + millis));
        loans.add(loan);
        reservations.remove(reservationOf(userKey, did));
        lendCounts.merge(did, 1, Integer::sum);
        return loan.lendingId;
    }

    synchronized Object returnLending(Call c) throws ApiError {
        String userKey = c.session.userKey();
        for (Loan l : activeLoans()) {
            if (l.lendingId.equals(c.bodyParam("lendingId")) && l.userKey.equals(userKey)) {
                endLoan(l);
                return null;
            }
        }
        throw error(404, 330, "no such loan", "Dieser Titel ist nicht an Sie ausgeliehen.");
    }

    /** The LCP server's return of a loan's licence (its status document's return link) ends the loan. */
    synchronized void licenceReturned(String lendingId) {
        Loan l = activeLoan(lendingId);
        if (l != null) {
            try {
                endLoan(l);
            } catch (ApiError e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The active loan of that id, whoever holds it; null when there is none. */
    private Loan activeLoan(String lendingId) {
        for (Loan l : activeLoans()) {
            if (l.lendingId.equals(lendingId)) return l;
        }
        return null;
    }

    private void endLoan(Loan l) throws ApiError {
        loans.remove(l);
        returned.add(l.did);
        lendToWaiting(title(l.did));
    }

    /** A returned unit goes to the first reservation that asked for automatic lending. */
    private void lendToWaiting(JsonObject t) {
        for (Reservation r : queue(str(t, "documentId"))) {
            if (!r.automaticLending || (r.pauseUntil != null && r.pauseUntil.getTime() > now())) continue;
            try {
                lendTo(user(r.userKey), t, null);
            } catch (ApiError e) {
                continue;
            }
            return;
        }
    }

    synchronized Object reserve(Call c) throws ApiError {
        JsonObject t = title(c.bodyParam("did"));
        String userKey = c.session.userKey();
        String did = str(t, "documentId");
        if (loanOf(userKey, did) != null) {
            throw error(400, 303, "already lent", "Sie haben diesen Titel bereits ausgeliehen.");
        }
        if (reservationOf(userKey, did) != null) {
            throw error(400, 311, "already reserved", "Sie haben diesen Titel bereits vorgemerkt.");
        }
        if (bool(t, "unlimited") || freeUnits(t, userKey) > 0) {
            throw error(400, 310, "title is available", "Dieser Titel ist verfügbar. Sie können ihn jetzt ausleihen.");
        }
        int mine = 0;
        for (Reservation r : reservations) if (r.userKey.equals(userKey)) mine++;
        JsonObject lib = library(str(c.session.user, "cid"));
        if (mine >= intOf(lib, "reserveLimit", 3)) {
            throw error(400, 312, "reservation limit reached",
                    "Sie haben die Grenze von " + intOf(lib, "reserveLimit", 3) + " Vormerkungen erreicht.");
        }
        Reservation r = new Reservation(userKey, did, new Date(now()));
        applyReservation(c, r);
        reservations.add(r);
        return reservationResponse(r);
    }

    private void applyReservation(Call c, Reservation r) throws ApiError {
        String email = c.bodyParam("notificationEmail") != null ? c.bodyParam("notificationEmail") : str(c.session.user, "email");
        if (email.isEmpty() || !EMAIL.matcher(email).matches()) {
            throw error(400, 322, "invalid notification e-mail", "Bitte geben Sie eine gültige E-Mail-Adresse für die Benachrichtigung ein.");
        }
        r.email = email;
        if (c.body.has("automaticLending") && !c.body.get("automaticLending").isJsonNull()) {
            r.automaticLending = c.body.get("automaticLending").getAsBoolean();
        }
        r.pauseUntil = c.bodyParam("pauseUntil") != null ? date(c.bodyParam("pauseUntil")) : null;
    }

    private static Object reservationResponse(Reservation r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("notificationEmail", r.email);
        m.put("automaticLending", r.automaticLending);
        m.put("pausedUntil", r.pauseUntil);
        return m;
    }

    synchronized Object updateReservation(Call c) throws ApiError {
        Reservation r = reservationOf(c.session.userKey(), c.bodyParam("did"));
        if (r == null) throw error(404, 313, "no such reservation", "Sie haben diesen Titel nicht vorgemerkt.");
        applyReservation(c, r);
        return reservationResponse(r);
    }

    synchronized Object cancelReservation(Call c) throws ApiError {
        Reservation r = reservationOf(c.session.userKey(), c.queryParam("did"));
        if (r == null) throw error(404, 313, "no such reservation", "Sie haben diesen Titel nicht vorgemerkt.");
        reservations.remove(r);
        return null;
    }

    synchronized Object getReservation(Call c) throws ApiError {
        Reservation r = reservationOf(c.session.userKey(), c.queryParam("did"));
        if (r == null) throw error(404, 313, "no such reservation", "Sie haben diesen Titel nicht vorgemerkt.");
        return reservationResponse(r);
    }

    // ---- downloads and DRM -------------------------------------------------------------------

    private Loan ownLoan(Call c, String lendingId) throws ApiError {
        for (Loan l : activeLoans()) {
            if (l.lendingId.equals(lendingId) && l.userKey.equals(c.session.userKey())) return l;
        }
        throw error(404, 330, "no such loan", "Dieser Titel ist nicht (mehr) an Sie ausgeliehen.");
    }

    synchronized Object downloadFormats(Call c) throws ApiError {
        Loan loan = ownLoan(c, c.queryParam("lendingId"));
        List<Object> formats = new ArrayList<>();
        for (JsonElement e : title(loan.did).getAsJsonArray("formats")) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", loan.lendingId + ":" + str(e.getAsJsonObject(), "type"));
            f.put("type", str(e.getAsJsonObject(), "type"));
            formats.add(f);
        }
        return formats;
    }

    synchronized Object downloadLinks(Call c, boolean media) throws ApiError {
        String id = c.bodyParam("downloadFormatId") == null ? "" : c.bodyParam("downloadFormatId");
        int colon = id.indexOf(':');
        if (colon < 0) throw error(400, 400, "bad download format id", null);
        Loan loan = ownLoan(c, id.substring(0, colon));
        String type = id.substring(colon + 1);
        for (JsonElement e : title(loan.did).getAsJsonArray("formats")) {
            JsonObject f = e.getAsJsonObject();
            if (!str(f, "type").equals(type)) continue;
            List<Object> parts = new ArrayList<>();
            int no = 0;
            for (JsonElement pe : f.getAsJsonArray("parts")) {
                JsonObject p = pe.getAsJsonObject();
                no++;
                Map<String, Object> part = new LinkedHashMap<>();
                part.put("name", str(p, "name"));
                part.put("partNo", no);
                File file = new File(new File("stubs/backend", "files"), str(p, "file"));
                part.put("size", file.isFile() ? file.length() : null);
                // seconds in the data file; the app reads a part's duration in milliseconds
                if (p.has("duration")) part.put("duration", p.get("duration").getAsInt() * 1000);
                // streamed parts are fetched through their DRM credentials, the others directly
                part.put("url", p.has("dash") ? c.baseUrl + "rest/v1/titles/drm/" + loan.lendingId + "/" + no
                        : p.has("lcp") ? c.baseUrl + "lcp/license/" + str(p, "lcp") + ":" + loan.lendingId
                        : p.has("book") ? c.baseUrl + "fulfillment/acsm/" + loan.lendingId + "/" + type + "/" + no
                        : c.baseUrl + "files/" + str(p, "file"));
                part.put("validFrom", new Date(now()));
                part.put("validFor", "PT" + Math.max(1, (loan.until.getTime() - now()) / 3600_000L) + "H");
                parts.add(part);
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("count", parts.size());
            if (!media) r.put("downloadKey", loan.lendingId);
            r.put("parts", parts);
            return r;
        }
        throw error(404, 331, "format not offered", "Dieser Titel wird in diesem Format nicht angeboten.");
    }

    /**
     * The ACSM of a loan's Adobe part: the part's fulfillment token, its transaction naming the
     * loan, format and part ("lendingId/type/partNo") for the operator's Fulfill.
     */
    synchronized String acsm(String lendingId, String type, int no) throws ApiError, IOException {
        JsonObject part = adobePart(lendingId, type, no);
        String token = new String(Files.readAllBytes(new File(new File("stubs/backend", "files"),
                str(part, "file")).toPath()), StandardCharsets.UTF_8);
        return token.replaceFirst("<transaction>[^<]*</transaction>",
                "<transaction>" + lendingId + "/" + type + "/" + no + "</transaction>");
    }

    /**
     * The fulfillment operator: a token of an active loan is answered with the address of the
     * part's book and the loan's end (the licence's until); an ended loan with 410.
     */
    synchronized String fulfill(String token, String baseUrl) throws ApiError {
        java.util.regex.Matcher m = Pattern.compile("<transaction>([^/<]*)/([^/<]*)/(\\d+)</transaction>").matcher(token);
        if (!m.find()) throw error(400, 400, "no transaction in the token", null);
        JsonObject part = adobePart(m.group(1), m.group(2), Integer.parseInt(m.group(3)));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        Date until = activeLoan(m.group(1)).until;
        // A fulfillment result from Adobe's own service also names the user, device, resource and
        // fulfillment and carries a keyed hash over the licence token; this stub sends only the
        // book's address and the display permission's end date.
        return "<?xml version=\"1.0\"?>\n<envelope xmlns=\"http://ns.adobe.com/adept\"><fulfillmentResult>"
                + "<resourceItemInfo><src>" + baseUrl + "files/" + str(part, "book") + "</src><licenseToken>"
                + "<permissions><display><until>" + iso.format(until) + "</until></display></permissions>"
                + "</licenseToken></resourceItemInfo></fulfillmentResult></envelope>\n";
    }

    /** The operator's LoanReturn: the loan that the token's transaction names ends; an ended one is 410. */
    synchronized String loanReturn(String request) throws ApiError {
        java.util.regex.Matcher m = Pattern.compile("<loan>([^/<]*)/").matcher(request);
        Loan loan = m.find() ? activeLoan(m.group(1)) : null;
        if (loan == null) throw error(410, 330, "loan ended", "The loan of this title has ended.");
        endLoan(loan);
        return "<?xml version=\"1.0\"?>\n<envelope xmlns=\"http://ns.adobe.com/adept\"><success/></envelope>\n";
    }

    private JsonObject adobePart(String lendingId, String type, int no) throws ApiError {
        Loan loan = activeLoan(lendingId);
        if (loan == null) throw error(410, 330, "loan ended", "Die Ausleihe dieses Titels ist beendet.");
        for (JsonElement e : title(loan.did).getAsJsonArray("formats")) {
            JsonArray parts = e.getAsJsonObject().getAsJsonArray("parts");
            if (str(e.getAsJsonObject(), "type").equals(type) && no >= 1 && no <= parts.size()
                    && parts.get(no - 1).getAsJsonObject().has("book")) {
                return parts.get(no - 1).getAsJsonObject();
            }
        }
        throw error(404, 331, "format not offered", "Dieser Titel wird in diesem Format nicht angeboten.");
    }

    synchronized Object drmCredentials(Call c) throws ApiError {
        String url = c.queryParam("drmURL") == null ? "" : c.queryParam("drmURL");
        int at = url.indexOf("rest/v1/titles/drm/");
        String[] ids = at < 0 ? new String[0] : url.substring(at + "rest/v1/titles/drm/".length()).split("/");
        if (ids.length != 2) throw error(400, 400, "bad DRM URL", null);
        Loan loan = activeLoan(ids[0]);
        if (loan == null) throw error(404, 330, "loan ended", "Die Ausleihe dieses Titels ist beendet.");
        for (JsonElement e : title(loan.did).getAsJsonArray("formats")) {
            JsonArray parts = e.getAsJsonObject().getAsJsonArray("parts");
            int no = Integer.parseInt(ids[1]);
            if (no < 1 || no > parts.size() || !parts.get(no - 1).getAsJsonObject().has("dash")) continue;
            JsonObject part = parts.get(no - 1).getAsJsonObject();
            Map<String, Object> drm = new LinkedHashMap<>();
            drm.put("assetId", loan.did + "-" + no);
            // the DRMtoday environment: this server, which holds no licence and answers its paths with 404
            drm.put("drmTodayBaseUrl", c.baseUrl);
            drm.put("variantId", "");
            drm.put("authenticationToken", sha1(loan.lendingId + ":" + no));
            Map<String, Object> custom = new LinkedHashMap<>();
            custom.put("userId", loan.userKey);
            custom.put("sessionId", loan.lendingId);
            custom.put("merchant", "replacement-backend");
            drm.put("customData", custom);
            drm.put("manfifests", Collections.singletonMap("dash", c.baseUrl + "files/" + str(part, "dash")));
            return Collections.singletonMap("drm", drm);
        }
        throw error(404, 331, "no streamed part " + ids[1], null);
    }

    // ---- wish list (book lists) --------------------------------------------------------------

    private BookList mainList(String userKey, boolean create) {
        List<BookList> lists = bookLists.computeIfAbsent(userKey, k -> new ArrayList<>());
        for (BookList l : lists) if ("main-list".equals(l.type)) return l;
        if (!create) return null;
        BookList main = new BookList("B" + (++counter), "main-list", "Merkzettel", 0, new Date(now()));
        lists.add(main);
        return main;
    }

    private BookList list(Call c) throws ApiError {
        for (BookList l : bookLists.getOrDefault(c.session.userKey(), Collections.emptyList())) {
            if (l.bid.equals(c.path.get("bid"))) return l;
        }
        throw error(404, 340, "no such list", "Diese Liste gibt es nicht.");
    }

    private Object header(String userKey, BookList l) {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("bid", l.bid);
        h.put("type", l.type);
        h.put("title", l.title);
        h.put("pos", l.pos);
        h.put("count", l.dids.size());
        h.put("limit", intOf(library(str(user(userKey), "cid")), "wishlistLimit", 50));
        h.put("createdAt", l.createdAt);
        h.put("modifiedAt", l.modifiedAt);
        h.put("public", false);
        h.put("modifier", userKey);
        return h;
    }

    synchronized Object createBookList(Call c) throws ApiError {
        String userKey = c.session.userKey();
        if ("main-list".equals(c.bodyParam("type"))) {
            if (mainList(userKey, false) != null) throw error(400, 341, "main list exists", null);
            return header(userKey, mainList(userKey, true));
        }
        BookList l = new BookList("B" + (++counter), "user-list", c.bodyParam("title") != null ? c.bodyParam("title") : "Liste",
                intOf(c.body, "pos", 0), new Date(now()));
        bookLists.computeIfAbsent(userKey, k -> new ArrayList<>()).add(l);
        return header(userKey, l);
    }

    synchronized Object bookLists(Call c) {
        String userKey = c.session.userKey();
        List<Object> lists = new ArrayList<>();
        for (BookList l : bookLists.getOrDefault(userKey, Collections.emptyList())) {
            if (c.queryParam("s") == null || l.title.toLowerCase(Locale.ROOT).contains(c.queryParam("s").toLowerCase(Locale.ROOT))) {
                lists.add(header(userKey, l));
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("count", lists.size());
        r.put("limit", 10);
        r.put("lists", lists);
        return r;
    }

    synchronized Object addBookListEntry(Call c) throws ApiError {
        BookList l = list(c);
        String did = str(title(c.bodyParam("did")), "documentId");
        if (l.dids.contains(did)) throw error(400, 342, "already on the list", "Dieser Titel steht bereits auf Ihrem Merkzettel.");
        int limit = intOf(library(str(c.session.user, "cid")), "wishlistLimit", 50);
        if (l.dids.size() >= limit) {
            throw error(400, 343, "list full", "Ihr Merkzettel fasst höchstens " + limit + " Titel.");
        }
        l.dids.add(Math.max(0, Math.min(intOf(c.body, "pos", 0), l.dids.size())), did);
        l.modifiedAt = new Date(now());
        return null;
    }

    synchronized Object moveBookListEntry(Call c) throws ApiError {
        BookList l = list(c);
        String did = c.path.get("did");
        if (!l.dids.remove(did)) throw error(404, 344, "not on the list", "Dieser Titel steht nicht auf Ihrem Merkzettel.");
        l.dids.add(Math.max(0, Math.min(intOf(c.body, "pos", 0), l.dids.size())), did);
        l.modifiedAt = new Date(now());
        return null;
    }

    synchronized Object deleteBookListEntries(Call c) throws ApiError {
        BookList l = list(c);
        String ids = c.path.containsKey("dids") ? c.path.get("dids") : c.path.get("did");
        for (String did : ids.split(",")) {
            if (!did.trim().isEmpty() && !l.dids.remove(did.trim())) {
                throw error(404, 344, "not on the list: " + did, "Dieser Titel steht nicht auf Ihrem Merkzettel.");
            }
        }
        l.modifiedAt = new Date(now());
        return null;
    }

    // ---- statistics --------------------------------------------------------------------------

    synchronized Object statistics(Call c) {
        String userKey = c.session.userKey();
        JsonObject lib = library(str(c.session.user, "cid"));
        int lent = 0;
        for (Loan l : activeLoans()) if (l.userKey.equals(userKey)) lent++;
        int reserved = 0;
        for (Reservation r : reservations) if (r.userKey.equals(userKey)) reserved++;
        BookList main = mainList(userKey, false);
        List<Object> sections = new ArrayList<>();
        sections.add(statistic("LENDS", "Ausgeliehen", lent, intOf(lib, "lendLimit", 5), "Titel ausgeliehen"));
        sections.add(statistic("RESERVATIONS", "Vorgemerkt", reserved, intOf(lib, "reserveLimit", 3), "Titel vorgemerkt"));
        sections.add(statistic("BOOKLIST", "Merkzettel", main == null ? 0 : main.dids.size(),
                intOf(lib, "wishlistLimit", 50), "Titel auf dem Merkzettel"));
        return Collections.singletonMap("statistics", Collections.singletonMap("sections", sections));
    }

    private static Object statistic(String id, String title, int count, int limit, String predicate) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", id);
        s.put("title", title);
        s.put("count", count);
        s.put("limit", limit);
        s.put("summary", count + " / " + limit);
        s.put("predicate", predicate);
        s.put("percentageText", (limit == 0 ? 0 : count * 100 / limit) + " %");
        return s;
    }

    // ---- helpers -----------------------------------------------------------------------------

    JsonObject library(String cid) {
        for (JsonElement e : data.getAsJsonArray("libraries")) {
            JsonObject lib = e.getAsJsonObject();
            if (str(lib, "cid").equals(cid) || str(lib, "lid").equals(cid)) return lib;
        }
        throw new IllegalArgumentException("no library " + cid);
    }

    private JsonObject user(String userKey) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (key(e.getAsJsonObject()).equals(userKey)) return e.getAsJsonObject();
        }
        throw new IllegalArgumentException("no user " + userKey);
    }

    static String key(JsonObject user) {
        return str(user, "cid") + "/" + str(user, "userId");
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static int intOf(JsonObject o, String name, int def) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    private static boolean contains(JsonArray array, String value) {
        if (array == null) return false;
        for (JsonElement e : array) if (e.getAsString().equals(value)) return true;
        return false;
    }

    private static Date date(String text) throws ApiError {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(text);
        } catch (ParseException e) {
            throw error(400, 400, "bad date " + text, null);
        }
    }

    private static String sha1(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static ApiError error(int status, int code, String message, String displayable) {
        return new ApiError(status, code, message, displayable);
    }
}
