/*
 * Broadcast receiver that only logs each intent it receives, at error level, and does nothing
 * else.
 */
package de.lorbevex.ekz.onleihe.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BranovexBroadcastListener extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.e("*****************",""+intent);
  }
}
