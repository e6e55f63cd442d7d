/*
 * Callback that receives the sleep timer item chosen as a result.
 */
package de.lorbevex.ekz.onleihe.callbacks;

import de.lorbevex.ekz.onleihe.adapter.SleepTimerAdapter;

public interface ResultCallback {
    void onResult(SleepTimerAdapter.SleepTimerItem sleepTimerItem);
}
