/*
 * Abstract view binding that exposes a frame and a toolbar as final fields and holds a theme model
 * and an audio-player presenter for a subclass to bind; subclasses supply setDocument.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public abstract class ActivityToolbarBinding extends ViewDataBinding {
    public final FrameLayout frame;
    public final Toolbar toolbar;
    protected ThemeViewModel document;
    protected AudioPlayerPresenter toolbarItem;

    /**
     * Stores the views that a subclass has already mapped; localFieldCount is the number of
     * observer slots the base class reserves.
     */
    protected ActivityToolbarBinding(Object bindingComponent, View root, int localFieldCount, FrameLayout frame, Toolbar toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.frame = frame;
        this.toolbar = toolbar;
    }

    public abstract void setDocument(ThemeViewModel Document);
}
