/*
 * jdeferred always callback, run on success or failure, that is dispatched on a background thread
 * rather than the UI thread; subclasses supply the handling.
 */
package de.lorbevex.ekz.onleihe.util.background;

import org.jdeferred.android.AndroidAlwaysCallback;
import org.jdeferred.android.AndroidExecutionScope;

@SuppressWarnings("unused")
public abstract class BackgroundTask<D, R> implements AndroidAlwaysCallback<D, R> {

    /**
     * Every subclass returns AndroidExecutionScope.BACKGROUND here.
     */
    @Override
    public AndroidExecutionScope getExecutionScope() {
        return AndroidExecutionScope.BACKGROUND;
    }
}
