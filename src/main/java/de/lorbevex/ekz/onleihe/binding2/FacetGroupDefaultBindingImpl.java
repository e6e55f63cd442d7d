/*
 * Binds a facet group header row. The title view shows the group's title, and a second text view
 * shows its summary, hidden when empty and colored by the group's selection. Tapping the row
 * reports the group to the bound FacetsAdapter. Theme and group are observed, while the adapter is
 * only stored and read when a click arrives. Setters and change callbacks set bits in mDirtyFlags,
 * and executeBindings copies and clears them and updates only the views whose inputs changed.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.FacetsBinder.FacetsAdapter;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.facets.FacetGroupHolder;

public class FacetGroupDefaultBindingImpl extends FacetGroupDefaultBinding implements ViewClickListener.ClickHandler {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    /**
     * Dirty bits: 0x1 theme primaryColor, 0x2 theme, 0x4 group, 0x8 handler, 0x10 title, 0x20
     * placeholder, 0x40 selected, 0x80 full invalidation. Bits 0x100 to 0x800 are branch markers
     * in the local copy.
     */
    private long mDirtyFlags = -1L;
    // views
    private final LinearLayout mboundView0;
    private final TextView mboundView2;
    // listeners
    private final android.view.View.OnClickListener mCallback16;

    public FacetGroupDefaultBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private FacetGroupDefaultBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three observed local fields: 0 primaryColor, 1 theme, 2 group; the handler takes no
        // slot.
        super(bindingComponent, root, 3
                , (TextView) bindings[1]
        );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // listeners
        this.mCallback16 = new ViewClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x80L;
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
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setItem((ThemeViewModel) variable);
        } else if (BR.listener == variableId) {
            setGroupHandler((FacetsAdapter) variable);
        } else if (BR.viewModel == variableId) {
            setGroup((FacetGroupHolder) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(final ThemeViewModel item) {
        updateRegistration(1, item);
        this.item = item;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    public void setGroupHandler(final FacetsAdapter groupHandler) {
        // Not registered for changes. Its bit 0x8 lies outside every mask in executeBindings
        // because onItemClick reads the field directly.
        this.groupHandler = groupHandler;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    public void setGroup(final FacetGroupHolder group) {
        // Registered as local field 2 so the group's title, placeholder and selected changes reach
        // onChangeGroup.
        updateRegistration(2, group);
        this.group = group;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeLevel((ObservableInt) object, fieldId);
            case 1:
                return onChangeItem((ThemeViewModel) object, fieldId);
            case 2:
                return onChangeGroup((FacetGroupHolder) object, fieldId);
        }
        return false;
    }

    private boolean onChangeLevel(ObservableInt Level, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeItem(ThemeViewModel Item, int fieldId) {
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

    private boolean onChangeGroup(FacetGroupHolder Group, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
            case BR.title: {
                synchronized (this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
            // A placeholder change refreshes the summary (mask 0xa4), not the title.
            case BR.placeholder: {
                synchronized (this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
            case BR.selected: {
                synchronized (this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final ThemeViewModel item = this.item;
        final FacetsAdapter groupHandler = this.groupHandler;
        final FacetGroupHolder group = this.group;

        int textColor = 0;
        boolean selected = false;
        String titleText = null;
        String summary = null;
        int summaryVisibility = 0;
        // 0xf7 is every input bit except the handler's 0x8.
        if ((dirtyFlags & 0xf7L) != 0) {
            // 0xc7 means selection or theme inputs changed; a selected group then needs the
            // primary color (0x200).
            if ((dirtyFlags & 0xc7L) != 0) {
                selected = (group != null) ? group.isSelected() : false;
                // Dirty flag control.
                dirtyFlags |= selected ? 0x200L /* 512 */
                        : 0x100L /* 256 */;
            }

            // Title text reloads on 0x94: the group, its title property, or a full invalidation.
            titleText = ((dirtyFlags & 0x94L) != 0 && group != null)
                    ? group.getTitle() : null;
            if ((dirtyFlags & 0xa4L) != 0) {
                summary = (group != null) ? group.getSummary() : null;
                // A null summary and an empty one both hide the summary view with GONE, so it
                // takes no space.
                final boolean summaryEmpty = TextUtils.isEmpty(summary);
                // Dirty flag control.
                dirtyFlags |= summaryEmpty
                        ? 0x800L /* 2048 */
                        : 0x400L /* 1024 */;
                summaryVisibility = summaryEmpty ?
                        android.view.View.GONE : android.view.View.VISIBLE;
            }
        }
        // Dirty flag control.
        int primaryColorValue = 0;
        if ((dirtyFlags & 0x200L /* 512 */) != 0) {
            final ObservableInt primaryColor = (item != null) ? item.primaryColor : null;
            // Observes the theme's primaryColor only while the group is selected; a null theme
            // yields 0.
            updateRegistration(0, primaryColor);
            primaryColorValue = (primaryColor != null) ? primaryColor.get() : 0;
        }
        if ((dirtyFlags & 0xc7L) != 0) {
            // Unselected groups get the light grey resource and selected ones the theme's primary
            // color; only the summary view is colored.
            textColor =
                    (!selected)
                            ? getColorFromResource(mboundView2, R.color.textColor_lightGrey2)
                            : primaryColorValue;
        }
        if ((dirtyFlags & 0x80L /* 128 */) != 0) {
            // The callback never changes, so it is attached only on a full invalidation.
            this.mboundView0.setOnClickListener(mCallback16);
        }
        if ((dirtyFlags & 0xa4L /* 164 */) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, summary);
            this.mboundView2.setVisibility(summaryVisibility);
        }
        if ((dirtyFlags & 0xc7L) != 0) {
            this.mboundView2.setTextColor(textColor);
        }
        if ((dirtyFlags & 0x94L /* 148 */) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.title, titleText);
        }
    }

    @Override
    public final void onItemClick(int sourceId, android.view.View view) {
        final FacetsAdapter groupHandler = this.groupHandler;
        final FacetGroupHolder group = this.group;
        // groupHandler != null
        final boolean hasGroupHandler = groupHandler != null;

        // With no handler the click is ignored; otherwise the group as bound at click time is
        // passed on, possibly null.
        if (hasGroupHandler) {
            groupHandler.onGroupSelected(group);
        }
    }
}
