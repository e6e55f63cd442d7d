/*
 * Builds one component from each registered PlayerViewPlugin and keeps them in a map keyed by the
 * plugin's class. It then acts as a single component that forwards attachView and detachView to
 * all of them. loadPlugins skips null components and components whose component class is already
 * registered. It logs and skips plugins that throw.
 */
package com.branovex.android.player;

import android.util.Log;

import com.branovex.android.PlayerSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class PlayerViewComponentProxy implements PlayerViewPlugin.PlayerViewComponent {
    private final Map<Class, PlayerViewPlugin.PlayerViewComponent> components;

    private PlayerViewComponentProxy(Map<Class, PlayerViewPlugin.PlayerViewComponent> components) {
        this.components = components;
    }

    public Map<Class, PlayerViewPlugin.PlayerViewComponent> getComponents() {
        return components;
    }

    @Override
    public Class getComponentClass() {
        return PlayerViewComponentProxy.class;
    }

    /**
     * Called once per PlayerView; every call asks each plugin for a new component.
     */
    public static PlayerViewComponentProxy loadPlugins() {
        final Map<Class, PlayerViewPlugin.PlayerViewComponent> components = new HashMap<>();
        for (PlayerViewPlugin plugin : PlayerSDK.getPlayerViewPlugins()) {
            try {
                final PlayerViewPlugin.PlayerViewComponent playerViewComponent = plugin.createComponent();
                if (playerViewComponent == null) {
                    continue;
                }
                boolean mergeable = false;
                Class componentClass = playerViewComponent.getComponentClass();
                if (componentClass != null) {
                    Iterator<PlayerViewPlugin.PlayerViewComponent> iterator = components.values().iterator();
                    while (iterator.hasNext()) {
                        final PlayerViewPlugin.PlayerViewComponent existingComponent = iterator.next();
                        Class existingClass = existingComponent.getComponentClass();
                        // Components that report a null class are never treated as duplicates and
                        // are always added.
                        if (existingClass != null && componentClass.equals(existingClass)) {
                            mergeable = true;
                            Log.d("PlayerViewPluginProxy", "View Component with id " + componentClass.getSimpleName() + " already registered, skipping " + plugin.toString());
                            break;
                        }
                    }
                }
                if (!mergeable) {
                    Log.d("PlayerViewPluginProxy", "Created Player View plugin " + plugin);
                    // The key is the plugin's class, so a later plugin of the same class replaces
                    // an earlier entry even when their component classes differ.
                    components.put(plugin.getClass(), playerViewComponent);
                }
            } catch (Exception e) {
                Log.e("PlayerViewPluginProxy", "Error while creating PlayerViewComponent from PlayerViewPlugin " + plugin, e);
            }
        }
        return new PlayerViewComponentProxy(components);
    }


    @Override
    public void attachView(PlayerComponent playerView) {
        // Every stored component is attached in the map's iteration order, which HashMap does not
        // define.
        for (Map.Entry<Class, PlayerViewPlugin.PlayerViewComponent> entry : components.entrySet()) {
            entry.getValue().attachView(playerView);
        }
    }

    @Override
    public void detachView(PlayerComponent playerView) {
        for (Map.Entry<Class, PlayerViewPlugin.PlayerViewComponent> entry : components.entrySet()) {
            entry.getValue().detachView(playerView);
        }
    }
}
