/*
 * Binds a theme model and a search suggestions model to a layout with a toolbar, a list, a
 * progress bar and an included placeholder binding, using fields inherited from BrowseBinding. The
 * setters and onFieldChange only set dirty bits. executeBindings reads and clears them, derives
 * extra bits from the values it reads, and then updates only the views whose masks match. The
 * primary color tints the progress bar, busy state and groups decide the progress bar's
 * visibility, and the placeholder state decides the list's. The included binding gets both models
 * and is executed last in the same pass.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.view.OnleiheToolbar;
import de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

import java.util.List;

public class ToolbarListBinding
        extends BrowseBinding
{

    /**
     * Six views are mapped. Binding 1, the frame, includes layout_placeholder, whose binding lands
     * at index 4; the toolbar at index 5 is found by id. Indexes 0 to 3 are the container, frame,
     * list and progress bar.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts =
            new ViewDataBinding.IncludedLayouts(6);

    private static final SparseIntArray viewsWithIds =
            new SparseIntArray();

    static
    {
        includedLayouts.setIncludes(1,
                new String[]{"layout_placeholder"},
                new int[]{4},
                new int[]{R.layout.layout_placeholder});
        viewsWithIds.put(R.id.toolbar, 5);
    }

    private final LinearLayout container;

    private final FrameLayout frame;

    private final ProgressBar progressBar;

    /**
     * executeBindings adds 0x200 to 0x4000 as derived bits for the values it computes; -1 marks
     * everything until the constructor's invalidateAll.
     */
    private long dirtyFlags = -1L;

    public ToolbarListBinding(final DataBindingComponent bindingComponent, final View root)
    {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 6, includedLayouts, viewsWithIds));
    }

    private ToolbarListBinding(final DataBindingComponent bindingComponent, final View root,
            final Object[] bindings)
    {
        // Five local field slots, ids 0 to 4, match the cases in onFieldChange.
        super(bindingComponent, root, 5,
                (DualButtonBinding) bindings[4],
                (RecyclerView) bindings[2],
                (OnleiheToolbar) bindings[5]
        );
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.frame = (FrameLayout) bindings[1];
        this.frame.setTag(null);
        this.progressBar = (ProgressBar) bindings[3];
        this.progressBar.setTag(null);
        this.trackList.setTag(null);
        setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll()
    {
        synchronized (this)
        {
            this.dirtyFlags = 0x100L;
        }
        // The included placeholder binding is invalidated too, so a full rebind also refreshes its
        // own views.
        this.playerControls.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings()
    {
        synchronized (this)
        {
            if (this.dirtyFlags != 0)
            {
                return true;
            }
        }
        // Pending work in the included binding also counts, since executeBindings runs it at the
        // end.
        if (this.playerControls.hasPendingBindings())
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, final Object variable)
    {
        // Only ids BR.themeVM and BR.viewModel are accepted. Returning false for any other id tells
        // the caller the variable does not belong to this layout.
        switch (variableId)
        {
            case BR.themeVM:
                setItem((ThemeViewModel) variable);
                return true;
            case BR.viewModel:
                setBrowseModel(
                    (SearchSuggestionsViewModel) variable);
                return true;
        }
        return false;
    }

    public void setItem(
            final ThemeViewModel Item)
    {
        // Slot 1 now listens to the new theme model, which is kept in the inherited trackState
        // field that executeBindings reads.
        updateRegistration(1, Item);
        this.trackState = Item;
        synchronized (this)
        {
            this.dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setBrowseModel(
            final SearchSuggestionsViewModel BrowseModel)
    {
        // Slot 2 now follows the new browse model, so its BR.placeholder, BR.loading and
        // BR.suggestions changes reach onChangeDetail.
        updateRegistration(2, BrowseModel);
        this.browseModel = BrowseModel;
        synchronized (this)
        {
            this.dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * Dirty bits are 0x1 color, 0x2 item and 0x4 browse model. 0x8 is the state object or browse
     * field BR.placeholder, and 0x10 the included binding. 0x20 and 0x40 are browse fields
     * BR.loading and BR.suggestions, 0x80 is state field BR.visible, and 0x100 is a full
     * invalidate.
     */
    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
            final int fieldId)
    {
        // Slot 3 is registered in executeBindings to the state the browse model returns, and slot
        // 0 to the theme's primary color.
        switch (localFieldId)
        {
            case 0:
                return onChangeItemColor(
                    (ObservableInt) object, fieldId);
            case 1:
                return onChangeItem(
                    (ThemeViewModel) object, fieldId);
            case 2:
                return onChangeDetail(
                    (SearchSuggestionsViewModel) object, fieldId);
            case 3:
                return onChangeDetailState(
                    (Placeholder) object, fieldId);
            case 4:
                return onChangePlaceholder(
                    (DualButtonBinding) object, fieldId);
        }
        return false;
    }

    /**
     * Bit 0x1 falls only in the 0x103 mask, so a color change redoes just the progress bar tint.
     */
    private boolean onChangeItemColor(
            final ObservableInt ItemColor, final int fieldId)
    {
        switch (fieldId)
        {
            // BR._all means the whole observable changed.
            case BR._all:
            {
                synchronized (this)
                {
                    this.dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeItem(
            final ThemeViewModel Item,
            final int fieldId)
    {
        switch (fieldId)
        {
            case BR._all:
            {
                synchronized (this)
                {
                    this.dirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeDetail(
            final SearchSuggestionsViewModel BrowseModel,
            final int fieldId)
    {
        // BR.placeholder shares bit 0x8 with a change of the whole state object, since both make
        // executeBindings read the state from the model again.
        switch (fieldId)
        {
            case BR._all:
            {
                synchronized (this)
                {
                    this.dirtyFlags |= 0x4L;
                }
                return true;
            }
            case BR.placeholder:
            {
                synchronized (this)
                {
                    this.dirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.loading:
            {
                synchronized (this)
                {
                    this.dirtyFlags |= 0x20L;
                }
                return true;
            }
            case BR.suggestions:
            {
                synchronized (this)
                {
                    this.dirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeDetailState(
            final Placeholder State,
            final int fieldId)
    {
        switch (fieldId)
        {
            case BR._all:
            {
                synchronized (this)
                {
                    this.dirtyFlags |= 0x8L;
                }
                return true;
            }
            // Bit 0x80 falls in the 0x18c mask but not in 0x164, so the list visibility is
            // recomputed without the busy part.
            case BR.visible:
            {
                synchronized (this)
                {
                    this.dirtyFlags |= 0x80L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangePlaceholder(
            final DualButtonBinding playerControls,
            final int fieldId)
    {
        // Only BR._all from the included binding is tracked. Bit 0x10 matches none of the masks in
        // executeBindings, whose last step runs the included binding in any case.
        switch (fieldId)
        {
            case BR._all:
            {
                synchronized (this)
                {
                    this.dirtyFlags |= 0x10L;
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings()
    {
        long currentDirtyFlags;
        // Taking and clearing the flags under the lock means a change during this pass sets new
        // bits and causes another pass.
        synchronized (this)
        {
            currentDirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }

        // Both models come from inherited fields set by setItem and setBrowseModel. Either may be
        // null, and every read falls back to a default.
        final ThemeViewModel Item = this.trackState;
        final SearchSuggestionsViewModel BrowseModel = this.browseModel;
        // progressVisibility starts at 0 and changes only inside the 0x164 branch, which is also
        // the only case in which it is applied.
        int progressVisibility = 0;
        int itemColor;
        // 0x103 covers the primary color, the theme model or a full invalidate; with no theme or
        // color, the tint color is 0.
        if ((currentDirtyFlags & 0x103L) != 0L)
        {
            ObservableInt primaryColor;
            if (Item != null)
            {
                primaryColor = Item.primaryColor;
            }
            else
            {
                primaryColor = null;
            }
            updateRegistration(0, primaryColor);
            if (primaryColor != null)
            {
                itemColor = primaryColor.get();
            }
            else
            {
                itemColor = 0;
            }
        }
        else
        {
            itemColor = 0;
        }

        boolean BrowseModelBusy;
        Placeholder DetailState;
        int listVisibility;
        // 0x1ec is the union of the busy mask 0x164 and the state mask 0x18c. For example, a
        // change to browse field BR.loading sets 0x20. Since 0x20 & 0x164 is non-zero, busy and the
        // progress bar rebind. Since 0x20 & 0x18c is zero, the list visibility stays as it is.
        if ((currentDirtyFlags & 0x1ecL) != 0L)
        {
            // 0x164 covers the browse model, its fields BR.loading or BR.suggestions, or a full
            // invalidate. Without a model, busy is false.
            final long busyFlags = currentDirtyFlags & 0x164L;
            if (busyFlags != 0L)
            {
                if (BrowseModel != null)
                {
                    BrowseModelBusy = BrowseModel.isBusy();
                }
                else
                {
                    BrowseModelBusy = false;
                }
                if (busyFlags != 0L)
                {
                    if (BrowseModelBusy)
                    {
                        // Bit 0x400 marks busy and 0x200 not busy; only 0x400 is tested later, to
                        // decide whether the groups are read.
                        currentDirtyFlags |= 0x400L;
                    }
                    else
                    {
                        currentDirtyFlags |= 0x200L;
                    }
                }
            }
            else
            {
                // Without busy bits, busy stays false and the groups are not read; 0x164 also
                // gates the progress bar update, so its visibility is left alone.
                BrowseModelBusy = false;
            }
            // 0x18c covers the browse model, the state object or field BR.placeholder, state field
            // BR.visible, or a full invalidate.
            final long stateFlags = currentDirtyFlags & 0x18cL;
            if (stateFlags != 0L)
            {
                if (BrowseModel != null)
                {
                    DetailState = BrowseModel.getState();
                }
                else
                {
                    DetailState = null;
                }
                // Slot 3 now follows the current state object, or nothing when the model or its
                // state is null.
                updateRegistration(3, DetailState);
                boolean stateVisible;
                if (DetailState != null)
                {
                    stateVisible = DetailState.isVisible();
                }
                else
                {
                    stateVisible = false;
                }
                if (stateFlags != 0L)
                {
                    currentDirtyFlags |= stateVisible ? 0x1000L : 0x800L;
                }
                if (stateVisible)
                {
                    // 8 is View.GONE and 0 is View.VISIBLE, so a visible placeholder state hides
                    // the list.
                    listVisibility = 8;
                }
                else
                {
                    listVisibility = 0;
                }
            }
            else
            {
                DetailState = null;
                // Without state bits, listVisibility and DetailState keep their defaults. The
                // 0x18c and 0x10c checks below then leave the list and the included binding's
                // state untouched.
                listVisibility = 0;
            }
        }
        else
        {
            DetailState = null;
            listVisibility = 0;
            BrowseModelBusy = false;
        }

        boolean groupsEmpty;
        // Groups are read only when busy was computed true in this pass; null groups count as not
        // empty.
        if ((currentDirtyFlags & 0x400L) != 0L)
        {
            List<SearchSuggestionsViewModel.SuggestionGroupItem> DetailGroups;
            if (BrowseModel != null)
            {
                DetailGroups = BrowseModel.getGroups();
            }
            else
            {
                DetailGroups = null;
            }
            if (DetailGroups != null)
            {
                groupsEmpty = DetailGroups.isEmpty();
            }
            else
            {
                groupsEmpty = false;
            }
        }
        else
        {
            groupsEmpty = false;
        }
        // Example: busy with 0 groups keeps groupsEmpty true and progressVisibility 0, which shows
        // the bar. Busy with 3 groups, or not busy at all, gives 8 and hides it.
        final long progressFlags = currentDirtyFlags & 0x164L;
        if (progressFlags != 0L)
        {
            // the progress bar is only shown while busy without any groups
            if (!BrowseModelBusy)
            {
                groupsEmpty = false;
            }
            if (progressFlags != 0L)
            {
                currentDirtyFlags |= groupsEmpty ? 0x4000L : 0x2000L;
            }
            if (!groupsEmpty)
            {
                progressVisibility = 8;
            }
        }

        // 0x102 covers the theme model or a full invalidate, so a color change alone does not hand
        // the model over again.
        if ((currentDirtyFlags & 0x102L) != 0L)
        {
            this.playerControls.setViewModel(Item);
        }
        // 0x10c covers the browse model, the state object or field BR.placeholder, or a full
        // invalidate. A change to state field BR.visible alone does not pass the state again.
        if ((currentDirtyFlags & 0x10cL) != 0L)
        {
            this.playerControls.setItemModel(DetailState);
        }
        // setIndeterminateTintList exists from API level 21, so older builds skip the tint.
        if ((currentDirtyFlags & 0x103L) != 0L && getBuildSdkInt() >= 21)
        {
            this.progressBar.setIndeterminateTintList(Converters.convertColorToColorStateList(itemColor));
        }
        if ((currentDirtyFlags & 0x164L) != 0L)
        {
            ViewLayoutBindings.setVisibilityFaded(this.progressBar, progressVisibility);
        }
        if ((currentDirtyFlags & 0x18cL) != 0L)
        {
            ViewLayoutBindings.setVisibilityFaded(this.trackList, listVisibility);
        }
        // Runs the included binding after its setters above, so it applies the new models in this
        // same pass.
        executeBindingsOn(this.playerControls);
    }

}
