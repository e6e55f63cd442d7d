/*
 * Abstract data-binding base for an audio track row: it exposes the title view and holds the
 * presenter and track that subclasses bind into it.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.model.local.MediaTrack;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public abstract class MediaTrackItemBinding2 extends ViewDataBinding {
    public final TextView titleText;
    protected AudioPlayerPresenter mediaTrackModel;
    protected MediaTrack mediaTrack;

    /**
     * The root view and the observer slot count go to ViewDataBinding; only the title view is kept
     * here.
     */
    protected MediaTrackItemBinding2(Object bindingComponent, View root, int localFieldCount,
            TextView titleText) {
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
    }
}
