/*
 * Binds the placeholder card layout, which has no variables: it resolves four views by id and
 * hands them to the parent's typed fields. The id table maps each resource id to an index in the
 * five-entry array from mapBindings, with index 0 as the root CardView. Because nothing is bound,
 * executeBindings only clears the single dirty flag, setVariable accepts any id, and onFieldChange
 * never asks for a rebind.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import de.lorbevex.ekz.onleihe.view.AnimatedGradientView;

public class DocumentItemPlaceholderBinding extends BrowseSectionItemPlaceholderBinding {
  
  /**
   * This layout includes no other bound layouts.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes =
      null;
  
  private static final SparseIntArray sViewsWithIds;
  static {
    // Indices 1 to 4 receive the views with these ids. The constructor passes 2 and 4 as the two
    // gradient views and 3 and 1 as the two image views, in the parent's argument order.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(de.lorbevex.ekz.onleihe.R.id.ivDocumentImage, 1);
    sViewsWithIds.put(de.lorbevex.ekz.onleihe.R.id.agvDummy1, 2);
    sViewsWithIds.put(de.lorbevex.ekz.onleihe.R.id.btnContextMenu, 3);
    sViewsWithIds.put(de.lorbevex.ekz.onleihe.R.id.agvDummy2, 4);
  }
  private long mDirtyFlags = -1L;
  // views
  private final CardView cardView;
  public DocumentItemPlaceholderBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private DocumentItemPlaceholderBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Zero local observable slots, since no variable is observed.
    super(bindingComponent, root, 0
        , (AnimatedGradientView) bindings[2]
        , (AnimatedGradientView) bindings[4]
        , (ImageView) bindings[3]
        , (ImageView) bindings[1]
        );
    // The root card is kept locally and untagged, because the parent declares no field for it.
    this.cardView = (CardView) bindings[0];
    this.cardView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }
  
  @Override
  public void invalidateAll() {
    synchronized(this) {
      // 0x1 is the only flag. executeBindings() just clears it because no values are bound.
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }
  
  /**
   * Returns true until a pass in executeBindings() has cleared the flag.
   */
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }
  
  @Override
  public boolean setVariable(int variableId, Object variable) {
      // Returns true for any id without storing the value, since the layout declares no variable.
      return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable is ever registered, so no change can reach this method.
    return false;
  }

}
