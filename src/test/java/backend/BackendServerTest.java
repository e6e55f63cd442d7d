package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The backend replacement on its own, over HTTP: tokens, the terms gate, lending and its limits,
 * search, the wish list.
 */
public class BackendServerTest {

    private static final String BASE = "http://127.0.0.1:8091/rest/v1/";
    private static BackendServer server;

    @BeforeClass
    public static void start() {
        server = BackendServer.start(8091);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static final class Answer {
        final int status;
        final JsonObject json;
        final String text;

        Answer(int status, String text) {
            this.status = status;
            this.text = text;
            this.json = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : null;
        }

        int errorCode() {
            return json.get("errorCode").getAsInt();
        }
    }

    static Answer call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Answer(status, text);
    }

    static String clientToken() throws IOException {
        return call("POST", "client/login", null,
                "{\"clientId\":\"library-app-android\",\"clientPass\":\"android-client\"}").json.get("accessToken").getAsString();
    }

    static JsonObject login(String cid, String user, String pass) throws IOException {
        return call("POST", "user/login", clientToken(),
                "{\"cid\":\"" + cid + "\",\"userId\":\"" + user + "\",\"userPass\":\"" + pass + "\"}").json;
    }

    @Test
    public void tokensExpireAndRefreshTokensAreSingleUse() throws IOException {
        assertEquals(151, call("POST", "client/login", null, "{\"clientId\":\"library-app-android\",\"clientPass\":\"x\"}").errorCode());
        String client = clientToken();
        assertEquals(200, call("GET", "api/libs?lang=de", client, null).status);
        assertEquals(101, call("GET", "api/libs?lang=de", "no-such-token", null).errorCode());
        assertEquals(321, call("GET", "user/mail", client, null).errorCode());

        JsonObject user = login("suedland", "2001", "passwort");
        server.backend().advanceClock(3601_000L);
        try {
            assertEquals(102, call("GET", "user/mail", user.get("accessToken").getAsString(), null).errorCode());
            String refresh = "{\"refreshToken\":\"" + user.get("refreshToken").getAsString() + "\"}";
            Answer renewed = call("PUT", "user/login", clientToken(), refresh);
            assertEquals(200, call("GET", "user/mail", renewed.json.get("accessToken").getAsString(), null).status);
            assertEquals(320, call("PUT", "user/login", clientToken(), refresh).errorCode());
        } finally {
            server.backend().advanceClock(-3601_000L);
        }
        assertEquals(401, call("POST", "user/login", clientToken(),
                "{\"cid\":\"suedland\",\"userId\":\"2001\",\"userPass\":\"wrong\"}").status);
    }

    @Test
    public void userCallsWaitForTheCurrentTerms() throws IOException {
        String token = login("nordhafen", "1002", "geheim2").get("accessToken").getAsString();
        Answer held = call("GET", "account/statistics", token, null);
        assertEquals(700, held.errorCode());
        assertFalse(held.json.get("displayableMessage").getAsString().isEmpty());
        assertEquals(703, call("POST", "user/acceptConditions", token, "{\"tv\":\"2\"}").errorCode());
        assertEquals(200, call("POST", "user/acceptConditions", token, "{\"tv\":\"3\"}").status);
        assertEquals(200, call("GET", "account/statistics", token, null).status);
    }

    @Test
    public void returnedUnitGoesToTheWaitingReservation() throws IOException {
        String anna = login("nordhafen", "1001", "geheim1").get("accessToken").getAsString();
        String clara = login("suedland", "2001", "passwort").get("accessToken").getAsString();
        // D1003 has one unit
        assertEquals(302, call("PUT", "titles/lend", anna, "{\"did\":\"D1003\",\"p\":30,\"u\":\"DAYS\"}").errorCode());
        assertEquals(200, call("PUT", "titles/lend", anna, "{\"did\":\"D1003\",\"p\":7,\"u\":\"DAYS\"}").status);
        assertEquals(300, call("PUT", "titles/lend", clara, "{\"did\":\"D1003\"}").errorCode());
        assertEquals(322, call("POST", "titles/reserve", clara, "{\"did\":\"D1003\",\"notificationEmail\":\"nomail\"}").errorCode());
        assertEquals(200, call("POST", "titles/reserve", clara, "{\"did\":\"D1003\",\"automaticLending\":true}").status);

        String lendingId = lent(anna, "D1003");
        assertEquals(200, call("PUT", "titles/returnlending", anna, "{\"lendingId\":\"" + lendingId + "\"}").status);
        assertFalse(lent(clara, "D1003").isEmpty());
        assertEquals(330, call("PUT", "titles/returnlending", anna, "{\"lendingId\":\"" + lendingId + "\"}").errorCode());
        call("PUT", "titles/returnlending", clara, "{\"lendingId\":\"" + lent(clara, "D1003") + "\"}");
    }

    private static String lent(String token, String did) throws IOException {
        JsonArray results = call("POST", "search/query", token, "{\"topic\":\"a\",\"dids\":[\"" + did + "\"]}")
                .json.getAsJsonArray("results");
        return results.size() == 0 ? "" : results.get(0).getAsJsonObject().getAsJsonObject("status").get("lendingId").getAsString();
    }

    @Test
    public void searchFiltersSortsAndPages() throws IOException {
        String client = clientToken();
        JsonObject all = call("POST", "search/query", client,
                "{\"cid\":\"nordhafen\",\"sort\":\"title\",\"fac\":true,\"size\":3}").json;
        assertEquals(3, all.get("count").getAsInt());
        assertTrue(all.get("total").getAsInt() > 3);
        assertEquals("City Weekly", all.getAsJsonArray("results").get(0).getAsJsonObject().get("title").getAsString());
        JsonObject audio = call("POST", "search/query", client,
                "{\"cid\":\"nordhafen\",\"filter\":[{\"srcField\":\"media\",\"srcValue\":[\"audio\"]}]}").json;
        for (int i = 0; i < audio.getAsJsonArray("results").size(); i++) {
            assertEquals("audio", audio.getAsJsonArray("results").get(i).getAsJsonObject()
                    .getAsJsonObject("type").get("iconId").getAsString());
        }
        assertEquals(0, call("POST", "search/query", client, "{\"cid\":\"nordhafen\",\"query\":\"river\"}").json.get("total").getAsInt());
    }

    @Test
    public void wishListKeepsItsOrder() throws IOException {
        String token = login("fluss", "3001", "fluss").get("accessToken").getAsString();
        String bid = call("POST", "booklist", token, "{\"type\":\"main-list\",\"pos\":0}").json.get("bid").getAsString();
        call("PUT", "booklist/" + bid + "/item", token, "{\"did\":\"D1002\",\"pos\":0}");
        call("PUT", "booklist/" + bid + "/item", token, "{\"did\":\"D1004\",\"pos\":0}");
        call("PUT", "booklist/" + bid + "/item", token, "{\"did\":\"D1009\",\"pos\":0}");
        call("PUT", "booklist/" + bid + "/D1002", token, "{\"pos\":0}");
        assertEquals(342, call("PUT", "booklist/" + bid + "/item", token, "{\"did\":\"D1004\"}").errorCode());
        // the JDK server takes the brackets only percent-encoded
        call("DELETE", "booklist/" + bid + "/%5BD1009%5D", token, null);
        JsonArray list = call("POST", "search/query", token, "{\"topic\":\"m\"}").json.getAsJsonArray("results");
        assertEquals(2, list.size());
        assertEquals("D1002", list.get(0).getAsJsonObject().get("documentId").getAsString());
        assertEquals("D1004", list.get(1).getAsJsonObject().get("documentId").getAsString());
    }
}
