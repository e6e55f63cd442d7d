/*
 * Binds a search-result row to a ThemeViewModel and a ChapterHeaderItem. The theme's
 * cardBackground drawable goes on the row's root LinearLayout, not on the text, and the item's
 * label goes into labelView. Setters and observer callbacks OR bits into mDirtyFlags and request a
 * rebind. executeBindings then applies the background group or the text group according to which
 * bits it found. Observation slots: 0 cardBackground field, 1 theme, 2 item.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;

public class SearchBinding extends SearchBindingBase {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    
    
    /**
     * Bits: 0x1 drawable, 0x2 theme, 0x4 search item, 0x8 full invalidation; starting from -1L
     * forces a complete first pass.
     */
    private long mDirtyFlags = -1L;
    /**
     * The root LinearLayout; it receives the card background.
     */
    private final LinearLayout rootLayout;
    
    public SearchBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two views are bound: the root LinearLayout in bindings[0] and the label TextView in
        // bindings[1].
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    
    private SearchBinding(
            android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 3
                , (TextView) bindings[1]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        // Both views drop the marker tag that mapBindings used to find them.
        this.rootLayout.setTag(null);
        this.labelView.setTag(null);
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The value 8 matches both 0xb and 0xc, so background and label are both rewritten.
            mDirtyFlags = 8;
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
        switch (variableId) {
            case BR.themeVM:
                setImageItem((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) variable);
                return true;
            // BR.viewModel is shared with the other row bindings' header variable.
            case BR.viewModel:
                setSearchItem((de.lorbevex.ekz.onleihe.reader.items.ChapterHeaderItem) variable);
                return true;
        }
        return false;
    }
    
    public void setImageItem(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel ImageItem) {
        // Slot 1 follows the theme; only BR._all notifications count.
        updateRegistration(1, ImageItem);
        this.imageItem = ImageItem;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    
    public void setSearchItem(de.lorbevex.ekz.onleihe.reader.items.ChapterHeaderItem SearchItem) {
        // Slot 2 switches its observation to this item; a null item observes nothing.
        updateRegistration(2, SearchItem);
        this.searchItem = SearchItem;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // A true result lets the base class schedule a rebind; any slot other than 0 to 2 is
        // ignored.
        switch (localFieldId) {
            case 0:
                return onChangeDrawable((android.databinding.ObservableField<android.graphics.drawable.Drawable>) object, fieldId);
            case 1:
                return onChangeImageItem((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
            case 2:
                return onChangeSearchItem((de.lorbevex.ekz.onleihe.reader.items.ChapterHeaderItem) object, fieldId);
        }
        return false;
    }
    
    private boolean onChangeDrawable(android.databinding.ObservableField<android.graphics.drawable.Drawable> Drawable, int fieldId) {
        // ObservableField.set notifies with BR._all.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    
    private boolean onChangeImageItem(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel ImageItem, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    
    private boolean onChangeSearchItem(de.lorbevex.ekz.onleihe.reader.items.ChapterHeaderItem SearchItem, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and zeroed in one locked step, so updates arriving mid-pass trigger
        // another pass rather than being dropped.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel ImageItem = imageItem;
        de.lorbevex.ekz.onleihe.reader.items.ChapterHeaderItem SearchItem = searchItem;
        android.graphics.drawable.Drawable ImageItemCardBackgroundGet = null;
        android.databinding.ObservableField<android.graphics.drawable.Drawable> ImageItemCardBackground = null;
        java.lang.String SearchItemLabel = null;
        
        // Background group: 0x1, 0x2 or 0x8. Example: a new item raises only 0x4; 0x4 & 0xb is 0,
        // so the background stays, and 0x4 & 0xc is nonzero, so the label is reset.
        if ((dirtyFlags & 0xbL) != 0) {
            
            
            if (ImageItem != null) {
                // read imageItem.cardBackground
                ImageItemCardBackground = ImageItem.cardBackground;
            }
            // Keeps slot 0 on the current theme's cardBackground field, moving it off any earlier
            // field; null unregisters.
            updateRegistration(0, ImageItemCardBackground);
            
            if (ImageItemCardBackground != null) {
                // read imageItem.cardBackground.get()
                ImageItemCardBackgroundGet = ImageItemCardBackground.get();
            }
        }
        // Label group: 0x4 or 0x8. A null item leaves the label null.
        if ((dirtyFlags & 0xcL) != 0) {
            
            
            if (SearchItem != null) {
                // read searchItem.label
                SearchItemLabel = SearchItem.getLabel();
            }
        }
        if ((dirtyFlags & 0xbL) != 0) {
            
            // The background targets rootLayout, so it covers the whole row rather than only the
            // label.
            ViewBindingAdapter.setBackground(this.rootLayout, ImageItemCardBackgroundGet);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            
            TextViewBindingAdapter.setText(this.labelView, SearchItemLabel);
        }
    }
}
