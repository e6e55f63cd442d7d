/*
 * Keeps a process-wide cached list of Credentials parsed from the XML activation record that the
 * native SDK returns. loadActivations fills that cache on first use or when told to refresh, and
 * refreshActivations and eraseActivations both force the reload. ActivationParser reads the
 * activationInfo root with a pull parser, turning each credentials child into a Credentials and
 * skipping every other element. The default activated user's record is stored and read separately
 * through ReaderSettings, not through this cache.
 */
package de.lorbevex.ekz.onleihe.reader.activation;

import android.util.Log;
import android.util.Xml;

import de.lorbevex.ekz.onleihe.reader.ReaderSettings;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Activations {

    /**
     * Shared cache of parsed Credentials; it stays null until a fetch and parse succeed, or after
     * a refresh whose fetch or parse fails.
     */
    private static List activations;

    public static List refreshActivations() {
        return loadActivations(true);
    }

    /**
     * Returns the cached list unless pRefresh is true, in which case the cache is cleared first so
     * the record is fetched and parsed again.
     */
    public static List loadActivations(boolean pRefresh) {

        if (pRefresh) activations = null;

        if(activations != null) return activations;

        RMSDKWrapperCallbackParam param = new RMSDKWrapperCallbackParam();

        // The native call writes the record text into param and reports success through its return
        // code; on any other code the cache stays as it was, which is null after a refresh.
        if (RMSDK_API.activations_getComputerActivationRecord(param) == Types.RET_CODE.SUCCESS.getNumVal()) {
            String activationRecord = param.getStringVal();

            try {
                activations = new ActivationParser().parse(activationRecord);
            } catch (Exception e) {
                Log.e("de.lorbevex.ekz.onleihe", "Exception in getComputerActivationRecords(): " + e.toString());
            }
        }

        return activations;
    }

    public static void saveActivationRecord(String pAsctivationRecord) {
        ReaderSettings.getInstance().setDefaultActivatedUser(pAsctivationRecord);
    }

    public static void eraseActivations() {
        // The native return code is mapped to RET_CODE by ordinal; the stored default user is
        // cleared only when erasing succeeded.
        if (Types.RET_CODE.values()[RMSDK_API.activations_eraseComputerActivations()] == Types.RET_CODE.SUCCESS)
            ReaderSettings.getInstance().setDefaultActivatedUser(null);

        // Reloads even when erasing failed, so the cache matches whatever the SDK now holds.
        loadActivations(true);
    }

    public static String getActivationRecord() {
        return ReaderSettings.getInstance().getDefaultActivatedUser();
    }

    /**
     * One parsed credentials entry; method is the username element's method attribute and
     * persistent comes straight from the constructor.
     */
    public static class Credentials {
        String user;
        String userName;
        String method;
        boolean persistent;

        public String getUser() {
            return user;
        }

        public String getUserName() {
            return userName;
        }

        public Credentials(String user, String username, String method, boolean persistent) {
            this.user = user;
            this.userName = username;
            this.method = method;
            this.persistent = persistent;
        }
    }

    static class ActivationParser {

        private final String namespace = "http://ns.adobe.com/adept";

        ActivationParser() {
        }

        public List parse(String pActivationRecord) throws XmlPullParserException, IOException {
            InputStream in = new ByteArrayInputStream(pActivationRecord.getBytes(Charset.forName("UTF-8")));
            return parseStream(in);
        }

        /**
         * Namespace processing is turned on because parseCredentials and the helpers below require
         * their elements in a specific namespace; the stream is closed in every case, including
         * parse errors.
         */
        public List parseStream(InputStream pIstream) throws XmlPullParserException, IOException {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(pIstream, null);
                // Moves to the root start tag, which parseActivationInfo requires to be
                // activationInfo.
                parser.nextTag();
                return parseActivationInfo(parser);
            } finally {
                pIstream.close();
            }
        }

        public List parseActivationInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
            List result = new ArrayList();

            // The root name is checked in any namespace, while each credentials child must be in
            // the adept namespace or require throws.
            parser.require(XmlPullParser.START_TAG, null, "activationInfo");
            // Loops over direct children until the root's end tag; text and other non-start events
            // are passed over.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("credentials")) {
                    result.add(parseCredentials(parser));
                } else {
                    skipElement(parser);
                }
            }
            return result;
        }

        public Credentials parseCredentials(XmlPullParser parser) throws XmlPullParserException, IOException {

            parser.require(XmlPullParser.START_TAG, namespace, "credentials");
            String user = null;
            String username = null;
            String method = null;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("user")) {
                    user = parseUser(parser);
                } else if (name.equals("username")) {
                    // Order matters: parseUserNameMethod reads the attribute without moving the
                    // parser, and parseUserName then consumes the element's text and end tag, so
                    // swapping them would lose the attribute.
                    method = parseUserNameMethod(parser);
                    username = parseUserName(parser);
                } else {
                    skipElement(parser);
                }
            }
            // Missing user or username children leave those fields null; persistent is always
            // false here.
            return new Credentials(user, username, method, false);
        }


        private String parseUser(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "user");
            String user = readText(parser);
            parser.require(XmlPullParser.END_TAG, namespace, "user");
            return user;
        }

        private String parseUserName(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "username");
            String username = readText(parser);
            parser.require(XmlPullParser.END_TAG, namespace, "username");
            return username;
        }

        private String parseUserNameMethod(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "username");
            return getAttribute(parser, "method");
        }

        /**
         * Returns an empty string, not null, when the attribute is absent.
         */
        private String getAttribute(XmlPullParser parser, String pAttribute) throws IOException, XmlPullParserException {
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String attrName = parser.getAttributeName(i);
                if (pAttribute.equals(attrName)) return parser.getAttributeValue(i);
            }

            return "";
        }

        /**
         * Leaves the parser on the end tag; for an empty element such as <user/> next() already
         * lands on END_TAG, so the result stays "" and the caller's require still passes.
         */
        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        /**
         * Skips the whole current element by counting nesting; for <a><b/></a> depth goes 1, 2, 1,
         * 0 and stops on </a>.
         */
        private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }
}
