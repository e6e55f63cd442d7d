/*
 * Binds one bookmark-row TextView to two variables: a ThemeViewModel, whose cardBackground
 * drawable becomes the view's background, and a BookmarkChapterHeader, whose label becomes its
 * text. Setters and change callbacks only OR bits into mDirtyFlags and request a rebind.
 * executeBindings later takes and clears those bits under the lock and updates only the properties
 * whose masks they hit. Three observation slots are used: 0 for the theme's cardBackground field,
 * 1 for the theme object and 2 for the header.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;

public class BookmarkBinding extends BookmarkBindingBase {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    
    
    /**
     * Bit layout: 0x1 is the cardBackground drawable, 0x2 the theme, 0x4 the header and 0x8 a full
     * invalidation. Starting at -1L marks every bit dirty until the first executeBindings.
     */
    private long mDirtyFlags = -1L;
    
    public BookmarkBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 1 is the number of bound views; the root TextView ends up in bindings[0], and the
        // constructor below passes 3 observation slots.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    
    private BookmarkBinding(
            android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 3
                , (TextView) bindings[0]
        );
        // Clears the marker tag that mapBindings used to find this view.
        this.labelView.setTag(null);
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Setting 8 alone falls in both masks used in executeBindings (0xb and 0xc), so the
            // background and the text are both rebound.
            mDirtyFlags = 8;
        }
        requestRebind();
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any leftover bit counts as pending, including one raised while a pass was running.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            // BR.viewModel is also TitleBinding's item id, so one setVariable call works for either
            // row type.
            case BR.themeVM:
                setImageItem((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) variable);
                return true;
            case BR.viewModel:
                setLabelItem((de.lorbevex.ekz.onleihe.reader.items.BookmarkChapterHeader) variable);
                return true;
        }
        return false;
    }
    
    public void setImageItem(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel ImageItem) {
        // Moves slot 1's listener from the previous theme to this one; a null theme leaves slot 1
        // listening to nothing.
        updateRegistration(1, ImageItem);
        this.imageItem = ImageItem;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    
    public void setLabelItem(de.lorbevex.ekz.onleihe.reader.items.BookmarkChapterHeader LabelItem) {
        updateRegistration(2, LabelItem);
        this.labelItem = LabelItem;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning true tells the base class that the change matters, so a rebind is scheduled;
        // an unknown slot returns false and nothing happens.
        switch (localFieldId) {
            case 0:
                return onChangeDrawable((android.databinding.ObservableField<android.graphics.drawable.Drawable>) object, fieldId);
            case 1:
                return onChangeImageItem((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
            case 2:
                return onChangeLabelItem((de.lorbevex.ekz.onleihe.reader.items.BookmarkChapterHeader) object, fieldId);
        }
        return false;
    }
    
    private boolean onChangeDrawable(android.databinding.ObservableField<android.graphics.drawable.Drawable> Drawable, int fieldId) {
        // ObservableField.set notifies with BR._all, so any new drawable triggers a rebind.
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
    
    private boolean onChangeLabelItem(de.lorbevex.ekz.onleihe.reader.items.BookmarkChapterHeader LabelItem, int fieldId) {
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
        // Bits are read and cleared in one locked step, so a change that arrives while the views
        // are being updated sets fresh bits and causes another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel ImageItem = imageItem;
        de.lorbevex.ekz.onleihe.reader.items.BookmarkChapterHeader LabelItem = labelItem;
        android.databinding.ObservableField<android.graphics.drawable.Drawable> ImageItemCardBackground = null;
        java.lang.String LabelItemLabel = null;
        android.graphics.drawable.Drawable ImageItemCardBackgroundGet = null;
        
        // 0xb means drawable, theme or invalidate. Example: a new drawable set on cardBackground
        // raises 0x1; 0x1 & 0xb is nonzero, so the background is reapplied, while 0x1 & 0xc is 0,
        // so the text is left alone.
        if ((dirtyFlags & 0xbL) != 0) {
            
            
            if (ImageItem != null) {
                // read imageItem.cardBackground
                ImageItemCardBackground = ImageItem.cardBackground;
            }
            // Re-registered on every theme-related pass so that slot 0 watches the cardBackground
            // field of the current theme; a null theme or field unregisters it.
            updateRegistration(0, ImageItemCardBackground);
            
            if (ImageItemCardBackground != null) {
                // read imageItem.cardBackground.get()
                ImageItemCardBackgroundGet = ImageItemCardBackground.get();
            }
        }
        // 0xc means header or invalidate; a null header leaves the label null.
        if ((dirtyFlags & 0xcL) != 0) {
            
            
            if (LabelItem != null) {
                // read labelItem.label
                LabelItemLabel = LabelItem.getLabel();
            }
        }
        if ((dirtyFlags & 0xbL) != 0) {
            
            // With no theme or no cardBackground field, null is passed as the drawable.
            ViewBindingAdapter.setBackground(this.labelView, ImageItemCardBackgroundGet);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            
            TextViewBindingAdapter.setText(this.labelView, LabelItemLabel);
        }
    }
}
