/*
 * Binds a document item's bottom bar to a theme view model, a search entry view model and a
 * preview flag. Setters and observable callbacks each set a bit in one shared dirty mask and
 * request a rebind. executeBindings takes and clears that mask under the object's lock, reads only
 * the values whose bits are set, and writes only the views those bits affect. The theme is
 * registered in slot 1, four of its observable fields in slots 0, 2, 3 and 4, and the view model
 * in slot 5, so onFieldChange maps each slot back to its bit. Three cached click listeners forward
 * clicks on the primary button, action button and progress view to the view model.
 */
package de.lorbevex.ekz.onleihe.binding2;


import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.datagroup.android.view.CustomFontButton;
import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.ImageBindings;
import de.lorbevex.ekz.onleihe.binding.TextViewBindings;
import de.lorbevex.ekz.onleihe.view.CircleProgressView;
import de.lorbevex.ekz.onleihe.view.DocumentItemBottomBar;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class DocumentItemBottomBarBindingImpl extends DocumentItemBottomBarBinding {

    /**
     * Both are passed as null to mapBindings, so it has no included layouts or extra id-mapped
     * views to collect.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final ImageView mImageStart;
    private final ImageView mImageEnd;
    private final CustomFontButton mActionButton;
    private final CircleProgressView mProgressView;
    /**
     * These are the text colors the layout gives the primary and action buttons. executeBindings
     * falls back to them when the theme's color field holds null.
     */
    private final ColorStateList mDefaultPrimaryTextColor;
    private final ColorStateList mDefaultSecondaryTextColor;

    /**
     * Collects the eight bound views (indices 0 to 7) into an array and hands it to the private
     * constructor.
     */
    public DocumentItemBottomBarBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private DocumentItemBottomBarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The six local slots match registrations 0 to 5 used below. The array indices passed here
        // must line up with the inherited constructor's view parameters.
        super(bindingComponent, root, 6
                , (CustomFontButton) bindings[6]
                , (DocumentItemBottomBar) bindings[0]
                , (TextView) bindings[4]
                , (TextView) bindings[3]
        );
        // Each view's tag is reset to null once the view has been taken from the array.
        this.cancelButton.setTag(null);
        this.bottomBar.setTag(null);
        this.mImageStart = (ImageView) bindings[1];
        this.mImageStart.setTag(null);
        this.mImageEnd = (ImageView) bindings[2];
        this.mImageEnd.setTag(null);
        this.mActionButton = (CustomFontButton) bindings[5];
        this.mActionButton.setTag(null);
        this.mProgressView = (CircleProgressView) bindings[7];
        this.mProgressView.setTag(null);
        // These are read before invalidateAll, so they are the layout's own colors, not ones a
        // binding pass has written.
        this.mDefaultPrimaryTextColor = this.cancelButton.getTextColors();
        this.mDefaultSecondaryTextColor = this.mActionButton.getTextColors();
        this.titleView.setTag(null);
        this.subtitleView.setTag(null);
        // invalidateAll comes last, once every view field is assigned, so the first pass finds all
        // views ready.
        setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x200000L;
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
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setDocumentItem((ThemeViewModel) variable);
        } else if (BR.actionsVisible == variableId) {
            setPreviewEnabled((Boolean) variable);
        } else if (BR.viewModel == variableId) {
            setItemModel((SearchEntryViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Slot 1 is registered before the field is stored, so later theme notifications arrive as
     * onFieldChange(1, ...). Bit 0x2 then refreshes every theme-derived value, through masks
     * 0x240023, 0x200006, 0x20000a and 0x208032.
     */
    @Override
    public void setDocumentItem(ThemeViewModel item) {
        updateRegistration(1, item);
        this.mDocumentItem = item;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    /**
     * A plain boolean cannot be observed, so no slot is registered. Only bit 0x40 is set, and it
     * reaches the primary and action button visibility through masks 0x220060 and 0x206060.
     */
    @Override
    public void setPreviewEnabled(boolean previewEnabled) {
        this.mPreviewEnabled = previewEnabled;
        synchronized (this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.actionsVisible);
        super.requestRebind();
    }

    /**
     * Slot 5 links the view model's property notifications to onChangeViewModel. Bit 0x20 is part
     * of every view-model mask, so a new view model re-reads all its getters and rebuilds the
     * click listeners.
     */
    @Override
    public void setItemModel(SearchEntryViewModel itemModel) {
        updateRegistration(5, itemModel);
        this.mItemModel = itemModel;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeItemTint((ObservableField) object, fieldId);
            case 1:
                return onChangeItem((ThemeViewModel) object, fieldId);
            case 2:
                return onChangeItemCount((ObservableInt) object, fieldId);
            case 3:
                return onChangeItemIcon((ObservableField) object, fieldId);
            case 4:
                return onChangeItemTextColor((ObservableField) object, fieldId);
            case 5:
                return onChangeViewModel((SearchEntryViewModel) object, fieldId);
        }
        return false;
    }

    private boolean onChangeItemTint(ObservableField<ColorStateList> ItemTintValue, int fieldId) {
        // Only BR._all, which an ObservableField sends when its value changes, marks this slot
        // dirty.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    /**
     * Any property id on the theme other than BR._all returns false. Its observable fields report
     * through slots 0, 2, 3 and 4 instead.
     */
    private boolean onChangeItem(ThemeViewModel Item, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 2, the theme's primaryColor int, dirties bit 0x4, which re-reads only the progress
     * view's foreground color.
     */
    private boolean onChangeItemCount(ObservableInt ItemCountValue, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 3 dirties bit 0x8, which affects only the primary button's background through mask
     * 0x20000a.
     */
    private boolean onChangeItemIcon(ObservableField<StateListDrawable> ItemIconValue, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    /**
     * Slot 4 dirties bit 0x10, which is used by the action button's text color and icon tint
     * through masks 0x200012 and 0x208032.
     */
    private boolean onChangeItemTextColor(ObservableField<ColorStateList> ItemTextColorValue, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewModel(SearchEntryViewModel ViewModel, int fieldId) {
        // BR._all means the whole view model changed and sets bit 0x20, which every view-model mask
        // includes. Each other property id sets its own bit so only the dependent views are
        // updated. Unknown ids return false.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        } else if (fieldId == BR.documentTypeDescription) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        } else if (fieldId == BR.documentTypeIcon) {
            synchronized (this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        } else if (fieldId == BR.plusTitle) {
            synchronized (this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        } else if (fieldId == BR.secondaryInfo) {
            synchronized (this) {
                mDirtyFlags |= 0x400L;
            }
            return true;
        } else if (fieldId == BR.primaryInfo) {
            synchronized (this) {
                mDirtyFlags |= 0x800L;
            }
            return true;
        } else if (fieldId == BR.secondaryActionTitle) {
            synchronized (this) {
                mDirtyFlags |= 0x1000L;
            }
            return true;
        } else if (fieldId == BR.secondaryActionAvailable) {
            synchronized (this) {
                mDirtyFlags |= 0x2000L;
            }
            return true;
        } else if (fieldId == BR.loading) {
            synchronized (this) {
                mDirtyFlags |= 0x4000L;
            }
            return true;
        } else if (fieldId == BR.secondaryActionIcon) {
            synchronized (this) {
                mDirtyFlags |= 0x8000L;
            }
            return true;
        } else if (fieldId == BR.primaryActionTitle) {
            synchronized (this) {
                mDirtyFlags |= 0x10000L;
            }
            return true;
        } else if (fieldId == BR.actionAvailable) {
            synchronized (this) {
                mDirtyFlags |= 0x20000L;
            }
            return true;
        } else if (fieldId == BR.primaryActionIcon) {
            synchronized (this) {
                mDirtyFlags |= 0x40000L;
            }
            return true;
        } else if (fieldId == BR.progress) {
            synchronized (this) {
                mDirtyFlags |= 0x80000L;
            }
            return true;
        } else if (fieldId == BR.progressCancelable) {
            synchronized (this) {
                mDirtyFlags |= 0x100000L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Taking and clearing the flags in one locked step means a change raised while views are
        // being written sets fresh bits for a later pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The three variables are read once into locals, so a setter called during the pass cannot
        // mix old and new values within it.
        ThemeViewModel item = mDocumentItem;
        boolean previewEnabled = mPreviewEnabled;
        SearchEntryViewModel viewModel = mItemModel;
        // showActionButton starts true and is only ever cleared below.
        boolean showActionButton = true;
        ColorStateList primaryColorValue;
        boolean primaryColorMissing;
        StateListDrawable primaryBackgroundValue;
        boolean secondaryColorMissing;
        ColorStateList secondaryColorValue;
        int progressColorValue;

        // This gate covers all theme reads: bits 0-5, the view model's secondaryActionIcon
        // (0x8000) and primaryActionIcon (0x40000) bits, and bit 21. The icon bits are included
        // because each icon tint also needs the current theme color.
        if ((dirtyFlags & 0x24803fL) != 0) {
            // The primary color feeds both the text color (bits 0x1 and 0x2) and the icon tint
            // (which adds 0x20 and 0x40000). For example, a change to primaryActionIcon alone
            // gives 0x40000, which enters here to reload the color for setLeftDrawableTint.
            if ((dirtyFlags & 0x240023L) != 0) {
                ObservableField<ColorStateList> primaryColor;
                if (item != null) {
                    // read item.primaryButtonColorStates
                    primaryColor = item.primaryButtonColorStates;
                } else {
                    primaryColor = null;
                }
                // Slot 0 is re-registered with whatever field the current theme holds, or null
                // when there is none, so the observed field follows a theme replacement.
                updateRegistration(0, primaryColor);
                if (primaryColor != null) {
                    primaryColorValue = primaryColor.get();
                } else {
                    primaryColorValue = null;
                }
                // primaryColorMissing is read only by the text-color step, which uses the narrower
                // mask 0x200003, so it is computed only under that mask.
                long primaryColorFlags = dirtyFlags & 0x200003L;
                if (primaryColorFlags != 0) {
                    primaryColorMissing = primaryColorValue == null;
                    if (primaryColorFlags != 0) {
                        dirtyFlags |= primaryColorMissing ? 33554432L : 16777216L;
                    }
                } else {
                    primaryColorMissing = false;
                }
            } else {
                primaryColorValue = null;
                primaryColorMissing = false;
            }
            // A null theme or field yields 0, and that 0 is still passed to bindForegroundColor.
            if ((dirtyFlags & 0x200006L) != 0) {
                ObservableInt progressColor;
                if (item != null) {
                    // read item.primaryColor
                    progressColor = item.primaryColor;
                } else {
                    progressColor = null;
                }
                updateRegistration(2, progressColor);
                if (progressColor != null) {
                    progressColorValue = progressColor.get();
                } else {
                    progressColorValue = 0;
                }
            } else {
                progressColorValue = 0;
            }
            // A null theme or field leaves the background null, and that null is still applied to
            // the primary button.
            if ((dirtyFlags & 0x20000aL) != 0) {
                ObservableField<StateListDrawable> primaryBackground;
                if (item != null) {
                    // read item.primaryBackground
                    primaryBackground = item.primaryBackground;
                } else {
                    primaryBackground = null;
                }
                updateRegistration(3, primaryBackground);
                if (primaryBackground != null) {
                    primaryBackgroundValue = primaryBackground.get();
                } else {
                    primaryBackgroundValue = null;
                }
            } else {
                primaryBackgroundValue = null;
            }
            // The secondary colors mirror the primary ones. Mask 0x208032 includes the view-model
            // (0x20) and secondaryActionIcon (0x8000) bits so the action button's icon tint gets a
            // current color.
            if ((dirtyFlags & 0x208032L) != 0) {
                ObservableField<ColorStateList> secondaryColor;
                if (item != null) {
                    // read item.secondaryColorStates
                    secondaryColor = item.secondaryColorStates;
                } else {
                    secondaryColor = null;
                }
                updateRegistration(4, secondaryColor);
                if (secondaryColor != null) {
                    secondaryColorValue = secondaryColor.get();
                } else {
                    secondaryColorValue = null;
                }
                long secondaryColorFlags = dirtyFlags & 0x200012L;
                if (secondaryColorFlags != 0) {
                    secondaryColorMissing = secondaryColorValue == null;
                    if (secondaryColorFlags != 0) {
                        dirtyFlags |= secondaryColorMissing ? 536870912L : 268435456L;
                    }
                } else {
                    secondaryColorMissing = false;
                }
            } else {
                secondaryColorValue = null;
                secondaryColorMissing = false;
            }
        } else {
            // No theme-related bit is set, so defaults fill the locals. None of them reaches a
            // view, because every write below that uses them is gated by a mask inside 0x24803f.
            primaryBackgroundValue = null;
            secondaryColorValue = null;
            primaryColorValue = null;
            primaryColorMissing = false;
            progressColorValue = 0;
            secondaryColorMissing = false;
        }

        FirstClickListener primaryClickListener;
        boolean secondaryAvailable;
        boolean progressVisible;
        boolean primaryAvailable;
        float progress;
        boolean progressCancelable;
        int titleVisibility;
        CharSequence title;
        int imageVisibility;
        int progressVisibility;
        int imageResource;
        int secondaryIcon;
        CharSequence secondaryText;
        int subtitleVisibility;
        int endImageVisibility;
        CharSequence subtitle;
        int primaryIcon;
        CharSequence imageDescription;
        ThirdClickListener progressClickListener;
        SecondClickListener secondaryClickListener;
        CharSequence primaryText;
        // This gate covers all view-model reads: every bit except 0x4 and 0x8, which only concern
        // theme values. Theme bits 0x1, 0x2 and 0x10 are included because the icon getters must be
        // re-read whenever a tint is redone for a color change.
        if ((dirtyFlags & 0x3ffff3L) != 0) {
            // Each getter below runs only when its own bit, the view-model bit 0x20 or bit 21 is
            // set. A null view model gives 0, false or null.
            if ((dirtyFlags & 0x280020L) != 0 && viewModel != null) {
                // read viewModel.progress
                progress = viewModel.getProgress();
            } else {
                progress = 0.0f;
            }
            // Listeners change only when the view model is replaced or everything is rebound. Each
            // listener instance is created once and reused, with setValue pointing it at the
            // current view model. With no view model, all three views get a null listener.
            if ((dirtyFlags & 0x200020L) != 0 && viewModel != null) {
                FirstClickListener firstClickListener = mFirstClickListener;
                if (firstClickListener == null) {
                    firstClickListener = new FirstClickListener();
                    mFirstClickListener = firstClickListener;
                }
                primaryClickListener = firstClickListener.setValue(viewModel);
                SecondClickListener secondClickListener = mSecondClickListener;
                if (secondClickListener == null) {
                    secondClickListener = new SecondClickListener();
                    mSecondClickListener = secondClickListener;
                }
                secondaryClickListener = secondClickListener.setValue(viewModel);
                ThirdClickListener thirdClickListener = mThirdClickListener;
                if (thirdClickListener == null) {
                    thirdClickListener = new ThirdClickListener();
                    mThirdClickListener = thirdClickListener;
                }
                progressClickListener = thirdClickListener.setValue(viewModel);
            } else {
                secondaryClickListener = null;
                progressClickListener = null;
                primaryClickListener = null;
            }
            primaryIcon = (dirtyFlags & 0x240023L) != 0 && viewModel != null ? viewModel.getPrimaryButtonIcon() : 0;
            if ((dirtyFlags & 0x300020L) != 0 && viewModel != null) {
                progressCancelable = viewModel.isProgressCancelable();
            } else {
                progressCancelable = false;
            }
            // The title is re-read on bit 0x800, the primaryInfo property. A null title sets the
            // view to GONE, while any non-null title, empty text included, makes it VISIBLE.
            long titleFlags = dirtyFlags & 0x200820L;
            if (titleFlags != 0) {
                if (viewModel != null) {
                    // read viewModel.title
                    title = viewModel.getTitle();
                } else {
                    title = null;
                }
                boolean hasTitle = title != null;
                if (titleFlags != 0) {
                    dirtyFlags |= hasTitle ? 137438953472L : 68719476736L;
                }
                titleVisibility = hasTitle ? View.VISIBLE : View.GONE;
            } else {
                title = null;
                titleVisibility = 0;
            }
            // Bit 0x80, the documentTypeDescription property, re-reads getAuthorText. That text
            // becomes the start image's content description, and null hides the image.
            long imageDescriptionFlags = dirtyFlags & 0x2000a0L;
            if (imageDescriptionFlags != 0) {
                if (viewModel != null) {
                    // read viewModel.authorText
                    imageDescription = viewModel.getAuthorText();
                } else {
                    imageDescription = null;
                }
                boolean hasImageDescription = imageDescription != null;
                if (imageDescriptionFlags != 0) {
                    dirtyFlags |= hasImageDescription ? 549755813888L : 274877906944L;
                }
                imageVisibility = hasImageDescription ? View.VISIBLE : View.GONE;
            } else {
                imageDescription = null;
                imageVisibility = 0;
            }
            // The action button's availability is re-read on its own bit 0x2000, on the preview
            // flag (0x40) and on loading (0x4000), because its visibility combines all three.
            long secondaryAvailableFlags = dirtyFlags & 0x206060L;
            if (secondaryAvailableFlags != 0) {
                if (viewModel != null) {
                    secondaryAvailable = viewModel.isSecondaryButtonAvailable();
                } else {
                    secondaryAvailable = false;
                }
                if (secondaryAvailableFlags != 0) {
                    dirtyFlags |= secondaryAvailable ? 8589934592L : 4294967296L;
                }
            } else {
                secondaryAvailable = false;
            }
            // isBusy, read on the loading bit 0x4000, makes the progress view VISIBLE when true
            // and GONE otherwise.
            long progressVisibleFlags = dirtyFlags & 0x204020L;
            if (progressVisibleFlags != 0) {
                if (viewModel != null) {
                    progressVisible = viewModel.isBusy();
                } else {
                    progressVisible = false;
                }
                if (progressVisibleFlags != 0) {
                    dirtyFlags |= progressVisible ? 34359738368L : 17179869184L;
                }
                progressVisibility = progressVisible ? View.VISIBLE : View.GONE;
            } else {
                progressVisibility = 0;
                progressVisible = false;
            }
            primaryText = (dirtyFlags & 0x210020L) != 0 && viewModel != null ? viewModel.getPrimaryButtonText() : null;
            // Primary availability (bit 0x20000) is grouped with the preview flag bit 0x40 because
            // both decide the primary button's visibility.
            long primaryAvailableFlags = dirtyFlags & 0x220060L;
            if (primaryAvailableFlags != 0) {
                if (viewModel != null) {
                    primaryAvailable = viewModel.isActionAvailable();
                } else {
                    primaryAvailable = false;
                }
                if (primaryAvailableFlags != 0) {
                    dirtyFlags |= primaryAvailable ? 2199023255552L : 1099511627776L;
                }
            } else {
                primaryAvailable = false;
            }
            // The badge resource follows the documentTypeIcon bit 0x100 and is 0 when the view
            // model is null.
            if ((dirtyFlags & 0x200120L) != 0 && viewModel != null) {
                imageResource = viewModel.getBadgeResId();
            } else {
                imageResource = 0;
            }
            if ((dirtyFlags & 0x208032L) != 0 && viewModel != null) {
                secondaryIcon = viewModel.getSecondaryButtonIcon();
            } else {
                secondaryIcon = 0;
            }
            if ((dirtyFlags & 0x201020L) != 0 && viewModel != null) {
                secondaryText = viewModel.getSecondaryButtonText();
            } else {
                secondaryText = null;
            }
            // The subtitle follows the secondaryInfo bit 0x400, with the same null-means-GONE rule
            // as the title.
            long subtitleFlags = dirtyFlags & 0x200420L;
            if (subtitleFlags != 0) {
                if (viewModel != null) {
                    // read viewModel.subtitle
                    subtitle = viewModel.getSubtitle();
                } else {
                    subtitle = null;
                }
                boolean hasSubtitle = subtitle != null;
                if (subtitleFlags != 0) {
                    dirtyFlags |= hasSubtitle ? 134217728L : 67108864L;
                }
                subtitleVisibility = hasSubtitle ? View.VISIBLE : View.GONE;
            } else {
                subtitle = null;
                subtitleVisibility = 0;
            }
            // End-image visibility follows the plusTitle bit 0x200, and a null view model hides
            // the image.
            long endImageFlags = dirtyFlags & 0x200220L;
            if (endImageFlags != 0) {
                boolean endImageVisible;
                if (viewModel != null) {
                    endImageVisible = viewModel.isEndImageVisible();
                } else {
                    endImageVisible = false;
                }
                if (endImageFlags != 0) {
                    dirtyFlags |= endImageVisible ? 8796093022208L : 4398046511104L;
                }
                endImageVisibility = endImageVisible ? View.VISIBLE : View.GONE;
            } else {
                endImageVisibility = 0;
            }
        } else {
            // No view-model bit is set, so these are placeholders only. Every write that uses them
            // is gated by a mask inside 0x3ffff3.
            imageDescription = null;
            progressClickListener = null;
            primaryText = null;
            secondaryClickListener = null;
            primaryClickListener = null;
            secondaryText = null;
            title = null;
            subtitle = null;
            primaryIcon = 0;
            imageResource = 0;
            secondaryAvailable = false;
            progressVisible = false;
            primaryAvailable = false;
            imageVisibility = 0;
            endImageVisibility = 0;
            secondaryIcon = 0;
            progressVisibility = 0;
            progress = 0.0f;
            progressCancelable = false;
            titleVisibility = 0;
            subtitleVisibility = 0;
        }

        // VISIBLE is kept only when the 0x220060 block below does not run, and in that case the
        // primary button's visibility is not written at all.
        int primaryButtonVisibility = View.VISIBLE;
        // Only the theme field (0x1) and the theme itself (0x2) change the text color, so a
        // view-model change alone leaves it untouched.
        ColorStateList primaryTextColor;
        if ((dirtyFlags & 0x200003L) != 0) {
            // fall back to a default color list when the theme has none
            primaryTextColor = primaryColorMissing ? mDefaultPrimaryTextColor : primaryColorValue;
        } else {
            primaryTextColor = null;
        }
        // The action button's text color follows the same rule, using the layout's default when
        // the theme's secondaryColorStates holds null.
        ColorStateList secondaryTextColor = (dirtyFlags & 0x200012L) != 0 ? secondaryColorMissing ? mDefaultSecondaryTextColor : secondaryColorValue : null;

        // The action button can show only when it is available and the preview flag is on. This
        // must be computed before the primary step, which overwrites previewEnabled. For example,
        // with the preview flag true, primary unavailable and secondary available,
        // secondaryEnabled is still true.
        long secondaryEnabledFlags = dirtyFlags & 0x206060L;
        boolean secondaryEnabled;
        if (secondaryEnabledFlags != 0) {
            if (secondaryAvailable) {
                secondaryEnabled = previewEnabled;
            } else {
                secondaryEnabled = false;
            }
            // A true result sets bit 0x800000 in the local mask, and the action-button step below
            // checks that bit to decide whether the busy state must be consulted.
            if (secondaryEnabledFlags != 0) {
                dirtyFlags |= secondaryEnabled ? 8388608L : 4194304L;
            }
        } else {
            secondaryEnabled = false;
        }
        // The primary button shows only when both isActionAvailable and the preview flag are true.
        // previewEnabled is reused to hold that combined result, so nothing after this point may
        // read it as the raw flag.
        long primaryVisibilityFlags = dirtyFlags & 0x220060L;
        if (primaryVisibilityFlags != 0) {
            if (!primaryAvailable) {
                previewEnabled = false;
            }
            if (primaryVisibilityFlags != 0) {
                dirtyFlags |= previewEnabled ? 35184372088832L : 17592186044416L;
            }
            primaryButtonVisibility = previewEnabled ? View.VISIBLE : View.GONE;
        }
        // the action button is hidden while the progress is shown
        if ((dirtyFlags & 0x800000L) != 0) {
            // isBusy is re-read here because progressVisible keeps its default false when the
            // loading mask 0x204020 was clean. For example, setPreviewEnabled alone sets only
            // 0x40, and without this read a busy item would show the action button.
            if (viewModel != null) {
                progressVisible = viewModel.isBusy();
            }
            if ((dirtyFlags & 0x204020L) != 0) {
                dirtyFlags |= progressVisible ? 34359738368L : 17179869184L;
            }
            if (progressVisible) {
                showActionButton = false;
            }
        } else {
            showActionButton = false;
        }
        // Worked case: available true, preview true and busy false give VISIBLE. Once the item
        // becomes busy, the action button turns GONE and the progress view turns VISIBLE.
        long actionVisibilityFlags = dirtyFlags & 0x206060L;
        int actionButtonVisibility;
        if (actionVisibilityFlags != 0) {
            if (!secondaryEnabled) {
                showActionButton = false;
            }
            if (actionVisibilityFlags != 0) {
                dirtyFlags |= showActionButton ? 2147483648L : 1073741824L;
            }
            actionButtonVisibility = showActionButton ? View.VISIBLE : View.GONE;
        } else {
            actionButtonVisibility = 0;
        }

        // Each view write below is guarded by the mask that was used to compute its value, so a
        // value defaulted above is never applied.
        if ((dirtyFlags & 0x20000aL) != 0) {
            ViewBindingAdapter.setBackground(this.cancelButton, primaryBackgroundValue);
        }
        // The primary button (cancelButton) forwards clicks to onActionClick, the action button to
        // onMenuClick and the progress view to onItemClick, through the three listener classes.
        if ((dirtyFlags & 0x200020L) != 0) {
            this.cancelButton.setOnClickListener(primaryClickListener);
            this.mActionButton.setOnClickListener(secondaryClickListener);
            this.mProgressView.setOnClickListener(progressClickListener);
        }
        if ((0x210020L & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.cancelButton, primaryText);
        }
        if ((dirtyFlags & 0x200003L) != 0) {
            this.cancelButton.setTextColor(primaryTextColor);
        }
        if ((dirtyFlags & 0x220060L) != 0) {
            this.cancelButton.setVisibility(primaryButtonVisibility);
        }
        if ((dirtyFlags & 0x240023L) != 0) {
            // The icon is tinted with the raw theme color, which may be null. Only the text color
            // uses the default fallback.
            TextViewBindings.setLeftDrawableTint(this.cancelButton, primaryIcon, primaryColorValue);
        }
        if ((0x2000a0L & dirtyFlags) != 0) {
            // The content description is applied only when getBuildSdkInt reports 4 or higher,
            // while visibility is set at any level.
            if (getBuildSdkInt() >= 4) {
                this.mImageStart.setContentDescription(imageDescription);
            }
            this.mImageStart.setVisibility(imageVisibility);
        }
        if ((0x200120L & dirtyFlags) != 0) {
            ImageBindings.setImageResourceId(this.mImageStart, imageResource);
        }
        if ((0x200220L & dirtyFlags) != 0) {
            this.mImageEnd.setVisibility(endImageVisibility);
        }
        if ((0x201020L & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.mActionButton, secondaryText);
        }
        if ((0x200012L & dirtyFlags) != 0) {
            this.mActionButton.setTextColor(secondaryTextColor);
        }
        if ((dirtyFlags & 0x206060L) != 0) {
            this.mActionButton.setVisibility(actionButtonVisibility);
        }
        // As with the primary button, the tint gets the raw secondary color, not the default
        // fallback used for the text.
        if ((0x208032L & dirtyFlags) != 0) {
            TextViewBindings.setLeftDrawableTint(this.mActionButton, secondaryIcon, secondaryColorValue);
        }
        if ((dirtyFlags & 0x204020L) != 0) {
            this.mProgressView.setVisibility(progressVisibility);
        }
        // The progress value and cancelable state are pushed on their own bits 0x80000 and
        // 0x100000, as well as on view-model replacement and full rebind.
        if ((dirtyFlags & 0x280020L) != 0) {
            CircleProgressView.bindProgress(this.mProgressView, progress);
        }
        if ((0x300020L & dirtyFlags) != 0) {
            CircleProgressView.bindCancelable(this.mProgressView, progressCancelable);
        }
        // The foreground color comes from the theme's primaryColor int and is 0 when the theme or
        // field is absent.
        if ((0x200006L & dirtyFlags) != 0) {
            CircleProgressView.bindForegroundColor(this.mProgressView, progressColorValue);
        }
        if ((0x200820L & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.titleView, title);
            this.titleView.setVisibility(titleVisibility);
        }
        if ((dirtyFlags & 0x200420L) != 0) {
            TextViewBindingAdapter.setText(this.subtitleView, subtitle);
            this.subtitleView.setVisibility(subtitleVisibility);
        }
    }

    /**
     * Forwards a click on the primary button to the view model's onActionClick. setValue returns
     * null when given null, so the view then gets no listener. executeBindings attaches this
     * instance only after setValue has returned it, so value is non-null when a click arrives.
     */
    public static class FirstClickListener implements android.view.View.OnClickListener {
        private de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel value;

        public FirstClickListener setValue(de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel value) {
            this.value = value;
            return this.value == null ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            this.value.onActionClick(arg0);
        }
    }

    /**
     * Follows the same pattern as FirstClickListener, forwarding clicks on the action button to
     * onMenuClick.
     */
    public static class SecondClickListener implements android.view.View.OnClickListener {
        private de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel value;

        public SecondClickListener setValue(de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel value) {
            this.value = value;
            return this.value == null ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            this.value.onMenuClick(arg0);
        }
    }

    /**
     * Follows the same pattern, forwarding clicks on the progress view to onItemClick.
     */
    public static class ThirdClickListener implements android.view.View.OnClickListener {
        private de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel value;

        public ThirdClickListener setValue(de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel value) {
            this.value = value;
            return this.value == null ? null : this;
        }

        @Override
        public void onClick(android.view.View arg0) {
            this.value.onItemClick(arg0);
        }
    }

    // bits 0-5: observed fields, 6: preview flag, 7-20: view model properties, 21: full rebind
    private long mDirtyFlags = 0xffffffffffffffffL;
    /**
     * These listener instances are created lazily in executeBindings and kept, so later passes
     * only swap the view model they point at.
     */
    private DocumentItemBottomBarBindingImpl.FirstClickListener mFirstClickListener;
    private DocumentItemBottomBarBindingImpl.SecondClickListener mSecondClickListener;
    private DocumentItemBottomBarBindingImpl.ThirdClickListener mThirdClickListener;
}
