/*
 * Holds the cover image view and the search entry of a list item layout; the constructor only
 * stores the image, and subclasses implement setEntry to bind the entry to it.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;

import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;

public abstract class EntryItemBinding extends ViewDataBinding {

    public final ImageView coverImage;
    // variables
    protected MobileSearchEntry entry;

    // lifecycle
    protected EntryItemBinding(Object bindingComponent, View root, int localFieldCount, ImageView coverImage) {
        super(bindingComponent, root, localFieldCount);
        this.coverImage = coverImage;
    }

    // getters and setters of variables
    public abstract void setEntry(MobileSearchEntry MobileSearchListEntry);
}
