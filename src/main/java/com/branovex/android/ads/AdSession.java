package com.branovex.android.ads;

/**
 * Interface which allows you to trigger ad playback and get ad related events
 */
public interface AdSession {
  /**
   * Triggers the start of ad playback
   * @return true if the ad was initiated, false if it was skipped
   */
  boolean startAd(AdParams adParams);

  /**
   * Use this to get player events.
   * @param listener The listener you want to be notified from
   */
  void addListener(Listener listener);

  /**
   * @return true if this ad session is ready for playback
   */
  boolean isLoaded();

  /**
   * Call this to clean up all resources.
   */
  void release();

  /**
   * Declares no callbacks; AdView registers one instance with every session.
   */
  interface Listener {
  }
}
