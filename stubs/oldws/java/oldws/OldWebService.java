/*
 * Replacement of the web service of the older app version (the screens under gui/, services/WSClientAsyncTask
 * and services/AudioService), which cannot be had: REST with XML, HTTP Basic client credentials, Accept-Language,
 * libraries, login, categories, title lists (new, best, last returned, search, by category; paged and filtered by
 * media type and availability), title details, lending and reservation, the ACSM and audio files of a loan, and
 * the load balancer that answers "redirect=<host>". Its data (libraries, patrons, categories, titles) is read from
 * stubs/oldws/data.xml; loans and reservations live in memory. Listens on 127.0.0.1 only.
 *
 * Start (after mvn compile): java -cp target/classes oldws.OldWebService [port, default 8090] [data file, default stubs/oldws/data.xml]
 */
package oldws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

public class OldWebService {

    public static final int DEFAULT_PORT = 8090;
    private static final String NS = "http://docs.divibib.com/ws/in/2013/03/onleihe";
    private static final long DAY = 24L * 3600 * 1000;

    static final class Library {
        String id, name, logoUrl, buttonBackground, buttonText, headerBackground, loginBackground, loginText, linkText;
        int maxLendings, maxReservations, lendingDays;
        List<String> mediaTypes = new ArrayList<>();
        Map<String, Patron> patrons = new LinkedHashMap<>();
        List<Category> categories = new ArrayList<>();
        Map<String, Title> titles = new LinkedHashMap<>();
    }

    static final class Patron {
        String name, password, email;
        List<Loan> loans = new ArrayList<>();
    }

    static final class Category {
        String id, name, nameEn;
        Category parent;
        List<Category> children = new ArrayList<>();
    }

    static final class Title {
        String id, categoryId, mediaType, maintitle, subtitle, publisher, language, lendingPeriodDays, length;
        Date added, lastReturned, publicationDate;
        int licenses, lendCount;
        List<String> authors = new ArrayList<>();
        Map<String, String> texts = new LinkedHashMap<>();
        List<int[]> parts = new ArrayList<>(); // {partNumber, seconds}
        List<Reservation> reservations = new ArrayList<>();
        boolean sample;
    }

    static final class Loan {
        Title title;
        Date end;
        String loanId;
    }

    static final class Reservation {
        Patron patron;
        Date date;
        String email;
    }

    private final HttpServer server;
    private final Map<String, Library> libraries = new LinkedHashMap<>();
    private final Map<String, Patron> sessions = new HashMap<>();
    private final Map<String, Library> sessionLibraries = new HashMap<>();
    private final Map<String, Loan> loans = new HashMap<>();
    private final List<String> streamHosts = new ArrayList<>();
    private final AtomicInteger nextStreamHost = new AtomicInteger();
    private String clientUser, clientPassword;
    private final String base;

