package com.branovex.android;

import android.content.Context;

/**
 * This is the base class for all plugins you can register using PlayerSDK#registerPlugin(Plugin)
 */
public abstract class Plugin {

  /**
   * Use this to return an unique plugin id
   *
   * @return The id of this plugin, must be unique across all plugins (e.g. com.branovex.Analytics)
   */
  public String getId() {
    // Null by default; subclasses override this to supply their id.
    return null;
  }

  /**
   * Called when this plugin was registered.
   */
  protected abstract void onRegister();

  /**
   * Called when the branoVex SDK has been initialized.
   */
  public void init(Context appContext) {
  }
}
