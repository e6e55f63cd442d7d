package de.lorbevex.ekz.onleihe.activity;

import android.accounts.AccountManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the host's account manager shadow (registered in robolectric.properties): Android
 * posts each OnAccountsUpdateListener call, so a listener may add or remove listeners while it is
 * called; Robolectric's shadow calls them while it walks its listener map, which then throws a
 * ConcurrentModificationException. Here the walk goes over a copy of the map's entries.
 */
@Implements(AccountManager.class)
public class ShadowListeningAccountManager extends ShadowAccountManager {

    public ShadowListeningAccountManager() {
        try {
            Field field = ShadowAccountManager.class.getDeclaredField("listeners");
            field.setAccessible(true);
            field.set(this, new LinkedHashMap<Object, Object>() {
                @Override
                public Set<Map.Entry<Object, Object>> entrySet() {
                    return new LinkedHashSet<>(super.entrySet());
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
