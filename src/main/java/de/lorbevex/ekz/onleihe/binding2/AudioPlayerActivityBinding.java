/*
 * Binds the audio player screen by sorting the inflated views into eight slots and handing the app
 * bar, cover image, included controller layout, toolbar, collapsing toolbar and scroll view to the
 * CollapsingToolbarBinding base. Setters and observable callbacks never touch views: they only OR
 * bits into mDirtyFlags and request a rebind. executeBindings later takes and clears those bits
 * under the lock and reloads the cover when the presenter changed or everything was invalidated.
 * The included controller binding keeps its own flags, so it is invalidated, checked and executed
 * along with this one.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public class AudioPlayerActivityBinding extends CollapsingToolbarBinding {

    /**
     * Eight view slots: slot 2 is the container that includes layout_audio_playercontroller, and
     * the included binding fills slot 3.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes =
            new ViewDataBinding.IncludedLayouts(8);
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes.setIncludes(2, new String[]{"layout_audio_playercontroller"},
                new int[]{3}, new int[]{R.layout.layout_audio_playercontroller});
        // Views that have ids but no expressions go to slots 4 to 7, so the constructor can pass
        // them to the base class.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.audio_app_bar_layout, 4);
        sViewsWithIds.put(R.id.collapsing_toolbar, 5);
        sViewsWithIds.put(R.id.audio_toolbar, 6);
        sViewsWithIds.put(R.id.scroll, 7);
    }
    // views
    private final android.support.design.widget.CoordinatorLayout coordinatorLayout;
    private final android.widget.LinearLayout containerLayout;

    public AudioPlayerActivityBinding(android.databinding.DataBindingComponent bindingComponent,
            View root) {
        // mapBindings walks the root once and fills the eight-slot array that the private
        // constructor then casts slot by slot.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private AudioPlayerActivityBinding(android.databinding.DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Three observed local fields, matching cases 0 to 2 in onFieldChange. The null goes to a
        // base-class parameter that has no view in this layout.
        super(bindingComponent, root, 3
                , (android.support.design.widget.AppBarLayout) bindings[4]
                , (android.widget.ImageView) bindings[1]
                , null
                , (ChapterListBindingBase) bindings[3]
                , (android.support.v7.widget.Toolbar) bindings[6]
                , (android.support.design.widget.CollapsingToolbarLayout) bindings[5]
                , (android.support.v4.widget.NestedScrollView) bindings[7]
        );
        this.coverImage.setTag(null);
        this.coordinatorLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);
        this.containerLayout = (android.widget.LinearLayout) bindings[2];
        this.containerLayout.setTag(null);
        setRootTag(root);
        // The field initializer sets every bit. This call narrows the flags to 0x8, so the first
        // executeBindings loads the cover.
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-rebind bit and lies in the cover mask 0xc.
                mDirtyFlags = 0x8L;
        }
        // The included controller keeps its own flags, so it must be invalidated separately or it
        // keeps its old values.
        this.buttonsLayout.invalidateAll();
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A change pending only in the included controller still counts as pending for this
        // binding.
        if (this.buttonsLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for ids this layout does not bind, so the caller can tell that the
        // variable was ignored.
        switch(variableId) {
            case BR.themeVM :
                setViewModel((ThemeViewModel) variable);
                return true;
            case BR.viewModel :
                setViewState((AudioPlayerPresenter) variable);
                return true;
        }
        return false;
    }

    @Override
    public void setViewModel(ThemeViewModel viewModel) {
        this.viewModel = viewModel;
    }
    @Override
    public void setViewState(AudioPlayerPresenter viewState) {
        // Observation of local field 2 moves to the new presenter, so later changes on it reach
        // onControlsChanged and set 0x4.
        updateRegistration(2, viewState);
        this.viewState = viewState;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the index given to updateRegistration. Each handler reacts only to
        // BR._all and returns false for any other field id, which leaves the flags untouched.
        switch (localFieldId) {
            case 0 :
                return onPlayerControllerChanged((ChapterListBindingBase) object, fieldId);
            case 1 :
                return onAudioStateChanged((ThemeViewModel) object, fieldId);
            case 2 :
                return onControlsChanged((AudioPlayerPresenter) object, fieldId);
        }
        return false;
    }
    private boolean onPlayerControllerChanged(ChapterListBindingBase playerController, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onAudioStateChanged(ThemeViewModel audioState, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onControlsChanged(AudioPlayerPresenter viewState, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing happen in one locked step, so a bit that a setter on another
            // thread sets during binding is kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final AudioPlayerPresenter viewState = this.viewState;
        // 0xc is 0x4 (presenter set or changed) plus 0x8 (full rebind). For example, after
        // setViewState only 0x4 is set and the cover loads, while a change on local field 1 sets
        // only 0x2 and skips it.
        if ((dirtyFlags & 0xcL) != 0) {
            AudioPlayerPresenter.loadCover(this.coverImage, viewState);
        }
        // Runs the included controller's pending bindings after this layout's own work on every
        // pass.
        executeBindingsOn(this.buttonsLayout);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

}
