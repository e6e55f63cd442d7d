package com.branovex.android.ads;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.branovex.analytics.AnalyticsListener;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerComponent;
import com.branovex.android.player.PlayerView;

import java.util.ArrayList;
import java.util.List;

public class AdView implements AdListener {

  private PlayerView videoSurface;
  private FrameLayout adFrame;

  private PlayerComponent playerView;

  private AdSession adSession;

  private boolean attached;

  private List<Callback> listeners = new ArrayList<>(1);

  private final AdSession.Listener sessionListener = new AdSession.Listener() {


  };

  /**
   * Needs PlayerSDK to be initialized, because getContext throws otherwise. adFrame is a child of
   * videoSurface and fills it.
   */
  public AdView(PlayerComponent playerView) {
    this.playerView = playerView;
    this.videoSurface = new PlayerView(PlayerSDK.getContext(), null, 0, false, false);
    this.videoSurface.setSurfaceType(1);
    videoSurface.setBackgroundColor(0xFF000000);
    this.adFrame = new FrameLayout(PlayerSDK.getContext());
    adFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    this.videoSurface.addView(adFrame);
  }

  public void release() {
    if(adSession != null) {
      adSession.release();
    }
  }

  public void onPause() {
    // Listeners are notified before the analytics listener.
    for (Callback listener : listeners) {
      listener.onPause();
    }
    AnalyticsListener analytics = playerView.getPlayerController().getAnalyticsListener();
    if(analytics != null) {
      analytics.onAdPause();
    }
  }

  public AdSession getAdSession() {
    if(adSession == null) {
      // Created lazily. The result is null when no provider yields a session, and then the next
      // call tries again.
      adSession = AdSessionProxy.createSession(PlayerSDK.getContext(), videoSurface, adFrame, playerView);
      if(adSession != null) {
        adSession.addListener(sessionListener);
      }
    }
    return adSession;
  }

  public void attach() {
    if(!attached) {
      // Adds the surface full-size and centered. The attached flag makes repeat calls do nothing.
      playerView.getRootView().addView(videoSurface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
      attached = true;
    }
  }

  public void detach() {
    if(attached) {
      playerView.getRootView().removeView(videoSurface);
      attached = false;
    }
  }

  public boolean isLoaded() {
    // With no session there is nothing to wait for, so this reports loaded.
    return adSession != null ? adSession.isLoaded() : true;
  }
}
