/*
 * Binds a document list card to its three view models through a bitmask of pending changes.
 * Setters and observable callbacks only set bits in mDirtyFlags and request a rebind.
 * executeBindings later takes and clears the mask under the lock, reads only the values whose
 * guard bits are set, and writes them to the views. It then forwards the models to the two
 * includes and finally runs those includes' own pending bindings. The list model's type chooses
 * which of two theme drawables becomes the card background, and the item's movable flag switches
 * between a drag button and a start padding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ImageResourceBindings;
import de.lorbevex.ekz.onleihe.model.ImageResources;
import de.lorbevex.ekz.onleihe.view.MultilineEllipsizeTextView;

public class DocumentItemBinding4 extends DocumentItemBaseBinding2 {
  
  /**
   * Slot 0, the root, holds two included layouts whose bindings land at indices 6 and 7 of the
   * eight-entry array that mapBindings fills.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes =
      new ViewDataBinding.IncludedLayouts(8);
  
  static {
    sIncludes.setIncludes(
        0,
        new String[] {"include_document_item_head", "include_document_item_bottom_bar"},
        new int[] {6, 7},
        new int[] {de.lorbevex.ekz.onleihe.R.layout.include_document_item_head, de.lorbevex.ekz.onleihe.R.layout.include_document_item_bottom_bar});
  }
  
  /**
   * No views are looked up by resource id; every mapped view is located through its binding tag.
   */
  private static final SparseIntArray sViewsWithIds = null;
  // Each bit marks a variable or observed property whose bindings must be refreshed.
  private long mDirtyFlags = -1L;
  /**
   * mapBindings walks the root view and fills an eight-entry array, which the private constructor
   * casts into typed fields.
   */
  public DocumentItemBinding4(android.databinding.DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
  }
  private DocumentItemBinding4(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Seven local observable slots, ids 0 to 6, match the cases in onFieldChange. Index 0 is the
    // root RelativeLayout, indices 1 to 5 are plain views, and 6 and 7 are the include bindings.
    super(bindingComponent, root, 7
        , (LinearLayout) bindings[1]
        , (ImageButton) bindings[2]
        , (ImageView) bindings[3]
        , (DocumentItemBottomBarBinding) bindings[7]
        , (RelativeLayout) bindings[0]
        , (DocumentItemBottomBarBinding2) bindings[6]
        , (MultilineEllipsizeTextView) bindings[5]
        , (TextView) bindings[4]
        );
    // The tags were needed only to locate these views during mapping, so they are cleared
    // afterwards.
    this.bodyLayout.setTag(null);
    this.moveButton.setTag(null);
    this.coverView.setTag(null);
    this.contentLayout.setTag(null);
    this.descriptionView.setTag(null);
    this.titleView.setTag(null);
    setRootTag(root);
    // Runs after every field is assigned, so the first pass writes every value even if no setter
    // has been called yet.
    invalidateAll();
  }
  
  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Bit 0x4000 is in every top-level guard mask in executeBindings(), so a full invalidation reapplies every
      // value. The includes are invalidated as well because they keep their own flags.
      mDirtyFlags = 0x4000L;
    }
    bottomBarBinding.invalidateAll();
    headBinding.invalidateAll();
    // Schedules executeBindings instead of running it here, so several changes in a row collapse
    // into one pass.
    requestRebind();
  }
  
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    if (bottomBarBinding.hasPendingBindings()) {
      return true;
    }
    if (headBinding.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  /**
   * Ids BR.themeVM, BR.viewModel and BR.listViewModel must match the ones the setters pass to
   * notifyPropertyChanged. Unknown ids return false.
   */
  @Override
  public boolean setVariable(int variableId, Object variable) {
      // A value of the wrong type for a known id throws ClassCastException in the cast.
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

  @Override
  public void setImageModel(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel imageModel) {
    // Slot 1 observes the theme model, so a whole-object change arrives in onFieldChange as local
    // id 1 and sets 0x2. The model previously held in that slot stops being observed. Bit 0x2 is
    // in the include guard 0x4002 and in the background guard 0x4053.
    updateRegistration(1, imageModel);
    this.imageModel = imageModel;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    // Observers of this binding learn that the variable changed before the rebind is scheduled.
    notifyPropertyChanged(BR.themeVM);
    super.requestRebind();
  }

  @Override
  public void setItem(de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel item) {
    // Bit 0x20 is in every item guard in executeBindings(), so a new item refreshes all item-derived views. A
    // single property change sets only its own bit.
    updateRegistration(5, item);
    this.item = item;
    synchronized(this) {
      mDirtyFlags |= 0x20L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  public void setBottomBarModel(de.lorbevex.ekz.onleihe.viewmodel.SearchView2 bottomBarModel) {
    // Slot 6 observes the list model. Bit 0x40 is in the background guard 0x4053 and the active
    // guard 0x6040, so a new model chooses the card background again and reads isActive() again.
    updateRegistration(6, bottomBarModel);
    this.bottomBarModel = bottomBarModel;
    synchronized(this) {
      mDirtyFlags |= 0x40L;
    }
    notifyPropertyChanged(BR.listViewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onchangeImageModelAlternateCardBackground((ObservableField<Drawable>) object, fieldId);
      case 1 :
        return onchangeImageModel((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
      case 2 :
        return onchangeBottomBarBinding((DocumentItemBottomBarBinding2) object, fieldId);
      case 3 :
        return onchangeHeadBinding((DocumentItemBottomBarBinding) object, fieldId);
      case 4 :
        return onchangeImageModelCardBackground((ObservableField<Drawable>) object, fieldId);
      case 5 :
        return onchangeItem((de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel) object, fieldId);
      case 6 :
        return onchangeBottomBarModel((de.lorbevex.ekz.onleihe.viewmodel.SearchView2) object, fieldId);
    }
    return false;
  }
  /**
   * Only a whole-object change counts. 0x1 is in the background guard 0x4053, so the background is
   * chosen again and the alternate drawable is read anew.
   */
  private boolean onchangeImageModelAlternateCardBackground(ObservableField<Drawable> alternateCardBackground, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x1L;
        }
        return true;
    }
    return false;
  }
  private boolean onchangeImageModel(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel imageModel, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x2L;
        }
        return true;
    }
    return false;
  }
  private boolean onchangeBottomBarBinding(DocumentItemBottomBarBinding2 bottomBarBinding, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x4L;
        }
        return true;
    }
    return false;
  }
  private boolean onchangeHeadBinding(DocumentItemBottomBarBinding headBinding, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x8L;
        }
        return true;
    }
    return false;
  }
  /**
   * 0x10 also sits in the background guard 0x4053. The background is chosen again, and for a list
   * model that is not the forwarding type the new card drawable is read.
   */
  private boolean onchangeImageModelCardBackground(ObservableField<Drawable> cardBackground, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x10L;
        }
        return true;
    }
    return false;
  }
  /**
   * BR._all means the whole item changed. Each other id sets one bit, and each bit is tested by
   * one guard in executeBindings(): 0x80 alpha, 0x100 selected, 0x200 movable, 0x400 title, 0x800 image
   * resources, 0x1000 description.
   */
  private boolean onchangeItem(de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel item, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x20L;
        }
        return true;
    }
    if (fieldId == BR.alpha) {
        synchronized(this) {
          mDirtyFlags |= 0x80L;
        }
        return true;
    }
    if (fieldId == BR.selected) {
        synchronized(this) {
          mDirtyFlags |= 0x100L;
        }
        return true;
    }
    if (fieldId == BR.moveable) {
        synchronized(this) {
          mDirtyFlags |= 0x200L;
        }
        return true;
    }
    if (fieldId == BR.title) {
        synchronized(this) {
          mDirtyFlags |= 0x400L;
        }
        return true;
    }
    if (fieldId == BR.image) {
        synchronized(this) {
          mDirtyFlags |= 0x800L;
        }
        return true;
    }
    if (fieldId == BR.description) {
        synchronized(this) {
          mDirtyFlags |= 0x1000L;
        }
        return true;
    }
    return false;
  }
  /**
   * fieldId BR.actionsAvailable sets 0x2000, which only reruns isActive() and the two setActive
   * calls.
   */
  private boolean onchangeBottomBarModel(de.lorbevex.ekz.onleihe.viewmodel.SearchView2 bottomBarModel, int fieldId) {
    if (fieldId == BR._all) {
        synchronized(this) {
          mDirtyFlags |= 0x40L;
        }
        return true;
    }
    if (fieldId == BR.actionsAvailable) {
        synchronized(this) {
          mDirtyFlags |= 0x2000L;
        }
        return true;
    }
    return false;
  }
  
  @Override
  protected void executeBindings() {
    // The mask is copied and cleared under the lock, so bits a setter sets during this pass stay
    // for the next pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Fields are copied to locals once, so every guard in this pass sees the same three models.
    de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel imageModel = this.imageModel;
    de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel item = this.item;
    de.lorbevex.ekz.onleihe.viewmodel.SearchView2 bottomBarModel = this.bottomBarModel;
    // These defaults stand whenever a model is null: not selected, not movable, alpha 0, no title,
    // description or background.
    ImageResources itemImageResources = null;
    int moveButtonVisibility = 0;
    boolean itemSelected = false;
    boolean itemMovable = false;
    float bodyLayoutPadding = 0f;
    float itemAlpha = 0f;
    CharSequence itemTitle = null;
    CharSequence itemDescription = null;
    boolean bottomBarModelIsAlternate = false;
    boolean bottomBarModelActive = false;
    Drawable imageModelAlternateCardBackgroundGet = null;
    Drawable imageModelCardBackgroundGet = null;
    Drawable contentBackground = null;

    // 0x5fa0 is the union of all item-related bits, so the item getters below are skipped entirely
    // when only theme or list bits are set.
    if ((dirtyFlags & 0x5fa0L) != 0) {
        // Each inner guard pairs 0x20 (new item) and 0x4000 (full refresh) with one property bit.
        if ((dirtyFlags & 0x4120L) != 0) {
                if(item != null) {
                    itemSelected = item.isSelected();
                }
        }
        if ((dirtyFlags & 0x4820L) != 0) {
                if(item != null) {
                    itemImageResources = item.getImageResources();
                }
        }
        if ((dirtyFlags & 0x40a0L) != 0) {
                if(item != null) {
                    itemAlpha = item.getAlpha();
                }
        }
        // Example: a title change sets only 0x400, so among the item guards only 0x4420 matches
        // and only getTitle() is called.
        if ((dirtyFlags & 0x4420L) != 0) {
                if(item != null) {
                    itemTitle = item.getTitle();
                }
        }
        if ((dirtyFlags & 0x5020L) != 0) {
                if(item != null) {
                    itemDescription = item.getDescription();
                }
        }
        // A movable item gets a VISIBLE move button and zero start padding. Otherwise the button
        // is GONE and bodyLayout gets the margin_violet dimension as its start padding, which also
        // happens when item is null.
        if ((dirtyFlags & 0x4220L) != 0) {
                if(item != null) {
                    itemMovable = item.isMovable();
                }
                if((dirtyFlags & 0x4220L) != 0) {
                    if(itemMovable) {
                            dirtyFlags |= 0x10000L;
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                            dirtyFlags |= 0x20000L;
                    }
                }
                bodyLayoutPadding = !itemMovable ? bodyLayout.getResources().getDimension(R.dimen.margin_violet) : 0f;
                moveButtonVisibility = itemMovable ? View.VISIBLE : View.GONE;
        }
    }
    // 0x6053 joins the background bits with the active bit 0x2000, so list, theme and drawable
    // changes all pass through here.
    if ((dirtyFlags & 0x6053L) != 0) {
        if ((dirtyFlags & 0x4053L) != 0) {
                // instanceof is false for null, so a missing list model falls back to the regular
                // card background. The chosen branch sets a high bit, 0x100000 or 0x80000, that
                // picks which drawable the next block reads.
                bottomBarModelIsAlternate = bottomBarModel instanceof de.lorbevex.ekz.onleihe.viewmodel.ForwardingSearchViewModel;
                if((dirtyFlags & 0x4053L) != 0) {
                    if(bottomBarModelIsAlternate) {
                            dirtyFlags |= 0x100000L;
                    }
                    else {
                            dirtyFlags |= 0x80000L;
                    }
                }
        }
        // isActive() is read again on a new list model, a full refresh or an actionsAvailable
        // change; with a null model it stays false.
        if ((dirtyFlags & 0x6040L) != 0) {
                if(bottomBarModel != null) {
                    bottomBarModelActive = bottomBarModel.isActive();
                }
        }
    }
    // Only the drawable chosen above is read and registered. Slot 0 watches the alternate field
    // and slot 4 the regular one, so later set() calls on the watched field come back through
    // onFieldChange.
    if ((dirtyFlags & 0x180000L) != 0) {
        if ((dirtyFlags & 0x100000L) != 0) {
                ObservableField<Drawable> imageModelAlternateCardBackground = null;
                if(imageModel != null) {
                    imageModelAlternateCardBackground = imageModel.placeholderBackground;
                }
                // A null field here drops whatever observable this slot held.
                updateRegistration(0, imageModelAlternateCardBackground);
                if(imageModelAlternateCardBackground != null) {
                    imageModelAlternateCardBackgroundGet = imageModelAlternateCardBackground.get();
                }
        }
        if ((dirtyFlags & 0x80000L) != 0) {
                ObservableField<Drawable> imageModelCardBackground = null;
                if(imageModel != null) {
                    imageModelCardBackground = imageModel.cardBackground;
                }
                updateRegistration(4, imageModelCardBackground);
                if(imageModelCardBackground != null) {
                    imageModelCardBackgroundGet = imageModelCardBackground.get();
                }
        }
    }
    if ((dirtyFlags & 0x4053L) != 0) {
        // Example: with a ForwardingSearchViewModel list model the placeholderBackground value is
        // used; with any other or a null list model, cardBackground is used. A null theme model
        // yields a null background.
        contentBackground = bottomBarModelIsAlternate ? imageModelAlternateCardBackgroundGet : imageModelCardBackgroundGet;
    }
    if ((dirtyFlags & 0x4220L) != 0) {
            android.databinding.adapters.ViewBindingAdapter.setPaddingStart(bodyLayout, bodyLayoutPadding);
            moveButton.setVisibility(moveButtonVisibility);
    }
    // Only a full refresh sets this text, because the string comes from resources and depends on
    // no model.
    if ((dirtyFlags & 0x4000L) != 0) {
            if(getBuildSdkInt() >= 4) { moveButton.setContentDescription(moveButton.getResources().getString(R.string.document_item_move));}
    }
    if ((dirtyFlags & 0x4420L) != 0) {
            // The title also serves as the cover image's content description.
            if(getBuildSdkInt() >= 4) { coverView.setContentDescription(itemTitle);}
            android.databinding.adapters.TextViewBindingAdapter.setText(titleView, itemTitle);
    }
    if ((dirtyFlags & 0x4820L) != 0) {
            // With a null item the image resources are null, yet the call still runs with the
            // placeholder drawable and the cover width dimension.
            ImageResourceBindings.loadImage(coverView, itemImageResources, getDrawableFromResource(coverView, R.drawable.img_cover_placeholder), coverView.getResources().getDimension(R.dimen.list_item_document_item_image_width));
    }
    // One active flag drives both includes: preview on the head and selection on the bottom bar.
    if ((dirtyFlags & 0x6040L) != 0) {
            headBinding.setPreviewEnabled(bottomBarModelActive);
            bottomBarBinding.setSelected(bottomBarModelActive);
    }
    // The theme model goes to both includes only when the variable itself changes (0x2), not on
    // changes to its drawable fields.
    if ((dirtyFlags & 0x4002L) != 0) {
            headBinding.setDocumentItem(imageModel);
            bottomBarBinding.setItem(imageModel);
    }
    if ((dirtyFlags & 0x4020L) != 0) {
            headBinding.setItemModel(item);
            bottomBarBinding.setViewModel(item);
    }
    if ((dirtyFlags & 0x40a0L) != 0) {
            // The API level 11 checks guard setAlpha and setActivated. A null item leaves alpha at
            // 0, so the content layout becomes fully transparent.
            if(getBuildSdkInt() >= 11) { contentLayout.setAlpha(itemAlpha);}
    }
    if ((dirtyFlags & 0x4053L) != 0) {
            android.databinding.adapters.ViewBindingAdapter.setBackground(contentLayout, contentBackground);
    }
    if ((dirtyFlags & 0x4120L) != 0) {
            if(getBuildSdkInt() >= 11) { contentLayout.setActivated(itemSelected);}
    }
    if ((dirtyFlags & 0x5020L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(descriptionView, itemDescription);
    }
    // The includes run last, after this pass has pushed new values into them, so they apply those
    // values in this same pass.
    executeBindingsOn(bottomBarBinding);
    executeBindingsOn(headBinding);
  }
}
