/*
 * Binds an AudioPlayerPresenter to a collapsing-toolbar player screen. The cover image gets the
 * current track's title as its content description and a cover loaded through
 * AudioPlayerPresenter.loadCover. An included player-controller layout is bound as a child
 * binding. Setters and change callbacks OR bits into mDirtyFlags and request a rebind;
 * executeBindings later takes and clears those bits and updates only the views whose bits are set.
 * Bits: 0x1 included controls changed, 0x2 theme model changed, 0x4 presenter replaced or changed
 * as a whole, 0x8 its currentTrack field changed, 0x10 full refresh.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.local.MediaTrack;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public class AudioPlayerControllerBinding extends CollapsingToolbarBinding {

    /**
     * Six view slots; slot 2, the FrameLayout, includes layout_audio_playercontroller, whose
     * binding fills slot 3 and reaches the super constructor as the ChapterListBindingBase.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(
                2, new String[]{"layout_audio_playercontroller"}, new int[]{3}, new int[]{R.layout
                        .layout_audio_playercontroller});
        sViewsWithIds = new SparseIntArray();
        // Views with ids but no binding expressions still get slots: the toolbar in slot 4 and
        // audio_left in slot 5.
        sViewsWithIds.put(R.id.audio_toolbar, 4);
        sViewsWithIds.put(R.id.audio_left, 5);
    }
    private final LinearLayout mboundView0;
    private final FrameLayout mboundView2;
    /**
     * Starts at -1, every bit dirty, until the constructor's invalidateAll narrows it to the
     * full-refresh bit.
     */
    private long mDirtyFlags = -1;

    public AudioPlayerControllerBinding(DataBindingComponent bindingComponent, View root) {
        this(
                bindingComponent, root, mapBindings(
                        bindingComponent, root, 6, sIncludes, sViewsWithIds
                )
        );
    }

    private AudioPlayerControllerBinding(DataBindingComponent bindingComponent,
                                         View root,
                                         Object[] bindings) {
        // Three observable slots, matching the cases of onFieldChange: 0 included controls, 1
        // theme model, 2 presenter. The views come from slot 1 (cover image), 5, 3 and 4.
        super(bindingComponent, root, 3,
                null,
                // views
                (ImageView) bindings[1], (LinearLayout) bindings[5],
                (ChapterListBindingBase) bindings[3],
                (Toolbar) bindings[4], null, null
        );
        this.coverImage.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (FrameLayout) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x10 lies in both masks of executeBindings (0x1c and 0x14), so the first bind sets
            // the description and loads the cover even before a presenter is set.
            mDirtyFlags = 0x10L;
        }
        this.buttonsLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (this.buttonsLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewState(
                    (AudioPlayerPresenter) variable
            );
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(ThemeViewModel ViewModel) {
        this.viewModel = ViewModel;
    }

    @Override
    public void setViewState(AudioPlayerPresenter ViewState) {
        // Moves the slot-2 listener to the new presenter, so its property changes arrive through
        // onFieldChange case 2.
        updateRegistration(2, ViewState);
        this.viewState = ViewState;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration; returning true means a dirty bit
        // was set and a rebind follows.
        switch (localFieldId) {
            case 0:
                return onChangeControls((ChapterListBindingBase) object,
                        fieldId
                );
            case 1:
                return onChangePlayerState((ThemeViewModel) object,
                        fieldId
                );
            case 2:
                return onChangeTrackItem(
                        (AudioPlayerPresenter) object,
                        fieldId
                );
        }
        return false;
    }

    private boolean onChangeControls(ChapterListBindingBase Controls,
                                     int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangePlayerState(ThemeViewModel PlayerState,
                                        int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTrackItem(AudioPlayerPresenter TrackItem,
                                      int fieldId) {
        // Only BR._all and BR.currentTrack count; any other presenter field returns false and
        // causes no rebind.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.currentTrack) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Take-and-clear under the lock: a change that arrives while binding sets fresh bits
            // and gets its own later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        AudioPlayerPresenter viewState = this.viewState;
        String viewStateTitle = null;
        MediaTrack viewStateCurrentTrack = null;

        // 0x1c is presenter replaced, currentTrack changed or full refresh; a null presenter or a
        // null track leaves the title null.
        if ((dirtyFlags & 0x1cL) != 0) {

                if (viewState != null) {
                    // read viewState.currentTrack
                    viewStateCurrentTrack = viewState.getCurrentTrack();
                }


            if (viewStateCurrentTrack != null) {
                // read viewState.currentTrack.title
                viewStateTitle = viewStateCurrentTrack.getTitle();
            }
        }
        if ((dirtyFlags & 0x1cL) != 0) {
            // api target 4

            if (getBuildSdkInt() >= 4) {
                // Written only when getBuildSdkInt() is at least 4, and with a null title when
                // there is no track.
                this.coverImage.setContentDescription(viewStateTitle);
            }
        }
        // 0x14 leaves out 0x8: a currentTrack change alone (dirty 0x8, 0x8 & 0x14 = 0) updates the
        // description but does not reload the cover.
        if ((dirtyFlags & 0x14L) != 0) {

            AudioPlayerPresenter.loadCover(this.coverImage, viewState);
        }
        // Runs the included controls binding's pending work after this binding's own updates.
        executeBindingsOn(this.buttonsLayout);
    }
}
