/*
 * Binds a list screen layout to three variables: a ThemeViewModel, a click listener and an
 * AnnotationList, which in turn supplies a Placeholder state and a TeaReader controller. Setters
 * and observable change callbacks only set bits in mDirtyFlags and request a rebind.
 * executeBindings later takes and clears those bits, recomputes only the values whose input bits
 * are set, and writes them to the views. The state and controller are fetched again from the
 * AnnotationList in each pass that needs them and registered as observed fields 0 and 3, so their
 * property changes flow back in through onFieldChange. The included placeholder binding is
 * invalidated, checked and executed together with this one.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.reader.SearchResultAdapter;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;
import de.lorbevex.ekz.onleihe.reader.items.AnnotationList;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

public class ContentListBinding extends ActionButtonBindingBase {

    /**
     * Static layout metadata shared by all instances and handed to mapBindings by the public
     * constructor.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // View slot 1 hosts layout_placeholder, whose binding is stored in slot 6 of the 9-slot
        // array built by mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(9);
        sIncludes.setIncludes(1, new String[]{"layout_placeholder"}, new int[]{6}, new int[]{
                R.layout.layout_placeholder});
        sViewsWithIds = new SparseIntArray();
        // These views are found by id rather than by binding tag; llHeader lands in slot 7 and
        // vHeaderDivider in slot 8, and both are passed to the superclass.
        sViewsWithIds.put(R.id.llHeader, 7);
        sViewsWithIds.put(R.id.vHeaderDivider, 8);
    }

    private final FrameLayout frameContent;
    private final FrameLayout frameTop;
    /**
     * Pending-change bits: 1, 2, 4, 8 and 16 are the state, theme model, placeholder include,
     * controller and list; 32 is the click listener; 64, 128, 256 and 512 are the visible,
     * listActionMode, pagingAvailable and loading properties; 1024 means rebind everything. The
     * constructor's invalidateAll call replaces the -1 start value with 1024.
     */
    private long mDirtyFlags = -1L;
    private final LinearLayout layoutTop;
    private final LinearLayout layoutBottom;

    public ContentListBinding(final DataBindingComponent bindingComponent, final View root) {
        // mapBindings walks root and fills a 9-slot array with the views and the included binding,
        // placing them by sIncludes and sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9,
                sIncludes, sViewsWithIds));
    }

    private ContentListBinding(final DataBindingComponent bindingComponent,
                               final View root, final Object[] bindings) {
        // Slot 4 is the button, 6 the included placeholder, 7 and 8 the header views and 5 the
        // RecyclerView. The 5 is the number of observed local fields, matching cases 0 to 4 in
        // onFieldChange.
        super(bindingComponent, root, 5, (ImageButton) bindings[4],
                (DualButtonBinding) bindings[6], (LinearLayout) bindings[7], (RecyclerView) bindings[5],
                (View) bindings[8]);
        // Clearing the tags removes the markers mapBindings used to find these views; setRootTag
        // then tags only the root with this binding.
        this.button.setTag(null);
        this.frameTop = (FrameLayout) bindings[0];
        this.frameTop.setTag(null);
        this.frameContent = (FrameLayout) bindings[1];
        this.frameContent.setTag(null);
        this.layoutTop = (LinearLayout) bindings[2];
        this.layoutTop.setTag(null);
        this.layoutBottom = (LinearLayout) bindings[3];
        this.layoutBottom.setTag(null);
        this.recyclerView.setTag(null);
        setRootTag(root);
        // Starts with every view dirty so that the first executeBindings fills all of them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning rather than OR-ing is enough, because 1024 is part of every update mask in
            // executeBindings and so stands for all other bits.
            mDirtyFlags = 1024L;
        }
        // The include is invalidated too, since its views are refreshed by executeBindingsOn at
        // the end of this binding's pass.
        this.placeholder.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Work is pending when this binding has any dirty bit or the included placeholder binding
        // still has its own.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (this.placeholder.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable) {
        // Returns false for an id this layout does not declare; a value of the wrong type for a
        // known id fails its cast with ClassCastException.
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel) variable);
        } else if (BR.contextMenuClickListener == variableId) {
            setClickListener((View.OnClickListener) variable);
        } else if (BR.listViewModel == variableId) {
            setButtonViewModel((AnnotationList) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(final ThemeViewModel viewModel) {
        // Registering as local field 1 routes the view model's notifications to onChangeViewModel.
        // Bit 2 then reaches the placeholder include and the adapter attach in executeBindings.
        updateRegistration(1, viewModel);
        this.item = viewModel;
        synchronized (this) {
            mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setClickListener(final View.OnClickListener clickListener) {
        // The listener is not observable, so it is stored without a registration, and bit 32 only
        // reapplies it to the button.
        this.clickListener = clickListener;
        synchronized (this) {
            mDirtyFlags |= 32L;
        }
        notifyPropertyChanged(BR.contextMenuClickListener);
        super.requestRebind();
    }

    @Override
    public void setButtonViewModel(final AnnotationList buttonViewModel) {
        // Local field 4 makes later notifications of this list arrive at onChangeItem. Bit 16 lies
        // in the masks that read the state, the busy flag and the controller again, so a new list
        // replaces all three on the next pass.
        updateRegistration(4, buttonViewModel);
        this.buttonViewModel = buttonViewModel;
        synchronized (this) {
            mDirtyFlags |= 16L;
        }
        notifyPropertyChanged(BR.listViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
                                    final int fieldId) {
        // Local ids: 0 state, 1 theme view model, 2 included placeholder binding, 3 controller, 4
        // list. Any other id returns false and schedules nothing.
        switch (localFieldId) {
            case 0:
                return onChangeState((Placeholder) object, fieldId);
            case 1:
                return onChangeViewModel((ThemeViewModel) object, fieldId);
            case 2:
                return onChangePlaceholder((DualButtonBinding) object, fieldId);
            case 3:
                return onChangeItemData((TeaReader) object, fieldId);
            case 4:
                return onChangeItem((AnnotationList) object, fieldId);
        }
        return false;
    }

    private boolean onChangeState(final Placeholder State, final int fieldId) {
        // BR._all sets bit 1, which also rebinds the placeholder's item model. Field BR.visible
        // sets bit 64, which redraws only the visibilities, because 0x411 lacks 64.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 1L;
            }
            return true;
        } else if (fieldId == BR.visible) {
            synchronized (this) {
                mDirtyFlags |= 64L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModel(final ThemeViewModel ViewModel, final int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangePlaceholder(final DualButtonBinding Placeholder, final int fieldId) {
        // Only a whole-object change counts here; bit 4 is in none of executeBindings' masks, so
        // its pass only ends by running the include's own bindings.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItemData(final TeaReader ItemData, final int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 8L;
            }
            return true;
        } else if (fieldId == BR.listActionMode) {
            synchronized (this) {
                mDirtyFlags |= 128L;
            }
            return true;
        } else if (fieldId == BR.pagingAvailable) {
            synchronized (this) {
                mDirtyFlags |= 256L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeItem(final AnnotationList Item, final int fieldId) {
        // Field BR.readerVM re-reads the controller through bit 8 and field BR.placeholder re-reads
        // the state through bit 1, so the registration moves to a replaced object.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 16L;
            }
            return true;
        } else if (fieldId == BR.readerVM) {
            synchronized (this) {
                mDirtyFlags |= 8L;
            }
            return true;
        } else if (fieldId == BR.placeholder) {
            synchronized (this) {
                mDirtyFlags |= 1L;
            }
            return true;
        } else if (fieldId == BR.loading) {
            synchronized (this) {
                mDirtyFlags |= 512L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Flags are copied and zeroed under the lock, so a change arriving during this pass sets
        // fresh bits and causes another pass instead of being lost. Bits OR-ed into the local copy
        // below only steer branches within this pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final ThemeViewModel viewModel = this.item;
        final View.OnClickListener clickListener = this.clickListener;
        final AnnotationList buttonViewModel = this.buttonViewModel;
        float topMarginFrameContent = 0;
        boolean stateVisible1 = false;
        int buttonButtonViewModelVisibility = 0;
        Placeholder itemModel = null;
        int stateVisibilityLayoutTv = 0;
        float topMarginRecyclerView = 0;
        boolean itemIsBusy = false;
        int layoutTopVisibility = 0;
        int layoutBottomVisibility = 0;

        // Right after construction dirtyFlags is 1024, which matches this and every inner mask, so
        // all values are computed.
        if ((dirtyFlags & 0x7dbL) != 0) {

            if ((dirtyFlags & 0x651L) != 0) {
                // The state is read again whenever bit 1, 16, 64, 512 or 1024 is set and
                // registered as local field 0, so onChangeState follows whichever Placeholder the
                // list holds now; a null list gives a null state and stateVisible1 stays false.
                itemModel = buttonViewModel != null ? buttonViewModel.getState() : null;
                updateRegistration(0, itemModel);

                if (itemModel != null) {
                    stateVisible1 = itemModel.isVisible();
                }
                if ((dirtyFlags & 0x451L) != 0) {
                    if (stateVisible1) {
                        dirtyFlags |= 16384L;
                    } else {
                        dirtyFlags |= 8192L;
                    }
                }
                if ((dirtyFlags & 0x651L) != 0) {
                    if (stateVisible1) {
                        dirtyFlags |= 262144L;
                    } else {
                        dirtyFlags |= 131072L;
                    }
                }

                if ((dirtyFlags & 0x451L) != 0) {
                    // The list is GONE (8) while the placeholder state is visible and VISIBLE (0)
                    // otherwise.
                    stateVisibilityLayoutTv = ((stateVisible1) ? (8) : (0));
                }
            }

            if ((dirtyFlags & 0x610L) != 0) {
                // A null list counts as not busy.
                itemIsBusy = buttonViewModel != null ? buttonViewModel
                        .isBusy() : false;
                if (itemIsBusy) {
                    dirtyFlags |= 4194304L;
                } else {
                    dirtyFlags |= 2097152L;
                }

                // The top layout shows only while busy: busy gives 0 (VISIBLE), idle gives 8
                // (GONE).
                layoutTopVisibility = ((itemIsBusy) ? (0) : (8));
            }

            if ((dirtyFlags & 0x598L) != 0) {

                // Registered as local field 3, so listActionMode and pagingAvailable changes reach
                // onChangeItemData; a null list or controller leaves the action mode and paging
                // flags false.
                final TeaReader itemData = buttonViewModel != null ? buttonViewModel
                        .getController() : null;
                updateRegistration(3, itemData);

                if ((dirtyFlags & 0x498L) != 0) {
                    final boolean itemMenuVisible = itemData != null ? itemData
                            .isListActionMode() : false;
                    if (itemMenuVisible) {
                        dirtyFlags |= 4096L;
                        dirtyFlags |= 16777216L;
                    } else {
                        dirtyFlags |= 2048L;
                        dirtyFlags |= 8388608L;
                    }

                    // In action mode the content frame is pushed down by the action bar size,
                    // otherwise by the normal margin; the list gets the action bar size or stays
                    // at 0.
                    topMarginFrameContent = itemMenuVisible
                            ? this.frameContent.getResources().getDimension(R.dimen.tea_reader_action_bar_size)
                            : this.frameContent.getResources().getDimension(R.dimen.margin_normal);
                    if (itemMenuVisible) {
                        topMarginRecyclerView = this.recyclerView.getResources().getDimension(R.dimen.tea_reader_action_bar_size);
                    }
                }

                if ((dirtyFlags & 0x518L) != 0) {
                    final boolean itemIsPaginated = itemData != null ? itemData
                            .isPagingAvailable() : false;
                    if (itemIsPaginated) {
                        dirtyFlags |= 1048576L;
                    } else {
                        dirtyFlags |= 524288L;
                    }

                    // The button is VISIBLE only when paging is available, and GONE otherwise,
                    // including when there is no controller.
                    buttonButtonViewModelVisibility = ((itemIsPaginated) ? (0) : (8));
                }
            }
        }

        // Bit 0x20000 is set above only when the state is not visible, the one case where the busy
        // flag decides the bottom layout. For example, dirtyFlags 1 (a new state) with an
        // invisible state skips mask 0x610, reaches here and reads busy as true, so the bottom
        // layout below becomes GONE.
        if ((dirtyFlags & 0x20000L) != 0) {
            if (buttonViewModel != null) {
                itemIsBusy = buttonViewModel.isBusy();
            }
            if ((dirtyFlags & 0x610L) != 0) {
                if (itemIsBusy) {
                    dirtyFlags |= 4194304L;
                } else {
                    dirtyFlags |= 2097152L;
                }
            }
        }

        if ((dirtyFlags & 0x651L) != 0) {
            // the bottom layout is hidden while the placeholder is shown or the list is busy
            final boolean stateVisible = stateVisible1 ? true : itemIsBusy;
            if (stateVisible) {
                dirtyFlags |= 65536L;
            } else {
                dirtyFlags |= 32768L;
            }
            layoutBottomVisibility = ((stateVisible) ? (8) : (0));
        }

        // The click listener is reapplied only when it was set (bit 32) or on a full rebind.
        if ((dirtyFlags & 0x420L) != 0) {

            this.button.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0x518L) != 0) {

            this.button.setVisibility(buttonButtonViewModelVisibility);
        }
        // The theme view model is handed to the included placeholder binding on bit 2 or on a full
        // rebind.
        if ((dirtyFlags & 0x402L) != 0) {

            this.placeholder.setViewModel(viewModel);
        }
        if ((dirtyFlags & 0x411L) != 0) {

            this.placeholder.setItemModel(itemModel);
        }
        // Both margins are written together, so leaving action mode puts the list's top margin
        // back to 0.
        if ((dirtyFlags & 0x498L) != 0) {

            ViewLayoutBindings.setTopMargin(this.frameContent,
                    topMarginFrameContent);
            ViewLayoutBindings.setTopMargin(this.recyclerView,
                    topMarginRecyclerView);
        }
        if ((dirtyFlags & 0x610L) != 0) {

            ViewLayoutBindings.setVisibilityFaded(this.layoutTop,
                    layoutTopVisibility);
        }
        if ((dirtyFlags & 0x651L) != 0) {

            ViewLayoutBindings.setVisibilityFaded(this.layoutBottom,
                    layoutBottomVisibility);
        }
        if ((dirtyFlags & 0x451L) != 0) {

            ViewLayoutBindings.setVisibilityFaded(this.recyclerView,
                    stateVisibilityLayoutTv);
        }
        // The adapter is attached again whenever the list or the theme view model changes,
        // receiving both, either of which may be null.
        if ((dirtyFlags & 0x412L) != 0) {

            SearchResultAdapter.attach(this.recyclerView, buttonViewModel,
                    viewModel);
        }
        // The included placeholder binding runs its own pending bindings after this pass has
        // pushed its new variables into it.
        executeBindingsOn(this.placeholder);
    }
}
