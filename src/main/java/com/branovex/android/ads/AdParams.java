package com.branovex.android.ads;

import android.os.Bundle;

/**
 * You can supply additional ad parameters to customize the ad playback.
 */
public class AdParams {

  private Bundle extras;

  public AdParams(Bundle extras) {
    // The Bundle reference is stored as given, so later changes to it are seen here.
    this.extras = extras;
  }
}
