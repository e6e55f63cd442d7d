package com.branovex.android.ads;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.branovex.android.player.PlayerComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines the sessions of several providers. The first one to start an ad becomes active.
 */
class AdSessionProxy implements AdSession {

  private final List<AdSession> sessions;
  private AdSession activeSession;

  private AdSessionProxy(List<AdSession> sessions) {
    this.sessions = sessions;
  }

  @Override
  public boolean startAd(AdParams adParams) {
    // Cleared first, so isLoaded reports false when no session starts.
    activeSession = null;
    boolean started = false;
    // Tried in registry order, stopping at the first session that returns true.
    for(int i = 0; i < sessions.size() && !started; i++) {
      started = sessions.get(i).startAd(adParams);
      if(started) {
        activeSession = sessions.get(i);
      }
    }
    return started;
  }

  @Override
  public void addListener(Listener listener) {
    for (AdSession session : sessions) {
      session.addListener(listener);
    }
  }

  @Override
  public boolean isLoaded() {
    return activeSession != null && activeSession.isLoaded();
  }

  @Override
  public void release() {
    // Releases every session, not only the active one.
    for (AdSession session : sessions) {
      session.release();
    }
  }

  public static AdSession createSession(Context context, final PlayerComponent videoView, ViewGroup adFrame, PlayerComponent component) {
    List<AdProvider> providers = AdProviderRegistry.getProviders();
    List<AdSession> sessions = new ArrayList<AdSession>();
    for (AdProvider provider : providers) {
      try {
        AdSession session = provider.createSession(context, videoView, adFrame, component);
        if(session != null) {
          sessions.add(session);
        }
      } catch (Exception e) {
      Log.e("AdSessionProxy", "Error creating adverts session for provider " + provider.getName() + ": " +e.getMessage(), e);
      }
    }
    // A single session is returned directly, with no proxy. Zero sessions give null.
    if(sessions.size() == 1) {
      return sessions.get(0);
    }
    if(sessions.size() > 1) {
      return new AdSessionProxy(sessions);
    }
    return null;

  }
}
