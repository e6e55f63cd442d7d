/*
 * Wraps the document item content layout in a FrameLayout and passes its three variables through
 * to the included DocumentItemBaseBinding2. The setters mark one bit each: 0x1 for the theme, 0x2
 * for the item and 0x4 for the list model. invalidateAll sets 0x10, which every guard in
 * executeBindings includes. A pass hands the changed variables to the include and then runs the
 * include's own bindings, so all view work happens in the include.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.BR;

public class DocumentItemContentBinding extends DocumentItemContentBaseBinding {
  
  /**
   * Root slot 0 holds one include, bound at index 1 of a two-entry array.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes =
      new ViewDataBinding.IncludedLayouts(2);
  
  static {
    sIncludes.setIncludes(
        0,
        new String[] {"list_item_document_item_content"},
        new int[] {1},
        new int[] {de.lorbevex.ekz.onleihe.R.layout.list_item_document_item_content});
  }
  
  private static final SparseIntArray sViewsWithIds = null;
  private long mDirtyFlags = -1L;
  // views
  private final FrameLayout contentFrame;
  public DocumentItemContentBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private DocumentItemContentBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Four local slots: 0 to 2 for the variables and 3 for the include, matching onFieldChange.
    super(bindingComponent, root, 4
        , (DocumentItemBaseBinding2) bindings[1]
        );
    // Index 0 is the root view, kept as a typed field with its tag cleared.
    this.contentFrame = (FrameLayout) bindings[0];
    this.contentFrame.setTag(null);
    setRootTag(root);
    // The first pass therefore forwards all three variables, nulls included, to the include.
    invalidateAll();
  }
  
  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x10L;
    }
    // The include keeps its own flags, so it must be invalidated as well.
    contentBinding.invalidateAll();
    requestRebind();
  }
  
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    if (contentBinding.hasPendingBindings()) {
      return true;
    }
    return false;
  }
  
  @Override
  protected void executeBindings() {
    // As in the other bindings, the mask is copied and cleared under the lock so bits set during
    // the pass wait for the next one.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel imageModel = this.imageModel;
    de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel item = this.item;
    de.lorbevex.ekz.onleihe.viewmodel.SearchView2 bottomBarModel = this.bottomBarModel;

    // 0x14 is the list-model bit 0x4 plus the full-refresh bit 0x10. Example: after
    // setBottomBarModel only 0x4 is set, so only this forward runs.
    if ((dirtyFlags & 0x14L) != 0) {



            contentBinding.setBottomBarModel(bottomBarModel);
    }
    if ((dirtyFlags & 0x11L) != 0) {



            contentBinding.setImageModel(imageModel);
    }
    if ((dirtyFlags & 0x12L) != 0) {



            contentBinding.setItem(item);
    }
    // Running the include last lets it apply what it was just given in this same pass.
    executeBindingsOn(contentBinding);
  }
  @Override
  public boolean setVariable(int variableId, Object variable) {
      switch(variableId) {
          case BR.themeVM : {
              setImageModel((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) variable);
              return true;
          }
          case BR.viewModel : {
              setItem((de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel) variable);
              return true;
          }
          case BR.listViewModel : {
              setBottomBarModel((de.lorbevex.ekz.onleihe.viewmodel.SearchView2) variable);
              return true;
          }
      }
      return false;
  }

  public void setImageModel(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel imageModel) {
    // Slot 0 observes the theme model, so a whole-object change forwards it again through bit 0x1.
    updateRegistration(0, imageModel);
    this.imageModel = imageModel;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.themeVM);
    super.requestRebind();
  }

  public void setItem(de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel item) {
    // Slot 1 observes the item; a whole-object change forwards it again through bit 0x2.
    updateRegistration(1, item);
    this.item = item;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  public void setBottomBarModel(de.lorbevex.ekz.onleihe.viewmodel.SearchView2 bottomBarModel) {
    // Slot 2 watches the list model, and only a whole-object change makes this binding forward it
    // again.
    updateRegistration(2, bottomBarModel);
    this.bottomBarModel = bottomBarModel;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.listViewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onchangeImageModel((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
      case 1 :
        return onchangeItem((de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel) object, fieldId);
      case 2 :
        return onchangeBottomBarModel((de.lorbevex.ekz.onleihe.viewmodel.SearchView2) object, fieldId);
      case 3 :
        return onchangeContentBinding((de.lorbevex.ekz.onleihe.binding2.DocumentItemBaseBinding2) object, fieldId);
    }
    return false;
  }
  private boolean onchangeImageModel(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel ViewModelObj, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x1L;
        }
        return true;
    }
    return false;
  }
  /**
   * Only BR._all marks this binding dirty. Single item properties are left to the included
   * binding once the item is handed down.
   */
  private boolean onchangeItem(de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel SearchEntryViewModelObj, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x2L;
        }
        return true;
    }
    return false;
  }
  private boolean onchangeBottomBarModel(de.lorbevex.ekz.onleihe.viewmodel.SearchView2 ObservableObj, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x4L;
        }
        return true;
    }
    return false;
  }
  private boolean onchangeContentBinding(de.lorbevex.ekz.onleihe.binding2.DocumentItemBaseBinding2 ViewDataBindingObj, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x8L;
        }
        return true;
    }
    return false;
  }
}
