/*
 * Abstract holder exposing a layout's image, constraint container and scroll view as final fields;
 * the concrete binding supplies the views once through the constructor, and no variables or
 * setters are declared.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

public abstract class OnboardingPage2BaseBinding extends ViewDataBinding {

    public final ImageView image;

    public final ConstraintLayout container;

    public final ScrollView scrollView;

    protected OnboardingPage2BaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView image, ConstraintLayout container, ScrollView scrollView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.image = image;
        this.container = container;
        this.scrollView = scrollView;
    }

}
