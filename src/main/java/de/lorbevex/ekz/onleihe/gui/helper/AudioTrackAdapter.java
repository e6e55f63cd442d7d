/*
 * Feeds a list of AudioTrack objects to an Android list view, inflating one row per track that
 * shows its name and, if the track has a bookmark, the played time as hours, minutes and seconds.
 */
package de.lorbevex.ekz.onleihe.gui.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.AudioTrack;

import java.util.List;

public class AudioTrackAdapter extends ArrayAdapter<AudioTrack> {

    /**
     * Same list handed to the superclass; getCount and getView read it directly, so changes to it
     * appear on the next refresh.
     */
    private List<AudioTrack> items;
    LayoutInflater vi;

    public AudioTrackAdapter(Context context, int textViewResourceId,
            List<AudioTrack> items) {
        super(context, textViewResourceId, items);

        vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = items;
    }

    @Override
    public int getCount() {
        return (items.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A new row is inflated on every call, so the recycled convertView is not reused.
        v = vi.inflate(R.layout.audiotrack_listitem, null);

        // row
        AudioTrack track = items.get(position);

        // titel
        TextView titlet = (TextView) v.findViewById(R.id.titletext);
        titlet.setText(track.name);

        TextView bookmarkView = (TextView) v.findViewById(R.id.bookmarktext);
        // A bookmark position of 0 means no stored position, so the line is removed from the
        // layout.
        if (track.bookmarkPos == 0) {
            bookmarkView.setVisibility(View.GONE);
        } else {
            // bookmarkPos is in milliseconds; 3725000 gives 3725 seconds, which is printed after
            // the label as 1:02:05.
            long seconds = track.bookmarkPos / 1000;
            String prettySeconds = String.format(vi.getContext().getString(R.string.audio_track_played_time) + " %d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
            bookmarkView.setVisibility(View.VISIBLE);
            bookmarkView.setText(prettySeconds);
        }

        return v;
    }
}
