/*
 * Binds one note-row TextView to a ThemeViewModel and an AnnotationChapterHeader: the theme's
 * cardBackground drawable becomes the view's background, and the header's label becomes its text.
 * Setters and observer callbacks only raise bits in mDirtyFlags and request a rebind.
 * executeBindings later consumes those bits and rewrites just the affected property. Slot 0
 * observes the cardBackground field, slot 1 the theme and slot 2 the header.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;

public class NoteBinding extends NoteBindingBase {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    
    
    /**
     * Bit layout: 0x1 drawable, 0x2 theme, 0x4 header, 0x8 full invalidation. The initial -1L sets
     * every bit, so the first pass binds everything.
     */
    private long mDirtyFlags = -1L;
    
    public NoteBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Only one view is bound, the root TextView, which mapBindings places in bindings[0].
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    
    private NoteBinding(
            android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 3
                , (TextView) bindings[0]
        );
        // Removes the marker tag that mapBindings relied on to locate the view.
        this.labelView.setTag(null);
        setRootTag(root);
        // rebind dirty flags
        invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The value 8 falls in both the 0xb and 0xc masks, so both background and text are
            // refreshed.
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
            // BR.viewModel matches the header id of the title and bookmark rows, so the same call
            // serves each of them.
            case BR.viewModel:
                setNoteItem((de.lorbevex.ekz.onleihe.reader.items.AnnotationChapterHeader) variable);
                return true;
        }
        return false;
    }
    
    public void setImageItem(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel ImageItem) {
        // Slot 1 follows the theme; only BR._all notifications are acted on.
        updateRegistration(1, ImageItem);
        this.imageItem = ImageItem;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    
    public void setNoteItem(de.lorbevex.ekz.onleihe.reader.items.AnnotationChapterHeader NoteItem) {
        // Slot 2 now observes this header instead of the previous one; null just drops the
        // observation.
        updateRegistration(2, NoteItem);
        this.noteItem = NoteItem;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // A true result makes the base class schedule a rebind; slots outside 0 to 2 are ignored.
        switch (localFieldId) {
            case 0:
                return onChangeDrawable((android.databinding.ObservableField<android.graphics.drawable.Drawable>) object, fieldId);
            case 1:
                return onChangeImageItem((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
            case 2:
                return onChangeNoteItem((de.lorbevex.ekz.onleihe.reader.items.AnnotationChapterHeader) object, fieldId);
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
    
    private boolean onChangeNoteItem(de.lorbevex.ekz.onleihe.reader.items.AnnotationChapterHeader NoteItem, int fieldId) {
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
        // Taking and zeroing the flags together under the lock means that a change made during the
        // pass raises new bits for a later pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel ImageItem = imageItem;
        de.lorbevex.ekz.onleihe.reader.items.AnnotationChapterHeader NoteItem = noteItem;
        android.graphics.drawable.Drawable ImageItemCardBackgroundGet = null;
        android.databinding.ObservableField<android.graphics.drawable.Drawable> ImageItemCardBackground = null;
        java.lang.String NoteItemLabel = null;
        
        // Background group: any of 0x1, 0x2 or 0x8. Example: a theme switch that notifies BR._all
        // raises 0x2; 0x2 & 0xb is nonzero but 0x2 & 0xc is 0, so only the background changes.
        if ((dirtyFlags & 0xbL) != 0) {
            
            
            if (ImageItem != null) {
                // read imageItem.cardBackground
                ImageItemCardBackground = ImageItem.cardBackground;
            }
            // Re-registers slot 0 on the current theme's cardBackground field, so a replaced
            // theme's old field stops triggering rebinds; null unregisters.
            updateRegistration(0, ImageItemCardBackground);
            
            if (ImageItemCardBackground != null) {
                // read imageItem.cardBackground.get()
                ImageItemCardBackgroundGet = ImageItemCardBackground.get();
            }
        }
        // Text group: 0x4 or 0x8. A null header keeps the label null.
        if ((dirtyFlags & 0xcL) != 0) {
            
            
            if (NoteItem != null) {
                // read noteItem.label
                NoteItemLabel = NoteItem.getLabel();
            }
        }
        if ((dirtyFlags & 0xbL) != 0) {
            
            // A missing theme or missing field yields a null drawable here.
            ViewBindingAdapter.setBackground(this.labelView, ImageItemCardBackgroundGet);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            
            TextViewBindingAdapter.setText(this.labelView, NoteItemLabel);
        }
    }
}
