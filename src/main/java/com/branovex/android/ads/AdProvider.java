package com.branovex.android.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.branovex.android.player.PlayerComponent;

/**
 * This interface allows you to implement your own Ad layer.
 */
public interface AdProvider {
  /**
   * May return null or throw. AdSessionProxy then skips this provider and tries the rest.
   */
  AdSession createSession(Context context, final PlayerComponent videoComponent, ViewGroup adContainer, PlayerComponent component);

  /**
   * @return A unique provider name
   */
  String getName();
}
