/*
 * Bindable Android service that only logs its lifecycle and hands bound clients its own instance
 * through a Binder.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class MediaOperationService extends Service {

    private static final String TAG = MediaOperationService.class.getSimpleName();
    public MediaOperationBinder binder = new MediaOperationBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, MediaOperationService.class.getName() + " created.");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, MediaOperationService.class.getName() + " destroyed.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it, since
        // start commands do nothing here.
        return START_NOT_STICKY;
    }

    /**
     * getService returns the outer instance, so clients in the same process can call it directly
     * after binding.
     */
    public class MediaOperationBinder extends Binder {

        public MediaOperationService getService() {
            return MediaOperationService.this;
        }
    }
}
