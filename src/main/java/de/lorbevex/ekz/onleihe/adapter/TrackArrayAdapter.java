/*
 * Lists the audio player's tracks in an AdapterView, reading count and items straight from the
 * presenter's track list rather than from ArrayAdapter's own storage. A weak property callback
 * redraws the list when the presenter's tracks property changes.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public class TrackArrayAdapter extends ArrayAdapter<Object> {

    private AudioPlayerPresenter model;

    public TrackArrayAdapter(Context context, AudioPlayerPresenter model) {
        // The resource id is never used, since getView inflates its own layout.
        super(context, -1);
        this.model = model;
        this.model.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this, BR.tracks, TrackArrayAdapter::onModelChanged));
    }

    private static void onModelChanged(TrackArrayAdapter adapter, Observable sender, int propertyId) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewDataBinding binding;
        final View root;
        if(convertView == null) {
            binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.list_item_track, parent, false);
            root = binding.getRoot();
        } else {
            // A recycled view was created by this method, so it carries a list_item_track binding
            // that can be fetched back.
            binding = DataBindingUtil.getBinding(convertView);
            root = convertView;
        }
        // All three variables are set on every call, since a recycled row may have shown another
        // position.
        binding.setVariable(BR.themeVM, ThemeViewModel.getInstance(getContext()));
        binding.setVariable(BR.audioViewModel, model);
        binding.setVariable(BR.trackViewModel, model.getTracks().get(position));
        binding.executePendingBindings();
        return root;
    }

    @Override
    public Object getItem(int position) {
        // Reads the presenter's list directly; positions must be below getCount.
        return model.getTracks().get(position);
    }

    @Override
    public int getCount() {
        return model.getTracks().size();
    }

}