    private OldWebService(int port, File data) throws Exception {
        load(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public static OldWebService start(int port) {
        return start(port, defaultData());
    }

    public static OldWebService start(int port, File data) {
        try {
            return new OldWebService(port, data);
        } catch (Exception e) {
            throw new IllegalStateException("old web service did not start: " + e, e);
        }
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = args.length > 1 ? new File(args[1]) : defaultData();
        OldWebService ws = start(port, data);
        System.out.println("old web service on http://127.0.0.1:" + ws.port() + "/ws (data " + data + ")");
    }

    /** The data file beside the server, relative to the project directory (where the README commands run). */
    private static File defaultData() {
        return new File("stubs/oldws/data.xml");
    }

    // ------------------------------------------------------------------ data

    private static Date date(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad date " + s);
        }
    }

    private static String text(Element e, String tag) {
        NodeList nl = e.getElementsByTagName(tag);
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
    }

    private static List<Element> children(Element e, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private void load(File data) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
        Element root = doc.getDocumentElement();
        Element client = children(root, "client").get(0);
        clientUser = client.getAttribute("user");
        clientPassword = client.getAttribute("password");
        for (Element h : children(root, "streamHost")) {
            streamHosts.add(h.getTextContent().trim());
        }
        for (Element le : children(root, "library")) {
            Library l = new Library();
            l.id = le.getAttribute("id");
            l.name = le.getAttribute("name");
            l.logoUrl = le.getAttribute("logoUrl");
            l.buttonBackground = le.getAttribute("buttonBackground");
            l.buttonText = le.getAttribute("buttonText");
            l.headerBackground = le.getAttribute("headerBackground");
            l.loginBackground = le.getAttribute("loginBackground");
            l.loginText = le.getAttribute("loginText");
            l.linkText = le.getAttribute("linkText");
            l.maxLendings = Integer.parseInt(le.getAttribute("maxLendings"));
            l.maxReservations = Integer.parseInt(le.getAttribute("maxReservations"));
            l.lendingDays = Integer.parseInt(le.getAttribute("lendingDays"));
            for (Element m : children(le, "mediaType")) {
                l.mediaTypes.add(m.getAttribute("typeId"));
            }
            for (Element p : children(le, "patron")) {
                Patron patron = new Patron();
                patron.name = p.getAttribute("name");
                patron.password = p.getAttribute("password");
                patron.email = p.getAttribute("email");
                l.patrons.put(patron.name, patron);
            }
            for (Element c : children(le, "category")) {
                l.categories.add(category(c, null));
            }
            for (Element t : children(le, "title")) {
                Title title = new Title();
                title.id = t.getAttribute("id");
                title.categoryId = t.getAttribute("category");
                title.mediaType = t.getAttribute("mediaType");
                title.licenses = Integer.parseInt(t.getAttribute("licenses"));
                title.lendCount = Integer.parseInt(t.getAttribute("lendCount"));
                title.added = date(t.getAttribute("added"));
                title.lastReturned = date(t.getAttribute("lastReturned"));
                title.publicationDate = date(t.getAttribute("published"));
                title.publisher = t.getAttribute("publisher");
                title.language = t.getAttribute("language");
                title.length = t.getAttribute("length");
                title.sample = "true".equals(t.getAttribute("sample"));
                title.lendingPeriodDays = t.hasAttribute("lendingDays") ? t.getAttribute("lendingDays") : String.valueOf(l.lendingDays);
                title.maintitle = text(t, "maintitle");
                title.subtitle = text(t, "subtitle");
                for (Element a : children(t, "author")) {
                    title.authors.add(a.getTextContent().trim());
                }
                for (Element x : children(t, "text")) {
                    title.texts.put(x.getAttribute("typeId"), x.getTextContent().trim());
                }
                for (Element p : children(t, "part")) {
                    title.parts.add(new int[]{Integer.parseInt(p.getAttribute("number")), Integer.parseInt(p.getAttribute("seconds"))});
                }
                l.titles.put(title.id, title);
            }
            libraries.put(l.id, l);
        }
    }

    private Category category(Element e, Category parent) {
        Category c = new Category();
        c.id = e.getAttribute("id");
        c.name = e.getAttribute("name");
        c.nameEn = e.hasAttribute("name_en") ? e.getAttribute("name_en") : c.name;
        c.parent = parent;
        for (Element child : children(e, "category")) {
            c.children.add(category(child, c));
        }
        return c;
    }

    // ------------------------------------------------------------------ rules

    /** Loans past their end are returned: the license is free again and the title counts as returned now. */
    private synchronized void expireLoans() {
        Date now = new Date();
        for (Library l : libraries.values()) {
            for (Patron p : l.patrons.values()) {
                p.loans.removeIf(loan -> {
                    if (loan.end.before(now)) {
                        loan.title.lastReturned = now;
                        loans.remove(loan.loanId);
                        return true;
                    }
                    return false;
                });
            }
        }
    }

    private int lentCount(Library l, Title t) {
        int n = 0;
        for (Patron p : l.patrons.values()) {
            for (Loan loan : p.loans) {
                if (loan.title == t) {
                    n++;
                }
            }
        }
        return n;
    }

    private int freeLicenses(Library l, Title t) {
        return Math.max(0, t.licenses - lentCount(l, t));
    }

    /** Earliest date a license comes back: the nearest loan end, or today when one is free. */
    private Date availableFrom(Library l, Title t) {
        if (freeLicenses(l, t) > 0) {
            return new Date();
        }
        Date first = null;
        for (Patron p : l.patrons.values()) {
            for (Loan loan : p.loans) {
                if (loan.title == t && (first == null || loan.end.before(first))) {
                    first = loan.end;
                }
            }
        }
        return first == null ? new Date() : first;
    }

    /** A free license is first offered to the earliest reservation: only that patron may lend it. */
    private boolean mayLend(Library l, Title t, Patron p) {
        int free = freeLicenses(l, t);
        if (free <= 0) {
            return false;
        }
        int ahead = 0;
        for (Reservation r : t.reservations) {
            if (r.patron == p) {
                return ahead < free;
            }
            ahead++;
        }
        return ahead < free;
    }

    private boolean inCategory(Library l, Title t, Category c) {
        for (Category x = find(l.categories, t.categoryId); x != null; x = x.parent) {
            if (x == c) {
                return true;
            }
        }
        return false;
    }

    private static Category find(List<Category> cats, String id) {
        for (Category c : cats) {
            if (c.id.equals(id)) {
                return c;
            }
            Category inner = find(c.children, id);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The media-type and availability filter of a list request; no mediaTypeId parameter means every type. */
    private Predicate<Title> filter(Library l, Map<String, List<String>> q) {
        List<String> types = q.getOrDefault("mediaTypeId", new ArrayList<>());
        boolean onlyAvailable = "true".equals(first(q, "onlyAvailable"));
        return t -> (types.isEmpty() || types.contains(t.mediaType))
                && l.mediaTypes.contains(t.mediaType)
                && (!onlyAvailable || freeLicenses(l, t) > 0);
    }

    // ------------------------------------------------------------------ HTTP

    private static final class HttpError extends Exception {
        final int status;
        final String code;

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            boolean english = lang(ex).startsWith("en");
            if (path.equals("/lb")) {
                // The load balancer names the stream host the client should use next.
                String host = streamHosts.get(Math.floorMod(nextStreamHost.getAndIncrement(), streamHosts.size()));
                send(ex, 200, "text/plain", ("redirect=" + host).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/files/")) {
                files(ex, path.substring("/files/".length()).split("/"));
                return;
            }
            if (!path.startsWith("/ws/")) {
                throw new HttpError(404, "404", "not found");
            }
            if (!authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"oldws\"");
                throw new HttpError(401, "401", english ? "client not authorized" : "Client nicht berechtigt");
            }
            String[] p = path.substring("/ws/".length()).split("/");
            String body = "POST".equals(ex.getRequestMethod()) ? read(ex.getRequestBody()) : null;
            expireLoans();
            String xml;
            synchronized (this) {
                xml = route(p, q, body, english);
            }
            send(ex, 200, "application/xml;charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        } catch (HttpError e) {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><code>" + esc(e.code) + "</code><message>"
                    + esc(e.getMessage()) + "</message></error>";
            send(ex, e.status, "application/xml;charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(clientUser + ":" + clientPassword);
    }

    private static String lang(HttpExchange ex) {
        String l = ex.getRequestHeaders().getFirst("Accept-Language");
        return l == null ? "de" : l.trim().toLowerCase(Locale.ROOT);
    }

    private String route(String[] p, Map<String, List<String>> q, String body, boolean en) throws HttpError {
        if (p.length == 1 && p[0].equals("libraries")) {
            StringBuilder sb = new StringBuilder("<libraries>");
            for (Library l : libraries.values()) {
                sb.append("<library libraryId=\"").append(esc(l.id)).append("\"><name>").append(esc(l.name)).append("</name></library>");
            }
            return xml(sb.append("</libraries>"));
        }
        if (p.length < 2 || !p[0].equals("libraries")) {
            throw new HttpError(404, "404", "not found");
        }
        Library l = libraries.get(p[1]);
        if (l == null) {
            throw new HttpError(404, "10", en ? "unknown library" : "Unbekannte Bücherei");
        }
        if (p.length == 2) {
            return libraryDetails(l);
        }
        switch (p[2]) {
            case "login":
                return login(l, body, en);
            case "categories":
                if (p.length == 4) {
                    return categories(l, p[3], q, en);
                }
                if (p.length == 5 && p[4].equals("titles")) {
                    Category c = find(l.categories, p[3]);
                    if (c == null) {
                        throw new HttpError(404, "11", en ? "unknown category" : "Unbekannte Kategorie");
                    }
                    return titleList(l, q, filter(l, q).and(t -> inCategory(l, t, c)), Comparator.comparing((Title t) -> t.maintitle));
                }
                break;
            case "titles":
                if (p.length == 4) {
                    switch (p[3]) {
                        case "new":
                            return titleList(l, q, filter(l, q), Comparator.comparing((Title t) -> t.added).reversed());
                        case "best":
                            return titleList(l, q, filter(l, q), Comparator.comparingInt((Title t) -> t.lendCount).reversed());
                        case "lastreturned":
                            return titleList(l, q, filter(l, q).and(t -> t.lastReturned != null),
                                    Comparator.comparing((Title t) -> t.lastReturned).reversed());
                        case "search":
                            String term = first(q, "query");
                            if (term == null || term.trim().isEmpty()) {
                                throw new HttpError(400, "12", en ? "search term missing" : "Suchbegriff fehlt");
                            }
                            String needle = term.trim().toLowerCase(Locale.ROOT);
                            return titleList(l, q, filter(l, q).and(t -> matches(t, needle)), Comparator.comparing((Title t) -> t.maintitle));
                        default:
                            return titleDetails(l, title(l, p[3], en));
                    }
                }
                if (p.length == 5 && p[4].equals("lend")) {
                    return lend(l, title(l, p[3], en), body, en);
                }
                if (p.length == 5 && p[4].equals("reserve")) {
                    return reserve(l, title(l, p[3], en), body, en);
                }
                break;
            default:
                break;
        }
        throw new HttpError(404, "404", "not found");
    }

    private static boolean matches(Title t, String needle) {
        String hay = (t.maintitle + " " + (t.subtitle == null ? "" : t.subtitle) + " " + String.join(" ", t.authors)).toLowerCase(Locale.ROOT);
        for (String word : needle.split("\\s+")) {
            if (!hay.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private Title title(Library l, String id, boolean en) throws HttpError {
        Title t = l.titles.get(id);
        if (t == null) {
            throw new HttpError(404, "20", en ? "unknown title" : "Unbekannter Titel");
        }
        return t;
    }

    private String libraryDetails(Library l) {
        StringBuilder sb = new StringBuilder("<library libraryId=\"").append(esc(l.id)).append("\">");
        sb.append("<name>").append(esc(l.name)).append("</name>");
        el(sb, "logoUrl", l.logoUrl.startsWith("/") ? base + l.logoUrl : l.logoUrl);
        el(sb, "buttonBackground", l.buttonBackground);
        el(sb, "buttonText", l.buttonText);
        el(sb, "headerBackground", l.headerBackground);
        el(sb, "loginBackground", l.loginBackground);
        el(sb, "loginText", l.loginText);
        el(sb, "linkText", l.linkText);
        sb.append("<mediaTypes>");
        for (String m : l.mediaTypes) {
            sb.append("<mediaType typeId=\"").append(m).append("\"/>");
        }
        return xml(sb.append("</mediaTypes></library>"));
    }

    private Patron patron(Library l, String handle, boolean en) throws HttpError {
        Patron p = handle == null ? null : sessions.get(handle);
        if (p == null || sessionLibraries.get(handle) != l) {
            throw new HttpError(403, "30", en ? "not logged in" : "Nicht angemeldet");
        }
        return p;
    }

    private String login(Library l, String body, boolean en) throws HttpError {
        String user = field(body, "username");
        String password = field(body, "password");
        Patron p = user == null ? null : l.patrons.get(user);
        if (p == null || !p.password.equals(password)) {
            throw new HttpError(403, "2", en ? "login failed" : "Anmeldung fehlgeschlagen");
        }
        String handle = UUID.randomUUID().toString();
        sessions.put(handle, p);
        sessionLibraries.put(handle, l);
        StringBuilder sb = new StringBuilder("<loginResponse><userHandle>").append(handle).append("</userHandle><reservations>");
        for (Title t : l.titles.values()) {
            for (Reservation r : t.reservations) {
                if (r.patron == p) {
                    sb.append("<reservation titleId=\"").append(esc(t.id)).append("\">");
                    titleHead(sb, t);
                    sb.append("<status>").append(mayLend(l, t, p) ? 999011 : 999010).append("</status>");
                    el(sb, "reservationDate", ymd(r.date));
                    sb.append("</reservation>");
                }
            }
        }
        sb.append("</reservations><lendings>");
        for (Loan loan : p.loans) {
            sb.append("<lending titleId=\"").append(esc(loan.title.id)).append("\">");
            titleHead(sb, loan.title);
            el(sb, "endDate", iso(loan.end));
            downloads(sb, loan);
            sb.append("</lending>");
        }
        return xml(sb.append("</lendings></loginResponse>"));
    }

    private String categories(Library l, String parentId, Map<String, List<String>> q, boolean en) throws HttpError {
        List<Category> cats;
        if ("0".equals(parentId)) {
            cats = l.categories;
        } else {
            Category parent = find(l.categories, parentId);
            if (parent == null) {
                throw new HttpError(404, "11", en ? "unknown category" : "Unbekannte Kategorie");
            }
            cats = parent.children;
        }
        Predicate<Title> f = filter(l, q);
        StringBuilder sb = new StringBuilder("<categories>");
        for (Category c : cats) {
            int count = 0;
            for (Title t : l.titles.values()) {
                if (f.test(t) && inCategory(l, t, c)) {
                    count++;
                }
            }
            sb.append("<category categoryId=\"").append(esc(c.id)).append("\" subcategories=\"").append(!c.children.isEmpty())
                    .append("\" titles=\"").append(count).append("\"><name>").append(esc(en ? c.nameEn : c.name)).append("</name></category>");
        }
        return xml(sb.append("</categories>"));
    }

    private String titleList(Library l, Map<String, List<String>> q, Predicate<Title> f, Comparator<Title> order) {
        List<Title> all = new ArrayList<>();
        for (Title t : l.titles.values()) {
            if (f.test(t)) {
                all.add(t);
            }
        }
        all.sort(order);
        int offset = Math.max(0, parseInt(first(q, "offset"), 0));
        int pageSize = Math.max(1, parseInt(first(q, "pageSize"), 20));
        int end = Math.min(all.size(), offset + pageSize);
        StringBuilder sb = new StringBuilder("<titles total=\"").append(all.size()).append("\" nextOffset=\"")
                .append(end).append("\">");
        for (int i = offset; i < end; i++) {
            Title t = all.get(i);
            sb.append("<title titleId=\"").append(esc(t.id)).append("\">");
            titleHead(sb, t);
            el(sb, "available", String.valueOf(freeLicenses(l, t) > 0));
            sb.append("</title>");
        }
        return xml(sb.append("</titles>"));
    }

    private void titleHead(StringBuilder sb, Title t) {
        el(sb, "coverImageUrl", base + "/files/cover/" + t.id + "/small");
        el(sb, "largeCoverImageUrl", base + "/files/cover/" + t.id + "/large");
        el(sb, "maintitle", t.maintitle);
        if (t.subtitle != null) {
            el(sb, "subtitle", t.subtitle);
        }
        el(sb, "mediaTypeId", t.mediaType);
        sb.append("<participants>");
        for (String a : t.authors) {
            sb.append("<participant participantTypeId=\"100001\"><name>").append(esc(a)).append("</name></participant>");
        }
        sb.append("</participants>");
    }

    private String titleDetails(Library l, Title t) {
        StringBuilder sb = new StringBuilder("<titleDetails titleId=\"").append(esc(t.id)).append("\">");
        titleHead(sb, t);
        if (t.publicationDate != null) {
            el(sb, "publicationDate", ymd(t.publicationDate));
        }
        el(sb, "totalLicenses", String.valueOf(t.licenses));
        el(sb, "availableLicenses", String.valueOf(freeLicenses(l, t)));
        el(sb, "available", String.valueOf(freeLicenses(l, t) > 0));
        el(sb, "availableFrom", ymd(availableFrom(l, t)));
        el(sb, "totalReservations", String.valueOf(t.reservations.size()));
        el(sb, "lendingPeriod", "P" + t.lendingPeriodDays + "D");
        if (t.length != null && !t.length.isEmpty()) {
            el(sb, "length", t.length);
        }
        el(sb, "publisher", t.publisher);
        el(sb, "language", t.language);
        el(sb, "sampleUrl", t.sample ? base + "/files/sample/" + t.id + (t.parts.isEmpty() ? "/sample.pdf" : "/sample.mp3") : "");
        for (Map.Entry<String, String> x : t.texts.entrySet()) {
            sb.append("<additionalText typeId=\"").append(esc(x.getKey())).append("\">").append(esc(x.getValue())).append("</additionalText>");
        }
        return xml(sb.append("</titleDetails>"));
    }

    private void downloads(StringBuilder sb, Loan loan) {
        sb.append("<downloadEntries>");
        if (loan.title.parts.isEmpty()) {
            sb.append("<downloadEntry><partNumber>1</partNumber><name>").append(esc(loan.title.maintitle))
                    .append("</name><url>").append(esc(base + "/files/acsm/" + loan.loanId)).append("</url></downloadEntry>");
        } else {
            for (int[] part : loan.title.parts) {
                sb.append("<downloadEntry><partNumber>").append(part[0]).append("</partNumber><name>")
                        .append(esc(loan.title.maintitle + " - Teil " + part[0])).append("</name><url>")
                        .append(esc(base + "/files/audio/" + loan.loanId + "/" + part[0])).append("</url></downloadEntry>");
            }
        }
        sb.append("</downloadEntries>");
    }

    private String lend(Library l, Title t, String body, boolean en) throws HttpError {
        Patron p = patron(l, field(body, "userHandle"), en);
        for (Loan loan : p.loans) {
            if (loan.title == t) {
                throw new HttpError(409, "23", en ? "title already lent" : "Titel bereits ausgeliehen");
            }
        }
        if (!mayLend(l, t, p)) {
            throw new HttpError(409, "22", en ? "title not available" : "Titel nicht verfügbar");
        }
        if (p.loans.size() >= l.maxLendings) {
            throw new HttpError(409, "36", en ? "too many lendings" : "Zu viele Ausleihen");
        }
        Loan loan = new Loan();
        loan.title = t;
        loan.end = new Date(System.currentTimeMillis() + Integer.parseInt(t.lendingPeriodDays) * DAY);
        loan.loanId = UUID.randomUUID().toString();
        p.loans.add(loan);
        loans.put(loan.loanId, loan);
        t.lendCount++;
        t.reservations.removeIf(r -> r.patron == p);
        StringBuilder sb = new StringBuilder("<lendingResponse titleId=\"").append(esc(t.id)).append("\">");
        el(sb, "endDate", iso(loan.end));
        downloads(sb, loan);
        return xml(sb.append("</lendingResponse>"));
    }

    private String reserve(Library l, Title t, String body, boolean en) throws HttpError {
        Patron p = patron(l, field(body, "userHandle"), en);
        String email = field(body, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new HttpError(400, "mailError", en ? "invalid e-mail address" : "Ungültige E-Mail-Adresse");
        }
        for (Loan loan : p.loans) {
            if (loan.title == t) {
                throw new HttpError(409, "23", en ? "title already lent" : "Titel bereits ausgeliehen");
            }
        }
        int count = 0;
        for (Title x : l.titles.values()) {
            for (Reservation r : x.reservations) {
                if (r.patron == p) {
                    if (x == t) {
                        throw new HttpError(409, "24", en ? "title already reserved" : "Titel bereits vorgemerkt");
                    }
                    count++;
                }
            }
        }
        if (count >= l.maxReservations) {
            throw new HttpError(409, "37", en ? "too many reservations" : "Zu viele Vormerkungen");
        }
        Reservation r = new Reservation();
        r.patron = p;
        r.date = new Date();
        r.email = email;
        t.reservations.add(r);
        return xml(new StringBuilder("<reservationResponse titleId=\"").append(esc(t.id)).append("\"><reservationDate>")
                .append(ymd(r.date)).append("</reservationDate></reservationResponse>"));
    }

    /** Covers, samples, the ACSM of an e-book loan and the parts of an audiobook loan (a live loan only). */
    private void files(HttpExchange ex, String[] p) throws IOException {
        expireLoans();
        synchronized (this) {
            // a library's logo; "<id>_<density>.png" asks for the same logo for a screen density
            String logoId = p.length == 2 ? p[1].replace(".png", "").replaceFirst("_[a-z]+$", "") : null;
            if (p[0].equals("logo") && logoId != null && libraries.containsKey(logoId)) {
                send(ex, 200, "image/png", logo(libraries.get(logoId)));
                return;
            } else if (p[0].equals("cover") && p.length == 3) {
                Title t = anyTitle(p[1]);
                if (t != null) {
                    send(ex, 200, "image/png", cover(t, "large".equals(p[2])));
                    return;
                }
            } else if (p[0].equals("sample") && p.length == 3) {
                Title t = anyTitle(p[1]);
                if (t != null && t.sample) {
                    if (t.parts.isEmpty()) {
                        send(ex, 200, "application/pdf", pdfSample(t));
                    } else {
                        send(ex, 200, "audio/wav", wav(30));
                    }
                    return;
                }
            } else if (p[0].equals("acsm") && p.length == 2) {
                Loan loan = loans.get(p[1]);
                if (loan != null && loan.title.parts.isEmpty()) {
                    // The token holds only a resource id, a title and the loan's end. An Adobe
                    // ACSM fulfilment token also carries an operator URL, a transaction and a
                    // signature, which this stub leaves out.
                    String acsm = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fulfillmentToken xmlns=\"http://ns.adobe.com/adept\">"
                            + "<resourceItemInfo><resource>urn:uuid:" + loan.loanId + "</resource><metadata><dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                            + esc(loan.title.maintitle) + "</dc:title></metadata></resourceItemInfo><expiration>" + iso(loan.end)
                            + "</expiration></fulfillmentToken>\n";
                    send(ex, 200, "application/vnd.adobe.adept+xml", acsm.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (p[0].equals("audio") && p.length == 3) {
                Loan loan = loans.get(p[1]);
                if (loan != null) {
                    for (int[] part : loan.title.parts) {
                        if (String.valueOf(part[0]).equals(p[2])) {
                            send(ex, 200, "audio/wav", wav(part[1]));
                            return;
                        }
                    }
                }
            }
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private Title anyTitle(String id) {
        for (Library l : libraries.values()) {
            if (l.titles.containsKey(id)) {
                return l.titles.get(id);
            }
        }
        return null;
    }

    /** A plain logo in the library's header colour. */
    private static byte[] logo(Library l) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(240, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.decode(l.headerBackground));
        g.fillRect(0, 0, 240, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A plain cover: a colour of its own per title, with a lighter band at the top. */
    private static byte[] cover(Title t, boolean large) throws IOException {
        int w = large ? 300 : 100, h = large ? 450 : 150;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Color c = java.awt.Color.getHSBColor(Math.floorMod(t.id.hashCode(), 360) / 360f, 0.5f, 0.6f);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        g.fillRect(0, 0, w, h / 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Silence as 8 kHz mono 8-bit PCM, as long as the part. */
    private static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + n);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        out.write(1); out.write(0); out.write(1); out.write(0);
        writeInt(out, 8000);
        writeInt(out, 8000);
        out.write(1); out.write(0); out.write(8); out.write(0);
        writeAscii(out, "data");
        writeInt(out, n);
        for (int i = 0; i < n; i++) {
            out.write(128);
        }
        return out.toByteArray();
    }

    /** A one-page PDF with the title and its first text. */
    private static byte[] pdfSample(Title t) {
        String line = (t.maintitle + ": " + t.texts.getOrDefault("360001", "")).replaceAll("[()\\\\]", " ");
        String content = "BT /F1 14 Tf 40 780 Td (" + new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1) + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------ helpers

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff); out.write((v >> 8) & 0xff); out.write((v >> 16) & 0xff); out.write((v >> 24) & 0xff);
    }

    /** The text of the first element of that local name in a request body (prefix ignored). */
    private static String field(String body, String name) {
        if (body == null) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document d = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            NodeList nl = d.getElementsByTagNameNS(NS, name);
            if (nl.getLength() == 0) {
                nl = d.getElementsByTagNameNS("*", name);
            }
            return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String k) {
        List<String> v = q.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    private static String ymd(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    private static String iso(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
    }

    private static void el(StringBuilder sb, String tag, String value) {
        sb.append('<').append(tag).append('>').append(esc(value == null ? "" : value)).append("</").append(tag).append('>');
    }

    private static String xml(StringBuilder sb) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sb;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
