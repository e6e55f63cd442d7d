/*
 * Holds three views of a layout (an image view, a constraint layout and a scroll view) as public
 * final fields for a subclass to fill. It has no variables and no binding logic of its own.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.view.View;

public abstract class ConstraintScrollBinding extends android.databinding.ViewDataBinding {
    @android.support.annotation.NonNull
    public final android.widget.ImageView imageView;
    @android.support.annotation.NonNull
    public final android.support.constraint.ConstraintLayout constraintLayout;
    @android.support.annotation.NonNull
    public final android.widget.ScrollView scrollView;

    /**
     * Each view is stored exactly as passed, and localFieldCount goes unchanged to
     * ViewDataBinding.
     */
    protected ConstraintScrollBinding(Object bindingComponent, View root, int localFieldCount, 
        android.widget.ImageView imageView, android.support.constraint.ConstraintLayout constraintLayout, android.widget.ScrollView scrollView) {
        super(bindingComponent, root, localFieldCount);
        this.imageView = imageView;
        this.constraintLayout = constraintLayout;
        this.scrollView = scrollView;
    }


}
