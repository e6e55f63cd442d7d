/*
 * Declares the abstract data binding base for a player controls layout. Its constructor passes the
 * binding component, root view and local field count to ViewDataBinding, then keeps the four view
 * references that a concrete subclass supplies. The protected fields hold the bound variables, and
 * subclasses must assign them through the abstract setters.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v4.widget.Space;
import android.view.View;
import android.widget.Button;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class AbstractPlayerControlsBinding extends ViewDataBinding {

      // vars
      protected CharSequence titleText;
      protected CharSequence artistText;
      protected CharSequence albumText;
      protected ThemeViewModel track;
      protected Boolean shuffleEnabled;
      protected Boolean repeatEnabled;
      protected View.OnClickListener previousListener;
      protected View.OnClickListener playPauseListener;
      protected View.OnClickListener nextListener;
    // views
      public final Button previousButton;
      public final Button playPauseButton;
      public final Button nextButton;
      public final Space spacer;
    
    /**
     * The field count goes straight to ViewDataBinding; a subclass passes the number of observable
     * slots it registers. The four views are stored exactly as given, so the final fields hold
     * whatever the subclass mapped, in argument order.
     */
    protected AbstractPlayerControlsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Button button2, Button button3, Button button4, Space space5
        ) {
            super(_bindingComponent, _root, _localFieldCount);
      this.previousButton = button2;
      this.playPauseButton = button3;
      this.nextButton = button4;
      this.spacer = space5;
            }
    
    public abstract void setTitle(CharSequence title);
    public abstract void setArtist(CharSequence artist);
    public abstract void setAlbum(CharSequence album);
    public abstract void setTrack(ThemeViewModel track);
    public abstract void setShuffle(Boolean shuffle);
    public abstract void setRepeat(Boolean repeat);
    public abstract void setPreviousListener(android.view.View.OnClickListener previousListener);
    public abstract void setPlayPauseListener(android.view.View.OnClickListener playPauseListener);
    public abstract void setNextListener(android.view.View.OnClickListener nextListener);
}
