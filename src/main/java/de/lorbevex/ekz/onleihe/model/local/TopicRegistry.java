/*
 * Keeps display titles for the "my media" search topics and tells registered listeners when a
 * title changes or a topic is invalidated. Titles other than OnDevice are cached in a map that
 * callers fill through updateTopicTitle and clear through the invalidate methods. The OnDevice
 * title is never cached; it is rebuilt from the on-device storage count on each read.
 * createMyMediaTabs reads these titles to build four search tabs, falling back to string resources
 * when no title is cached. Listeners are held weakly, and cleared references are pruned while
 * iterating.
 */
package de.lorbevex.ekz.onleihe.model.local;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.model.SearchTab;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopicRegistry {

    /**
     * Only the application context is stored (see the constructor), so the static singleton does
     * not hold on to an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static TopicRegistry sInstance;
    private final Context mContext;
    private final OnDeviceStorage mOnDeviceStorage;
    private final static String TAG = "TopicRegistry";

    public boolean isSupported(SearchRequest.TopicEnum tabtopic) {
        // A null topic counts as unsupported, so callers get a rejection rather than a map lookup
        // on null.
        return tabtopic != null && tabtopic.isMyMedia();
    }

    public interface TopicChangeListener {
        void onTopicTitleChanged(SearchRequest.TopicEnum topic, String title);

        void onTopicInvalidated(SearchRequest.TopicEnum topicEnum, boolean userContext);
    }

    public TopicRegistry(Context context) {
        this(context, OnDeviceStorage.from(context));
    }

    public TopicRegistry(Context context, OnDeviceStorage onDeviceStorage) {
        // The application context is kept rather than the caller's, because this object can
        // outlive the caller as the singleton.
        mContext = context.getApplicationContext();
        mOnDeviceStorage = onDeviceStorage;
    }

    /**
     * Lazily created and not synchronized. The first context passed builds the instance, and later
     * contexts are ignored.
     */
    public static TopicRegistry from(Context context) {
        if (sInstance == null) {
            sInstance = new TopicRegistry(context);
        }
        return sInstance;
    }


    private final Map<SearchRequest.TopicEnum, String> mTopicTitles = new HashMap<>();
    private final List<WeakReference<TopicChangeListener>> mListeners = new ArrayList<>();

    public String getTopicTitle(SearchRequest.TopicEnum tabtopic) {
        if (!isSupported(tabtopic))
            throw new IllegalArgumentException("Topic " + (tabtopic != null ? tabtopic.name() : "null") + " is not supported in TopicRegistry");

        // OnDevice is formatted from the current storage count, so it is always fresh and never
        // read from mTopicTitles.
        if(tabtopic == SearchRequest.TopicEnum.OnDevice) {
            int cnt = mOnDeviceStorage.getCount();
            return mContext.getString(R.string.search_tab_on_device_title, cnt);

        } else {
            synchronized (mTopicTitles) {
                Log.d(TAG, "getTopicTitle: " + mTopicTitles.get(tabtopic));
                // Returns null when nothing has been cached for this topic yet or it has been
                // invalidated.
                return mTopicTitles.get(tabtopic);
            }
        }
    }

    public void notifyUpdateOnDeviceTitle() {
        // The OnDevice title cannot be pushed through updateTopicTitle, so this is how listeners
        // learn of a new device count.
        this.notifyTitleUpdate(SearchRequest.TopicEnum.OnDevice, getTopicTitle(SearchRequest.TopicEnum.OnDevice));
    }
    public void updateTopicTitle(SearchRequest.TopicEnum tabtopic, String value) {
        if (!isSupported(tabtopic)) {
            throw new IllegalArgumentException("Topic " + tabtopic.name() + " is not supported in TopicRegistry");
        }

        boolean changed = false;
        synchronized (mTopicTitles) {
            // OnDevice updates are silently dropped. An unchanged value also produces no
            // notification, because TextUtils.equals treats two nulls as equal.
            if (tabtopic != SearchRequest.TopicEnum.OnDevice) {
                if (!TextUtils.equals(mTopicTitles.get(tabtopic), value)) {
                    Log.d(TAG, "updateTopicTitle: put title " + value);
                    mTopicTitles.put(tabtopic, value);
                    changed = true;
                }
            }
        }
        if (changed) {
            // Listeners are called after the lock is released.
            notifyTitleUpdate(tabtopic, value);
        }
    }

    private void notifyTitleUpdate(SearchRequest.TopicEnum topic, String value) {
        for (Iterator<WeakReference<TopicChangeListener>> ite = mListeners.iterator(); ite.hasNext(); ) {
            WeakReference<TopicChangeListener> listenerWeakReference = ite.next();
            TopicChangeListener listener = listenerWeakReference.get();
            if (listener == null)
                ite.remove();
            else {
                listener.onTopicTitleChanged(topic, value);
            }
        }
    }

    private void notifyInvalidation(SearchRequest.TopicEnum topic, boolean userContext) {
        for (Iterator<WeakReference<TopicChangeListener>> ite = mListeners.iterator(); ite.hasNext(); ) {
            WeakReference<TopicChangeListener> listenerWeakReference = ite.next();
            TopicChangeListener listener = listenerWeakReference.get();
            if (listener == null)
                ite.remove();
            else {
                listener.onTopicInvalidated(topic, userContext);
            }
        }
    }

    /**
     * Adding the same reference twice registers it twice, so it would be called twice. Adding also
     * prunes any references that have been cleared.
     */
    public void addListener(WeakReference<TopicChangeListener> listener) {
        mListeners.add(listener);
        for (Iterator<WeakReference<TopicChangeListener>> ite = mListeners.iterator(); ite.hasNext(); ) {
            WeakReference<TopicChangeListener> listenerWeakReference = ite.next();
            if (listenerWeakReference.get() == null)
                ite.remove();
        }
    }

    /**
     * Clears every cached title without notifying listeners.
     */
    public void invalidateAll() {
        synchronized (mTopicTitles) {
            mTopicTitles.clear();
        }
    }

    public void invalidate(SearchRequest.TopicEnum tabtopic) {

        synchronized (mTopicTitles) {
            mTopicTitles.remove(tabtopic);
            // Listeners are notified even when no title was cached for this topic, with
            // userContext false.
            notifyInvalidation(tabtopic, false);
        }
        Log.d(TAG, "invalidate: ");
    }

    public void invalidateUser() {
        synchronized (mTopicTitles) {
            Iterator<Map.Entry<SearchRequest.TopicEnum, String>> ite = mTopicTitles.entrySet().iterator();
            while (ite.hasNext()) {
                SearchRequest.TopicEnum tp = ite.next().getKey();
                // Only topics that need a user context are dropped and reported, with userContext
                // true. Titles for other topics survive, for example after a logout.
                if (tp.isRequiringUserContext()) {
                    ite.remove();
                    notifyInvalidation(tp, true);
                }
            }
            Log.d(TAG, "invalidateUser: ");
        }
    }

    private SearchTab createTab(SearchRequest.TopicEnum tabTopic, int title, SearchTab.IconEnum tabIcon, SearchRequest.TopicEnum activeTopic) {
        SearchTab tab = new SearchTab();
        tab.tabtopic = tabTopic;
        String tt = getTopicTitle(tabTopic);
        // Falls back to the resource title when nothing is cached. For example, with no cached
        // Lent title, getTopicTitle returns null, isEmpty(null) is true, and
        // R.string.search_tab_lent_title is used.
        if (TextUtils.isEmpty(tt))
            tab.title = mContext.getString(title);
        else {
            tab.title = tt;
        }
        tab.icon = tabIcon;
        tab.active = tabTopic == activeTopic;
        SearchRequest sr = new SearchRequest();
        sr.topic = tabTopic;
        // The tab body is the JSON form of a SearchRequest that has only its topic set.
        tab.body = (JsonObject) Serialization.getGson().toJsonTree(sr);
        return tab;
    }

    public final List<SearchTab> createMyMediaTabs(SearchRequest.TopicEnum activeTopic) {
        // The tabs are always in this order: on device, lent, reserved, wishlist. At most the one
        // whose topic matches activeTopic is marked active.
        SearchTab[] tabs = new SearchTab[]{
                createTab(SearchRequest.TopicEnum.OnDevice, R.string.search_tab_on_device_title, SearchTab.IconEnum.MYMEDIA, activeTopic),
                createTab(SearchRequest.TopicEnum.Lent, R.string.search_tab_lent_title, SearchTab.IconEnum.LEND, activeTopic),
                createTab(SearchRequest.TopicEnum.Reserved, R.string.search_tab_reserved_title, SearchTab.IconEnum.RESERVE, activeTopic),
                createTab(SearchRequest.TopicEnum.Wishlist, R.string.search_tab_wishlist_title, SearchTab.IconEnum.WISHLIST, activeTopic),
        };
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove tabs.
        return Arrays.asList(tabs);
    }

}
