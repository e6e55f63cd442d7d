/*
 * Writes each TrackingEvent to the debug log under a configurable tag, listing its type and then
 * every parameter.
 */
package de.lorbevex.ekz.onleihe.util.prefs;

import android.util.Log;

import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventParameter;

import java.util.Iterator;
import java.util.Map;

public class LoggingEventListener implements TrackingListener {

    public static final String TAG = "de.lorbevex.ekz.onleihe.util.e.c";
    private String tag;

    public LoggingEventListener() {

        this(TAG);
    }

    public LoggingEventListener(String tag) {

        this.tag = tag;
    }

    @Override
    public void onEvent(TrackingEvent event) {

        StringBuilder logMessage = new StringBuilder();
        logMessage.append("EventType: ").append(event.getType()).append("\n");
        Map<EventParameter, String> parameters = event.getParameters();
        // Example: SHOW_INFO with INFO_TYPE "privacy" logs "EventType: SHOW_INFO", then
        // "EventParameter: {", a tab-indented "INFO_TYPE:privacy" and "}", each on its own line;
        // an empty map logs only the first line.
        if (!parameters.isEmpty()) {
            logMessage.append("EventParameter: {\n");
            Iterator<Map.Entry<EventParameter, String>> it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<EventParameter, String> param = it.next();
                logMessage.append("\t").append(param.getKey().name()).append(":").append(param.getValue());
                // The separator goes only between entries, so the last one has no trailing comma.
                if (it.hasNext()) {
                    logMessage.append(",\n");
                }
            }
            logMessage.append("\n}");
        }
        Log.d(tag, logMessage.toString());
    }
}
