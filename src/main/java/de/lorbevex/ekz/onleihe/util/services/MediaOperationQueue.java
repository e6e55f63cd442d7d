/*
 * Runs media operations one at a time behind a foreground service and relays their progress,
 * results and errors to listeners registered per lending id. enqueue adds an operation, wires its
 * callback to reportProgress, finishWithResult and finishWithError, and calls startNextOperation,
 * which binds MediaOperationService when it is not yet connected; onServiceConnected then resumes
 * the queue. The field current holds the running operation; finishing clears it and starts the
 * next, and an empty queue takes the service out of the foreground. Listener callbacks are always
 * dispatched through the main thread, and the service's foreground notification shows the running
 * operation's progress.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.fragment.SearchResultsFragment;
import de.lorbevex.ekz.onleihe.media.LaunchTarget;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.jdeferred.Promise;

public final class MediaOperationQueue implements ServiceConnection {
    private static final String TAG = "e";


    @SuppressLint("StaticFieldLeak")
    private static MediaOperationQueue instance;

    private MediaOperationService service;
    private final Queue<MediaOperation<?>> queue;
    private MediaOperation<?> current;
    /**
     * Weak references let registered listeners be garbage collected; dead references are only
     * pruned when another listener is added for the same lending id.
     */
    private Map<String, Set<WeakReference<OperationListener>>> listeners;
    private NotificationCompat.Builder notificationBuilder;
    private final Intent serviceIntent;
    private Context mContext;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    private MediaOperationQueue(final Context context) {
        this.queue = new LinkedList<>();
        this.serviceIntent = new Intent(context, MediaOperationService.class);
        this.mContext = context;
        Intent intent = new Intent(mContext, DrawerActivity.class);
        intent.putExtra("fragmentClassName", SearchResultsFragment.class.getName());
        // Tapping the progress notification opens the list of lent titles.
        intent.putExtra("fragmentArguments", SearchResultsFragment.topicArguments(SearchRequest.TopicEnum.Lent));
        // One builder is reused for every operation; only title and progress change per update.
        this.notificationBuilder = new NotificationCompat.Builder(mContext, LaunchTarget.MEDIA_DOWNLOAD.name())
                .setCategory("progress")
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(PendingIntent.getActivity(mContext, R.id.request_code_lent_list, intent, 0))
                .setContentText(mContext.getText(R.string.operation_is_loading))
                .setAutoCancel(false);
        listeners = new HashMap<>();
    }

    /**
     * Not synchronized; the first caller's application context is kept for the life of the
     * process.
     */
    public static MediaOperationQueue getInstance(Context context) {
        if (instance == null) {
            instance = new MediaOperationQueue(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * WeakReference does not override equals, so the set removes only the same reference object
     * twice, not two references to the same listener. Dead references are pruned before the new
     * one is added.
     */
    public void addListener(String lendingId, WeakReference<OperationListener> listener) {
        Set<WeakReference<OperationListener>> identifiedListeners;
        if (this.listeners.containsKey(lendingId)) {
            identifiedListeners = this.listeners.get(lendingId);
            this.removeDeadListeners(lendingId);
        } else {
            identifiedListeners = new HashSet<>();
        }
        identifiedListeners.add(listener);
        listeners.put(lendingId, identifiedListeners);
    }

    public synchronized boolean isRunning(String lendingId) {
        // False while an operation waits for the service to bind, because current is reset to null
        // until onServiceConnected.
        return current != null && lendingId.equals(current.entry.status.lendingId);
    }

    public boolean isQueued(String lendingId) {
        synchronized (this) {
            for (MediaOperation<?> operation : queue) {
                if (operation.entry.status.lendingId.equals(lendingId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the running operation first, then the first queued match; 0 when the lending has no
     * operation.
     */
    public float progressOf(String lendingId) {
        synchronized (this) {
            if (current != null && lendingId.equals(current.entry.status.lendingId)) {
                return current.getProgress();
            }

            for (MediaOperation<?> operation : queue) {
                if (operation.entry.status.lendingId.equals(lendingId)) {
                    return operation.getProgress();
                }
            }
        }
        return 0;
    }

    /**
     * Every matching queued operation is removed and canceled. cancel reports success with a null
     * result through the callback set in enqueue, so listeners get onResult with null and the next
     * operation is started.
     */
    public void cancelByLending(String lendingId) {
        synchronized (this) {
            Iterator<MediaOperation<?>> i = queue.iterator();
            while (i.hasNext()) {
                MediaOperation<?> operation = i.next();
                if (operation.entry.status.lendingId.equals(lendingId)) {
                    i.remove();
                    operation.cancel();
                }
            }
            if (current != null && current.entry.status.lendingId.equals(lendingId)) {
                // current is cleared before cancel so that finishWithResult's startNextOperation
                // can pick the next queued operation.
                final MediaOperation operation = current;
                current = null;
                operation.cancel();
            }
        }
    }

    /**
     * The callback set here replaces any earlier one. Listeners get onStarted and the notification
     * shows this operation as soon as it is queued, even when others run ahead of it. Returns the
     * operation id, also used as notification id.
     */
    public synchronized <T> long enqueue(final MediaOperation<T> operation) {
        queue.offer(operation);
        operation.setCallback(new OperationCallback<T>() {
            @Override
            public void onSuccess(T result) {
                MediaOperationQueue.this.finishWithResult(operation, result);
            }

            @Override
            public void onFailure(Throwable error) {
                MediaOperationQueue.this.finishWithError(operation, error);
            }

            @Override
            public void setProgress(float progress) {
                MediaOperationQueue.this.reportProgress(operation, progress);
            }
        });
        startOperation(operation);
        startNextOperation();
        return operation.id;
    }

    /**
     * Task is invoked on main thread.
     *
     * @param task task to run on main thread
     */
    private void runOnMainThread(Runnable task) {
        // Runs inline when already on the main thread, so main-thread callers see listeners
        // notified before the call returns.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            handler.post(task);
        }
    }


    private <T> void startOperation(final MediaOperation<T> operation) {
        updateNotification(operation);
        runOnMainThread(() -> notifyStarted(operation));
    }

    private void notifyStarted(MediaOperation<?> operation) {
        Set<WeakReference<OperationListener>> identifiedListeners = listeners.get(operation.entry.status.lendingId);
        if (identifiedListeners != null) {
            for (WeakReference<OperationListener> listenerRef : identifiedListeners) {
                final OperationListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onStarted(operation);
                }
            }
        }
    }

    private <T> void updateNotification(final MediaOperation<T> operation) {
        if (service != null) {
            // Progress is scaled to a 0 to 100000 range: 0.5625 becomes 56250; exactly 0 shows an
            // indeterminate bar.
            int progress = (int) (operation.getProgress() * 100000);

            Notification notification = notificationBuilder.setContentTitle(operation.entry.title)
                    .setProgress(100000, progress, progress == 0)
                    .build();
            // The operation id is the notification id, so repeated calls update one notification
            // per operation.
            service.startForeground(operation.id, notification);
        }
    }

    private <T> void cancelNotification(final MediaOperation<T> operation) {
        // Cancels by id with no tag, so the error notification, which is tagged with the lending
        // id, stays visible.
        NotificationManagerCompat.from(mContext).cancel(operation.id);
    }

    <T> void reportProgress(final MediaOperation<T> operation, float progress) {
        updateNotification(operation);
        runOnMainThread(() -> notifyProgress(operation, progress));
    }

    private void notifyProgress(MediaOperation<?> operation, float progress) {
        Set<WeakReference<OperationListener>> identifiedListeners = listeners.get(operation.entry.status.lendingId);
        if (identifiedListeners != null && !identifiedListeners.isEmpty()) {
            for (WeakReference<OperationListener> listenerRef : identifiedListeners) {
                final OperationListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
        }
    }

    <T> void finishWithResult(final MediaOperation<T> operation, final T result) {
        cancelNotification(operation);

        synchronized (this) {
            // Only the running operation clears current; finishing a queued operation that was
            // canceled leaves the running one untouched.
            if (operation == current) {
                current = null;
            }
        }
        runOnMainThread(() -> notifyResult(operation, result));

        // Called outside the lock; startNextOperation takes the lock itself.
        startNextOperation();
    }

    private void notifyResult(MediaOperation operation, Object result) {
        Set<WeakReference<OperationListener>> identifiedListeners = listeners.get(operation.entry.status.lendingId);
        if (identifiedListeners != null) {
            for (WeakReference<OperationListener> listenerRef : identifiedListeners) {
                final OperationListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onResult(operation, result);
                }
            }
        }
    }

    <T> void finishWithError(final MediaOperation<T> operation, final Throwable error) {
        cancelNotification(operation);
        synchronized (this) {
            if (operation == current) {
                current = null;
            }
        }

        runOnMainThread(() -> notifyError(operation, error));

        startNextOperation();
    }

    private void notifyError(MediaOperation<?> operation, Throwable error) {
        Set<WeakReference<OperationListener>> identifiedListeners = listeners.get(operation.entry.status.lendingId);
        // The error is shown to the user before listeners are told.
        showError(operation, error);
        if (identifiedListeners != null) {
            for (WeakReference<OperationListener> listenerRef : identifiedListeners) {
                final OperationListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onError(operation, error);
                }
            }
        }
    }

    /**
     * Entries whose referent has been collected are gathered first and removed afterwards, so the
     * set is not changed while it is iterated.
     */
    private void removeDeadListeners(String lendingId) {
        final List<WeakReference<OperationListener>> deadListeners = new ArrayList<>();
        Set<WeakReference<OperationListener>> identifiedListeners = listeners.get(lendingId);
        if (identifiedListeners != null) {
            for (WeakReference<OperationListener> listenerRef : identifiedListeners) {
                final OperationListener listener = listenerRef.get();
                if (listener == null) {
                    deadListeners.add(listenerRef);
                }
            }
            //cleanup collected references
            if (!deadListeners.isEmpty()) {
                Log.v(TAG, "Removing " + deadListeners.size() + " weak references for lending " + lendingId + ".");
                identifiedListeners.removeAll(deadListeners);
            }
        }

    }

    private void showError(MediaOperation<?> operation, Throwable ex) {
        String msg;
        if (ex == null) {
            // A null error falls back to the generic server error message.
            msg = mContext.getString(R.string.error_server_error_message);
        } else {
            msg = ErrorHelper.createErrorContent(mContext, ex, null).message.toString();
        }
        Log.e(TAG, "Error during media download: " + msg);

        // With a visible activity the error is a dialog; otherwise it is a notification tagged
        // with the lending id and numbered by the operation id.
        final android.support.v4.app.FragmentActivity activity = OnleiheApplication.getActivityProvider(mContext).getFrontmostActivity();
        if (activity != null) {
            UiUtils.showDialog(new android.support.v7.app.AlertDialog.Builder(activity)
                    .setTitle(operation.entry.title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, MediaOperationQueue::dismissDialog)
                    .create());
        } else {
            Notification notification = new NotificationCompat.Builder(mContext, LaunchTarget.ERROR.name())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(operation.entry.title)
                    .setContentText(msg).build();
            NotificationManagerCompat.from(mContext).notify(operation.entry.status.lendingId, operation.id, notification);
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private synchronized void startNextOperation() {
        if (current != null) {
            //operation is in progress. wait until finished.
            return;
        }
        // peek leaves the operation queued while the service is being bound; it is only polled
        // once the service is available.
        current = queue.peek();
        if (current == null && service != null) {
            //operation queue is empty and media service is active
            //stop it now
            service.stopForeground(true);
        } else if (current != null) {
            if (service == null) {
                //operation queue has items but service is not running.
                //start the notification service which will start the operation queue after
                //connection was established.
                current = null; //will be restored by onServiceConnected
                mContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            } else {
                //media service is available and operation queue has items
                //start operation now.
                current = queue.poll();
                current.execute();
            }
        }
    }

    public static abstract class MediaOperation<Result> implements OperationCallback<Result> {
        /**
         * Shared by every operation type and starting at 1; allocateId is synchronized so ids stay
         * unique across threads.
         */
        private static int idCounter = 1;
        final int id;
        public final CurrentLibrary library;
        public final MobileSearchEntry entry;
        private OperationCallback<Result> callback;
        private Result result;

        /**
         * Runs an operation outside the queue and exposes its callbacks as a jdeferred promise;
         * this replaces any callback set earlier. With execute true it calls run() directly,
         * skipping execute(), so the state stays 0 and no -1 progress is sent.
         */
        public static <T> Promise<T, Throwable, Float> asFuture(MediaOperation<T> operation, boolean execute) {
            org.jdeferred.impl.DeferredObject<T, Throwable, Float> d = new org.jdeferred.impl.DeferredObject<>();
            operation.setCallback(new OperationCallback<T>() {
                @Override
                public void onSuccess(T result) {
                    d.resolve(result);
                }

                @Override
                public void onFailure(Throwable error) {
                    d.reject(error);
                }

                @Override
                public void setProgress(float progress) {
                    d.notify(progress);
                }
            });
            if (execute) {
                operation.run();
            }
            return d;
        }

        private static synchronized int allocateId() {
            return idCounter++;
        }

        // 0 = created, 1 = running, 2 = finished or canceled, 3 = failed
        private int mState = 0;

        /**
         * Last reported progress, not necessarily the latest requested one, because setProgress
         * drops small changes.
         */
        private float progress = 0;

        MediaOperation(final CurrentLibrary library, final MobileSearchEntry entry) {
            this.id = allocateId();
            this.library = library;
            this.entry = entry;
        }

        final void setCallback(OperationCallback<Result> callback) {
            this.callback = callback;
        }

        public int getState() {
            return mState;
        }

        public float getProgress() {
            return progress;
        }

        final void execute() {
            // A canceled or finished operation has a non-zero state, so execute() refuses it.
            // Setting progress to -1 before run() differs from the initial 0 by 1, so it is always
            // reported through the callback.
            if (mState != 0) {
                throw new IllegalStateException(
                        "Operation can't be executed twice. Operation is already in state " + mState);
            }
            mState = 1;
            this.setProgress(-1);
            run();
        }

        protected abstract void run();

        @Override
        public final void setProgress(float progress) {
            // Changes under 0.01 are dropped: 0.500 to 0.505 is ignored, 0.500 to 0.510 is
            // reported and stored.
            if (Math.abs(progress - this.progress) >= 0.01f) {
                this.progress = progress;
                if (callback != null) {
                    this.callback.setProgress(progress);
                }
            }
        }

        /**
         * Cancelation is reported as a success with a null result, so callers must handle a null
         * result.
         */
        public void cancel() {
            this.mState = 2;
            if (callback != null) {
                this.callback.onSuccess(null);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            this.mState = 3;
            if (callback != null) {
                this.callback.onFailure(error);
            }
        }

        @Override
        public void onSuccess(Result result) {
            this.mState = 2;
            this.result = result;
            if (callback != null) {
                this.callback.onSuccess(result);
            }
        }
    }

    /**
     * Registered per lending id and always called on the main thread.
     */
    public interface OperationListener {
        void onStarted(MediaOperation<?> operation);

        <T> void onResult(MediaOperation<T> operation, T result);

        <T> void onError(MediaOperation<T> operation, Throwable error);

        void onProgress(float progress);
    }

    /**
     * Set by enqueue or asFuture; each operation reports to exactly the callback set last.
     */
    interface OperationCallback<Result> {
        void onSuccess(Result result);

        void onFailure(Throwable error);

        void setProgress(float progress);
    }

    //
    // ServiceConnection implementation
    //

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.v(TAG, "Media operation service connected");
        // Only MediaOperationService's binder is expected here; any other binder fails the cast.
        this.service = ((MediaOperationService.MediaOperationBinder) service).getService();
        // current is normally null here because startNextOperation reset it before binding, so
        // this restarts the queue.
        if (current == null) {
            startNextOperation();
        } else {
            updateNotification(current);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With service null, the next startNextOperation binds it again before running anything.
        service = null;
        Log.v(TAG, "Media operation service disconnected");
    }
}
