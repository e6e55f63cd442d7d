/*
 * Binds the document details layout to a theme model and a DocumentDetailsViewModel, and forwards
 * both into an included head binding that this class holds. Setters and observer callbacks OR bits
 * into mDirtyFlags. executeBindings() takes and clears those bits, reads the theme's primaryColor
 * (observed as field 0) for the tab indicator, and reads the current entry (field 1) for the
 * cover's title and images. It then passes model and details to the head binding, reattaches the
 * pager adapter, and last runs the head binding's own pending work. invalidateAll() and
 * hasPendingBindings() also cover the head binding.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ImageResourceBindings;
import de.lorbevex.ekz.onleihe.fragment.details.DocumentDetailsFragment;
import de.lorbevex.ekz.onleihe.model.ImageResources;
import de.lorbevex.ekz.onleihe.view.OnleiheTabLayout;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Binds the document details layout with an included head section. Bit 0x200 means "rebind
 * everything", and every mask tested in executeBindings() contains it.
 */
public class DocumentDetailsBinding extends TabbedDetailBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Starts with all bits set; invalidateAll() in the constructor narrows it to 0x200.
     */
    private long mDirtyFlags = -1;
    // includes
    private final DocumentItemBaseBinding headBinding;
    private final LinearLayout rootLayout;
    private final AppBarLayout appBar;

    static {
        // Six slots: the view in slot 2 (the AppBarLayout) includes include_document_details_head,
        // and that binding lands in slot 5.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(2,
                                                      new String[]{"include_document_details_head"},
                                                      new int[]{5},
                                                      new int[]{R.layout.include_document_details_head});
        sViewsWithIds = null;
    }

    public DocumentDetailsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private DocumentDetailsBinding(android.databinding.DataBindingComponent bindingComponent, View root,
                                   Object[] bindings) {
        // Four observed slots: 0 primaryColor, 1 entry, 2 theme model, 3 details. Null goes in for
        // the app bar, the collapsing toolbar and the toolbar, so those inherited fields are null
        // here; the AppBarLayout is held in appBar instead.
        super(bindingComponent, root, 4,
              null,
              null,
              (ImageView) bindings[1],
              (OnleiheTabLayout) bindings[3],
              null,
              (ViewPager) bindings[4]);
        this.coverImage.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.appBar = (AppBarLayout) bindings[2];
        this.appBar.setTag(null);
        this.headBinding = (DocumentItemBaseBinding) bindings[5];
        setContainedBinding(headBinding);
        this.tabLayout.setTag(null);
        this.viewPager.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x200L;
        }
        // The head is invalidated too, so a full rebind also redraws the included section.
        headBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the head alone is enough to report true.
        if (headBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.fragmentManager == variableId) {
            setFragment((android.support.v4.app.FragmentManager) variable);
        } else if (BR.onCoverClickListener == variableId) {
            setCoverClickListener((View.OnClickListener) variable);
        } else if (BR.themeVM == variableId) {
            setModel((ThemeViewModel) variable);
        } else if (BR.onBackClickListener == variableId) {
            setNavigationClickListener((View.OnClickListener) variable);
        } else if (BR.viewModel == variableId) {
            setDetails((DocumentDetailsViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setFragment(android.support.v4.app.FragmentManager fragment) {
        this.fragment = fragment;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.fragmentManager);
        super.requestRebind();
    }

    @Override
    public void setCoverClickListener(View.OnClickListener coverClickListener) {
        this.coverClickListener = coverClickListener;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.onCoverClickListener);
        super.requestRebind();
    }

    public void setModel(ThemeViewModel model) {
        // The theme is observed as field 2; its BR._all change sets the same 0x4 bit as replacing
        // it.
        updateRegistration(2, model);
        this.model = model;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setNavigationClickListener(View.OnClickListener navigationClickListener) {
        // No dirty bit exists for this setter because executeBindings() here does not read
        // navigationClickListener.
        this.navigationClickListener = navigationClickListener;
    }

    @Override
    public void setDetails(DocumentDetailsViewModel details) {
        // Observed as field 3; only a BR._all change matters here, whereas DetailTabsBinding also
        // watches the previous and next availability fields.
        updateRegistration(3, details);
        this.details = details;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onIndexChange((android.databinding.ObservableInt) object, fieldId);

            case 1:
                return onItemChange((SearchEntryViewModel) object, fieldId);
            case 2:
                return onModelChange((ThemeViewModel) object, fieldId);
            case 3:
                return onDetailsChange((DocumentDetailsViewModel) object, fieldId);
        }
        return false;
    }

    /**
     * The ObservableInt is the theme's primaryColor, registered in executeBindings().
     */
    private boolean onIndexChange(android.databinding.ObservableInt Index, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    /**
     * Field BR.title refreshes the cover title (0x80), and field BR.image refreshes the cover
     * images (0x100).
     */
    private boolean onItemChange(SearchEntryViewModel Item, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        } else if (fieldId == BR.title) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        } else if (fieldId == BR.image) {
            synchronized (this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    private boolean onModelChange(ThemeViewModel model, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onDetailsChange(DocumentDetailsViewModel details, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.support.v4.app.FragmentManager fragment = this.fragment;
        View.OnClickListener coverClickListener = this.coverClickListener;
        ThemeViewModel model = this.model;
        ImageResources ItemHeaderImageResources = null;
        int IndexGetValue = 0;
        SearchEntryViewModel Item = null;
        DocumentDetailsViewModel details = this.details;
        CharSequence ItemTitle = null;
        android.databinding.ObservableInt Index = null;
        // 0x205 = 0x200 full | 0x4 new theme | 0x1 colour changed. Example: with no theme, Index
        // stays null and IndexGetValue stays 0, and that 0 is what the indicator colour receives.
        if ((dirtyFlags & 0x205L) != 0) {
            if (model != null) {
                Index = model.primaryColor;
            }
            // Registering each pass follows the ObservableInt of the current theme, so a later
            // colour change on it sets 0x1.
            updateRegistration(0, Index);

            if (Index != null) {
                IndexGetValue = Index.get();
            }
        }
        // 0x39a also holds 0x10 (fragment), but only the inner 0x38a block reads anything.
        if ((dirtyFlags & 0x39aL) != 0) {
            // 0x38a = 0x200 | 0x100 image | 0x80 title | 0x8 new details | 0x2 entry replaced.
            if ((dirtyFlags & 0x38aL) != 0) {

                if (details != null) {
                    Item = details.getEntryHolder();
                }
                updateRegistration(1, Item);

                // 0x28a leaves out 0x100, so an image change skips the title; 0x30a leaves out
                // 0x80, so a title change skips the images.
                if ((dirtyFlags & 0x28aL) != 0) {
                    if (Item != null) {
                        ItemTitle = Item.getTitle();
                    }
                }
                if ((dirtyFlags & 0x30aL) != 0) {
                    if (Item != null) {
                        ItemHeaderImageResources = Item.getImageResources();
                    }
                }
            }
        }
        if ((dirtyFlags & 0x28aL) != 0) {
            // The SDK check guards setContentDescription, which exists from API level 4.
            if (getBuildSdkInt() >= 4) {
                this.coverImage.setContentDescription(ItemTitle);
            }
        }
        if ((dirtyFlags & 0x220L) != 0) {
            this.coverImage.setOnClickListener(coverClickListener);
        }
        if ((dirtyFlags & 0x30aL) != 0) {
            // This layout calls loadBestImage, where DetailTabsBinding calls loadLargestImage.
            ImageResourceBindings.loadBestImage(this.coverImage,
                                                ItemHeaderImageResources,
                                                getDrawableFromResource(this.coverImage, R.drawable.img_cover_placeholder));
        }
        if ((dirtyFlags & 0x204L) != 0) {
            // Theme and details are only handed to the head here; the head rebinds in
            // executeBindingsOn at the end of this pass.
            this.headBinding.setDocument(model);
        }
        if ((dirtyFlags & 0x208L) != 0) {
            this.headBinding.setDocumentItem(details);
        }
        if ((dirtyFlags & 0x205L) != 0) {
            this.tabLayout.setSelectedTabIndicatorColor(IndexGetValue);
        }
        // 0x218 = 0x200 | 0x10 new fragment manager | 0x8 new details.
        if ((dirtyFlags & 0x218L) != 0) {
            DocumentDetailsFragment.DocumentDetailsPagerAdapter.attach(this.viewPager, details,
                                                                       fragment);
        }
        // Runs after the head's variables were set above, so the head sees this pass's model and
        // details.
        executeBindingsOn(headBinding);
    }
}
