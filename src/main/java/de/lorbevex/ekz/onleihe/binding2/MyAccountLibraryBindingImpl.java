/*
 * Keeps a library list row in step with a theme view model and a contact-method item. Setters and
 * property-change callbacks only set bits in mDirtyFlags under the object lock and ask for a
 * rebind. executeBindings later takes and clears those bits in one step and updates just the views
 * whose masks they hit. The theme's primaryColor tints both buttons. The item supplies the icon's
 * logo URL and description, plus the first button's click handler and visibility. The second
 * button's clicks reach onItemClick, which forwards them to whatever item is current at click
 * time.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ImageBindings;
import de.lorbevex.ekz.onleihe.binding.TextViewBindings;

public class MyAccountLibraryBindingImpl extends MyAccountLibraryBinding
    implements de.lorbevex.ekz.onleihe.listeners.ViewClickListener.ClickHandler {

    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    private final android.widget.LinearLayout mRoot;
    private final android.widget.ImageView libraryIcon;
    private final de.datagroup.android.view.CustomFontButton returnButton;
    private final de.datagroup.android.view.CustomFontButton borrowButton;
    // variables
    private long mDirtyFlags = -1L;
    // OnClickListener
    private final android.view.View.OnClickListener borrowClickListener;
    // OnClickListener
    private MyAccountLibraryBindingImpl.OnClickListenerImpl libraryClickListener;

    public MyAccountLibraryBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings collects the row's 4 views into an array that the private constructor reads
        // by index 0 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private MyAccountLibraryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 observed slots: 0 is the theme's color holder, 1 the theme view model and 2 the
        // library item, matching the cases in onFieldChange.
        super(bindingComponent, root, 3
            );
        this.mRoot = (android.widget.LinearLayout) bindings[0];
        this.mRoot.setTag(null);
        this.libraryIcon = (android.widget.ImageView) bindings[1];
        this.libraryIcon.setTag(null);
        this.returnButton = (de.datagroup.android.view.CustomFontButton) bindings[2];
        this.returnButton.setTag(null);
        this.borrowButton = (de.datagroup.android.view.CustomFontButton) bindings[3];
        this.borrowButton.setTag(null);
        setRootTag(root);
        // listeners
        this.borrowClickListener = new de.lorbevex.ekz.onleihe.listeners.ViewClickListener(this, 1);
        // Schedules the first full bind; mDirtyFlags began at -1 and is replaced here with 0x40.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40 is the full-refresh bit and is part of every mask in executeBindings, so
                // all views are rebound. The other bits are 0x1 color, 0x2 theme, 0x4 item, 0x8
                // name, 0x10 image URL and 0x20 website URL.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means executeBindings still has work to do.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Returns false for any variable id this row does not use, so the caller can tell the
        // value was ignored.
        boolean variableSet = true;
        // account
        if (BR.themeVM == variableId) {
            setAccount((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) variable);
        }
        // library
        else if (BR.viewModel == variableId) {
            setLibrary((de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.ContactMethodItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setAccount(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel Account) {
        // Registering slot 1 first routes later changes of this view model to onChangeAccount. Bit
        // 0x2 then makes the next pass reread primaryColor.
        updateRegistration(1, Account);
        this.account = Account;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }
    @Override
    public void setLibrary(de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.ContactMethodItem Library) {
        // Slot 2 routes the item's property changes to onChangeLibrary; bit 0x4 makes the next
        // pass reread every item-based value.
        updateRegistration(2, Library);
        this.library = Library;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches by observed slot; an unknown slot returns false, meaning nothing needs
        // rebinding.
        switch (localFieldId) {
            case 0 :
                return onChangeAccountColor((android.databinding.ObservableInt) object, fieldId);
            case 1 :
                return onChangeAccount((de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel) object, fieldId);
            case 2 :
                return onChangeLibrary((de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.ContactMethodItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeAccountColor(android.databinding.ObservableInt AccountColor, int fieldId) {
        // Only a whole-object change marks the color bit 0x1; any other id returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeAccount(de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel Account, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * BR._all marks the whole library. Ids BR.name, BR.imageUrl and BR.websiteUrl mark only the
     * name (0x8), phone (0x10) and info (0x20) bits, so one property change refreshes just its own
     * view.
     */
    private boolean onChangeLibrary(de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.ContactMethodItem Library, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.name) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.imageUrl) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.websiteUrl) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Bits are copied and cleared under one lock, so a change that arrives while views are
            // being updated sets fresh bits for the next pass and is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel Account = this.account;
        int AccountColorGetTgetImpl = 0;
        android.databinding.ObservableInt AccountColor = null;
        de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.ContactMethodItem Library = this.library;
        MyAccountLibraryBindingImpl.OnClickListenerImpl libraryOnInfoClick = null;
        java.lang.CharSequence libraryName = null;
        boolean libraryHasInfo = false;
        java.lang.String libraryPhone = null;
        int libraryInfoViewVISIBLEViewGONE = 0;

        // 0x43 covers a full refresh, a theme change or a color change. Example: setAccount alone
        // sets 0x2, which hits this mask but not 0x7c, so only the button colors change. The color
        // slot is re-registered each time, so a swapped theme's primaryColor is watched. With no
        // theme the color stays 0.
        if ((dirtyFlags & 0x43) != 0) {
            if(Account != null) {
                AccountColor = Account.primaryColor;
            }
            updateRegistration(0, AccountColor);

            if (AccountColor != null) {
                // read AccountColor.get()
                AccountColorGetTgetImpl = AccountColor.get();
            }
        }
        // 0x7c gathers every item-related bit plus the full refresh.
        if ((dirtyFlags & 0x7c) != 0) {
            if((dirtyFlags & 0x54) != 0) {
                if(Library != null) {
                    // libraryPhone actually holds getLogoUrl() and feeds the icon image below.
                    // Mask 0x54 fires on a full refresh, a new item or an image-URL change.
                    libraryPhone = Library.getLogoUrl();
                }
            }
            if((dirtyFlags & 0x44) != 0) {
                if(Library != null) {
                    if (this.libraryClickListener == null) {
                        this.libraryClickListener = new MyAccountLibraryBindingImpl.OnClickListenerImpl();
                    }
                    // withLibrary returns null for a null item, so the button is left without a
                    // listener.
                    libraryOnInfoClick = this.libraryClickListener.withLibrary(Library);
                }
            }
            if((dirtyFlags & 0x64) != 0) {
                // the info button is only shown when the library has info
                libraryHasInfo = (Library != null ? Library.getWebsiteUrl() : null) != null;
                if((dirtyFlags & 0x64) != 0) {
                    if(libraryHasInfo) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
                libraryInfoViewVISIBLEViewGONE = ((libraryHasInfo) ? (View.VISIBLE) : (View.GONE));
            }
            if((dirtyFlags & 0x4c) != 0) {
                if(Library != null) {
                    libraryName = Library.getName();
                }
            }
        }
        if ((dirtyFlags & 0x4c) != 0) {
            // The description is applied only when getBuildSdkInt() reports 4 or higher; a null
            // item gives a null description.
            if (getBuildSdkInt() >= 4) {
                this.libraryIcon.setContentDescription(libraryName);
            }
        }
        if ((dirtyFlags & 0x54) != 0) {
            // Passes the img_logo_onleihe drawable along with the URL, even when the URL is null.
            ImageBindings.loadImageUrl(this.libraryIcon, libraryPhone, R.drawable.img_logo_onleihe);
        }
        if ((dirtyFlags & 0x44) != 0) {
            // A null handler clears any listener set by an earlier bind.
            this.returnButton.setOnClickListener(libraryOnInfoClick);
        }
        if ((dirtyFlags & 0x43) != 0) {
            // Both buttons get the same color for their text and for the tint of their left arrow
            // drawable.
            this.returnButton.setTextColor(AccountColorGetTgetImpl);
            TextViewBindings.setLeftDrawableTintRes(this.returnButton, R.drawable.ic_arrow_right, AccountColorGetTgetImpl);
            this.borrowButton.setTextColor(AccountColorGetTgetImpl);
            TextViewBindings.setLeftDrawableTintRes(this.borrowButton, R.drawable.ic_arrow_right, AccountColorGetTgetImpl);
        }
        if ((dirtyFlags & 0x64) != 0) {
            // GONE also removes the button from the layout, not just from view.
            this.returnButton.setVisibility(libraryInfoViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x40) != 0) {
            // This listener never changes, so only the full-refresh bit attaches it.
            this.borrowButton.setOnClickListener(this.borrowClickListener);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onItemClick(int callbackId, android.view.View callbackArg0) {
        // callbackId is not checked. The item is read at click time, so the click goes to the
        // current item; with no item the click does nothing.
        boolean libraryNull1 = false;
        de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.ContactMethodItem library = this.library;
        // library != null
        libraryNull1 = (library) != (null);
        if (libraryNull1) {
            library.onContactClick(callbackArg0);
        }
    }
    /**
     * Forwards clicks to its item's onInfoClick; one instance is reused across rebinds instead of
     * being allocated on each one.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.ContactMethodItem library;
        public OnClickListenerImpl withLibrary(de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel.ContactMethodItem library) {
            this.library = library;
            // The null return lets the caller clear the view's listener, but the field is still
            // overwritten with null first.
            if (library == null) {
                return null;
            }
            return this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Through executeBindings this listener is attached only after withLibrary returned
            // it, which happens only when the item is non-null.
            this.library.onInfoClick(arg0);
        }
    }
}
