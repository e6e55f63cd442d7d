package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * DataBinding for the document list item
 *
 * @see SearchEntryViewModel
 */
public class DocumentItemBinding2 extends DocumentItemBottomBarBinding2 {

    /**
     * Both null: this layout has no included layouts and no views found only by id.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final LinearLayout rootLayout;
    // variables
    private ContextMenuClickListener clickListener;
    // state
    private long dirtyFlags = -1;

    public DocumentItemBinding2(DataBindingComponent bindingComponent, View root) {
        // Four view slots: index 0 is the root LinearLayout, indices 1 to 3 go to the superclass
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private DocumentItemBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observable slots: slot 0 is handled as a ThemeViewModel and slot 1 as the
        // SearchEntryViewModel (see onFieldChange).
        super(bindingComponent, root, 2,
                (android.widget.ImageButton) bindings[3], (android.widget.TextView) bindings[2], (android.widget.TextView) bindings[1]);
        // Clear the binding tags left by the layout so these views are not mapped a second time.
        mCloseButton.setTag(null);
        mTitleText.setTag(null);
        rootLayout = (android.widget.LinearLayout) bindings[0];
        rootLayout.setTag(null);
        mSubtitleText.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first pass binds every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x100 is part of every mask in executeBindings, so setting only this bit rebinds all
            // views.
            dirtyFlags = 0x100L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // A rebind is pending while any dirty bit is set.
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // The ids BR.contextMenuVisible, BR.themeVM and BR.viewModel must match those passed to
        // notifyPropertyChanged. Any other id returns false, so the caller knows this binding has
        // no such variable.
        if (BR.contextMenuVisible == variableId) {
            setSelected((Boolean) variable);
        } else if (BR.themeVM == variableId) {
            setItem((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setViewModel((SearchEntryViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    @SuppressWarnings("SameParameterValue")
    public void setSelected(boolean selected) {
        this.mSelected = selected;
        synchronized (this) {
            // Bit 0x4 is only in mask 0x186, so a selection change only recomputes the close
            // button visibility.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.contextMenuVisible);
        super.requestRebind();
    }

    @Override
    @SuppressWarnings("SameParameterValue")
    public void setItem(ThemeViewModel theme) {
        this.item = theme;
    }

    @Override
    @SuppressWarnings("SameParameterValue")
    public void setViewModel(SearchEntryViewModel viewModel) {
        // Observes the new model in slot 1 so its property changes reach onDocumentChanged. A
        // model set here earlier stops being observed.
        updateRegistration(1, viewModel);
        this.mViewModel = viewModel;
        synchronized (this) {
            // Bit 0x2 is in every view-model mask, so a new model rebinds all views that read from
            // it.
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the observable slot the change came from.
        switch (localFieldId) {
            case 0:
                return onItemChanged((ThemeViewModel) object, fieldId);
            case 1:
                return onDocumentChanged((SearchEntryViewModel) object, fieldId);
        }
        return false;
    }

    /**
     * BR._all means the whole object reported a change.
     */
    private boolean onItemChanged(ThemeViewModel item, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Maps property ids to dirty bits: BR._all to 0x2 (everything), BR.subtitle to 0x8 (subtitle),
     * BR.rating to 0x10 (rating), BR.ratingAvailable to 0x20 (rating available), BR.title to 0x40
     * (title), BR.actionAvailable to 0x80 (action available).
     */
    private boolean onDocumentChanged(SearchEntryViewModel viewModel, int fieldId) {
        // fieldId is the id of the changed property of the view model
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    dirtyFlags |= 0x2L;
                }
                return true;
            }
            case BR.subtitle: {
                synchronized (this) {
                    dirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.rating: {
                synchronized (this) {
                    dirtyFlags |= 0x10L;
                }
                return true;
            }
            case BR.ratingAvailable: {
                synchronized (this) {
                    dirtyFlags |= 0x20L;
                }
                return true;
            }
            case BR.title: {
                synchronized (this) {
                    dirtyFlags |= 0x40L;
                }
                return true;
            }
            case BR.actionAvailable: {
                synchronized (this) {
                    dirtyFlags |= 0x80L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copy and clear under the lock. A change that arrives during this pass sets fresh
            // bits and schedules another pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String mTitleTextGetRatingFormat = null;
        boolean documentActionAvailable = false;
        ContextMenuClickListener documentContextMenuClickListener = null;
        String mCloseButtonGetTitleDescriptionFormat = null;
        java.lang.CharSequence documentSubtitle = null;
        CharSequence documentTitle = null;
        boolean isDocument = mSelected;
        int documentSubtitleVisibility = 0;
        boolean documentRatingAvailable = false;
        SearchEntryViewModel documentViewModel = mViewModel;
        int documentListItemBottomBarRenewableVisibility = 0;
        float documentRating = 0.0F;

        // Skip all view-model reads unless one of the bits 0x2 to 0x100 is set.
        if ((dirtyFlags & 0x1feL) != 0) {
            // binding on the document itself
            if ((dirtyFlags & 0x186L) != 0) {
                // bind if an action is available
                if (documentViewModel != null) {
                    // read search.actionAvailable
                    documentActionAvailable = documentViewModel.isActionAvailable();
                }
                if ((dirtyFlags & 0x186L) != 0) {
                    dirtyFlags |= documentActionAvailable ? 0x400L : 0x200L;
                }
            }
            if ((dirtyFlags & 0x102L) != 0 && documentViewModel != null) {
                // bind the view model if it's there at all
                if (clickListener == null) {
                    // Created once and reused. Later passes only swap the view model it forwards
                    // to.
                    clickListener = new ContextMenuClickListener();
                }
                // forwards clicks on the view to the documentViewModel
                documentContextMenuClickListener = clickListener.bind(documentViewModel);
            }
            if ((dirtyFlags & 0x142L) != 0) {
                // bind the title description if it's there at all
                if (documentViewModel != null) {
                    // read search.title
                    documentTitle = documentViewModel.getTitle();
                }
                // formats the title into the enclosing string
                mCloseButtonGetTitleDescriptionFormat = mCloseButton.getResources().getString(R.string
                        .document_item_context_menu_description_format, documentTitle);
            }
            if ((dirtyFlags & 0x112L) != 0) {
                // bind the rating if there at all
                if (documentViewModel != null) {
                    // read search.rating
                    documentRating = documentViewModel.getRating();
                }
                if ((dirtyFlags & 0x112L) != 0) {
                    // parse the rating into the enclosing string
                    mTitleTextGetRatingFormat = mTitleText.getResources()
                            .getString(R.string.document_item_rating_format, documentRating);
                }
            }
            if ((dirtyFlags & 0x10aL) != 0 && documentViewModel != null) {
                // bind the sub-title-text if there is one
                documentSubtitle = documentViewModel.getSubtitle();
            }
            if ((dirtyFlags & 0x122L) != 0) {
                // bind, if the document has a rating
                if (documentViewModel != null) {
                    // read search.ratingAvailable
                    documentRatingAvailable = documentViewModel.isRatingAvailable();
                }
                if ((dirtyFlags & 0x122L) != 0) {
                    dirtyFlags |= documentRatingAvailable ? 0x4000L : 0x2000L;
                }
                // Sets the visibility of mTitleText further down. It is GONE unless the model has
                // a rating, for example ratingAvailable true gives VISIBLE.
                documentSubtitleVisibility = documentRatingAvailable ? View.VISIBLE : View.GONE;
            }
        }
        // Uses documentActionAvailable from the block above under the same mask, so it must run after
        // that block. For example, selected and no action available gives GONE.
        if ((dirtyFlags & 0x186L) != 0) {
            // bind if the item is selected or not
            if (!documentActionAvailable) {
                // only a document with an action counts as selected
                isDocument = false;
            }
            if ((dirtyFlags & 0x186L) != 0) {
                dirtyFlags |= isDocument ? 0x1000L : 0x800L;
            }
            // visible only for a selected document with an action
            documentListItemBottomBarRenewableVisibility = isDocument ? mCloseButton.VISIBLE : mCloseButton.GONE;
        }

        if ((dirtyFlags & 0x142L) != 0) {
            // bind for testing if we're at least on Api-Level 4
            if (getBuildSdkInt() >= 4) {
                mCloseButton.setContentDescription(mCloseButtonGetTitleDescriptionFormat);
            }
        }
        if ((dirtyFlags & 0x102L) != 0) {
            // bind the click listener of the view model
            mCloseButton.setOnClickListener(documentContextMenuClickListener);
        }
        if ((dirtyFlags & 0x186L) != 0) {
            // bind if the item is selected or not
            mCloseButton.setVisibility(documentListItemBottomBarRenewableVisibility);
        }

        if ((dirtyFlags & 0x112L) != 0) {
            // bind if we have a rating
            TextViewBindingAdapter.setText(mTitleText, mTitleTextGetRatingFormat);
        }
        if ((dirtyFlags & 0x122L) != 0) {
            // bind if the document has a rating
            mTitleText.setVisibility(documentSubtitleVisibility);
        }
        if ((dirtyFlags & 0x10aL) != 0) {
            // bind if we have a subtitle
            TextViewBindingAdapter.setText(mSubtitleText, documentSubtitle);
        }
    }

    /**
     * One instance per binding. bind returns null for a null model, so the button then gets no
     * listener at all.
     */
    @SuppressWarnings("unused")
    public static class ContextMenuClickListener implements View.OnClickListener {

        private SearchEntryViewModel viewModel;

        public ContextMenuClickListener bind(SearchEntryViewModel viewModel) {
            this.viewModel = viewModel;
            return viewModel == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            // Forwards a click as a long click. It is only reached after bind was given a non-null
            // model.
            viewModel.onLongClick(arg0);
        }
    }
}
