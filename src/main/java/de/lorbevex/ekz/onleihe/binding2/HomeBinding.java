/*
 * Colors the home screen from a ThemeViewModel: its primary color tints the progress bar and its
 * tab color list colors the title text. setViewModel, and change notifications from the model or
 * its two observable fields, set bits in mDirtyFlags and request a rebind. executeBindings
 * snapshots and clears those bits, re-subscribes to the current model's fields, and writes only
 * the views whose inputs changed. The other views are handed to BaseHomeBinding and not bound
 * here.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class HomeBinding extends BaseHomeBinding {
    // views
    private final LinearLayout rootLayout;
    /**
     * Bit 0x1 marks primaryColor (slot 0), 0x2 tabColorStates (slot 1), 0x4 the view model (slot
     * 2) and 0x8 a full rebind. The slot order differs from ButtonBarBinding, where the model is
     * slot 0. The all-ones start is replaced by 0x8 in the constructor.
     */
    private long mDirtyFlags = -1L;

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Ids 3 to 10 fill slots of the eleven-slot array. Slots 0 to 2, the root, the title text
        // and the progress bar, are found by tag and untagged in the constructor.
        sViewsWithIds.put(R.id.testButtonBar, 3);
        sViewsWithIds.put(R.id.btOne, 4);
        sViewsWithIds.put(R.id.btTwo, 5);
        sViewsWithIds.put(R.id.btThree, 6);
        sViewsWithIds.put(R.id.ivLogo, 7);
        sViewsWithIds.put(R.id.parentAccount, 8);
        sViewsWithIds.put(R.id.tvLibrary, 9);
        sViewsWithIds.put(R.id.navigationDrawer, 10);
    }

    public HomeBinding(DataBindingComponent bindingComponent,
                       View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11,
                HomeBinding.sIncludes, HomeBinding.sViewsWithIds));
    }

    private HomeBinding(DataBindingComponent bindingComponent, View root,
                        Object[] bindings) {
        // 3 is the observable slot count. Slots 4, 6 and 5 go to oneButton, threeButton and
        // twoButton in that parameter order, matching the btOne, btThree and btTwo ids.
        super(bindingComponent, root, 3,
                (Button) bindings[4],
                (Button) bindings[6],
                (Button) bindings[5],
                (ImageView) bindings[7],
                (RecyclerView) bindings[10],
                (ProgressBar) bindings[2],
                (LinearLayout) bindings[8],
                (LinearLayout) bindings[3],
                (TextView) bindings[9],
                (TextView) bindings[1]);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.progressBar.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // Only the progress bar and the title text are written by executeBindings; this first pass
        // sets both.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x8 is inside every mask tested later (0xf, 0xd, 0xe), so it alone forces all
            // writes.
            mDirtyFlags = 0x8L;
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
        // Only themeVM is accepted; other ids return false.
        switch (variableId) {
            case BR.themeVM:
                setViewModel((ThemeViewModel) variable);
                return true;
        }
        return false;
    }

    @Override
    public void setViewModel(ThemeViewModel viewModel) {
        // Registering slot 2 before storing moves the listener to the new model, so its
        // whole-object changes set 0x4.
        updateRegistration(2, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object,
                                    int fieldId) {
        switch (localFieldId) {
            case 0:
                return onTintChanged((ObservableInt) object, fieldId);
            case 1:
                return onColorChanged((ObservableField<ColorStateList>) object, fieldId);
            case 2:
                return onViewModelChanged((ThemeViewModel) object, fieldId);
        }
        return false;
    }

    private boolean onTintChanged(ObservableInt tint, int fieldId) {
        switch (fieldId) {
            case BR._all:
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
        }
        return false;
    }

    private boolean onColorChanged(ObservableField<ColorStateList> colors, int fieldId) {
        switch (fieldId) {
            case BR._all:
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }

    private boolean onViewModelChanged(ThemeViewModel viewModel, int fieldId) {
        switch (fieldId) {
            case BR._all:
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The bits are copied and reset under the lock, so changes arriving during this pass
            // schedule another one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }

        ThemeViewModel viewModel = this.viewModel;
        ColorStateList titleTextColor = null;
        int viewModelPrimaryColorGet;
        boolean viewModelTabColorStatesNull;
        ColorStateList viewModelTabColorStatesGet;
        if ((0xfL & dirtyFlags) != 0L) {
            // 0xd means primary color, model or full rebind. Re-registering slot 0 follows the
            // current model's field, and a null model or field gives color 0.
            if ((dirtyFlags & 0xdL) != 0L) {
                ObservableInt viewModelPrimaryColor;
                if (viewModel != null) {
                    viewModelPrimaryColor = viewModel.primaryColor;
                } else {
                    viewModelPrimaryColor = null;
                }
                updateRegistration(0, viewModelPrimaryColor);
                if (viewModelPrimaryColor != null) {
                    viewModelPrimaryColorGet = viewModelPrimaryColor.get();
                } else {
                    viewModelPrimaryColorGet = 0;
                }
            } else {
                viewModelPrimaryColorGet = 0;
            }
            // 0xe means tab colors, model or full rebind.
            long colorFlags = dirtyFlags & 0xeL;
            if (colorFlags != 0L) {
                ObservableField<ColorStateList> viewModelTabColorStates;
                if (viewModel != null) {
                    viewModelTabColorStates = viewModel.tabColorStates;
                } else {
                    viewModelTabColorStates = null;
                }
                // Starts true and turns false only for a non-null list, so a null model, field or
                // value each count as missing.
                viewModelTabColorStatesNull = true;
                updateRegistration(1, viewModelTabColorStates);
                if (viewModelTabColorStates != null) {
                    viewModelTabColorStatesGet = viewModelTabColorStates.get();
                } else {
                    viewModelTabColorStatesGet = null;
                }
                if (viewModelTabColorStatesGet != null) {
                    viewModelTabColorStatesNull = false;
                }
                if (colorFlags != 0L) {
                    dirtyFlags |= viewModelTabColorStatesNull ? 32L : 16L;
                }
            } else {
                viewModelTabColorStatesGet = null;
                viewModelTabColorStatesNull = false;
            }
        } else {
            viewModelTabColorStatesGet = null;
            viewModelPrimaryColorGet = 0;
            viewModelTabColorStatesNull = false;
        }

        // getTextColors reads the view at bind time. If the list turns null after one was applied,
        // the title keeps that last applied list rather than going back to the layout's colors.
        long textColorFlags = 0xeL & dirtyFlags;
        if (textColorFlags != 0L) {
            // A missing list keeps the title's own text colors.
            titleTextColor = viewModelTabColorStatesNull ? this.titleText.getTextColors() : viewModelTabColorStatesGet;
        }

        // batch finished
        if ((dirtyFlags & 0xdL) != 0L && getBuildSdkInt() >= 21) {
            // The tint setter exists only from API 21; below that the progress bar keeps its
            // default tint.
            this.progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(viewModelPrimaryColorGet));
        }
        if (textColorFlags != 0L) {
            this.titleText.setTextColor(titleTextColor);
        }
    }
}
