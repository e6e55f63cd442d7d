/*
 * jdeferred done callback that is dispatched on a background thread rather than the Android UI
 * thread; subclasses supply only the result handling.
 */
package de.lorbevex.ekz.onleihe.util.background;

import org.jdeferred.android.AndroidDoneCallback;
import org.jdeferred.android.AndroidExecutionScope;

@SuppressWarnings("unused")
public abstract class BackgroundJob<D> implements AndroidDoneCallback<D> {

    /**
     * Every subclass returns AndroidExecutionScope.BACKGROUND here.
     */
    @Override
    public AndroidExecutionScope getExecutionScope() {
        return AndroidExecutionScope.BACKGROUND;
    }
}
