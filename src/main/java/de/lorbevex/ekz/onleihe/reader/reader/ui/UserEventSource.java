package de.lorbevex.ekz.onleihe.reader.reader.ui;

/**
 * A view that passes its user events to a single UserEventListener.
 */
public interface UserEventSource {
    /** Set the listener to receive page scrolled events from the view. */
    public void setUserEventListener(UserEventDispatcher.UserEventListener listener);
 
}
