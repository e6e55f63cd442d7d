/*
 * Binds one row of the audio player's track list, which covers text, cover image, progress bar,
 * play, download and info buttons, to a ThemeViewModel, an AudioPlayerPresenter and two click
 * listeners. Setters and observable callbacks only OR a bit into mDirtyFlags and request a rebind.
 * Then executeBindings takes and clears those bits, reads the presenter and theme only for the
 * groups whose bits are set, and writes only the affected views. The presenter is observed in slot
 * 2, the theme model in slot 0, and the theme's primaryColor ObservableInt in slot 1. Three small
 * listener classes wrap the presenter and are cached and reused across rebinds.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.local.MediaTrack;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

import java.util.List;

public class MediaTrackItemBinding extends ListItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.LinearLayout itemLayout;
    @NonNull
    private final android.widget.ProgressBar progressBar;
    @NonNull
    private final android.widget.LinearLayout detailsLayout;
    @NonNull
    private final android.widget.ImageButton downloadButton;
    @NonNull
    private final android.widget.ImageButton playButton;
    @NonNull
    private final android.widget.ProgressBar loadingIndicator;
    @NonNull
    private final android.widget.ImageButton infoButton;
    // listeners
    private de.lorbevex.ekz.onleihe.binding2.MediaTrackItemBinding.InfoClickListener mInfoListener;
    private de.lorbevex.ekz.onleihe.binding2.MediaTrackItemBinding.PlayClickListener mPlayListener;
    private de.lorbevex.ekz.onleihe.binding2.MediaTrackItemBinding.DownloadClickListener mDownloadListener;
    // dirty flags
    private long mDirtyFlags = -1L;

    public MediaTrackItemBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an array of 11 slots, indexed by the numbers that the private
        // constructor casts below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private MediaTrackItemBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 is the number of observable slots, 0 to 2, that onFieldChange switches on; four of
        // the views go to the ListItemBinding base constructor.
        super(bindingComponent, root, 3
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.ImageButton) bindings[10]
            , (android.widget.ImageView) bindings[3]
            );
        // Each view's tag is cleared once mapBindings has located it, so the layout's binding tags
        // do not stay on the views.
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        this.actionButton.setTag(null);
        this.iconImage.setTag(null);
        this.itemLayout = (android.widget.LinearLayout) bindings[0];
        this.itemLayout.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[1];
        this.progressBar.setTag(null);
        this.detailsLayout = (android.widget.LinearLayout) bindings[2];
        this.detailsLayout.setTag(null);
        this.downloadButton = (android.widget.ImageButton) bindings[4];
        this.downloadButton.setTag(null);
        this.playButton = (android.widget.ImageButton) bindings[5];
        this.playButton.setTag(null);
        this.loadingIndicator = (android.widget.ProgressBar) bindings[6];
        this.loadingIndicator.setTag(null);
        this.infoButton = (android.widget.ImageButton) bindings[7];
        this.infoButton.setTag(null);
        setRootTag(root);
        // The first executeBindings pass then writes every view, because all masks include 0x8000.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns instead of ORing, which discards earlier bits; that is harmless
                // because 0x8000 alone passes every mask in executeBindings.
                mDirtyFlags = 0x8000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the initial -1, counts as pending until executeBindings
            // clears the field.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Routes the BR ids used in the layout to the typed setters. An unknown id returns false
        // and leaves the binding unchanged.
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel) variable);
        }
        else if (BR.audioVM == variableId) {
            setItemViewModel((AudioPlayerPresenter) variable);
        }
        else if (BR.onBarClickListener == variableId) {
            setSecondaryClickListener((android.view.View.OnClickListener) variable);
        }
        else if (BR.onContextMenuClickListener == variableId) {
            setPrimaryClickListener((android.view.View.OnClickListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable ThemeViewModel viewModel) {
        // Slot 0 observes the new theme model and drops the old one, so later BR._all changes
        // arrive in onChangeViewModel.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    @Override
    public void setItemViewModel(@Nullable AudioPlayerPresenter itemViewModel) {
        // Slot 2 observes the presenter, so its property notifications reach onChangeItem with the
        // property's BR id as fieldId.
        updateRegistration(2, itemViewModel);
        this.itemViewModel = itemViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.audioVM);
        super.requestRebind();
    }
    @Override
    public void setSecondaryClickListener(@Nullable android.view.View.OnClickListener secondaryClickListener) {
        // A plain listener is not observable, so no registration is needed; only bit 0x8 schedules
        // rebinding itemLayout's click listener.
        this.secondaryClickListener = secondaryClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.onBarClickListener);
        super.requestRebind();
    }
    @Override
    public void setPrimaryClickListener(@Nullable android.view.View.OnClickListener primaryClickListener) {
        this.primaryClickListener = primaryClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.onContextMenuClickListener);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateRegistration. Returning true tells the base
        // class a rebind is needed, and ids outside 0 to 2 are ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((ThemeViewModel) object, fieldId);
            case 1 :
                return onChangeProgress((android.databinding.ObservableInt) object, fieldId);
            case 2 :
                return onChangeItem((AudioPlayerPresenter) object, fieldId);
        }
        return false;
    }
    /**
     * BR._all sets the same bit as replacing the view model, so it refreshes everything that
     * depends on it.
     */
    private boolean onChangeViewModel(ThemeViewModel ViewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Fires when the primaryColor ObservableInt in slot 1 changes; bit 0x2 is covered by the
     * 0x8003 mask that recomputes and reapplies the tint.
     */
    private boolean onChangeProgress(android.databinding.ObservableInt Progress, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Each property id maps to its own bit. Going by the masks in executeBindings:
     * BR.anyTrackToPlay drives hasMediaTracks, BR.seekMax duration, BR.seekPosition progress,
     * BR.trackAuthor title, BR.trackTitle subtitle, BR.playing playing, BR.tracks mediaTracks,
     * BR.loading loading, BR.offline offline and BR.trackIndex the track index. Other ids return
     * false and schedule nothing.
     */
    private boolean onChangeItem(AudioPlayerPresenter Item, int fieldId) {
        // A BR._all notice sets the same bit as replacing the presenter, so every
        // presenter-dependent group is recomputed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.anyTrackToPlay) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.seekMax) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.seekPosition) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.loading) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == BR.offline) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == BR.tracks) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == BR.playing) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        else if (fieldId == BR.trackIndex) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == BR.trackAuthor) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        else if (fieldId == BR.trackTitle) {
            synchronized(this) {
                    mDirtyFlags |= 0x4000L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock, so a change that arrives during this
        // pass sets fresh bits for the next one instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        // Fields are read once into locals so the whole pass works with one consistent set of
        // inputs.
        ThemeViewModel viewModel = this.viewModel;
        AudioPlayerPresenter itemViewModel = this.itemViewModel;
        android.view.View.OnClickListener secondaryClickListener = this.secondaryClickListener;
        int viewModelPrimaryColor = 0;
        android.databinding.ObservableInt viewModelPrimaryColorGet = null;
        android.view.View.OnClickListener primaryClickListener = this.primaryClickListener;

        // Runs on theme replacement (0x1), a primaryColor change (0x2) or a full rebind. With no
        // theme model, the color stays 0.
        if ((dirtyFlags & 0x8003L) != 0) {
                if (viewModel != null) {
                    // read viewModel.primaryColor
                    viewModelPrimaryColorGet = viewModel.primaryColor;
                }
                // Re-registering slot 1 on each pass moves observation to the current theme
                // model's primaryColor, or to none when the model is null.
                updateRegistration(1, viewModelPrimaryColorGet);

                if (viewModelPrimaryColorGet != null) {
                    // read viewModel.primaryColor.get()
                    viewModelPrimaryColor = viewModelPrimaryColorGet.get();
                }
        }
        int itemProgress = 0;
        boolean itemLoading = false;
        boolean itemNotLoading = false;
        DownloadClickListener itemDownloadClickListener = null;
        List<MediaTrack> mediaTracks = null;
        int itemMediaTracksSize = 0;
        Drawable itemPlayingIcPauseDrawableIcFooterPlayDrawable = null;
        PlayClickListener itemPlayClickListener = null;
        String itemSubtitle = null;
        int itemDuration = 0;
        String itemTitle = null;
        int hideDetailsLayout = 0;
        InfoClickListener itemInfoClickListener = null;
        int trackButtonsVisibility = 0;

        // 0xffe4 is the union of the presenter bit, the full-rebind bit and every single-property
        // bit, so a pass that only changes theme or listeners skips all presenter reads.
        if ((dirtyFlags & 0xffe4L) != 0) {

                // The value that later goes to progressBar.setProgress comes from getDuration(),
                // and is refreshed on seekPosition, on presenter change or on a full rebind.
                if (((dirtyFlags & 0x8084L) != 0) && (itemViewModel != null)) {
                    // read item.progress
                    itemProgress = itemViewModel.getDuration();
                }
            // Loading is read whenever any group that depends on it is dirty: trackIndex, tracks,
            // offline or loading.
            if ((dirtyFlags & 0x9704L) != 0) {

                    if (itemViewModel != null) {
                        // read item.loading
                        itemLoading = itemViewModel.isLoading();
                    }
                // Bits above 0xffff exist only within this pass and record which branch a
                // condition took. 0x10000000 (not loading) later gates the last-track check, and
                // 0x40000000 together with 0x2000000 gates the offline read.
                if ((dirtyFlags & 0x9504L) != 0) {
                    if(itemLoading) {
                            dirtyFlags |= 0x20000000L;
                    }
                    else {
                            dirtyFlags |= 0x10000000L;
                    }
                }
                if ((dirtyFlags & 0x8304L) != 0) {
                    if(itemLoading) {
                            dirtyFlags |= 0x80000000L;
                    }
                    else {
                            dirtyFlags |= 0x40000000L;
                    }
                }
                if ((dirtyFlags & 0x8304L) != 0) {
                    // read !item.loading
                    itemNotLoading = !itemLoading;
                    if(itemNotLoading) {
                            dirtyFlags |= 0x2000000L;
                    }
                    else {
                            dirtyFlags |= 0x1000000L;
                    }
                }
            }
            // The download and info listeners are created once and then reused; setValue points
            // them at the current presenter.
            if (((dirtyFlags & 0x8304L) != 0) && (itemViewModel != null)) {
                itemDownloadClickListener = ((mDownloadListener == null) ? (mDownloadListener = new DownloadClickListener()) : mDownloadListener).setValue(itemViewModel);
                itemInfoClickListener = ((mInfoListener == null) ? (mInfoListener = new InfoClickListener()) : mInfoListener).setValue(itemViewModel);
            }
            // progressBar.setMax receives getPosition(), refreshed on seekMax changes.
            if (((dirtyFlags & 0x8044L) != 0) && (itemViewModel != null)) {
                // read item.duration
                itemDuration = itemViewModel.getPosition();
            }
            // titleText gets getDocumentTitle(); the group fires on the 0x2000 bit (trackAuthor).
            if (((dirtyFlags & 0xa004L) != 0) && (itemViewModel != null)) {
                // read item.title
                itemTitle = itemViewModel.getDocumentTitle();
            }
            // The play button's icon is ic_footer_break while isPlaying() is true and
            // ic_footer_play otherwise, including when there is no presenter.
            if ((dirtyFlags & 0x8804L) != 0) {
                boolean itemPlaying = false;
                if (itemViewModel != null) {
                    // read item.playing
                    itemPlaying = itemViewModel.isPlaying();
                }
                if ((dirtyFlags & 0x8804L) != 0) {
                    if(itemPlaying) {
                            dirtyFlags |= 0x8000000L;
                    }
                    else {
                            dirtyFlags |= 0x4000000L;
                    }
                }

                // read item.playing ? @drawable/ic_footer_break : @drawable/ic_footer_play
                itemPlayingIcPauseDrawableIcFooterPlayDrawable = (itemPlaying) ? getDrawableFromResource(playButton, R.drawable.ic_footer_break) : getDrawableFromResource(playButton, R.drawable.ic_footer_play);
            }
            // The play listener is rebound only when the presenter is replaced or on a full
            // rebind, not on single property changes.
            if (((dirtyFlags & 0x8004L) != 0) && (itemViewModel != null)) {
                itemPlayClickListener = ((mPlayListener == null) ? (mPlayListener = new PlayClickListener()) : mPlayListener).setValue(itemViewModel);
            }
            // A null presenter or null track list gives a size of 0.
            if ((dirtyFlags & 0x8404L) != 0) {
                if (itemViewModel != null) {
                    // read item.mediaTracks
                    mediaTracks = itemViewModel.getTracks();
                }
                if (mediaTracks != null) {
                    itemMediaTracksSize = mediaTracks.size();
                }
                // The tablet check runs only for more than one track. One track, or none, gives
                // GONE for the download and info buttons whatever the device; three tracks on a
                // tablet layout give VISIBLE.
                boolean hasMultipleTracks = itemMediaTracksSize > 1;
                if ((dirtyFlags & 0x8404L) != 0) {
                    if(hasMultipleTracks) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }
                boolean usesTabletLayout = false;
                if (hasMultipleTracks) {
                    usesTabletLayout = UiUtils.usesTabletLayout(getRoot().getContext());
                }
                if ((dirtyFlags & 0x8404L) != 0) {
                    if(usesTabletLayout) {
                            dirtyFlags |= 0x800000000L;
                    }
                    else {
                            dirtyFlags |= 0x400000000L;
                    }
                }

                // track buttons are only shown for several tracks in the tablet layout
                trackButtonsVisibility = (usesTabletLayout) ? View.VISIBLE : View.GONE;
            }
            // hasTracks() controls the visibility of both the whole item layout and the details
            // layout; with no presenter both become GONE.
            if ((dirtyFlags & 0x8024L) != 0) {
                boolean itemHasMediaTracks = false;
                if (itemViewModel != null) {
                    // read item.hasMediaTracks
                    itemHasMediaTracks = itemViewModel.hasTracks();
                }
                if ((dirtyFlags & 0x8024L) != 0) {
                    if(itemHasMediaTracks) {
                            dirtyFlags |= 0x200000L;
                    }
                    else {
                            dirtyFlags |= 0x100000L;
                    }
                }

                // read item.hasMediaTracks ? View.VISIBLE : View.GONE
                hideDetailsLayout = (itemHasMediaTracks) ? View.VISIBLE : View.GONE;
            }
            // subtitleText gets getDocumentAuthor(); the group fires on the 0x4000 bit
            // (trackTitle).
            if (((dirtyFlags & 0xc004L) != 0) && (itemViewModel != null)) {
                // read item.subtitle
                itemSubtitle = itemViewModel.getDocumentAuthor();
            }
        }
        boolean isLastTrack = false;
        // Computed only when the item is not loading. Example: 4 tracks at trackIndex 3 gives 4 -
        // 1 == 3, so true; with no track list the size falls back to itemMediaTracksSize, and 0
        // gives -1, which matches no index from 0 up.
        if ((dirtyFlags & 0x10000000L) != 0) {
                int trackIndex = 0;
                if(itemViewModel != null) {
                    trackIndex = itemViewModel.getTrackIndex();
                    // read item.mediaTracks
                    mediaTracks = itemViewModel.getTracks();
                }

                // read item.trackIndex == item.mediaTracks.size() - 1
                isLastTrack = ((mediaTracks != null) ? mediaTracks.size() : itemMediaTracksSize) - 1 == trackIndex;
        }
        boolean itemBuffering = false;
        boolean showPlayButton = false;
        // Offline is read only on the not-loading path; while loading, the block at 512 overrides
        // both results anyway.
        if ((dirtyFlags & 0x42000000L) != 0) {
                if(itemViewModel != null) {
                    // read item.offline
                    itemBuffering = itemViewModel.isOffline();
                }
                // On this path, showPlayButton is true exactly when the item is not loading and
                // isOffline() is false.
                showPlayButton = ((dirtyFlags & 0x2000000L) != 0) && !itemBuffering;
        }
        int downloadTint = 0;
        int playVisibility = 0;
        boolean trackButtonsClickable = false;
        int loadingVisibility = 0;
        // After this block, itemBuffering means loading or offline, and showPlayButton means
        // neither. Example: loading false and offline true gives play GONE, indicator VISIBLE,
        // grey download tint and non-clickable track buttons.
        if ((dirtyFlags & 0x8304L) != 0) {
                if (!itemNotLoading) {
                    showPlayButton = false;
                }
                if (itemLoading) {
                    itemBuffering = true;
                }
                if ((dirtyFlags & 0x8304L) != 0) {
                    if(showPlayButton) {
                            dirtyFlags |= 0x2000000000L;
                    }
                    else {
                            dirtyFlags |= 0x1000000000L;
                    }
                }
                if ((dirtyFlags & 0x8304L) != 0) {
                    if(itemBuffering) {
                            dirtyFlags |= 0x80000L | 0x800000L | 0x8000000000L;
                    }
                    else {
                            dirtyFlags |= 0x40000L | 0x400000L | 0x4000000000L;
                    }
                }
                // Play button and loading indicator are always opposite: one is VISIBLE and the
                // other GONE.
                playVisibility = (showPlayButton) ? View.VISIBLE : View.GONE;
                downloadTint = (itemBuffering) ? getColorFromResource(downloadButton, R.color.textColor_lightGrey1) : getColorFromResource(downloadButton, android.R.color.white);
                // Download and info buttons are disabled while buffering;
                // ViewBindingAdapter.setOnClick applies this flag through setClickable.
                trackButtonsClickable = !itemBuffering;
                loadingVisibility = (itemBuffering) ? View.VISIBLE : View.GONE;
        }
        int infoTint = 0;
        if ((dirtyFlags & 0x9504L) != 0) {
                if (itemLoading) {
                    // Loading forces the grey info tint, the same as being on the last track.
                    isLastTrack = true;
                }
                if ((dirtyFlags & 0x9504L) != 0) {
                    if(isLastTrack) {
                            dirtyFlags |= 0x200000000L;
                    }
                    else {
                            dirtyFlags |= 0x100000000L;
                    }
                }
                infoTint = (isLastTrack) ? getColorFromResource(infoButton, R.color.textColor_lightGrey1) : getColorFromResource(infoButton, android.R.color.white);
        }
        // Each write below is guarded by the same mask as the read that produced its value, so a
        // view is touched only when its inputs changed or on a full rebind.
        if ((dirtyFlags & 0xa004L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, itemTitle);
        }
        if ((dirtyFlags & 0xc004L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, itemSubtitle);
        }
        // The primary listener goes to actionButton, and the secondary one to the whole
        // itemLayout.
        if ((dirtyFlags & 0x8010L) != 0) {
            this.actionButton.setOnClickListener(primaryClickListener);
        }
        // The cover is reloaded only on presenter replacement or a full rebind, even if the
        // current track changes.
        if ((dirtyFlags & 0x8004L) != 0) {
            AudioPlayerPresenter.loadCover(this.iconImage, itemViewModel);
            this.playButton.setOnClickListener(itemPlayClickListener);
        }
        if ((dirtyFlags & 0x8008L) != 0) {
            this.itemLayout.setOnClickListener(secondaryClickListener);
        }
        // hasTracks() false hides the entire row, not just its details.
        if ((dirtyFlags & 0x8024L) != 0) {
            this.itemLayout.setVisibility(hideDetailsLayout);
            this.detailsLayout.setVisibility(hideDetailsLayout);
        }
        // Max is set before progress within one pass, so a new progress value is applied against
        // the new maximum.
        if ((dirtyFlags & 0x8044L) != 0) {
            this.progressBar.setMax(itemDuration);
        }
        if ((dirtyFlags & 0x8084L) != 0) {
            this.progressBar.setProgress(itemProgress);
        }
        // The tint setters are API 21 methods, so these calls run only when getBuildSdkInt() is at least 21.
        if (((dirtyFlags & 0x8003L) != 0) && getBuildSdkInt() >= 21) {
            this.downloadButton.setBackgroundTintList(Converters.convertColorToColorStateList(viewModelPrimaryColor));
            this.playButton.setBackgroundTintList(Converters.convertColorToColorStateList(viewModelPrimaryColor));
            this.loadingIndicator.setIndeterminateTintList(Converters.convertColorToColorStateList(viewModelPrimaryColor));
            this.infoButton.setBackgroundTintList(Converters.convertColorToColorStateList(viewModelPrimaryColor));
        }
        // The download image tint also needs API 21, but the click and visibility updates in this
        // block run at every API level.
        if ((dirtyFlags & 0x8304L) != 0) {
            if (getBuildSdkInt() >= 21) {
                this.downloadButton.setImageTintList(Converters.convertColorToColorStateList(downloadTint));
            }
            android.databinding.adapters.ViewBindingAdapter.setOnClick(this.downloadButton, itemDownloadClickListener, trackButtonsClickable);
            this.playButton.setVisibility(playVisibility);
            this.loadingIndicator.setVisibility(loadingVisibility);
            android.databinding.adapters.ViewBindingAdapter.setOnClick(this.infoButton, itemInfoClickListener, trackButtonsClickable);
        }
        // Track-list size and tablet layout alone decide whether download and info are shown;
        // buffering only greys and disables them.
        if ((dirtyFlags & 0x8404L) != 0) {
            this.downloadButton.setVisibility(trackButtonsVisibility);
            this.infoButton.setVisibility(trackButtonsVisibility);
        }
        // This runs on every playing change, so the icon follows isPlaying() without rebinding
        // anything else.
        if ((dirtyFlags & 0x8804L) != 0) {
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.playButton, itemPlayingIcPauseDrawableIcFooterPlayDrawable);
        }
        // Info tint is grey when on the last track or loading, and white otherwise.
        if (((dirtyFlags & 0x9504L) != 0) && getBuildSdkInt() >= 21) {
            this.infoButton.setImageTintList(Converters.convertColorToColorStateList(infoTint));
        }
    }
    // Listener Stub Implementations
    public static class InfoClickListener implements android.view.View.OnClickListener{
        /**
         * Set through setValue before the listener is attached; the binding only does so with a
         * non-null presenter.
         */
        private AudioPlayerPresenter presenter;
        @Override
        public void onClick(android.view.View arg0) {
            // The info button's click is forwarded to the presenter's onNextClicked with the
            // clicked view.
            presenter.onNextClicked(arg0);
        }
        public de.lorbevex.ekz.onleihe.binding2.MediaTrackItemBinding.InfoClickListener setValue(AudioPlayerPresenter presenter) {
            this.presenter = presenter;
            // Returning null for a null presenter means the view would get no click listener
            // rather than one that fails on click.
            return this.presenter == null ? null : this;
        }
    }
    public static class PlayClickListener implements android.view.View.OnClickListener{
        private AudioPlayerPresenter presenter;
        @Override
        public void onClick(android.view.View arg0) {
            // The play button's click is forwarded to the presenter's onPrevClicked.
            presenter.onPrevClicked(arg0);
        }
        public de.lorbevex.ekz.onleihe.binding2.MediaTrackItemBinding.PlayClickListener setValue(AudioPlayerPresenter presenter) {
            this.presenter = presenter;
            // Same contract as InfoClickListener.setValue: null in, null listener out.
            return this.presenter == null ? null : this;
        }
    }
    public static class DownloadClickListener implements android.view.View.OnClickListener{
        private AudioPlayerPresenter presenter;
        @Override
        public void onClick(android.view.View arg0) {
            // The download button's click is forwarded to the presenter's onShuffleClicked.
            presenter.onShuffleClicked(arg0);
        }
        public de.lorbevex.ekz.onleihe.binding2.MediaTrackItemBinding.DownloadClickListener setValue(AudioPlayerPresenter presenter) {
            this.presenter = presenter;
            // The cached instance is mutated in place, so every bound download button shares the
            // latest presenter passed here.
            return this.presenter == null ? null : this;
        }
    }
}
