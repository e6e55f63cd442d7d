/*
 * Describes an analytics event as an EventType plus a map of named string parameters. EventType
 * holds either a screen path prefix or an action category and name, and derives the screen path or
 * the event label from the parameter map; the nested label enums supply lowercase text values
 * through toString.
 */
package de.lorbevex.ekz.onleihe.util.prefs;

import java.util.Collections;
import java.util.Map;

public class TrackingEvent {

    /**
     * toString returns the lowercase label, so String.valueOf(LENT) gives "lent", not "LENT".
     */
    public enum MyMediaCategory {

        WISHLIST("wishlist"),
        RESERVED("reserved"),
        LENT("lent"),
        DEVICE("device");

        private String label;

        MyMediaCategory(String label) {

            this.label = label;
        }

        @Override
        public String toString() {

            return label;
        }
    }

    /**
     * Same label pattern: toString of PRIVACY gives "privacy".
     */
    public enum InfoPage {

        IMPRINT("imprint"),
        PRIVACY("privacy"),
        TERMS("terms"),
        NOTIFICATIONS("notifications");

        private String label;

        InfoPage(String label) {

            this.label = label;
        }

        @Override
        public String toString() {

            return label;
        }
    }

    /**
     * toString of OVERVIEW gives "overview".
     */
    public enum StatisticsView {

        OVERVIEW("overview"),
        STATISTICS("statistics");

        private String label;

        StatisticsView(String label) {

            this.label = label;
        }

        @Override
        public String toString() {

            return label;
        }
    }

    /**
     * Labels may contain a hyphen: LAST_RETURNED prints as "last-returned".
     */
    public enum ResultsSort {

        RESULTS("results"),
        NEW("new"),
        TOP("top"),
        LAST_RETURNED("last-returned"),
        UNKNOWN("unknown");

        private String label;

        ResultsSort(String label) {

            this.label = label;
        }

        @Override
        public String toString() {

            return label;
        }
    }

    /**
     * Keys of the parameter map; one event may carry several, and a key absent from the map reads
     * as null.
     */
    public enum EventParameter {

        MY_MEDIA_TYPE,
        INFO_TYPE,
        MY_ACCOUNT_TYPE,
        SEARCH_RESULT_TYPE,
        DOCUMENT_ID,
        SEARCH_QUERY,
        CATEGORY_NAME,
        CATEGORY_VALUE,
        TITLE,
        CUSTOMER_ID,
        LIBRARY_ID,
        TOTAL_PLAYMODE,
        SKIPPED
    }

    /**
     * Three groups by constructor: SHOW_ types set only path, the two-argument types set only
     * category and action, and SWITCH_LIBRARY sets none, leaving all three fields null.
     */
    public enum EventType {

        SHOW_MY_MEDIA("MyMedia/"),
        SHOW_INFO("Info/"),
        SHOW_BROWSE("Browse"),
        SHOW_BROWSE_CATEGORY("Browse/"),
        SHOW_SEARCH("Search"),
        SHOW_RESULTS("Results"),
        SHOW_DETAILS("Details"),
        SHOW_FILTER("Filter"),
        SHOW_LOGIN("Login"),
        SHOW_LIBRARIES("Libraries"),
        SHOW_DEVICE_ACTIVATION("Activation"),
        SHOW_MY_ACCOUNT("MyAccount/"),
        SHOW_CHANGE_RESERVATION_MAIL("Reservation-Mail"),
        SHOW_ADOBE_READER("Reader"),
        SHOW_TEA_READER("TEA-Reader"),

        SELECT_SEARCH_SUGGESTION("search", "suggestion"),
        SELECT_DETAIL_INFO_ITEM("search", "detail-info"),
        START_BROWSE_SEARCH("search", "browse"),
        DOCUMENT_ACTION_READ("document-action", "read-internal"),
        DOCUMENT_ACTION_DOWNLOAD_EBOOK("document-action", "download-ebook"),
        DOCUMENT_ACTION_DOWNLOAD_EAUDIO("document-action", "download-eaudio"),
        DOCUMENT_ACTION_LEND("document-action", "lend"),
        DOCUMENT_ACTION_OPEN_EXTERNAL("document-action", "read-external"),
        DOCUMENT_ACTION_RESERVE("document-action", "reserve"),
        DOCUMENT_ACTION_EDIT_RESERVATION("document-action", "edit-reservation"),
        DOCUMENT_ACTION_WISHLIST_ADD("document-action", "wishlist-add"),
        DOCUMENT_ACTION_RETURN("document-action", "return"),
        DOCUMENT_ACTION_DELETE("document-action", "delete"),
        DOCUMENT_ACTION_WISHLIST_REMOVE("document-action", "wishlist-remove"),
        DOCUMENT_ACTION_AUDIO_STREAMING("document-action", "audioStreaming"),
        DOCUMENT_ACTION_AUDIO_OFFLINE("document-action", "audioOffline"),
        DOCUMENT_ACTION_START_ELEARNING("document-action", "eLearning"),
        ONBOARDING_SKIPPED("onboarding", "skipped"),
        AUDIO_PLAYMODE_SWITCHED("audioplayer", "totalplaymode"),
        LIBRARY_SELECT("library", "select"),

