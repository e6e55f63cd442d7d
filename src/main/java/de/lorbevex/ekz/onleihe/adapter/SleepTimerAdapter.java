/*
 * Shows a list of sleep timer choices and reports a tapped choice through a ResultCallback.
 * setItems replaces the adapter's own list, setItemTitle edits one entry's title in place, and
 * each holder binds the current SleepTimerItem and reads it back on click.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.DetailBaseBinding;
import de.lorbevex.ekz.onleihe.callbacks.ResultCallback;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.util.ArrayList;
import java.util.List;

public class SleepTimerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list; setItems copies into it, so later changes to the caller's list are
     * not seen.
     */
    private final List<SleepTimerItem> items;
    private final ResultCallback listener;
    private final ThemeViewModel settings;

    public SleepTimerAdapter(Context context, ResultCallback listener) {
        this.items = new ArrayList<>();
        this.listener = listener;
        // One theme model fetched at construction and bound into each holder when the holder is
        // created.
        this.settings = ThemeViewModel.getInstance(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DetailBaseBinding binding;
        binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.list_item_sleeptimer, parent, false);
        return new SleepTimerViewHolder(binding, listener, settings);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SleepTimerItem sleepTimerItem = items.get(position);
        SleepTimerViewHolder mHolder = (SleepTimerViewHolder) holder;
        DetailBaseBinding binding = mHolder.binding;
        binding.setItem(sleepTimerItem);
        // The binding's mRoot view is hidden on the last row only and shown on every other row; it
        // is reset on each bind because holders are recycled between positions.
        binding.mRoot.setVisibility(position == (items.size() - 1) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Ersetzt die Einträge des SleepTimer-Adapters
     *
     * @param duration die neuen Einträge
     */
    public void setItems(List<SleepTimerItem> duration) {
        // A null list is ignored and keeps the current entries, while an empty list clears them.
        if (duration == null) {
            return;
        }

        items.clear();
        items.addAll(duration);

        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored; otherwise the title is changed on the stored item object
     * and only that row is redrawn.
     */
    public void setItemTitle(String title, int position) {
        if (items == null || items.isEmpty()) {
            return;
        }
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.get(position).mTitle = title;
        notifyItemChanged(position);
    }

    /**
     * Plain mutable entry; the adapter and its views read its fields directly, so a title set
     * through setItemTitle shows on the next bind.
     */
    public static class SleepTimerItem {
        public String mTitle;
        public int durationMinutes;
        public boolean selected = false;

        public SleepTimerItem() {
        }

        public SleepTimerItem(String title, int durationMinutes, boolean selected) {
            this.mTitle = title;
            this.durationMinutes = durationMinutes;
            this.selected = selected;
        }

        public SleepTimerItem(String title, int durationMinutes) {
            this(title, durationMinutes, false);
        }
    }

    private static class SleepTimerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final DetailBaseBinding binding;
        final ResultCallback listener;

        SleepTimerViewHolder(final DetailBaseBinding binding, final ResultCallback listener, ThemeViewModel settings) {
            super(binding.getRoot());
            this.binding = binding;
            this.listener = listener;
            // The listener is set once per holder; onClick reads whatever item the binding holds
            // at click time, so a recycled holder reports its current row.
            binding.getRoot().setOnClickListener(this);
            binding.setInfo(settings);
        }

        @Override
        public void onClick(View v) {
            SleepTimerItem sleepTimerItem = binding.getItem();
            // Clicks before any item is bound, or with no callback, are ignored.
            if (listener != null && sleepTimerItem != null) {
                listener.onResult(sleepTimerItem);
            }
        }
    }

}
