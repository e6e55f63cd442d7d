/*
 * Binds one audio track row to an AudioPlayerPresenter and a MediaTrack. It shows the track's
 * title and formatted duration in two pairs of text views, and toggles numberContainer against
 * indicatorContainer depending on whether the presenter's current track has the same track number
 * as this row. Only the presenter is observed (slot 0); the track is just stored. Setters and
 * callbacks raise bits in mDirtyFlags. executeBindings takes those bits, recomputes the match and
 * the strings, and writes only the groups whose masks were hit.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.local.MediaTrack;
import de.lorbevex.ekz.onleihe.util.StringUtils;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public class TrackBinding extends MediaTrackItemBinding2 {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The view with id track_isplaying is gathered into bindings[7] and handed to the
        // superclass; indices 0 to 6 are the tagged views wired below, 8 views in all.
        sViewsWithIds.put(R.id.track_isplaying, 7);
    }

    /**
     * Bits: 0x1 presenter object, 0x2 track, 0x4 the presenter's currentTrack property, 0x8 full
     * invalidation. Starting at -1L makes the first pass bind everything.
     */
    private long mDirtyFlags = -1L;
    private final LinearLayout rootLayout;
    private final LinearLayout numberContainer;
    private final TextView titleView;
    private final TextView durationView;
    private final LinearLayout indicatorContainer;
    private final TextView titleAltView;
    private final TextView durationAltView;

    public TrackBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private TrackBinding(
            android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (TextView) bindings[7]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.numberContainer = (LinearLayout) bindings[1];
        this.numberContainer.setTag(null);
        this.titleView = (TextView) bindings[2];
        this.titleView.setTag(null);
        this.durationView = (TextView) bindings[3];
        this.durationView.setTag(null);
        this.indicatorContainer = (LinearLayout) bindings[4];
        this.indicatorContainer.setTag(null);
        this.titleAltView = (TextView) bindings[5];
        this.titleAltView.setTag(null);
        this.durationAltView = (TextView) bindings[6];
        this.durationAltView.setTag(null);
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The value 8 hits both the 0xf visibility mask and the 0xa text mask.
            mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only ids BR.audioViewModel and BR.trackViewModel are handled; any other id returns false
        // so the caller can tell it was not consumed.
        switch (variableId) {
            case BR.audioViewModel:
                setTrackItem((AudioPlayerPresenter) variable);
                return true;
            case BR.trackViewModel:
                setTrack((MediaTrack) variable);
                return true;
        }
        return false;
    }

    public void setTrackItem(AudioPlayerPresenter TrackItem) {
        // Slot 0 listens to the presenter, so a change of its current track reaches
        // onChangeTrackItem without another set call.
        updateRegistration(0, TrackItem);
        this.mediaTrackModel = TrackItem;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.audioViewModel);
        super.requestRebind();
    }

    public void setTrack(MediaTrack Track) {
        // Not registered: changes inside the MediaTrack are not seen until setTrack runs again or
        // the binding is invalidated.
        this.mediaTrack = Track;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.trackViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 exists; any other slot returns false.
        switch (localFieldId) {
            case 0:
                return onChangeTrackItem((AudioPlayerPresenter) object, fieldId);
        }
        return false;
    }

    private boolean onChangeTrackItem(AudioPlayerPresenter TrackItem, int fieldId) {
        // BR._all reports a change of the whole object, so everything derived from the
        // presenter is refreshed.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        } else if (fieldId == BR.currentTrack) {
            // the presenter's current track changed
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // Other presenter properties are ignored and cause no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and zeroed under the lock, so anything raised during the pass leads to
        // a later one.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        AudioPlayerPresenter TrackItem = mediaTrackModel;
        MediaTrack Track = mediaTrack;
        MediaTrack TrackItemCurrentTrack = null;
        java.lang.String TrackItemMediaTrackTitle = null;
        int trackItemCurrentTrackVISBLEGONEITEMGONEV = 0;
        int indicatorContainerVisibility = 0;
        boolean trackItemCurrentTrackTracknumberTrackTracknumber = false;
        int trackItemCurrentTrackTracknumberInt0 = 0;
        int TrackTracknumber = 0;
        java.lang.String javaLangStringFormatDurationBBindingGetContextTrackDuration = null;
        int TrackDuration = 0;

        // Any of the four bits recomputes the visibility pair, because both the presenter and the
        // track feed the comparison.
        if ((dirtyFlags & 0xfL) != 0) {


            if (TrackItem != null) {
                // read trackItem.currentTrack
                TrackItemCurrentTrack = TrackItem.getCurrentTrack();
            }
            // A missing presenter or current track leaves the number at 0, and a missing track
            // leaves TrackTracknumber at 0. So when both sides are absent, 0 == 0 counts as a
            // match.
            if (TrackItemCurrentTrack != null) {
                // read trackItem.currentTrack.tracknumber
                trackItemCurrentTrackTracknumberInt0 = TrackItemCurrentTrack.getTracknumber();
            }
            if (Track != null) {
                // read track.tracknumber
                TrackTracknumber = Track.getTracknumber();
            }


            // read trackItem.currentTrack.tracknumber == track.tracknumber
            trackItemCurrentTrackTracknumberTrackTracknumber
                    = (trackItemCurrentTrackTracknumberInt0) == (TrackTracknumber);
            if ((dirtyFlags & 0xfL) != 0) {
                if (trackItemCurrentTrackTracknumberTrackTracknumber) {
                    dirtyFlags |= 0x20L;
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x10L;
                    dirtyFlags |= 0x40L;
                }
            }


            // read trackItem.currentTrack.tracknumber == track.tracknumber ? View.VISIBLE : View.GONE
            trackItemCurrentTrackVISBLEGONEITEMGONEV = ((trackItemCurrentTrackTracknumberTrackTracknumber) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            // read trackItem.currentTrack.tracknumber == track.tracknumber ? View.GONE : View.VISIBLE
            indicatorContainerVisibility = ((trackItemCurrentTrackTracknumberTrackTracknumber) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // 0xa means track or invalidate. A currentTrack change (0x4) or a new presenter (0x1)
        // leaves the texts untouched. With a null track the title stays null and the duration
        // formatted is 0.
        if ((dirtyFlags & 0xaL) != 0) {


            if (Track != null) {
                // read track.title
                TrackItemMediaTrackTitle = Track.getTitle();
                // read track.duration
                TrackDuration = Track.getDuration();
            }


            // read StringUtils.formatDuration(getRoot().getContext(), track.duration, true)
            javaLangStringFormatDurationBBindingGetContextTrackDuration = StringUtils.formatDuration(getRoot().getContext(), TrackDuration, true);
        }
        if ((dirtyFlags & 0xfL) != 0) {

            // Example: a current track number of 3 and a row track of 3 give a match, so
            // numberContainer is VISIBLE and indicatorContainer is GONE; a row track of 4 gives
            // the reverse. The two containers always take opposite states.
            this.numberContainer.setVisibility(trackItemCurrentTrackVISBLEGONEITEMGONEV);
            this.indicatorContainer.setVisibility(indicatorContainerVisibility);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            // The same title and duration strings go to both pairs of text views, so the two pairs
            // always show the same values.
            TextViewBindingAdapter.setText(this.titleView, TrackItemMediaTrackTitle);
            TextViewBindingAdapter.setText(this.durationView, javaLangStringFormatDurationBBindingGetContextTrackDuration);
            TextViewBindingAdapter.setText(this.titleAltView, TrackItemMediaTrackTitle);
            TextViewBindingAdapter.setText(this.durationAltView, javaLangStringFormatDurationBBindingGetContextTrackDuration);
        }
    }
}