        SWITCH_LIBRARY;

        /**
         * Only the fields the chosen constructor sets are non-null, so getCategory and getAction
         * return null for screen types.
         */
        private String path;
        private String category;
        private String action;

        /**
         * Used by SWITCH_LIBRARY alone.
         */
        EventType() {

        }

        EventType(String path) {

            this.path = path;
        }

        EventType(String category, String action) {

            this.category = category;
            this.action = action;
        }

        /**
         * Appends one parameter to the path for the four types whose path ends in a slash; all
         * others return the path unchanged. Example: SHOW_MY_MEDIA with MY_MEDIA_TYPE "lent" gives
         * "MyMedia/lent", while SHOW_SEARCH gives "Search". A missing parameter is appended as the
         * text "null" by string concatenation, and SWITCH_LIBRARY returns null.
         */
        public String buildPath(Map<EventParameter, String> parameters) {

            String p = path;
            switch (this) {
                case SHOW_MY_MEDIA:
                    p += parameters.get(EventParameter.MY_MEDIA_TYPE);
                    break;
                case SHOW_INFO:
                    p += parameters.get(EventParameter.INFO_TYPE);
                    break;
                case SHOW_BROWSE_CATEGORY:
                    p += parameters.get(EventParameter.CATEGORY_NAME);
                    break;
                case SHOW_MY_ACCOUNT:
                    p += parameters.get(EventParameter.MY_ACCOUNT_TYPE);
                    break;
                default:
                    break;
            }
            return p;
        }

        public String getCategory() {

            return category;
        }

        public String getAction() {

            return action;
        }

        /**
         * Picks the one parameter used as the event label: the search query, title, category
         * value, library id, total play mode or document id, depending on type. Types without a
         * case, including every SHOW_ type, ONBOARDING_SKIPPED and
         * DOCUMENT_ACTION_START_ELEARNING, return null. Example: LIBRARY_SELECT with LIBRARY_ID
         * "7" returns "7".
         */
        public String getParameter(Map<EventParameter, String> parameters) {

            String param = null;
            switch (this) {
                case SELECT_SEARCH_SUGGESTION:
                    param = parameters.get(EventParameter.SEARCH_QUERY);
                    break;
                case START_BROWSE_SEARCH:
                    param = parameters.get(EventParameter.TITLE);
                    break;
                case SELECT_DETAIL_INFO_ITEM:
                    param = parameters.get(EventParameter.CATEGORY_VALUE);
                    break;
                case LIBRARY_SELECT:
                    param = parameters.get(EventParameter.LIBRARY_ID);
                    break;
                case DOCUMENT_ACTION_READ:
                case DOCUMENT_ACTION_DOWNLOAD_EBOOK:
                case DOCUMENT_ACTION_DOWNLOAD_EAUDIO:
                case DOCUMENT_ACTION_LEND:
                case DOCUMENT_ACTION_OPEN_EXTERNAL:
                case DOCUMENT_ACTION_RESERVE:
                case DOCUMENT_ACTION_EDIT_RESERVATION:
                case DOCUMENT_ACTION_WISHLIST_ADD:
                case DOCUMENT_ACTION_RETURN:
                case DOCUMENT_ACTION_DELETE:
                case DOCUMENT_ACTION_WISHLIST_REMOVE:
                case DOCUMENT_ACTION_AUDIO_STREAMING:
                case DOCUMENT_ACTION_AUDIO_OFFLINE:
                    param = parameters.get(EventParameter.DOCUMENT_ID);
                    break;
                case AUDIO_PLAYMODE_SWITCHED:
                    param = parameters.get(EventParameter.TOTAL_PLAYMODE);
                    break;
            }
            return param;
        }
    }

    private final EventType type;
    /**
     * Stored as given with no copy, so later changes to a caller's map show through getParameters.
     */
    private final Map<EventParameter, String> parameters;

    public TrackingEvent(EventType action) {

        // Empty immutable map, so every parameter lookup on this event returns null.
        this(action, Collections.emptyMap());
    }

    public TrackingEvent(EventType action, EventParameter key, String value) {

        // Immutable one-entry map holding the single key and value.
        this(action, Collections.singletonMap(key, value));
    }

    public TrackingEvent(EventType action, Map<EventParameter, String> parameters) {

        this.type = action;
        this.parameters = parameters;
    }

    public EventType getType() {

        return type;
    }

    /**
     * Returns the stored map itself; for the first two constructors it is immutable, so callers
     * cannot add to it.
     */
    public Map<EventParameter, String> getParameters() {

        return parameters;
    }

}
