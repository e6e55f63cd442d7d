/*
 * Abstract holder for a layout's button, image, constraint container and scroll view, plus a
 * Boolean tablet flag. The concrete binding passes the views it looked up into this constructor
 * once. Its setTablet stores the flag that its executeBindings reads to choose the image.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

public abstract class AdobeIdBaseBinding extends ViewDataBinding {

    public final Button button;

    public final ImageView image;

    public final ConstraintLayout container;

    public final ScrollView scrollView;

    protected Boolean tablet;

    protected AdobeIdBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
            Button button, ImageView image, ConstraintLayout container, ScrollView scrollView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.button = button;
        this.image = image;
        this.container = container;
        this.scrollView = scrollView;
    }

    public abstract void setTablet(Boolean tablet);

}
