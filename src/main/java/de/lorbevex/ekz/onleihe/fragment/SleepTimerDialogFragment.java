/*
 * Bottom sheet listing sleep timer choices: off, 5 to 45 minutes and one hour, plus an entry with
 * the remaining time while the supplied SleepTimerService has a timer running. Picking a duration
 * starts the timer through SleepTimerService.startTimer and closes the sheet; picking the running
 * entry only closes it. While resumed, refreshTimerItem reposts itself every second on a shared
 * main-thread handler to update the running entry's text until the timer ends.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.SleepTimerAdapter;
import de.lorbevex.ekz.onleihe.binding2.RecyclerViewBinding;
import de.lorbevex.ekz.onleihe.callbacks.ResultCallback;
import de.lorbevex.ekz.onleihe.util.DialogSheetHelper;
import de.lorbevex.ekz.onleihe.util.StringUtils;
import de.lorbevex.ekz.onleihe.util.services.SleepTimerService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SleepTimerDialogFragment extends BottomSheetDialogFragment implements ResultCallback {

    /**
     * Held weakly; every read checks both the reference and its target for null.
     */
    private WeakReference<SleepTimerService> sleepTimerService;
    private SleepTimerAdapter adapter;

    private static Handler handler = new Handler(Looper.getMainLooper());
    private Runnable updateTask = this::refreshTimerItem;
    /**
     * Holds the adapter position of the running-timer entry, or -1 when there is none; only that
     * entry's title is refreshed.
     */
    private int selectedMinutes = -1;

    public SleepTimerDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerViewBinding binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.fragment_sleeptimer, null, false);
        if (savedInstanceState != null) {
            // buildTimerOptions below replaces this value when a timer is running.
            selectedMinutes = savedInstanceState.getInt("savedInstanceStatePosition", -1);
        }
        adapter = new SleepTimerAdapter(getContext(), this);
        adapter.setItems(buildTimerOptions());
        binding.list.setAdapter(adapter);
        binding.list.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.list.setItemAnimator(null);
        DialogSheetHelper.setupBottomSheetOnShow(getDialog(), binding.getRoot(), binding.list);
        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("savedInstanceStatePosition", selectedMinutes);
        super.onSaveInstanceState(outState);
    }

    private List<SleepTimerAdapter.SleepTimerItem> buildTimerOptions() {
        List<SleepTimerAdapter.SleepTimerItem> items = new ArrayList<>();
        // The fixed entries have durations 0, 5, 10, 15, 30, 45 and 60, so a running-timer entry
        // lands at position 7.
        items.add(new SleepTimerAdapter.SleepTimerItem(getString(R.string.player_sleeptimer_off), 0));
        for (int minutes : new int[] {5, 10, 15, 30, 45}) {
            items.add(new SleepTimerAdapter.SleepTimerItem(getString(R.string.player_sleeptimer_minutes, minutes), minutes));
        }
        items.add(new SleepTimerAdapter.SleepTimerItem(getString(R.string.player_sleeptimer_hour), 60));
        if (sleepTimerService != null && sleepTimerService.get() != null && sleepTimerService.get().sleepTimerAlarm.getRemainingMillis() != null) {
            selectedMinutes = items.size();
            // Duration -2 marks the running-timer entry, which onResult treats as closing the
            // sheet only.
            items.add(new SleepTimerAdapter.SleepTimerItem(getTitle(), -2, true));
        }
        return items;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTask.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the per-second refresh while paused; onResume restarts it with an immediate run.
        handler.removeCallbacks(updateTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(updateTask);
        updateTask = null;
    }

    private void refreshTimerItem() {
        // When the timer has ended, the entry gets the short cancel text, the position is cleared
        // and the loop stops; otherwise the title is refreshed and the task is posted again after
        // one second.
        if (adapter != null && selectedMinutes != -1) {
            if (sleepTimerService == null || sleepTimerService.get() == null || sleepTimerService.get().sleepTimerAlarm.getRemainingMillis() == null) {
                adapter.setItemTitle(getString(R.string.player_sleeptimer_cancel_short), selectedMinutes);
                selectedMinutes = -1;
                handler.removeCallbacks(updateTask);
            } else {
                adapter.setItemTitle(getTitle(), selectedMinutes);
                handler.postDelayed(updateTask, 1000L);
            }
        }
    }

    /**
     * Returns null when no timer is running; otherwise formats the remaining milliseconds with
     * StringUtils.formatDuration inside the current-timer string.
     */
    private String getTitle() {
        if (sleepTimerService == null || sleepTimerService.get() == null || sleepTimerService.get().sleepTimerAlarm.getRemainingMillis() == null)
            return null;
        return getString(R.string.player_sleeptimer_current,
                        StringUtils.formatDuration(getContext(),
                                sleepTimerService.get().sleepTimerAlarm.getRemainingMillis(), false));
    }

    @Override
    public void onResult(SleepTimerAdapter.SleepTimerItem result) {
        if (result.durationMinutes == -2) { //current sleep timer clicked
            dismiss();
        } else {
            // Every other entry, including 0 for off, is passed to startTimer as its minutes.
            SleepTimerService.startTimer(getContext(), result.durationMinutes);
            dismiss();
        }
    }

    /**
     * The running entry appears only if this is set before onCreateView, since buildTimerOptions
     * reads it only then.
     */
    public void setSleepTimerService(WeakReference<SleepTimerService> sleepTimerService) {
        this.sleepTimerService = sleepTimerService;
    }
}
