/*
 * Splash screen that starts the drawer activity with a slide-up transition one second after each
 * resume. The pending navigation is cancelled on pause, so leaving before the delay prevents the
 * jump, and the queued runnable reaches the fragment only through a weak reference.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;

import java.lang.ref.WeakReference;

public class SplashFragment extends BaseTabFragment {


    private Handler mHandler;
    private Runnable delayedNavigation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        WeakReference<SplashFragment> weakThis = new WeakReference<SplashFragment>(this);
        // Removes a runnable still pending from an earlier resume so that only one navigation is
        // queued.
        if (delayedNavigation != null) {
            mHandler.removeCallbacks(delayedNavigation);
        }
        delayedNavigation = () -> navigateToDrawer(weakThis);
        mHandler.postDelayed(delayedNavigation, 1000L);
    }

    /**
     * Static and given a weak reference so the queued runnable does not keep the fragment alive;
     * it does nothing once the fragment is collected or detached.
     */
    private static void navigateToDrawer(WeakReference<SplashFragment> weakThis) {
        SplashFragment instance = weakThis.get();
        if (instance==null)
            return;
        FragmentActivity activity = instance.getActivity();
        if (activity==null)
            return;
        instance.openDrawer(activity);
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(delayedNavigation);
        delayedNavigation = null;
        super.onPause();
    }

    public void openDrawer(final Activity activity) {
        Intent activityIntent = new Intent(getActivity(), DrawerActivity.class);
        activity.startActivity(activityIntent);
        // overridePendingTransition must follow startActivity to apply to this launch.
        activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

}
