/*
 * Delivers native reader events to registered listeners on the UI thread and keeps the event's
 * native payload alive until they have run. handleEvent takes a reference and schedules dispatch
 * after 2 ms. dispatch takes its own reference and schedules delivery to a snapshot of the
 * listeners after another 2 ms. Each step releases its reference when its runnable finishes.
 */
package de.lorbevex.ekz.onleihe.reader.rmsdk;

import android.util.Log;

import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;
import de.lorbevex.ekz.onleihe.reader.fragments.ReaderViewFragment;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class RMSDKEventManager {

    List<EventListener> mListeners = new CopyOnWriteArrayList<EventListener>();
    
    /**
     * Keeps a native reference on the event's payload handle while the event is pending.
     */
    private static class EventRefHolder {
        /**
         * Payload handle read from RMSDK_p2; it stays zero when no reference is taken, so reset
         * then releases nothing.
         */
        long handle = 0;
        boolean pagesInfoHeld = false;
        boolean recordHeld = false;
        public EventRefHolder(int eventID, final RMSDKWrapperCallbackParam RMSDK_p1, final RMSDKWrapperCallbackParam RMSDK_p2, final RMSDKWrapperCallbackParam RMSDK_p3 ) {
            acquire(eventID,RMSDK_p1,RMSDK_p2,RMSDK_p3);
        }

        /**
         * Only the current-pages-info and record-added events take a reference, and for those
         * RMSDK_p2 must be non-null. Any other event ID leaves every field at its default.
         */
        public void acquire(int eventID, final RMSDKWrapperCallbackParam RMSDK_p1, final RMSDKWrapperCallbackParam RMSDK_p2, final RMSDKWrapperCallbackParam RMSDK_p3 ) {
            if (eventID == Types.MSG_TYPE.READER_REPORT_CURRENT_PAGES_INFO.getNumVal()) {
                handle = RMSDK_p2.longVal;
                RMSDK_API.cpi_addRef(RMSDK_p2.longVal);
                pagesInfoHeld = true;
            } else if (eventID == Types.MSG_TYPE.LIBRARY_RECORD_ADDED.getNumVal()) {
                handle = RMSDK_p2.longVal;
                RMSDK_API.record_addRef(RMSDK_p2.longVal);
                recordHeld = true;
            }
        }

        public void reset() {
            // The flag picks the release call that matches the addRef in acquire. Clearing the
            // fields afterwards turns a second reset into a no-op.
            if (pagesInfoHeld && handle != 0) {
                RMSDK_API.cpi_release(handle);
            } else if (recordHeld && handle != 0) {
               RMSDK_API.record_release(handle);
            }
            recordHeld = false;
            pagesInfoHeld = false;
            handle = 0;
        }

    };

    private void dispatch(final int eventID, final RMSDKWrapperCallbackParam RMSDK_p1, final RMSDKWrapperCallbackParam RMSDK_p2, final RMSDKWrapperCallbackParam RMSDK_p3){
        // The iterator walks the list as it is now, so listeners added or removed during the delay
        // do not change who gets this event.
        ListIterator<EventListener> it = mListeners.listIterator();
        // This reference keeps the payload alive once handleEvent's runnable releases its own,
        // right after this method returns.
        final EventRefHolder holder = new EventRefHolder(eventID,RMSDK_p1,RMSDK_p2,RMSDK_p3);
        // deliver to the listeners on the UI thread after a 2 ms delay
        JNIReaderBridge.runOnUiThreadAfterDelay(new Runnable() {
        		@Override
        		public void run() {
        			while (it.hasNext()) {
        				it.next().handleEvent(eventID,RMSDK_p1, RMSDK_p2, RMSDK_p3);
        			}
        			// Reached only after every listener has returned. Listeners get no reference
        			// that outlasts their handleEvent call.
        			holder.reset();
        		}
            }, 2);
    }

    public static interface EventListener {
        public void handleEvent(int eventID, final RMSDKWrapperCallbackParam RMSDK_p1, final RMSDKWrapperCallbackParam RMSDK_p2, final RMSDKWrapperCallbackParam RMSDK_p3);
    }

    public void handleEvent(final int eventID, final RMSDKWrapperCallbackParam RMSDK_p1, final RMSDKWrapperCallbackParam RMSDK_p2, final RMSDKWrapperCallbackParam RMSDK_p3){
        final EventRefHolder holder = new EventRefHolder(eventID,RMSDK_p1,RMSDK_p2,RMSDK_p3);
        // dispatch on the UI thread after a 2 ms delay
        JNIReaderBridge.runOnUiThreadAfterDelay(new Runnable() {
    		@Override
    		public void run() {
    			dispatch(eventID,RMSDK_p1, RMSDK_p2, RMSDK_p3);
    			holder.reset();
    		}
        }, 2);
    }

    /**
     * Removes every registered listener that is a ReaderViewFragment.
     */
    public void forcedDeRegisterOfReaderViewFragments() {
        // Uses the same lock as register and deRegister. Removing inside the loop does not throw,
        // because the copy-on-write iterator walks an unchanged snapshot.
        synchronized (this) {
            Iterator<EventListener> iter= mListeners.iterator();
            while(iter.hasNext()) {
                EventListener ev = iter.next();
                if (ev instanceof ReaderViewFragment) {
                    Log.d("com.example.reader","Listener removed: "+ev.toString());
                    mListeners.remove(ev);
                }
            }
        }
    }

    public synchronized void register(EventListener listener) {
        mListeners.add(listener);
    }
    public synchronized void deRegister(EventListener listener) {
        mListeners.remove(listener);
    }
    public void close()
    {
        // Listeners already captured by a pending dispatch still get that event, but a dispatch
        // that has not yet run delivers to no one.
        mListeners.clear();
    }
}
