/*
 * Binds a note row of the reader. A ThemeViewModel supplies the card background, and an
 * AnnotationItem supplies the selection state, the highlighted marked text, the note body, its
 * page number and a busy state that swaps the page label for a loading text. Setters and property
 * events raise bits in dirtyFlags. executeBindings reads and clears them, derives bits for the
 * busy and idle cases and updates only the affected views. A row click goes through
 * ViewClickListener to onItemClick and on to the note's onClick. Bits 0x1 and 0x2 are the theme
 * and its background field, 0x4 is the note and 0x100 is a full rebind.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.TextViewBindings;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.AnnotationItem;

public class TeaNoteItemBinding extends ListItemTeaReaderNoteBinding implements ViewClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // Bits of the bindings that still have to be executed
    private long dirtyFlags = -1L;
    private final LinearLayout containerView;
    private final android.view.View.OnClickListener clickListener;

    public TeaNoteItemBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills four slots: slot 0 is the root row and slots 1 to 3 are the three text
        // views passed to the base class.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private TeaNoteItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three observer slots are used: 0 the theme, 1 its card background field and 2 the note.
        super(bindingComponent, root, 3, (android.widget.TextView) bindings[1],
                (android.widget.TextView) bindings[3],
                (android.widget.TextView) bindings[2]);
        this.containerView = (android.widget.LinearLayout) bindings[0];
        this.containerView
                .setTag(null);
        this.titleText
                .setTag(null);
        this.bodyText
                .setTag(null);
        this.pageText
                .setTag(null);
        setRootTag(root);
        // Created once with source id 1 and attached to the row on each full rebind.
        clickListener = new ViewClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Every first-level mask in executeBindings includes 0x100, so this single bit rebinds
            // every view.
            dirtyFlags = 0x100;
        }

        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Unknown ids return false, so callers can tell the variable is not part of this layout.
        if (BR.themeVM == variableId) {
            setReaderItem((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setTeaNoteItem((AnnotationItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setReaderItem(ThemeViewModel ReaderItem) {
        // Observing slot 0 lets a BR._all event on the theme re-read the card background.
        updateRegistration(0, ReaderItem);
        this.readerItem = ReaderItem;
        synchronized (this) {
            dirtyFlags |= 0x1;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    public void setTeaNoteItem(AnnotationItem TeaNoteItem) {
        // Slot 2 routes the note's property events to onTeaNoteItemChanged, and replacing the note
        // stops events from the previous one.
        updateRegistration(2, TeaNoteItem);
        this.noteItem = TeaNoteItem;
        synchronized (this) {
            dirtyFlags |= 0x4;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onReaderItemChanged((ThemeViewModel) object, fieldId);
            case 2:
                return onTeaNoteItemChanged((AnnotationItem) object, fieldId);
            case 1:
                // Slot 1 is the card background field, which is registered in executeBindings.
                return onDrawableChanged((ObservableField) object, fieldId);
        }
        return false;
    }

    private boolean onReaderItemChanged(ThemeViewModel readerItem, int fieldId) {
        // BR._all means the whole object changed, so the same bit as the setter is raised.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x1;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean onDrawableChanged(ObservableField<Drawable> drawable, int fieldId) {
        // Only a whole-field change is handled; an ObservableField reports a new value that way.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x2;
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean onTeaNoteItemChanged(AnnotationItem teaNoteItem, int fieldId) {
        // Each observed note property gets its own bit, so executeBindings reads only what
        // changed: BR.selected sets 0x8, BR.markedText sets 0x10, BR.loading sets 0x20, BR.page
        // sets 0x40 and BR.note sets 0x80.
        if (fieldId == BR._all) {
            synchronized (this) {
                dirtyFlags |= 0x4;
            }
            return true;
        } else if (fieldId == BR.selected) {
            synchronized (this) {
                dirtyFlags |= 0x8;
            }
            return true;
        } else if (fieldId == BR.markedText) {
            synchronized (this) {
                dirtyFlags |= 0x10;
            }
            return true;
        } else if (fieldId == BR.loading) {
            synchronized (this) {
                dirtyFlags |= 0x20;
            }
            return true;
        } else if (fieldId == BR.page) {
            synchronized (this) {
                dirtyFlags |= 0x40;
            }
            return true;
        } else if (fieldId == BR.note) {
            synchronized (this) {
                dirtyFlags |= 0x80;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ThemeViewModel readerItem = this.readerItem;
        AnnotationItem teaNoteItem = this.noteItem;
        Drawable readerItemCardBackgroundJavaLangObject;
        // 0x103 is the theme, its background field and a full rebind.
        if ((dirtyFlags & 0x103L) != 0) {
            ObservableField<Drawable> readerItemCardBackground;
            if (readerItem != null) {
                readerItemCardBackground = readerItem.cardBackground;
            } else {
                readerItemCardBackground = null;
            }
            // Re-registering here follows the current theme's field, so a later drawable change
            // raises 0x2; a null theme clears the slot.
            updateRegistration(1, readerItemCardBackground);
            if (readerItemCardBackground != null) {
                readerItemCardBackgroundJavaLangObject = readerItemCardBackground.get();
            } else {
                readerItemCardBackgroundJavaLangObject = null;
            }
        } else {
            readerItemCardBackgroundJavaLangObject = null;
        }
        boolean teaNoteItemBusy;
        boolean teaNoteItemSelected;
        String teaNoteItemSelectedText;
        String teaNoteItemText;
        // 0x1fc is every note bit plus a full rebind.
        if ((dirtyFlags & 0x1fcL) != 0) {
            // 0x164 covers the note, properties BR.loading and BR.page, and a full rebind. These
            // bits decide the page text.
            long busyDirtyFlags = dirtyFlags & 0x164L;
            if (busyDirtyFlags != 0) {
                if (teaNoteItem != null) {
                    teaNoteItemBusy = teaNoteItem.isBusy();
                } else {
                    teaNoteItemBusy = false;
                }
                // Busy adds 0x400 and 0x4000; idle adds 0x200 for visibility by page number and
                // 0x2000 for the page text. Example: a BR.page event on an idle note turns 0x40
                // into 0x2240.
                if (busyDirtyFlags != 0) {
                    if (teaNoteItemBusy) {
                        dirtyFlags = dirtyFlags | 0x400L | 0x4000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x200L | 0x2000L;
                    }
                }
            } else {
                teaNoteItemBusy = false;
            }
            // Each of these three reads has its own mask, such as 0x10c for the note, BR.selected
            // and a full rebind, so an unrelated event skips it.
            teaNoteItemSelected = (dirtyFlags & 0x10cL) != 0 && teaNoteItem != null ? teaNoteItem.isSelected() : false;
            teaNoteItemSelectedText = (dirtyFlags & 0x114L) != 0 && teaNoteItem != null ? teaNoteItem.getSelectedText() : null;
            teaNoteItemText = (dirtyFlags & 0x184L) != 0 && teaNoteItem != null ? teaNoteItem.getText() : null;
        } else {
            teaNoteItemSelected = false;
            teaNoteItemSelectedText = null;
            teaNoteItemText = null;
            teaNoteItemBusy = false;
        }
        String pageTextAndroidStringTeaPageLoading;
        boolean pageTextVisible;
        // Reached only when the note is idle, because 0x2200 holds just the bits added when not
        // busy.
        if ((dirtyFlags & 0x2200L) != 0) {
            Integer teaNoteItemPageNumber;
            if (teaNoteItem != null) {
                teaNoteItemPageNumber = teaNoteItem.getPageNumber();
            } else {
                teaNoteItemPageNumber = null;
            }
            pageTextAndroidStringTeaPageLoading = (dirtyFlags & 0x2000L) != 0
                    ? pageText.getResources().getString(R.string.tea_note_page_text, teaNoteItemPageNumber) : null;
            // A null page number unboxes to 0, so the label is hidden for a missing or zero page.
            // Example: page 7 gives tea_note_page_text filled with 7 and VISIBLE; page 0 gives
            // GONE.
            pageTextVisible = (dirtyFlags & 0x200L) != 0 && ViewDataBinding.safeUnbox(teaNoteItemPageNumber) > 0;
        } else {
            pageTextVisible = false;
            pageTextAndroidStringTeaPageLoading = null;
        }
        long busyDirtyFlags = dirtyFlags & 0x164L;
        int pageTextVisibility;
        if (busyDirtyFlags != 0) {
            if (teaNoteItemBusy) {
                pageTextVisible = true;
            }
            // Busy overrides both the visibility and the page text, whatever the page number.
            if (teaNoteItemBusy) {
                pageTextAndroidStringTeaPageLoading = pageText.getResources().getString(R.string.tea_page_loading);
            }
            if (busyDirtyFlags != 0) {
                dirtyFlags |= pageTextVisible ? 0x1000L : 0x800L;
            }
            pageTextVisibility = pageTextVisible ? android.view.View.VISIBLE : android.view.View.GONE;
        } else {
            // These defaults are never applied, since pageText is only updated under the same
            // 0x164 mask.
            pageTextVisibility = 0;
            pageTextAndroidStringTeaPageLoading = null;
        }
        if ((dirtyFlags & 0x103L) != 0) {
            ViewBindingAdapter.setBackground(this.containerView, readerItemCardBackgroundJavaLangObject);
        }
        if ((dirtyFlags & 0x100L) != 0) {
            this.containerView.setOnClickListener(clickListener);
        }
        // View.setActivated exists from API level 11, so older platforms skip the selection state.
        if ((dirtyFlags & 0x10cL) != 0 && getBuildSdkInt() >= 11) {
            this.containerView.setActivated(teaNoteItemSelected);
        }
        if ((dirtyFlags & 0x114L) != 0) {
            // The marked text goes to the title view, highlighted with the
            // textBackgroundColor_lightBlue resource color.
            TextViewBindings
                    .setHighlightedText(this.titleText, teaNoteItemSelectedText, getColorFromResource(titleText, R.color.textBackgroundColor_lightBlue));
        }
        // 0x184 is the note, property BR.note and a full rebind.
        if ((dirtyFlags & 0x184L) != 0) {
            TextViewBindingAdapter.setText(this.bodyText, teaNoteItemText);
        }
        if ((dirtyFlags & 0x164L) != 0) {
            TextViewBindingAdapter.setText(this.pageText, pageTextAndroidStringTeaPageLoading);
            this.pageText.setVisibility(pageTextVisibility);
        }
    }

    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        AnnotationItem teaNoteItem = this.noteItem;


        boolean teaNoteItemJavaLangObjectNull = (teaNoteItem) != (null);


        if (teaNoteItemJavaLangObjectNull) {

            teaNoteItem.onClick();
        }
    }
}
