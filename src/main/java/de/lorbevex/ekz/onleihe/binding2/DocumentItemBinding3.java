/*
 * Binds a browse-section document card to a SearchEntryViewModel through the Android data binding
 * framework; the card shows a cover, title, subtitle, badge and rating, plus a menu button.
 * setDocumentItem and per-property change callbacks OR bits into mDirtyFlags. executeBindings
 * takes and clears those bits under the lock, reads only the item values whose mask matches, then
 * applies them to the views. A tap on the card goes through a ViewClickListener to onItemClick,
 * which hands the current item to the ForwardLinkView. A tap on the menu button goes through the
 * nested ItemClickListener to the item's onLongClick.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ImageBindings;
import de.lorbevex.ekz.onleihe.binding.ImageResourceBindings;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.model.ImageResources;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class DocumentItemBinding3 extends ListItemBrowseSectionItemBinding implements ViewClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final ImageView badgeImage;
    /**
     * Created on the first bind that has an item and reused afterwards; setItem swaps the item it
     * forwards to.
     */
    private DocumentItemBinding3.ItemClickListener clickHandler;
    /**
     * Attached to the card view in executeBindings; its clicks reach onItemClick with id 1.
     */
    private final View.OnClickListener menuClickListener;
    // bit set of pending binding updates
    private long mDirtyFlags = -1L;

    public DocumentItemBinding3(
            final DataBindingComponent bindingComponent,
            final View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private DocumentItemBinding3(
            final DataBindingComponent bindingComponent,
            final View root,
            final Object[] bindings) {
        // Three local field slots match ids 0 to 2 in onFieldChange. The mapped indexes are 3 menu
        // button, 1 cover, 6 rating, 0 card, 2 subtitle and 4 title; the badge at 5 is kept in
        // this class.
        super(bindingComponent, root, 3
                , (ImageButton) bindings[3]
                , (ImageView) bindings[1]
                , (TextView) bindings[6]
                , (CardView) bindings[0]
                , (TextView) bindings[2]
                , (TextView) bindings[4]
        );
        this.menuButton.setTag(null);
        this.coverImage.setTag(null);
        this.ratingView.setTag(null);
        this.cardView.setTag(null);
        this.badgeImage = (ImageView) bindings[5];
        this.badgeImage.setTag(null);
        this.subtitleView.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        this.menuClickListener = new ViewClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1000 is part of every mask in executeBindings, so assigning it alone rebinds all
            // views.
            mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Id BR.viewModel here maps to the document item and BR.listViewModel to the view model.
        if (BR.themeVM == variableId) {
            setTintState((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setDocumentItem((SearchEntryViewModel) variable);
        } else if (BR.listViewModel == variableId) {
            setViewModel((ForwardLinkView) variable);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only stores the theme: it registers no listener, sets no dirty bit and requests no rebind.
     */
    public void setTintState(ThemeViewModel tintState) {
        this.tintState = tintState;
    }

    @Override
    public void setDocumentItem(SearchEntryViewModel documentItem) {
        // Slot 1 subscribes to the item, so its property changes arrive as local id 1 and map to
        // single bits.
        updateRegistration(1, documentItem);
        this.documentItem = documentItem;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    public void setViewModel(ForwardLinkView viewModel) {
        // Slot 2 subscribes to the ForwardLinkView. Its bit 0x4 is in none of the masks in
        // executeBindings, because onItemClick reads the view model at click time, so setting it
        // changes no view.
        updateRegistration(2, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.listViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(
            final int localFieldId,
            final Object object,
            final int fieldId) {
        // Local ids are the updateRegistration slots: 0 theme, 1 document item, 2 ForwardLinkView.
        // Any other id reports no change.
        switch (localFieldId) {
            case 0:
                return onChangeTintState((ThemeViewModel) object, fieldId);
            case 1:
                return onChangeDocumentItem((SearchEntryViewModel) object, fieldId);
            case 2:
                return onChangeViewModel((ForwardLinkView) object, fieldId);
        }
        return false;
    }

    private boolean onChangeTintState(final ThemeViewModel tintState, final int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeDocumentItem(
            final SearchEntryViewModel documentItem, final int fieldId) {
        // Each property id sets its own bit so only its views rebind. 0x8 alpha, 0x10 title and
        // menu description, 0x20 cover, 0x40 action available, 0x80 subtitle, 0x100 badge
        // description, 0x200 badge resource, 0x400 rating text, 0x800 rating visibility.
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
            case BR.alpha: {
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
            case BR.title: {
                synchronized (this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
            case BR.image: {
                synchronized (this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
            case BR.actionAvailable: {
                synchronized (this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
            case BR.subtitle: {
                synchronized (this) {
                    mDirtyFlags |= 0x80L;
                }
                return true;
            }
            case BR.documentTypeDescription: {
                synchronized (this) {
                    mDirtyFlags |= 0x100L;
                }
                return true;
            }
            case BR.documentTypeIcon: {
                synchronized (this) {
                    mDirtyFlags |= 0x200L;
                }
                return true;
            }
            case BR.rating: {
                synchronized (this) {
                    mDirtyFlags |= 0x400L;
                }
                return true;
            }
            case BR.ratingAvailable: {
                synchronized (this) {
                    mDirtyFlags |= 0x800L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onChangeViewModel(final ForwardLinkView viewModel, final int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        // Item values are first read into locals and applied to views afterwards. Each apply step
        // uses the same mask as its read, so a value whose mask does not match keeps its null or
        // zero default and is never applied.
        SearchEntryViewModel documentItem = this.documentItem;
        ForwardLinkView viewModel = this.viewModel;
        float subtitlePadding = 0.0F;
        CharSequence subtitle = null;
        DocumentItemBinding3.ItemClickListener menuButtonClickListener;
        ImageResources imageResources;
        String ratingText;
        CharSequence badgeDescription;
        int badgeVisibility;
        float alpha;
        int menuButtonVisibility;
        CharSequence title;
        String menuButtonDescription;
        int ratingVisibility;
        int badgeResId;
        // 0x1ffa is the union of every read mask. When none matches, the else branch sets all
        // locals to defaults and none of the apply steps below runs.
        if ((dirtyFlags & 0x1ffaL) != 0L) {
            // The menu listener is rebuilt only for a new item or a full rebind; with no item it
            // stays null.
            if ((dirtyFlags & 0x1002L) != 0L && documentItem != null) {
                DocumentItemBinding3.ItemClickListener clickHandler = this.clickHandler;
                if (clickHandler == null) {
                    clickHandler = new DocumentItemBinding3.ItemClickListener();
                    this.clickHandler = clickHandler;
                }
                menuButtonClickListener = clickHandler.setItem(documentItem);
            } else {
                menuButtonClickListener = null;
            }
            imageResources = (dirtyFlags & 0x1022L) != 0L && documentItem != null
                    ? documentItem.getImageResources() : null;
            if ((dirtyFlags & 0x1402L) != 0L) {
                // A missing item formats a rating of 0.0. Example: getRating() returning 3.5
                // passes Float 3.5 into document_item_rating_format.
                float rating = documentItem != null ? documentItem.getRating() : 0.0F;
                ratingText = ratingView.getResources().getString(R.string.document_item_rating_format,
                        Float.valueOf(rating));
            } else {
                ratingText = null;
            }
            // The author text is used as the badge image's content description. The badge is GONE
            // (8) when that text is null and VISIBLE (0) otherwise; with no item the text is null,
            // so the badge is hidden.
            long badgeFlags = dirtyFlags & 0x1102L;
            if (badgeFlags != 0L) {
                if (documentItem != null) {
                    badgeDescription = documentItem.getAuthorText();
                } else {
                    badgeDescription = null;
                }
                boolean hasBadgeDescription = badgeDescription != null;
                if (badgeFlags != 0L) {
                    dirtyFlags |= hasBadgeDescription ? 0x10000L : 0x8000L;
                }
                if (!hasBadgeDescription) {
                    badgeVisibility = 8;
                } else {
                    badgeVisibility = 0;
                }
            } else {
                badgeDescription = null;
                badgeVisibility = 0;
            }
            // With no item the alpha falls back to 0.0, so a rebind without an item makes the card
            // fully transparent on SDK 11 and later.
            alpha = (dirtyFlags & 0x100aL) != 0L && documentItem != null ? documentItem.getAlpha() : 0.0F;
            // Read on a new item, a full rebind or an actionAvailable change; a missing item
            // counts as having no action.
            long menuFlags = dirtyFlags & 0x1042L;
            if (menuFlags != 0L) {
                boolean actionAvailable;
                if (documentItem != null) {
                    actionAvailable = documentItem.isActionAvailable();
                } else {
                    actionAvailable = false;
                }
                if (menuFlags != 0L) {
                    if (actionAvailable) {
                        dirtyFlags |= 0x4000L;
                        dirtyFlags |= 0x100000L;
                    } else {
                        dirtyFlags |= 0x2000L;
                        dirtyFlags |= 0x80000L;
                    }
                }
                // An item with an action shows the menu button and shifts the subtitle by margin_violet.
                // Otherwise the padding stays 0.0 and the button is GONE.
                if (actionAvailable) {
                    subtitlePadding = subtitleView.getResources().getDimension(R.dimen.margin_violet);
                }
                if (!actionAvailable) {
                    menuButtonVisibility = 8;
                } else {
                    menuButtonVisibility = 0;
                }
            } else {
                menuButtonVisibility = 0;
            }
            // The badge resource falls back to 0 when there is no item.
            if ((dirtyFlags & 0x1202L) != 0L && documentItem != null) {
                badgeResId = documentItem.getBadgeResId();
            } else {
                badgeResId = 0;
            }
            // The title feeds the title text, the cover's description and the menu button's
            // description, which formats document_item_context_menu_description_format with it;
            // with no item the title is null.
            if ((dirtyFlags & 0x1012L) != 0L) {
                if (documentItem != null) {
                    title = documentItem.getTitle();
                } else {
                    title = null;
                }
                menuButtonDescription = menuButton.getResources()
                        .getString(R.string.document_item_context_menu_description_format, title);
            } else {
                menuButtonDescription = null;
                title = null;
            }
            // The subtitle stays null unless an item is set and 0x1082 matches.
            if ((dirtyFlags & 0x1082L) != 0L && documentItem != null) {
                subtitle = documentItem.getSubtitle();
            }
            // Read on a new item, a full rebind or a ratingAvailable change; a missing item counts
            // as having no rating.
            long ratingFlags = dirtyFlags & 0x1802L;
            if (ratingFlags != 0L) {
                boolean ratingAvailable;
                if (documentItem != null) {
                    ratingAvailable = documentItem.isRatingAvailable();
                } else {
                    ratingAvailable = false;
                }
                if (ratingFlags != 0L) {
                    dirtyFlags |= ratingAvailable ? 0x40000L : 0x20000L;
                }
                // The rating shows only for items that have one.
                ratingVisibility = !ratingAvailable ? 8 : 0;
            } else {
                ratingVisibility = 0;
            }
        } else {
            menuButtonDescription = null;
            menuButtonClickListener = null;
            imageResources = null;
            ratingText = null;
            title = null;
            subtitle = null;
            badgeDescription = null;
            subtitlePadding = 0.0F;
            ratingVisibility = 0;
            menuButtonVisibility = 0;
            badgeResId = 0;
            badgeVisibility = 0;
            alpha = 0.0F;
        }

        if ((dirtyFlags & 0x1012L) != 0L) {
            // View.setContentDescription exists from SDK 4, so descriptions are only set there;
            // the title text is set on every version.
            if (getBuildSdkInt() >= 4) {
                menuButton.setContentDescription(menuButtonDescription);
                coverImage.setContentDescription(title);
            }
            TextViewBindingAdapter.setText(this.titleView, title);
        }
        if ((dirtyFlags & 0x1002L) != 0L) {
            // A null listener here removes the listener the button had before.
            menuButton.setOnClickListener(menuButtonClickListener);
        }
        if ((dirtyFlags & 0x1042L) != 0L) {
            menuButton.setVisibility(menuButtonVisibility);
            // The subtitle's end padding uses the same mask as the menu button's visibility, so
            // the two always change together.
            android.databinding.adapters.ViewBindingAdapter.setPaddingEnd(subtitleView, subtitlePadding);
        }
        if ((dirtyFlags & 0x1000L) != 0L) {
            // On a full rebind the placeholder drawable is set and the card's listener attached.
            // The listener object never changes, so this runs only under 0x1000, before the cover
            // load below.
            ImageViewBindingAdapter.setImageDrawable(coverImage,
                    getDrawableFromResource(coverImage, R.drawable.img_cover_placeholder_slider));
            cardView.setOnClickListener(menuClickListener);
        }
        if ((dirtyFlags & 0x1022L) != 0L) {
            // Loads the item's image resources into the cover, scaled to the browse item width and
            // image height dimensions, with the same placeholder drawable; with no item
            // imageResources is null.
            ImageResourceBindings.loadImageScaled(coverImage, imageResources,
                    getDrawableFromResource(coverImage, R.drawable.img_cover_placeholder_slider),
                    coverImage.getResources().getDimension(R.dimen.list_item_browse_section_item_width),
                    coverImage.getResources().getDimension(R.dimen.list_item_browse_section_item_image_height));
        }
        if ((dirtyFlags & 0x1402L) != 0L) {
            TextViewBindingAdapter.setText(this.ratingView, ratingText);
        }
        if ((dirtyFlags & 0x1802L) != 0L) {
            this.ratingView.setVisibility(ratingVisibility);
        }
        // View.setAlpha exists from SDK 11, so on older versions the card's alpha is left
        // unchanged.
        if ((dirtyFlags & 0x100aL) != 0L && getBuildSdkInt() >= 11) {
            this.cardView.setAlpha(alpha);
        }
        if ((dirtyFlags & 0x1102L) != 0L) {
            if (getBuildSdkInt() >= 4) {
                this.badgeImage.setContentDescription(badgeDescription);
            }
            this.badgeImage.setVisibility(badgeVisibility);
        }
        if ((dirtyFlags & 0x1202L) != 0L) {
            // The resource id follows 0x1202, while the badge visibility and description follow
            // 0x1102, so each can change alone.
            ImageBindings.setImageResourceId(badgeImage, badgeResId);
        }
        if ((dirtyFlags & 0x1082L) != 0L) {
            TextViewBindingAdapter.setText(subtitleView, subtitle);
        }
    }

    @Override
    public final void onItemClick(final int clickedId, final View view) {
        // The click id is ignored since only listener id 1 exists. The item may be null; nothing
        // happens while no ForwardLinkView is set.
        final SearchEntryViewModel documentItem = this.documentItem;
        final ForwardLinkView viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.onDocumentClick(documentItem);
        }
    }

    /**
     * Forwards menu button clicks to the bound item's onLongClick; one instance is reused across
     * items.
     */
    public static class ItemClickListener implements View.OnClickListener {

        private SearchEntryViewModel item;

        /**
         * Returns null for a null item, so the caller attaches no listener; otherwise it returns
         * itself for use in setOnClickListener.
         */
        public DocumentItemBinding3.ItemClickListener setItem(SearchEntryViewModel item) {
            this.item = item;
            return item == null ? null : this;
        }

        @Override
        public void onClick(final View view) {
            // The listener is only attached after setItem was given a non-null item, so item is
            // set when a click arrives.
            this.item.onLongClick(view);
        }
    }
}
