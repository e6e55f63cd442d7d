/*
 * Binds the main screen, where a BottomBarLayout root, a toolbar and a tab layout take their
 * colours and icons from a ThemeViewModel, and the app bar and content frame are looked up by id.
 * Setters and observable callbacks only set bits in mDirtyFlags and request a rebind.
 * executeBindings takes a snapshot of the bits and clears them. For each theme observable whose
 * own bit or the view model's bit is set, it re-registers it in its slot, reads it and pushes the
 * colour or icon to the views. The toolbar, tabLayout, presenter and viewModel fields come from
 * TabBarBinding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.AppBarBindings;
import de.lorbevex.ekz.onleihe.binding.ToolbarBindings;
import de.lorbevex.ekz.onleihe.view.BottomBarLayout;
import de.lorbevex.ekz.onleihe.view.OnleiheTabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public class MainScreenBinding extends TabBarBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Bits: 1 context menu icon, 2 primary colour, 4 secondary colour, 8 presenter, 16 view model,
     * 32 back icon, 64 full invalidation. The value is all ones until the constructor's
     * invalidateAll narrows it to 64.
     */
    private long mDirtyFlags = -1L;
    private final BottomBarLayout bottomBar;

    static {
        sViewsWithIds = new SparseIntArray();
        // Views without a binding tag are found by id. appbar and contentFrame land at indices 3
        // and 4 of the mapped array, after the bottom bar root at 0, the toolbar at 1 and the tab
        // layout at 2.
        sViewsWithIds.put(R.id.appbar, 3);
        sViewsWithIds.put(R.id.contentFrame, 4);
    }

    public MainScreenBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 5, sIncludes, sViewsWithIds));
    }

    private MainScreenBinding(android.databinding.DataBindingComponent bindingComponent, View view, Object[] objects) {
        // Six observable slots, matching the cases in onFieldChange: 0 context menu icon, 1
        // primary colour, 2 secondary colour, 3 presenter, 4 view model, 5 back icon.
        super(bindingComponent, view, 6, (AppBarLayout) objects[3], (FrameLayout) objects[4], (OnleiheTabLayout) objects[2], (Toolbar) objects[1]);
        this.bottomBar = (BottomBarLayout) objects[0];
        this.bottomBar.setTag(null);
        this.tabLayout.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 64L;
        }
        super.requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.audioVM == variableId) {
            this.setPresenter((AudioPlayerPresenter) variable);
        } else if (BR.themeVM == variableId) {
            this.setViewModel((ThemeViewModel) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    public void setPresenter(AudioPlayerPresenter presenter) {
        // Only stores the presenter, without registering slot 3, setting a bit or requesting a
        // rebind.
        this.presenter = presenter;
    }

    @Override
    public void setViewModel(ThemeViewModel viewModel) {
        // Slot 4 follows the new view model. Its inner fields are re-registered in slots 0, 1, 2
        // and 5 at the next executeBindings, because bit 16 is part of every field mask there.
        this.updateRegistration(4, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            this.mDirtyFlags |= 16L;
        }
        this.notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return this.onChangeNavigationIcon((android.databinding.ObservableField) object, fieldId);
            case 1:
                return this.onChangeStatusColor((android.databinding.ObservableInt) object, fieldId);
            case 2:
                return this.onChangeTitleColor((android.databinding.ObservableInt) object, fieldId);
            case 3:
                return this.onChangePresenter((AudioPlayerPresenter) object, fieldId);
            case 4:
                return this.onChangeViewModel((ThemeViewModel) object, fieldId);
            case 5:
                return this.onChangeIcon((android.databinding.ObservableField) object, fieldId);
        }
        return false;
    }

    private boolean onChangeNavigationIcon(android.databinding.ObservableField<Drawable> Variable, int fieldId) {
        // Only BR._all marks the bit. Other ids return false and cause no rebind.
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangeStatusColor(android.databinding.ObservableInt Variable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 2L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangeTitleColor(android.databinding.ObservableInt Variable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 4L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangePresenter(AudioPlayerPresenter Variable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 8L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModel(ThemeViewModel Variable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 16L;
                return true;
            }
        }
        return false;
    }

    private boolean onChangeIcon(android.databinding.ObservableField<Drawable> Variable, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 32L;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        int mainColor = 0;
        int textColor = 0;
        Drawable contextMenuDrawable = null;
        Drawable iconDrawable = null;
        // 119 is every bit except the presenter's 8, so a presenter change alone reads nothing.
        // Each inner mask is one field's bit plus 16 and 64: 81 context menu icon, 82 primary
        // colour, 84 secondary colour, 112 back icon.
        if ((119L & dirtyFlags) != 0L) {
            android.databinding.ObservableField<Drawable> contextMenuIcon = null;
            if ((dirtyFlags & 81L) != 0L) {
                if (this.viewModel != null) {
                    contextMenuIcon = this.viewModel.contextMenuIcon;
                }
                this.updateRegistration(0, contextMenuIcon);
                if (contextMenuIcon != null) {
                    contextMenuDrawable = contextMenuIcon.get();
                }
            }
            if ((dirtyFlags & 82L) != 0L) {
                android.databinding.ObservableInt primaryColor = null;
                if (this.viewModel != null) {
                    primaryColor = this.viewModel.primaryColor;
                }
                // Re-registering moves slot 1 to the current view model's field, or to none when
                // the view model is null, in which case mainColor stays 0.
                this.updateRegistration(1, primaryColor);
                if (primaryColor != null) {
                    mainColor = primaryColor.get();
                }
            }
            if ((dirtyFlags & 84L) != 0L) {
                android.databinding.ObservableInt secondaryColor = null;
                if (this.viewModel != null) {
                    secondaryColor = this.viewModel.secondaryColor;
                }
                this.updateRegistration(2, secondaryColor);
                if (secondaryColor != null) {
                    textColor = secondaryColor.get();
                }
            }
            if ((dirtyFlags & 112L) != 0L) {
                android.databinding.ObservableField<Drawable> icon = null;
                if (this.viewModel != null) {
                    icon = this.viewModel.backIcon;
                }
                this.updateRegistration(5, icon);
                if (icon != null) {
                    iconDrawable = icon.get();
                }
            }
        }
        // Example: primaryColor changes, slot 1 sets bit 2, and 2 is inside 119 and 82 only. This
        // block recolours the bottom bar status area, the tab layout and the toolbar, while the
        // text colour and icon blocks are skipped.
        if ((82L & dirtyFlags) != 0L) {
            this.bottomBar.setStatusBarBackgroundColor(mainColor);
            // The int colour is wrapped as a ColorDrawable before being set as the background.
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.tabLayout, android.databinding.adapters.Converters.convertColorToDrawable(mainColor));
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, android.databinding.adapters.Converters.convertColorToDrawable(mainColor));
        }
        if ((dirtyFlags & 84L) != 0L) {
            AppBarBindings.setTintColors(this.tabLayout, textColor);
            this.toolbar.setTitleTextColor(textColor);
        }
        if ((112L & dirtyFlags) != 0L) {
            // A null view model or backIcon value leaves iconDrawable null, which removes the
            // navigation icon.
            this.toolbar.setNavigationIcon(iconDrawable);
            this.toolbar.setNavigationIcon(iconDrawable);
        }
        if ((dirtyFlags & 81L) != 0L) {
            // Runs on bit 1, 16 or 64 and passes the overflow drawable, which is null when the
            // view model or its field gives none.
            ToolbarBindings.setOverflowIcon(this.toolbar, contextMenuDrawable);
        }
    }

}
