/*
 * Binds an audio player presenter and a theme view model to a player controls layout made of text
 * fields, a seek bar, track navigation buttons, a chapter list and a loading spinner. Setters and
 * observable callbacks record which input changed as a bit in mDirtyFlags and request a rebind.
 * executeBindings later takes and clears those bits under a lock, recomputes only the values whose
 * masks match, and then writes them to the views. Bit 0x8000, set by invalidateAll, is part of
 * every mask and forces a full refresh. Listener objects are created once, cached in fields and
 * rebound to the current presenter, and they forward clicks and seek events to it.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.local.MediaTrack;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

import java.util.List;

/** Data binding for the audio player controls layout. */
public class PlayerControlsBinding extends ChapterListBindingBase {

      /**
       * There are no included layouts, so mapBindings resolves views from this layout alone.
       */
      private static final ViewDataBinding.IncludedLayouts sIncludes = null;
          /**
           * Maps the two views found by id to slots 18 and 19 of the bindings array; mapBindings
           * locates the other slots through their binding tags.
           */
          private static final SparseIntArray sViewsWithIds =
            new SparseIntArray();

      static {
            sViewsWithIds.put(R.id.frame_audio_playpause, 18);
            sViewsWithIds.put(R.id.audio_seektooltip, 19);
          }
      /**
       * Each listener is created on first use and then reused; a pass rebinds it to the current
       * presenter instead of allocating a new one.
       */
      private PlayerControlsBinding.SeekBarProgressListener progressListener;
      private PlayerControlsBinding.ShuffleClickListener shuffleListener;
      private PlayerControlsBinding.ForwardClickListener forwardListener;
      private PlayerControlsBinding.RewindClickListener rewindListener;
      private PlayerControlsBinding.PreviousClickListener previousListener;
      private PlayerControlsBinding.SeekBarStopListener stopListener;
      private PlayerControlsBinding.NextClickListener nextListener;
    /**
     * Starts with every bit set, so hasPendingBindings reports true until the constructor's
     * invalidateAll narrows the flags to 0x8000. Bits 0x1 to 0x4000 mark single input changes and
     * 0x8000 marks full invalidation.
     */
    private long mDirtyFlags = -1L;
    // views
      private final LinearLayout controlsLayout;
      private final TextView titleText;
      private final TextView artistText;
      private final RelativeLayout seekBarLayout;
      private final TextView durationText2;
      private final LinearLayout trackInfoLayout;
          private final ProgressBar loadingProgress;
    
        
    public PlayerControlsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
          // 20 is the size of the bindings array; the indices used in the private constructor run
          // from 0 to 19.
          this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
      }
        private PlayerControlsBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
          // 3 is the number of observable slots: 0 for the theme, 1 for its primaryColor and 2 for
          // the presenter, matching the updateRegistration and onFieldChange numbers. Each cast
          // must match the view type at that array index in the layout.
          super(bindingComponent, root, 3
            , (TextView) bindings[1], (TextView) bindings[15], (TextView) bindings[14]
            , (SeekBar) bindings[16], (TextView) bindings[19], (TextView) bindings[2]
            , (ListView) bindings[17], (ImageButton) bindings[9], (ImageButton) bindings[10]
            , (ImageButton) bindings[8], (ImageButton) bindings[5], (ImageButton) bindings[6]
            , (FrameLayout) bindings[18]
            );
      // Clearing the tags removes the markers mapBindings used to find these views, since their
      // references are now held in fields.
      this.headerText.setTag(null);
      this.subtitleText.setTag(null);
      this.authorText.setTag(null);
      this.progressBar.setTag(null);
      this.durationText.setTag(null);
      this.chapterList.setTag(null);
      this.playButton.setTag(null);
      this.pauseButton.setTag(null);
      this.nextButton.setTag(null);
      this.previousButton.setTag(null);
      this.stopButton.setTag(null);
      this.controlsLayout = (LinearLayout) bindings[0];
      this.controlsLayout.setTag(null);
      this.titleText = (TextView) bindings[11];
      this.titleText.setTag(null);
      this.artistText = (TextView) bindings[12];
      this.artistText.setTag(null);
      this.seekBarLayout = (RelativeLayout) bindings[13];
      this.seekBarLayout.setTag(null);
      this.durationText2 = (TextView) bindings[3];
      this.durationText2.setTag(null);
      this.trackInfoLayout = (LinearLayout) bindings[4];
      this.trackInfoLayout.setTag(null);
      this.loadingProgress = (ProgressBar) bindings[7];
      this.loadingProgress.setTag(null);
            // The root tag is set first and invalidateAll runs last, so the first pass runs with
            // 0x8000 and fills every view.
            setRootTag(root);
        invalidateAll();
      }

    /*
     * android.databinding.ViewDataBinding implementation
     */

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Flags are copied and reset under the lock. A change that arrives during the pass sets
        // fresh bits and triggers another pass, so it is not cleared along with this one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }

        // The bound variables are read once into locals, so the whole pass sees the same theme and
        // presenter even if a setter runs in the meantime.
        ThemeViewModel appearance = this.appearance;
        AudioPlayerPresenter listViewModel = this.listViewModel;
        // These defaults (0, false or null) are what the views receive when the presenter or the
        // theme is null.
        int primaryColor = 0;
        PlayerControlsBinding.SeekBarStopListener listViewModelStopListener = null;
        int trackListSize = 0;
        boolean isLoading = false;
        int playButtonTint = 0;
        PlayerControlsBinding.ShuffleClickListener listViewModelShuffleListener = null;
        PlayerControlsBinding.ForwardClickListener listViewModelForwardListener = null;
        int nextButtonVisibility = 0;
        int durationText2Visibility = 0;
        Drawable playButtonDrawable = null;
        String listViewModelDurationText = null;
        int loadingVisibility = 0;
        int previousButtonTint = 0;
        PlayerControlsBinding.NextClickListener listViewModelNextListener = null;
        PlayerControlsBinding.SeekBarProgressListener listViewModelProgressListener = null;
        PlayerControlsBinding.RewindClickListener listViewModelRewindListener = null;
        int chapterListVisibility = 0;
        String listViewModelAuthorText = null;
        int currentProgress = 0;
        int currentProgressMax = 0;
        int stopButtonTint = 0;
        String listViewModelHeaderText = null;
        PlayerControlsBinding.PreviousClickListener listViewModelPreviousListener = null;
        String listViewModelSubtitleText = null;
        List<MediaTrack> trackList = null;
        int trackNavVisibility = 0;
        boolean controlsEnabled = false;
        String currentTitle = null;
        int seekBarVisibility = 0;

        // appearance.primaryColor
        if ((dirtyFlags & 0x8003L) != 0L) {
            android.databinding.ObservableInt appearancePrimaryColor = null;
            if (appearance != null) {
                appearancePrimaryColor = appearance.primaryColor;
            }
            // Re-registers slot 1 on the current primaryColor so that its later changes reach
            // onChangeAppearancePrimaryColor. With no theme, the slot gets null and primaryColor
            // stays 0.
            updateRegistration(1, appearancePrimaryColor);
            if (appearancePrimaryColor != null) {
                primaryColor = appearancePrimaryColor.get();
            }
        }

        // 0xfffc covers every bit except the two theme bits, so a change that touches only the
        // theme skips all of the presenter work below.
        if ((dirtyFlags & 0xfffcL) != 0L) {
            // seekbar and play/pause listeners
            if ((dirtyFlags & 0x8004L) != 0L && listViewModel != null) {
                if (this.progressListener == null) {
                    this.progressListener = new PlayerControlsBinding.SeekBarProgressListener();
                }
                listViewModelProgressListener = this.progressListener.bind(listViewModel);
                if (this.previousListener == null) {
                    this.previousListener = new PlayerControlsBinding.PreviousClickListener();
                }
                listViewModelPreviousListener = this.previousListener.bind(listViewModel);
                if (this.stopListener == null) {
                    this.stopListener = new PlayerControlsBinding.SeekBarStopListener();
                }
                listViewModelStopListener = this.stopListener.bind(listViewModel);
            }

            // track list
            if ((dirtyFlags & 0x8084L) != 0L) {
                if (listViewModel != null) {
                    trackList = listViewModel.getTracks();
                }
                if (trackList != null) {
                    trackListSize = trackList.size();
                }
                boolean hasTracks = trackListSize > 0;
                boolean hasSeveralTracks = trackListSize > 1;
                if ((dirtyFlags & 0x8084L) != 0L) {
                    dirtyFlags |= hasTracks ? 0x800000L : 0x400000L;
                }
                if ((dirtyFlags & 0x8084L) != 0L) {
                    dirtyFlags |= hasSeveralTracks ? 0x20000L : 0x10000L;
                }
                trackNavVisibility = hasSeveralTracks ? View.VISIBLE : View.INVISIBLE;
                chapterListVisibility = hasTracks ? View.VISIBLE : View.GONE;
            }

            // Bit 0x1000, set by BR.duration, refreshes subtitleText.
            if ((dirtyFlags & 0x9004L) != 0L && listViewModel != null) {
                listViewModelSubtitleText = listViewModel.getFormattedPosition();
            }

            // seekbar and track info are swapped for durationText2
            if ((dirtyFlags & 0x8024L) != 0L) {
                boolean trackInfoHidden = false;
                if (listViewModel != null) {
                    trackInfoHidden = listViewModel.isOffline();
                }
                if ((dirtyFlags & 0x8024L) != 0L) {
                    if (trackInfoHidden) {
                        dirtyFlags |= 0x800000000L;
                        dirtyFlags |= 0x8000000000L;
                    }
                    else {
                        dirtyFlags |= 0x400000000L;
                        dirtyFlags |= 0x4000000000L;
                    }
                }
                // When isOffline returns true, durationText2 shows, and both the seek bar layout
                // and the track info layout become GONE, because both take seekBarVisibility.
                durationText2Visibility = trackInfoHidden ? View.VISIBLE : View.GONE;
                seekBarVisibility = trackInfoHidden ? View.GONE : View.VISIBLE;
            }

            // Bit 0x800, set by BR.currentPlayTime, refreshes authorText.
            if ((dirtyFlags & 0x8804L) != 0L && listViewModel != null) {
                listViewModelAuthorText = listViewModel.getTitle();
            }

            // button listeners
            if ((dirtyFlags & 0x8044L) != 0L && listViewModel != null) {
                // These four listeners also depend on the loading bit 0x40, because each is handed
                // to setOnClick together with controlsEnabled.
                if (this.shuffleListener == null) {
                    this.shuffleListener = new PlayerControlsBinding.ShuffleClickListener();
                }
                listViewModelShuffleListener = this.shuffleListener.bind(listViewModel);
                if (this.forwardListener == null) {
                    this.forwardListener = new PlayerControlsBinding.ForwardClickListener();
                }
                listViewModelForwardListener = this.forwardListener.bind(listViewModel);
                if (this.rewindListener == null) {
                    this.rewindListener = new PlayerControlsBinding.RewindClickListener();
                }
                listViewModelRewindListener = this.rewindListener.bind(listViewModel);
                if (this.nextListener == null) {
                    this.nextListener = new PlayerControlsBinding.NextClickListener();
                }
                listViewModelNextListener = this.nextListener.bind(listViewModel);
            }

            // LOADER
            if ((dirtyFlags & 0x82c4L) != 0L) {
                // Mask 0x82c4 also includes tracks (0x80) and trackIndex (0x200), because the
                // pause button tint depends on the last-track check below.
                if (listViewModel != null) {
                    isLoading = listViewModel.isLoading();
                }
                if ((dirtyFlags & 0x82c4L) != 0L) {
                    if (isLoading) {
                        dirtyFlags |= 0x80000L;
                    }
                    else {
                        // Bit 0x40000 means not loading; it alone gates the last-track check after
                        // this block.
                        dirtyFlags |= 0x40000L;
                    }
                }
                if ((dirtyFlags & 0x8044L) != 0L) {
                    if (isLoading) {
                        dirtyFlags |= 0x200000L;
                        dirtyFlags |= 0x2000000L;
                        dirtyFlags |= 0x8000000L;
                        dirtyFlags |= 0x20000000L;
                        dirtyFlags |= 0x200000000L;
                        dirtyFlags |= 0x2000000000L;
                    }
                    else {
                        dirtyFlags |= 0x100000L;
                        dirtyFlags |= 0x1000000L;
                        dirtyFlags |= 0x4000000L;
                        dirtyFlags |= 0x10000000L;
                        dirtyFlags |= 0x100000000L;
                        dirtyFlags |= 0x1000000000L;
                    }
                }

                // BUSY STUFF
                if ((dirtyFlags & 0x8044L) != 0L) {
                    // These values are recomputed only for 0x8044, not for track or index changes.
                    // While loading, the tints are light grey, controls are disabled, the spinner
                    // is VISIBLE and nextButton is GONE; otherwise it is the reverse with middle
                    // grey tints.
                    previousButtonTint = isLoading ? getColorFromResource(previousButton, R.color.textColor_lightGrey1) : getColorFromResource(previousButton, R.color.textColor_middleGrey);
                    controlsEnabled = !isLoading;
                    stopButtonTint = isLoading ? getColorFromResource(stopButton, R.color.textColor_lightGrey1) : getColorFromResource(stopButton, R.color.textColor_middleGrey);
                    playButtonTint = isLoading ? getColorFromResource(playButton, R.color.textColor_lightGrey1) : getColorFromResource(playButton, R.color.textColor_middleGrey);
                    loadingVisibility = isLoading ? View.VISIBLE : View.GONE;
                    nextButtonVisibility = isLoading ? View.GONE : View.VISIBLE;
                }
            }

            if ((dirtyFlags & 0xa004L) != 0L && listViewModel != null) {
                // Bit 0x2000 from BR.seekMax sets the seek bar maximum, and bit 0x4000 from
                // BR.seekPosition sets its progress, read from getDuration.
                currentProgressMax = listViewModel.getPosition();
            }
            if ((dirtyFlags & 0x800cL) != 0L && listViewModel != null) {
                // Bit 0x8 from BR.trackAuthor feeds headerText.
                listViewModelHeaderText = listViewModel.getDocumentAuthor();
            }
            if ((dirtyFlags & 0x8404L) != 0L && listViewModel != null) {
                // Bit 0x400 from BR.seekstep feeds one value into both titleText and artistText.
                currentTitle = listViewModel.getMediaId();
            }
            if ((dirtyFlags & 0xc004L) != 0L && listViewModel != null) {
                currentProgress = listViewModel.getDuration();
            }

            // PLAY/PAUSE BUTTON
            if ((dirtyFlags & 0x8104L) != 0L) {
                // Bit 0x100 from BR.playing chooses the drawable for nextButton: ic_player_break
                // while playing, ic_player_play otherwise.
                boolean playing = false;
                if (listViewModel != null) {
                    playing = listViewModel.isPlaying();
                }
                if ((dirtyFlags & 0x8104L) != 0L) {
                    dirtyFlags |= playing ? 0x20000000000L : 0x10000000000L;
                }
                if (playing) {
                    playButtonDrawable = getDrawableFromResource(nextButton, R.drawable.ic_player_break);
                }
                else {
                    playButtonDrawable = getDrawableFromResource(nextButton, R.drawable.ic_player_play);
                }
            }

            if ((dirtyFlags & 0x8014L) != 0L && listViewModel != null) {
                // Bit 0x10 from BR.trackTitle feeds durationText.
                listViewModelDurationText = listViewModel.getDocumentTitle();
            }
        }

        // only evaluated when not loading
        boolean onLastTrack = false;
        if ((dirtyFlags & 0x40000L) != 0L) {
            int trackIndex = 0;
            if (listViewModel != null) {
                trackList = listViewModel.getTracks();
                trackIndex = listViewModel.getTrackIndex();
            }
            // With 3 tracks and index 2, 3 - 1 == 2, so onLastTrack is true. With no presenter,
            // trackListSize 0 gives -1, which does not equal the default index 0.
            onLastTrack = (trackList != null ? trackList.size() : trackListSize) - 1 == trackIndex;
        }
        int pauseButtonTint = 0;
        if ((dirtyFlags & 0x82c4L) != 0L) {
            // While loading, onLastTrack stays false, but isLoading alone already greys the pause
            // button.
            boolean pauseButtonGreyed = isLoading || onLastTrack;
            if ((dirtyFlags & 0x82c4L) != 0L) {
                dirtyFlags |= pauseButtonGreyed ? 0x80000000L : 0x40000000L;
            }
            if (pauseButtonGreyed) {
                pauseButtonTint = getColorFromResource(pauseButton, R.color.textColor_lightGrey1);
            }
            else {
                pauseButtonTint = getColorFromResource(pauseButton, R.color.textColor_middleGrey);
            }
        }

        // batch finished
        if ((dirtyFlags & 0x800cL) != 0L) {
            // Views are written only after every value is computed, each under the same mask that
            // produced its value, so a view is touched only when its inputs changed.
            android.databinding.adapters.TextViewBindingAdapter.setText(headerText, listViewModelHeaderText);
        }
        if ((dirtyFlags & 0x9004L) != 0L) {
            android.databinding.adapters.TextViewBindingAdapter.setText(subtitleText, listViewModelSubtitleText);
        }
        if ((dirtyFlags & 0x8804L) != 0L) {
            android.databinding.adapters.TextViewBindingAdapter.setText(authorText, listViewModelAuthorText);
        }
        if ((dirtyFlags & 0xa004L) != 0L) {
            this.progressBar.setMax(currentProgressMax);
        }
        if ((dirtyFlags & 0xc004L) != 0L) {
            android.databinding.adapters.SeekBarBindingAdapter.setProgress(progressBar, currentProgress);
        }
        if ((dirtyFlags & 0x8004L) != 0L) {
            // Only the stop-tracking and progress callbacks are attached; the start-tracking and
            // inverse listeners are null. The previous listener goes on nextButton through plain
            // setOnClickListener, so unlike the buttons below it is not made unclickable while
            // loading.
            android.databinding.adapters.SeekBarBindingAdapter.setOnSeekBarChangeListener(progressBar, (android.databinding.adapters.SeekBarBindingAdapter.OnStartTrackingTouch) null, listViewModelStopListener, listViewModelProgressListener, (android.databinding.InverseBindingListener) null);
            this.nextButton.setOnClickListener(listViewModelPreviousListener);
        }
        if ((dirtyFlags & 0x8014L) != 0L) {
            android.databinding.adapters.TextViewBindingAdapter.setText(durationText, listViewModelDurationText);
        }
        if ((dirtyFlags & 0x8084L) != 0L) {
            chapterList.setVisibility(chapterListVisibility);
            // pauseButton and previousButton share the track navigation visibility.
            this.pauseButton.setVisibility(trackNavVisibility);
            previousButton.setVisibility(trackNavVisibility);
        }
        if ((dirtyFlags & 0x8044L) != 0L) {
            // Image tints need API 21. On older builds the tint colors are computed but not
            // applied, while the listeners and visibilities below are still set.
            if (getBuildSdkInt() >= 21) {
                playButton.setImageTintList(Converters.convertColorToColorStateList(playButtonTint));
                previousButton.setImageTintList(Converters.convertColorToColorStateList(previousButtonTint));
                stopButton.setImageTintList(Converters.convertColorToColorStateList(stopButtonTint));
            }
            // setOnClick also sets clickable to controlsEnabled, so while loading these four
            // buttons keep their listeners but do not respond.
            android.databinding.adapters.ViewBindingAdapter.setOnClick(playButton, listViewModelNextListener, controlsEnabled);
            android.databinding.adapters.ViewBindingAdapter.setOnClick(this.pauseButton, listViewModelRewindListener, controlsEnabled);
            this.nextButton.setVisibility(nextButtonVisibility);
            android.databinding.adapters.ViewBindingAdapter.setOnClick(previousButton, listViewModelForwardListener, controlsEnabled);
            android.databinding.adapters.ViewBindingAdapter.setOnClick(stopButton, listViewModelShuffleListener, controlsEnabled);
            loadingProgress.setVisibility(loadingVisibility);
        }
        if ((dirtyFlags & 0x82c4L) != 0L && getBuildSdkInt() >= 21) {
            // This tint is also reapplied on track list and index changes, because onLastTrack
            // feeds it.
            this.pauseButton.setImageTintList(Converters.convertColorToColorStateList(pauseButtonTint));
        }
        if ((dirtyFlags & 0x8104L) != 0L) {
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.nextButton, playButtonDrawable);
        }
        if ((dirtyFlags & 0x8404L) != 0L) {
            android.databinding.adapters.TextViewBindingAdapter.setText(titleText, currentTitle);
            android.databinding.adapters.TextViewBindingAdapter.setText(artistText, currentTitle);
        }
        if ((dirtyFlags & 0x8024L) != 0L) {
            seekBarLayout.setVisibility(seekBarVisibility);
            durationText2.setVisibility(durationText2Visibility);
            // trackInfoLayout follows seekBarVisibility rather than a value of its own.
            trackInfoLayout.setVisibility(seekBarVisibility);
        }
        if ((dirtyFlags & 0x8003L) != 0L && getBuildSdkInt() >= 21) {
            // The spinner color follows the theme's primaryColor; without a theme or a color it is
            // 0.
            loadingProgress.setIndeterminateTintList(Converters.convertColorToColorStateList(primaryColor));
        }
    }
    
    /*
     * android.databinding.ViewDataBinding implementation
     */

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x8000 is in every mask and other pending bits
                // would add nothing.
                mDirtyFlags = 0x8000L;
        }
        // requestRebind schedules executeBindings rather than running it here.
        super.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the initial -1, means a pass is still pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /*
     * android.databinding.ViewDataBinding setter methods
     */

    @Override
    public boolean setVariable(int variableId, Object variableValue) {
        // BR.themeVM sets appearance and BR.viewModel the presenter. Any other id returns false,
        // telling the caller this layout has no such variable.
        switch(variableId) {
            case BR.themeVM :
                {
                    setAppearance((ThemeViewModel) variableValue);
                    return true;
                }
            case BR.viewModel :
                {
                    setListViewModel((AudioPlayerPresenter) variableValue);
                    return true;
                }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object variableValue, int variableId) {
        // Slot numbers match the updateRegistration calls: 0 is the theme, 1 is primaryColor and 2
        // is the presenter; any other slot is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeAppearance((ThemeViewModel) variableValue, variableId);
            case 1 :
                return onChangeAppearancePrimaryColor((android.databinding.ObservableInt) variableValue, variableId);
            case 2 :
                return onChangeListViewModel((AudioPlayerPresenter) variableValue, variableId);
            }
        return false;
    }

    @Override
    public void setAppearance(ThemeViewModel Appearance) {
       // Registering before storing moves the observer from the old theme to the new one, so later
       // changes to it arrive on slot 0.
       updateRegistration(0, Appearance);
        this.appearance = Appearance;
        synchronized(this) {
                // 0x1 appears only in mask 0x8003, so a new theme re-reads primaryColor and
                // re-tints the spinner and nothing else.
                mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    @Override
    public void setListViewModel(AudioPlayerPresenter ListViewModel) {
       // Same order as setAppearance, on slot 2.
       updateRegistration(2, ListViewModel);
        this.listViewModel = ListViewModel;
        synchronized(this) {
                // 0x4 is part of every presenter mask, so a new presenter recomputes every view
                // that depends on it.
                mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    private boolean onChangeAppearance(ThemeViewModel Appearance, int fieldId) {
        switch (fieldId) {
            // Only BR._all, a change of the whole object, counts. primaryColor changes arrive
            // through slot 1 instead.
            case BR._all: {
                synchronized (this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeAppearancePrimaryColor(android.databinding.ObservableInt AppearancePrimaryColor, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                        // 0x2 only feeds mask 0x8003, which is the spinner tint.
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    // each observable property of the presenter marks its own dirty bit
    private boolean onChangeListViewModel(AudioPlayerPresenter ListViewModel, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
            // Example: id BR.trackAuthor sets 0x8, which only the header-text mask 0x800c reads. An
            // unknown id returns false and schedules nothing.
            case BR.trackAuthor: {
                synchronized (this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.trackTitle: {
                synchronized (this) {
                        mDirtyFlags |= 0x10L;
                }
                return true;
            }
            case BR.offline: {
                // 0x20 feeds mask 0x8024, which swaps the offline visibilities.
                synchronized (this) {
                        mDirtyFlags |= 0x20L;
                }
                return true;
            }
            case BR.loading: {
                // 0x40 feeds both 0x8044 and 0x82c4: button state, tints and the spinner.
                synchronized (this) {
                        mDirtyFlags |= 0x40L;
                }
                return true;
            }
            case BR.tracks: {
                // 0x80 feeds 0x8084 for the list and navigation visibility, and 0x82c4 for the
                // pause tint.
                synchronized (this) {
                        mDirtyFlags |= 0x80L;
                }
                return true;
            }
            case BR.playing: {
                synchronized (this) {
                        mDirtyFlags |= 0x100L;
                }
                return true;
            }
            case BR.trackIndex: {
                // 0x200 feeds only 0x82c4, reaching the pause tint through the last-track check.
                synchronized (this) {
                        mDirtyFlags |= 0x200L;
                }
                return true;
            }
            case BR.seekstep: {
                synchronized (this) {
                        mDirtyFlags |= 0x400L;
                }
                return true;
            }
            case BR.currentPlayTime: {
                synchronized (this) {
                        mDirtyFlags |= 0x800L;
                }
                return true;
            }
            case BR.duration: {
                synchronized (this) {
                        mDirtyFlags |= 0x1000L;
                }
                return true;
            }
            case BR.seekMax: {
                synchronized (this) {
                        mDirtyFlags |= 0x2000L;
                }
                return true;
            }
            case BR.seekPosition: {
                synchronized (this) {
                        mDirtyFlags |= 0x4000L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Attached to progressBar; each progress change calls onSeekProgress.
     */
    public static class SeekBarProgressListener implements android.databinding.adapters.SeekBarBindingAdapter.OnProgressChanged {
        private AudioPlayerPresenter value;
        /**
         * Stores the presenter and returns itself, or returns null for a null presenter, so the
         * view gets no listener rather than one holding null.
         */
        public PlayerControlsBinding.SeekBarProgressListener bind(AudioPlayerPresenter value) {
            this.value = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onProgressChanged(android.widget.SeekBar arg0, int arg1, boolean arg2) {
            this.value.onSeekProgress(arg0, arg1, arg2);
        }
    }
    /**
     * Attached to stopButton; clicks call onRewindClicked.
     */
    public static class ShuffleClickListener implements android.view.View.OnClickListener{
        private AudioPlayerPresenter value;
        public PlayerControlsBinding.ShuffleClickListener bind(AudioPlayerPresenter value) {
            this.value = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onRewindClicked(arg0);
        }
    }
    /**
     * Attached to previousButton; clicks call onShuffleClicked.
     */
    public static class ForwardClickListener implements android.view.View.OnClickListener{
        private AudioPlayerPresenter value;
        public PlayerControlsBinding.ForwardClickListener bind(AudioPlayerPresenter value) {
            this.value = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onShuffleClicked(arg0);
        }
    }
    /**
     * Attached to pauseButton; clicks call onNextClicked.
     */
    public static class RewindClickListener implements android.view.View.OnClickListener{
        private AudioPlayerPresenter value;
        public PlayerControlsBinding.RewindClickListener bind(AudioPlayerPresenter value) {
            this.value = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onNextClicked(arg0);
        }
    }
    /**
     * Attached to nextButton without the clickable gate; clicks call onPrevClicked.
     */
    public static class PreviousClickListener implements android.view.View.OnClickListener{
        private AudioPlayerPresenter value;
        public PlayerControlsBinding.PreviousClickListener bind(AudioPlayerPresenter value) {
            this.value = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onPrevClicked(arg0);
        }
    }
    /**
     * Attached to progressBar; releasing the thumb calls onSeekStopped.
     */
    public static class SeekBarStopListener implements android.databinding.adapters.SeekBarBindingAdapter.OnStopTrackingTouch{
        private AudioPlayerPresenter value;
        public PlayerControlsBinding.SeekBarStopListener bind(AudioPlayerPresenter value) {
            this.value = value;
            return (value == null) ? null : this;
        }
        @Override
          public void onStopTrackingTouch(android.widget.SeekBar arg0) {
            this.value.onSeekStopped(arg0);
        }
    }
    /**
     * Attached to playButton; clicks call onForwardClicked.
     */
    public static class NextClickListener implements android.view.View.OnClickListener{
        private AudioPlayerPresenter value;
        public PlayerControlsBinding.NextClickListener bind(AudioPlayerPresenter value) {
            this.value = value;
            return (value == null) ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onForwardClicked(arg0);
        }
    }
    }
