/*
 * Turns TrackingEvents into Google Analytics hits: screen types become screen views, action types
 * become events, and SWITCH_LIBRARY only updates the customer and library ids that later hits
 * carry as custom dimensions 1 and 2. The constructor clears the app-level opt-out, creates a
 * tracker for the given id and seeds both ids from the stored "currentLibrary" object.
 */
package de.lorbevex.ekz.onleihe.util.prefs;

import android.content.Context;

import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventParameter;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventType;

import java.util.Map;

public class GoogleAnalyticsEventHandler implements TrackingListener {

    public static final String TAG = "de.lorbevex.ekz.onleihe.util.e.b";
    private final com.google.android.gms.analytics.Tracker tracker;
    /**
     * Both stay null while no library is stored and no SWITCH_LIBRARY event has arrived; they are
     * attached to every hit as they stand.
     */
    private String customerId;
    private String libraryId;

    public GoogleAnalyticsEventHandler(Context context, String trackingId) {

        com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
        // Clears any opt-out set earlier by GoogleAnalyticsTracker.setEnabled(false), so hits from
        // this tracker are sent again.
        analytics.setAppOptOut(false);
        tracker = analytics.newTracker(trackingId);
        tracker.enableExceptionReporting(true);
        CurrentLibrary currentLibrary = PreferenceStore.create(context).getObject("currentLibrary", CurrentLibrary.class);
        if (currentLibrary != null) {
            customerId = currentLibrary.cid;
            libraryId = currentLibrary.lid;
        }
    }

    @Override
    public void onEvent(TrackingEvent event) {

        Map<EventParameter, String> parameters = event.getParameters();
        EventType type = event.getType();
        // Event types not named in any case, such as ONBOARDING_SKIPPED or
        // DOCUMENT_ACTION_START_ELEARNING, fall through and send nothing.
        switch (type) {
            case SHOW_MY_MEDIA:
            case SHOW_INFO:
            case SHOW_BROWSE:
            case SHOW_BROWSE_CATEGORY:
            case SHOW_SEARCH:
            case SHOW_RESULTS:
            case SHOW_FILTER:
            case SHOW_LOGIN:
            case SHOW_LIBRARIES:
            case SHOW_DEVICE_ACTIVATION:
            case SHOW_MY_ACCOUNT:
            case SHOW_CHANGE_RESERVATION_MAIL:
                sendScreen(type.buildPath(parameters));
                break;
            // Example: SHOW_DETAILS with DOCUMENT_ID "42" sends a screen view named "Details" with
            // custom dimension 3 set to "42".
            case SHOW_DETAILS:
            case SHOW_ADOBE_READER:
            case SHOW_TEA_READER:
                sendScreenWithDocument(type.buildPath(parameters), parameters.get(EventParameter.DOCUMENT_ID));
                break;

            case SELECT_SEARCH_SUGGESTION:
            case SELECT_DETAIL_INFO_ITEM:
            case START_BROWSE_SEARCH:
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
            case DOCUMENT_ACTION_AUDIO_OFFLINE:
            case DOCUMENT_ACTION_AUDIO_STREAMING:
            case AUDIO_PLAYMODE_SWITCHED:
            case LIBRARY_SELECT:
                // Category and action are fixed per type; the label is the parameter that type
                // maps to, or null when the event's map lacks it.
                sendAction(type.getCategory(), type.getAction(), type.getParameter(parameters));
                break;
            // Sends no hit; the new ids only affect hits sent after this event, and a missing
            // parameter sets that id to null.
            case SWITCH_LIBRARY:
                customerId = parameters.get(EventParameter.CUSTOMER_ID);
                libraryId = parameters.get(EventParameter.LIBRARY_ID);
                break;
        }
    }

    private void sendScreen(String path) {

        sendScreenWithDocument(path, null);
    }

    private void sendScreenWithDocument(String path, String documentId) {

        tracker.setScreenName(path);
        com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
        builder.setCustomDimension(1, customerId);
        builder.setCustomDimension(2, libraryId);
        // Dimension 3 is set only for the document screen types; plain screens pass null and carry
        // dimensions 1 and 2 only.
        if (documentId != null) {
            builder.setCustomDimension(3, documentId);
        }
        tracker.send(builder.build());
    }

    private void sendAction(String category, String action, String label) {

        com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
        builder.setCustomDimension(1, customerId);
        builder.setCustomDimension(2, libraryId);
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        tracker.send(builder.build());
    }

}
