/*
 * Binds a browse section layout to a ThemeViewModel and a ForwardLinkView through the Android data
 * binding framework; the layout holds two title views, a RecyclerView of items and an included
 * placeholder layout. Setters and property-change callbacks only OR bits into mDirtyFlags and
 * request a rebind. executeBindings later takes and clears those bits under the lock, then pushes
 * values only to the views whose mask matches. The included header binding is invalidated, checked
 * and executed together with this one. Clicks on the second title view come back through
 * onItemClick and refresh the ForwardLinkView.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.SectionAdapter;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.view.OnleiheCustomFontTextView;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

public class BrowseSectionBinding2 extends BrowseSectionBinding implements ViewClickListener.ClickHandler {

    /**
     * Describes one included layout: layout_placeholder, placed under binding index 0 and stored
     * at index 4, which the constructor casts to DualButtonBinding. The size 5 matches the number
     * of mapped views.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(5);
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes.setIncludes(0, new String[]{"layout_placeholder"}, new int[]{4},
                new int[]{R.layout.layout_placeholder});
        sViewsWithIds = null;
    }

    // views
    private final LinearLayout rootLayout;
    private final OnleiheCustomFontTextView titleView2;
    private final View.OnClickListener clickListener;
    // bit set of pending binding updates
    private long mDirtyFlags = -1L;

    public BrowseSectionBinding2(
            final DataBindingComponent bindingComponent,
            final View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private BrowseSectionBinding2(
            final DataBindingComponent bindingComponent,
            final View root,
            final Object[] bindings) {
        // The super constructor receives the included header, the RecyclerView and the first title
        // view by their mapped indexes 4, 3 and 1. It also gets 5 local observable slots, which
        // match the registration ids handled in onFieldChange.
        super(bindingComponent, root, 5
                , (DualButtonBinding) bindings[4]
                , (RecyclerView) bindings[3]
                , (TextView) bindings[1]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView2 = (OnleiheCustomFontTextView) bindings[2];
        this.titleView2.setTag(null);
        this.recyclerView.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        // A single ViewClickListener with id 1; it is attached to the second title view during the
        // first full rebind.
        this.clickListener = new ViewClickListener(this, 1);
        // Marks everything dirty so the first executeBindings fills every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning 0x80 instead of OR-ing is enough because every mask in executeBindings
            // contains 0x80, so all views rebind whatever narrower bits were pending.
            mDirtyFlags = 0x80L;
        }
        // The included header is invalidated as well, so it is fully rebound when executeBindings
        // calls executeBindingsOn(header).
        header.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included header also counts, so a caller waiting on this binding
        // also waits for the header.
        if (header.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.themeVM == variableId) {
            setItem((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setModel((ForwardLinkView) variable);
        } else {
            // Unknown ids return false so the caller can tell this layout has no such variable.
            // BR.themeVM maps to the theme item and BR.viewModel to the ForwardLinkView.
            return false;
        }
        return true;
    }

    @Override
    public void setItem(ThemeViewModel item) {
        // Registration slot 1 moves the subscription to the new ThemeViewModel, so its later
        // changes arrive in onFieldChange as local id 1.
        updateRegistration(1, item);
        this.item = item;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setModel(ForwardLinkView items) {
        // Slot 2 subscribes to the ForwardLinkView; onChangeViewModel then splits its title and
        // placeholder changes into narrower bits.
        updateRegistration(2, items);
        this.items = items;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(
            final int localFieldId,
            final Object object,
            final int fieldId) {
        // The local field id is the slot passed to updateRegistration: 0 tab color field, 1 theme
        // item, 2 ForwardLinkView, 3 Placeholder state, 4 header binding. Returning true reports
        // that a rebind is needed.
        switch (localFieldId) {
            case 0:
                return onChangeTintColor((ObservableField<ColorStateList>) object, fieldId);
            case 1:
                return onChangeTintState((ThemeViewModel) object, fieldId);
            case 2:
                return onChangeViewModel((ForwardLinkView) object, fieldId);
            case 3:
                return onChangeVisibility((Placeholder) object, fieldId);
            case 4:
                return onChangePlaceholder((DualButtonBinding) object, fieldId);
        }
        return false;
    }

    /**
     * Any change of the tab color field sets 0x1, which lies inside mask 0x83 and so refreshes the
     * second title's text and tint color.
     */
    private boolean onChangeTintColor(ObservableField<ColorStateList> tintColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTintState(final ThemeViewModel tintState, final int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModel(final ForwardLinkView viewModel, final int fieldId) {
        // BR._all means the whole object changed. The other ids set narrower bits: 0x20 only
        // reaches the title text (mask 0xa4), and 0x8 only the placeholder state (mask 0xcc).
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
            case BR.title: {
                synchronized (this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
            case BR.placeholder: {
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A whole-object change of the placeholder state sets 0x8, the same bit as a new state. A
     * visible change sets 0x40, which matches the read and recycler mask 0xcc but not the header's
     * setItemModel mask 0x8c.
     */
    private boolean onChangeVisibility(final Placeholder visibility, final int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.visible: {
                synchronized (this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangePlaceholder(
            final DualButtonBinding placeholder, final int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The bits are copied and cleared under the lock, so changes arriving while the views
            // are being updated set fresh bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        ThemeViewModel tintState = this.item;
        ForwardLinkView viewModel = this.items;
        Placeholder visibility = null;
        ColorStateList tintColor;
        // The tint color is read only when mask 0x83 matches: a full rebind, a new theme item or a
        // change of its tabColorStates field. Example: setItem sets 0x2, and 0x2 & 0x83 is
        // nonzero, so the color is read from the new item.
        if ((dirtyFlags & 0x87L) != 0L && (dirtyFlags & 0x83L) != 0L) {
            ObservableField<ColorStateList> tintColorTabColorStates;
            if (tintState != null) {
                tintColorTabColorStates = tintState.tabColorStates;
            } else {
                tintColorTabColorStates = null;
            }
            // Re-registering slot 0 on each read moves the listener to the current item's
            // tabColorStates. When the item or the field is null, the color stays null.
            updateRegistration(0, tintColorTabColorStates);
            if (tintColorTabColorStates != null) {
                tintColor = tintColorTabColorStates.get();
            } else {
                tintColor = null;
            }
        } else {
            tintColor = null;
        }
        String viewModelTitle;
        int recyclerVisibility;
        // 0xee covers every bit that feeds the title or the recycler visibility. Example: a title
        // change sets 0x20, which matches 0xa4, so getTitle runs; 0x20 & 0xcc is zero, so the
        // placeholder state is not read.
        if ((dirtyFlags & 0xeeL) != 0L) {
            viewModelTitle = (dirtyFlags & 0xa4L) != 0L && viewModel != null ? viewModel.getTitle() : null;
            long visibilityFlags = dirtyFlags & 0xccL;
            if (visibilityFlags != 0L) {
                if (viewModel != null) {
                    // With a null ForwardLinkView the state stays null and counts as not visible,
                    // so the recycler stays visible.
                    visibility = viewModel.getState();
                }
                updateRegistration(3, visibility);
                boolean placeholderVisible;
                if (visibility != null) {
                    placeholderVisible = visibility.isVisible();
                } else {
                    placeholderVisible = false;
                }
                if (visibilityFlags != 0L) {
                    dirtyFlags |= placeholderVisible ? 0x200L : 0x100L;
                }
                if (placeholderVisible) {
                    // 8 is View.GONE and 0 is View.VISIBLE: the list is hidden while the
                    // placeholder is visible and shown otherwise.
                    recyclerVisibility = 8;
                } else {
                    recyclerVisibility = 0;
                }
            } else {
                recyclerVisibility = 0;
            }
        } else {
            viewModelTitle = null;
            recyclerVisibility = 0;
        }

        // The header gets the theme item on a full rebind or a theme change (0x82). It gets the
        // placeholder state when 0x8c matches, a subset of the 0xcc mask under which that state
        // was read.
        if ((dirtyFlags & 0x82L) != 0L) {
            header.setViewModel(tintState);
        }
        if ((dirtyFlags & 0x8cL) != 0L) {
            header.setItemModel(visibility);
        }
        if ((dirtyFlags & 0x80L) != 0L) {
            // The listener object never changes, so it is attached only on a full rebind.
            this.titleView2.setOnClickListener(this.clickListener);
        }
        if ((dirtyFlags & 0x83L) != 0L) {
            // A null color is passed through when no theme or color field is set.
            this.titleView2.setTextColor(tintColor);
            this.titleView2.setViewLibTintColorList(tintColor);
        }
        if ((dirtyFlags & 0xccL) != 0L) {
            // Visibility goes through ViewLayoutBindings.setVisibilityFaded instead of
            // View.setVisibility.
            ViewLayoutBindings.setVisibilityFaded(this.recyclerView, recyclerVisibility);
        }
        if ((dirtyFlags & 0x86L) != 0L) {
            // The adapter is rebound with both the ForwardLinkView and the theme item when either
            // changes or on a full rebind (0x86).
            SectionAdapter.bind(this.recyclerView, viewModel, tintState);
        }
        if ((dirtyFlags & 0xa4L) != 0L) {
            TextViewBindingAdapter.setText(this.titleView, viewModelTitle);
        }
        // Runs the included header's pending bindings in the same pass, after its variables were
        // set above.
        executeBindingsOn(header);
    }

    @Override
    public final void onItemClick(final int clickedId, final View view) {
        // The click id is ignored because only listener id 1 exists; a click does nothing while no
        // ForwardLinkView is set.
        final ForwardLinkView viewModel = this.items;
        if (viewModel != null) {
            viewModel.refresh();
        }
    }
}
