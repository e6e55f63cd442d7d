/*
 * Base view model that holds a context and an analytics dispatcher and tracks whether it is
 * started. start() and pause() flip the started flag, then forward whatever event the
 * createStartEvent or createPauseEvent hook returns. Both hooks return null here, so nothing is
 * sent unless a subclass overrides them.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.databinding.BaseObservable;
import android.os.Bundle;

import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingListener;

public abstract class BaseViewModel extends BaseObservable implements Lifecycle {

    protected final Context        mContext;
    private final   TrackingListener dispatcher;
    private         boolean          started = false;

    public BaseViewModel(Context context) {
        super();
        this.mContext = context;
        this.dispatcher = GoogleAnalyticsTracker.getInstance(context);
    }

    @Override
    public void start() {
        // The flag is set before the event is built, so an overriding createStartEvent already
        // sees isStarted() as true (and createPauseEvent sees false).
        this.started = true;
        TrackingEvent event = this.createStartEvent();
        if (event != null) {
            this.dispatcher.onEvent(event);
        }
    }

    @Override
    public void pause() {
        this.started = false;
        TrackingEvent event = this.createPauseEvent();
        if (event != null) {
            this.dispatcher.onEvent(event);
        }
    }

    public final boolean isStarted() {
        return this.started;
    }

    public TrackingListener getDispatcher() {
        return this.dispatcher;
    }

    public TrackingEvent createPauseEvent() {
        return null;
    }

    public TrackingEvent createStartEvent() {
        return null;
    }

    /**
     * Saving and restoring state are empty defaults for subclasses to override.
     */
    @Override
    public void saveState(Bundle outState) {
        // noop
    }

    @Override
    public void restoreState(Bundle savedState) {
        // noop
    }
}
