package com.branovex.android.player;

/**
 * <p>Plugins for {@link PlayerView} create components which react to the
 * current state of the player view.</p>
 * <p>Each player view instance creates a new {@code PlayerViewComponent} through {@link #createComponent()},
 * holds it, and attaches and detaches it via
 * {@link PlayerViewComponent#attachView(PlayerComponent)} and {@link PlayerViewComponent#detachView(PlayerComponent)}.</p>
 */
public interface PlayerViewPlugin {
    /**
     * If null, the player view skips this plugin.
     *
     * @return the component which is bound to a player view instance.
     */
    PlayerViewComponent createComponent();

    /**
     * <p> The PlayerViewComponent is the actual listener object bound to a player view.</p>
     * <p> One instance of the {@link PlayerViewComponent} is bound to 1 instance
     * of a {@link PlayerView}</p>
     * <p> The implementor may use {@link #getComponentClass()} to make this component discoverable for developers,
     * who can use the class to retrieve the actual component via
     * {@link PlayerView#findPluginComponent(Class)}. A component whose class is already
     * registered with the same player view is skipped.</p>
     */
    interface PlayerViewComponent {
        /**
         * May return null. Such a component is always registered but cannot be found through
         * findPluginComponent.
         */
        Class getComponentClass();

        /**
         * Called when a controller is set on the player view.
         */
        void attachView(PlayerComponent playerView);

        /**
         * Called when the view's controller is replaced by another one or by null.
         */
        void detachView(PlayerComponent playerView);
    }
}
