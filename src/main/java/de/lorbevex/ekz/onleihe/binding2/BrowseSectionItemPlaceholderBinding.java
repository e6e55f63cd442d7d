/*
 * Exposes the two animated gradient views and the two image views of a placeholder list item, and
 * inflates that layout into a typed binding. The three-argument inflate takes the default binding
 * component from DataBindingUtil and delegates to the four-argument form. That form passes the
 * layout id to inflateInternal and casts the result, so the cast succeeds only if the layout is
 * bound to a subclass of this type. No bindable variables are declared here.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.lorbevex.ekz.onleihe.view.AnimatedGradientView;

public abstract class BrowseSectionItemPlaceholderBinding extends ViewDataBinding {
  public final AnimatedGradientView placeholderCover;
  public final AnimatedGradientView placeholderThumbnail;
  public final ImageView placeholderImage;
  public final ImageView placeholderCoverView;
  /**
   * Subclasses pass in the views they resolved from the layout; this constructor only stores them.
   */
  protected BrowseSectionItemPlaceholderBinding(Object bindingComponent, View root_, int localFieldCount
      , AnimatedGradientView placeholderCover, AnimatedGradientView placeholderThumbnail, ImageView placeholderImage
      , ImageView placeholderCoverView) {
    super(bindingComponent, root_, localFieldCount);
    this.placeholderCover = placeholderCover;
    this.placeholderThumbnail = placeholderThumbnail;
    this.placeholderImage = placeholderImage;
    this.placeholderCoverView = placeholderCoverView;
  }
  public static BrowseSectionItemPlaceholderBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  @Deprecated
  public static BrowseSectionItemPlaceholderBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object bindingComponent) {
    // A layout bound to another binding class makes this cast throw ClassCastException.
    return (BrowseSectionItemPlaceholderBinding)inflateInternal(inflater, de.lorbevex.ekz.onleihe.R.layout.list_item_browse_section_item_placeholder, root, attachToRoot, bindingComponent);
  }
}
