/*
 * Single callback through which the dispatcher, analytics and logging listeners receive events.
 */
package de.lorbevex.ekz.onleihe.util.prefs;

public interface TrackingListener {

    void onEvent(TrackingEvent event);
}
