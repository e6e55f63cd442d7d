package de.lorbevex.ekz.onleihe.binding;

import android.databinding.Observable;

import java.lang.ref.WeakReference;

/**
 * Property changed callback for an {@link Observable}, typed to the binding or object the
 * listener is bound to.
 * <ul>
 * <li> <code> {@link #addPropertyChangedCallback(Observable, Object, int, WeakPropertyChangedCallback.PropertyChangedListener)}</code>
 * method is as a synonym method for <code> {@link Observable#addOnPropertyChangedCallback(Observable.OnPropertyChangedCallback)}</code> </li>
 * <li> the
 * <code> {@link #onPropertyChanged(Object, Observable, int)}</code> method was extended
 * with additional parameter, which is the binding or object, the listener is bound to</li>
 * <li> the callback uses a
 * <code> {@link WeakReference}</code> onto the binding or object, so the object can be
 * garbage collected while the callback is still registered </li>
 * <li> the callback is unregistered the next time a property-changed event reaches it
 * after the binding or object has been garbage collected </li>
 * </ul>
 *
 * @param <T> the typed binding or object you are going to bind your listener onto.
 *            The changed-listener method
 *            <code> {@link #onPropertyChanged(Object, Observable, int)}</code> will be called with this
 */
public class WeakPropertyChangedCallback<T, O extends Observable> extends Observable.OnPropertyChangedCallback {

    /**
     * Only the target is held weakly. A listener that captures the target keeps it reachable and
     * prevents the lazy unregister.
     */
    private final WeakReference<T> targetRef;
    private final WeakPropertyChangedCallback.PropertyChangedListener<T, O> listener;
    private final int propertyId;

    public WeakPropertyChangedCallback(T obJBinding, WeakPropertyChangedCallback.PropertyChangedListener<T, O> listener) {
        this(obJBinding, 0, listener);
    }

    /**
     * Constructs a new weak property changed callback
     *
     * @param obJBinding The binding your are going to register
     * @param propertyId The property id.
     *                   == 0 Listen to all properties (PropertyChangedListener is called on any property change)
     *                   != 0 Listen to specific id
     */
    public WeakPropertyChangedCallback(T obJBinding, int propertyId, WeakPropertyChangedCallback.PropertyChangedListener<T, O> listener) {
        this.targetRef = new WeakReference<>(obJBinding);
        this.listener = listener;
        this.propertyId = propertyId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPropertyChanged(Observable sender, int propertyId) {
        // The referent is read once into a local, so it cannot be cleared between the check and
        // the call.
        T obJBinding = targetRef.get();
        if (obJBinding != null) {
            // When a specific id is set, events with any other id are dropped, including id 0.
            if (this.propertyId != 0 && propertyId != this.propertyId) {
                return;
            }
            // The cast is unchecked and O erases to Observable. A mismatched sender fails only
            // where the listener uses it as O.
            onPropertyChanged(obJBinding, ((O) sender), propertyId);
        } else {
            //lazy unregister, when binding is no longer alive
            sender.removeOnPropertyChangedCallback(this);
        }
    }

    /**
     * The listener may be null. A subclass can override this method instead of supplying one.
     */
    public void onPropertyChanged(T obJBinding, O sender, int propertyId) {
        if (listener != null) {
            listener.onPropertyChanged(obJBinding, sender, propertyId);
        }
    }

    /**
     * Registers a property changed callback to an obervable. May be viewmodel of binding instance.
     *
     * @param <T>        the binding typed instance or your type
     * @param observable the observable instance
     * @param obJBinding the instance of the binding or object your are going to register
     * @param propertyId the property id.
     *                   == 0 Listen to all properties (PropertyChangedListener is called on any property change)
     *                   != 0 Listen to specific id
     * @param listener   the listener to fire
     */
    public static <T, O extends Observable> void addPropertyChangedCallback(O observable,
                                                                            T obJBinding,
                                                                            int propertyId,
                                                                            WeakPropertyChangedCallback.PropertyChangedListener<T, O> listener) {
        // The callback instance is not returned, so the caller cannot remove it. Only the lazy
        // path after the target is collected removes it.
        observable.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<T, O>(
                obJBinding,
                propertyId,
                listener));
    }

    /**
     * See also
     * <code> {@link WeakPropertyChangedCallback}</code>
     *
     * @param <T> the binding or object typed instance
     */
    public interface PropertyChangedListener<T, O extends Observable> {
        public void onPropertyChanged(T obJBinding, O sender, int propertyId);
    }
}
