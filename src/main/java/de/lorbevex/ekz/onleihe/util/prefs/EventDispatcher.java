/*
 * Fans each TrackingEvent out to every listener registered under a string id in a HashMap, in
 * unspecified order; re-adding an id replaces its earlier listener.
 */
package de.lorbevex.ekz.onleihe.util.prefs;

import java.util.HashMap;
import java.util.Map;

public class EventDispatcher implements TrackingListener {

    private Map<String, TrackingListener> listeners = new HashMap<>();

    public void addListener(String id, TrackingListener listener) {

        listeners.put(id, listener);
    }

    public void removeListener(String id) {

        listeners.remove(id);
    }

    @Override
    public void onEvent(TrackingEvent event) {

        for (TrackingListener listener : listeners.values()) {
            listener.onEvent(event);
        }
    }
}
