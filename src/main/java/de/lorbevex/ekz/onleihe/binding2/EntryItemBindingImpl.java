/*
 * Binds a MobileSearchEntry to a list item's cover image. The entry's title becomes the image's
 * content description, and its cover is loaded through ImageResourceBindings with a placeholder
 * drawable. setEntry and invalidateAll set dirty bits and request a rebind, and executeBindings
 * reads and clears the bits and applies both values together. The entry is not registered as an
 * observable, so changes inside it show only after setEntry or invalidateAll is called again.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ImageResourceBindings;
import de.lorbevex.ekz.onleihe.model.ImageResources;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;

public class EntryItemBindingImpl extends EntryItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private final FrameLayout mboundView0;
    // variables

    private long mDirtyFlags = -1L;

    // lifecycle
    public EntryItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Two slots: 0 the FrameLayout root and 1 the cover image. There are no includes and no
        // views found by id alone.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private EntryItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields: nothing is registered, which is why onFieldChange always returns
        // false.
        super(bindingComponent, root, 0
                , (ImageView) bindings[1]
        );
        this.coverImage.setTag(null);
        this.mboundView0 = (FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    
    
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the fallback bit. Mask 0x3 in executeBindings covers it, so the next pass
                // rebinds everything.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (BR.mobileSearchEntry == variableId) {
            setEntry((MobileSearchEntry) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setEntry(MobileSearchEntry entry) {
        this.entry = entry;
        synchronized(this) {
            // Bit 0x1 marks a new entry, including a null one.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.mobileSearchEntry);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        MobileSearchEntry entry = this.entry;

        ImageResources ModelCover = null;
        String EntryTitle = null;

        // Either bit rebinds both values. A null entry leaves both the cover and the title null.
        if ((dirtyFlags & 0x3L) != 0) {



                if (entry != null) {
                    // read entry.cover
                    ModelCover = entry.cover;
                    // read entry.title
                    EntryTitle = entry.title;
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

                // The content description is set only when the build SDK is at least 4.
                if(getBuildSdkInt() >= 4) {
                    this.coverImage.setContentDescription(EntryTitle);
                }
            // The placeholder is resolved from resources on every pass and passed along with the
            // cover, even when the cover is null.
            ImageResourceBindings.loadBestImage(this.coverImage, ModelCover, getDrawableFromResource(this.coverImage, R.drawable.img_cover_placeholder));
        }
    }
    /* flag mapping
        flag 0 (0x1L): entry
        flag 1 (0x2L): android.databinding.fallback
    flag mapping end*/
}
