/*
 * Generic holder fragment that keeps one object in memory across configuration changes by
 * retaining the fragment instance. getOrCreate adds a new holder under a tag, or reuses the one
 * already under that tag and overwrites its state only when a non-null initial value is given.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class RetainedStateFragment<T> extends Fragment {

    private T state;

    public static <T> RetainedStateFragment<T> getOrCreate(FragmentManager manager, T initial, String tag) {
        RetainedStateFragment<T> fragment = find(manager, tag);
        if (fragment == null) {
            fragment = new RetainedStateFragment<>(initial);
            // commit() is asynchronous, so find with the same tag may not see this fragment until
            // the transaction has run.
            manager.beginTransaction().add(fragment, tag).commit();
        } else if (initial != null) {
            fragment.setState(initial);
        }
        return fragment;
    }

    public static <T> RetainedStateFragment<T> find(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        // Returns null when nothing is under the tag or it is a different fragment type; the cast
        // to T is unchecked.
        return fragment instanceof RetainedStateFragment ? (RetainedStateFragment<T>) fragment : null;
    }

    public RetainedStateFragment() {
        this(null);
    }

    @SuppressLint("ValidFragment")
    public RetainedStateFragment(T initial) {
        setRetainInstance(true);
        this.state = initial;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public T getState() {
        return state;
    }

    public void setState(T state) {
        this.state = state;
    }
}
