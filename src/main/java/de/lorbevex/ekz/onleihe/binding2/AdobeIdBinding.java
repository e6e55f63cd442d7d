/*
 * Binds a layout whose image depends on one Boolean variable, tablet. setTablet, or setVariable
 * with BR.tablet, stores the value, ORs dirty bit 0x1 and requests a rebind; invalidateAll sets
 * bit 0x2 instead. executeBindings later takes and clears the bits under the object lock. When
 * either bit was set, it picks the image's drawable and scale type from the flag. The button and
 * scroll view are only looked up and exposed, never bound.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;

public class AdobeIdBinding extends AdobeIdBaseBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;

    /**
     * Maps layout ids to slots in the bindings array: scrollView to 2 and the external button to
     * 3. Slots 0 and 1, the container and image, are not listed, so they are found through their
     * binding tags.
     */
    private static final SparseIntArray viewIds = new SparseIntArray();

    /**
     * Starts with every bit set until the constructor's invalidateAll replaces it with 0x2; bit
     * 0x1 marks a new tablet value.
     */
    private long dirtyFlags = -1L;

    static {
        viewIds.put(R.id.scrollView, 2);
        viewIds.put(R.id.BtnAdobeIdExternal, 3);
    }

    public AdobeIdBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includes, viewIds));
    }

    private AdobeIdBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (Button) bindings[3],
                (ImageView) bindings[1],
                (ConstraintLayout) bindings[0],
                (ScrollView) bindings[2]
        );
        // The image and container were located by their tags, so those tags are cleared once the
        // views are held in fields.
        this.image.setTag(null);
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites rather than ORs, since 0x2 alone matches the mask 0x3 in executeBindings
            // and redraws the image from the current flag.
            dirtyFlags = 0x2;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // BR.tablet is the variable id of tablet. setTablet passes the same id to
        // notifyPropertyChanged.
        if (BR.tablet == variableId) {
            // The cast throws ClassCastException for a non-Boolean value; null passes and is later
            // read as false.
            setTablet((Boolean)variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTablet(Boolean tablet) {
        this.tablet = tablet;
        synchronized(this) {
            dirtyFlags |= 0x1;
        }
        notifyPropertyChanged(BR.tablet);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copying and clearing under the lock means a setTablet that arrives during binding
            // sets fresh bits for the next pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.Boolean tablet = this.tablet;
        boolean tabletBoolean0 = false;
        Drawable tabletImageViewImageDrawable = null;
        android.widget.ImageView.ScaleType tabletImageViewAndroidScaleTypeImageView0 = null;

        if ((dirtyFlags & 0x3) != 0) {

            // safeUnbox turns a null tablet into false, so an unset flag gets the phone drawable
            // with CENTER scaling. For example, TRUE with dirty 0x1 gives 0x1 & 0x3 != 0, the
            // tablet drawable and CENTER_CROP.
            tabletBoolean0 = safeUnbox(tablet);
            if ((dirtyFlags & 0x3) != 0) {
        	    if (tabletBoolean0) {
                        dirtyFlags |= 0x8;
        	    }
        	    else {
                        dirtyFlags |= 0x4;
        	    }
            }
            if ((dirtyFlags & 0x3) != 0) {
        	    if (tabletBoolean0) {
                        dirtyFlags |= 0x20;
        	    }
        	    else {
                        dirtyFlags |= 0x10;
        	    }
            }

                // read tablet ? tablet onboarding image : phone onboarding image
                tabletImageViewImageDrawable = tabletBoolean0 ? getDrawableFromResource(image, R.drawable.img_onboarding_tablet_d) : getDrawableFromResource(image, R.drawable.img_onboarding_d);
                // read tablet ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER
                tabletImageViewAndroidScaleTypeImageView0 = tabletBoolean0 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER;
        }
        // With no bit of 0x3 taken, the image is left as it is.
        if ((dirtyFlags & 0x3) != 0) {
            this.image.setScaleType(tabletImageViewAndroidScaleTypeImageView0);
            ImageViewBindingAdapter.setImageDrawable(this.image, tabletImageViewImageDrawable);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
