/*
 * Runs chunk Loadables on a fixed-size pool of worker threads and reports each outcome through an
 * ExoPlayer Loader.Callback on a Looper the caller chooses. startLoading records a LoadTask in the
 * shared loadTasks list and submits it; the task loads on a worker thread, posts a message to
 * itself as a Handler, and handleMessage on the callback looper removes it from the list and calls
 * the callback. The list is guarded by synchronizing on itself and drives isLoading, isAvailable,
 * count and getChunks. cancelAll and release stop tasks and block while each running load winds
 * down.
 */
package com.branovex.sdk.downloader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.Loader.Loadable;
import com.google.android.exoplayer2.upstream.Loader.UnexpectedLoaderException;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.TraceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

class ThreadPoolChunkLoader implements ChunkLoader {

    private static final int MSG_END_OF_SOURCE = 0;
    private static final int MSG_ERROR = 1;
    private static final int MSG_FATAL_ERROR = 2;

    private final ExecutorService executor;
    private final List<LoadTask> loadTasks;
    /**
     * Pool size; isAvailable compares the in-flight task count to it so callers can avoid queueing
     * work beyond the free threads.
     */
    private final int threadCount;

    ThreadPoolChunkLoader(final String threadNamePrefix, int threadCount, final int defaultPriority) {
        this.threadCount = threadCount;
        this.loadTasks = new ArrayList<>();
        // Threads are named prefix-1, prefix-2 and so on, and each gets the given priority.
        this.executor = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
            int count = 0;

            @Override
            public Thread newThread(Runnable r) {
                final Thread thread = new Thread(r, threadNamePrefix + "-" + (++count));
                thread.setPriority(defaultPriority);
                return thread;
            }
        });
    }

    @Override
    public void startLoading(Looper callbackLooper, final Loadable loadable, Loader.Callback callback) {
        // The task joins loadTasks before submission, so isLoading reports it even before a worker
        // picks it up; tasks beyond threadCount wait in the executor's queue.
        LoadTask loadTask = new LoadTask(callbackLooper, loadable, callback);
        synchronized (loadTasks) {
            loadTasks.add(loadTask);
        }
        executor.submit(loadTask);
    }

    @Override
    public boolean isLoading() {
        synchronized (loadTasks) {
            return loadTasks.size() > 0;
        }
    }

    @Override
    public boolean isAvailable() {
        synchronized (loadTasks) {
            // Counts tasks whose callback has not yet run, including ones that finished loading
            // but whose message is still queued.
            return loadTasks.size() < threadCount;
        }
    }

    @Override
    public int count() {
        synchronized (loadTasks) {
            return loadTasks.size();
        }
    }

    @Override
    public void cancelAll() {
        // Takes the first task under the lock but calls quit() outside it, because quit can block
        // for up to 30 seconds and holding the lock would stall removeFromLoadTasks on the
        // callback thread.
        while (count() > 0) {
            LoadTask task = null;
            synchronized (loadTasks) {
                if (loadTasks.size() > 0) {
                    task = loadTasks.get(0);
                }
            }
            if (task != null) {
                task.quit();
                synchronized (loadTasks) {
                    loadTasks.remove(task);
                }
            }
        }
    }

    @Override
    public void release() {
        if (isLoading()) {
            cancelAll();
        }
        // After shutdown() the executor accepts no new tasks, so startLoading must not be called
        // after release.
        executor.shutdown();
    }

    @Override
    public List<Loadable> getChunks() {
        List<Loadable> loadables = new ArrayList<>();
        synchronized (loadTasks) {
            for (LoadTask task : loadTasks) {
                loadables.add(task.getLoadable());
            }
        }
        return loadables;
    }

    @SuppressLint("HandlerLeak")
    private final class LoadTask extends Handler implements Runnable {

        private final Loadable loadable;
        private final Loader.Callback callback;
        private volatile Thread loaderThread;
        private volatile boolean canceled;
        /**
         * Starts with zero permits and gets one when run() exits, letting quit() wait for the load
         * to end.
         */
        private Semaphore finishedSignal = new Semaphore(0);

        LoadTask(Looper callbackLooper, Loadable loadable, Loader.Callback callback) {
            super(callbackLooper);
            this.loadable = loadable;
            this.callback = callback;
        }

        /**
         * Marks the task cancelled, asks the loadable to stop and interrupts its worker. If run()
         * has not started, loaderThread is null and quit returns at once; run will then skip
         * load() and still post a message, which handleMessage reports as cancelled.
         */
        void quit() {
            canceled = true;
            loadable.cancelLoad();
            if (loaderThread != null) {
                loaderThread.interrupt();
                // Wait up to 30 seconds for the loader thread to finish
                try {
                    finishedSignal.tryAcquire(30 * 1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Log.e("LoadTask", "Interrupted when canceling task: " + e.getMessage());
                }
            }
        }

        Loadable getLoadable() {
            return loadable;
        }

        @Override
        public void run() {
            try {
                loaderThread = Thread.currentThread();
                if (!canceled) {
                    TraceUtil.beginSection(loadable.getClass().getSimpleName() + ".load()");
                    loadable.load();
                    TraceUtil.endSection();
                }
                sendEmptyMessage(MSG_END_OF_SOURCE);
            } catch (java.io.InterruptedIOException e) {
                Assertions.checkState(canceled);
                sendEmptyMessage(MSG_END_OF_SOURCE);
            } catch (IOException e) {
                obtainMessage(MSG_ERROR, e).sendToTarget();
            } catch (Exception e) {
                Log.e("LoadTask", "Unexpected exception loading stream", e);
                obtainMessage(MSG_ERROR, new UnexpectedLoaderException(e)).sendToTarget();
            } catch (Error e) {
                Log.e("LoadTask", "Unexpected error loading stream", e);
                obtainMessage(MSG_FATAL_ERROR, e).sendToTarget();
                throw e;
            } finally {
                // Released on every exit path, so a waiting quit() does not sit out the full
                // timeout.
                finishedSignal.release();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FATAL_ERROR) {
                throw (Error) msg.obj;
            }
            removeFromLoadTasks();
            if (canceled) {
                callback.onLoadCanceled(loadable, 0, 0, false);
            } else {
                switch (msg.what) {
                    case MSG_END_OF_SOURCE:
                        callback.onLoadCompleted(loadable, 0, 0);
                        break;
                    case MSG_ERROR:
                        callback.onLoadError(loadable, 0, 0, (IOException) msg.obj, 1);
                        break;
                }
            }
        }

        private void removeFromLoadTasks() {
            synchronized (loadTasks) {
                loadTasks.remove(this);
            }
        }

    }

}
