/*
 * Declares the binding type for an animated cover layout. It exposes four views as public final
 * fields: two animated gradient views, a context menu image and a document image. It has no
 * variables, and a subclass fills the fields from its mapped views when it is constructed.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

public abstract class AnimatedCoverBinding extends ViewDataBinding {
    
    // views
    public final de.lorbevex.ekz.onleihe.view.AnimatedGradientView dummyGradient1;
    public final de.lorbevex.ekz.onleihe.view.AnimatedGradientView dummyGradient2;
    public final android.widget.ImageView contextMenu;
    public final android.widget.ImageView documentImage;
    protected AnimatedCoverBinding(Object bindingComponent, View root, int localFieldCount
        , de.lorbevex.ekz.onleihe.view.AnimatedGradientView dummyGradient1
        , de.lorbevex.ekz.onleihe.view.AnimatedGradientView dummyGradient2
        , android.widget.ImageView contextMenu
        , android.widget.ImageView documentImage
        ) {
        super(bindingComponent, root, localFieldCount);
        this.dummyGradient1 = dummyGradient1;
        this.dummyGradient2 = dummyGradient2;
        this.contextMenu = contextMenu;
        this.documentImage = documentImage;
    }

}
