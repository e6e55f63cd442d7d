package com.branovex.android.ads;

/**
 * You can use this listener to get notified about ad state changes. e.g. the player was paused to allow your app to display ads
 */
public interface AdListener {

  interface Callback {
    /**
     * AdView.onPause calls this before notifying the analytics listener.
     */
    void onPause();
  }
}
