/*
 * Android service that logs its creation, binding and destruction together with its hash code. On
 * destroy it calls stopForeground(true), which also removes any foreground notification.
 */
package com.branovex.android.player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class PlayerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("PlayerService", "Created PlayerService [" + hashCode() + "]");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("PlayerService", "Destroyed PlayerService [" + hashCode() + "]");
        stopForeground(true);
    }

    public class LocalBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("PlayerService", "Binding to player service");
        // A new binder per bind, with no methods of its own.
        return new LocalBinder();
    }
}
