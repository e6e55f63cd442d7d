/*
 * Abstract holder for a layout's image, constraint container, scroll view and text view. The
 * concrete binding looks the views up once and passes them in. No variable is declared, so nothing
 * here sets their content.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

public abstract class OnboardingPage3BaseBinding extends ViewDataBinding {

    public final ImageView image;

    public final ConstraintLayout container;

    public final ScrollView scrollView;

    public final TextView text;

    protected OnboardingPage3BaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView image, ConstraintLayout container, ScrollView scrollView,
            TextView text) {
        super(_bindingComponent, _root, _localFieldCount);
        this.image = image;
        this.container = container;
        this.scrollView = scrollView;
        this.text = text;
    }

}
