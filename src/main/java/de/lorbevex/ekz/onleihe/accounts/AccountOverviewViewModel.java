/*
 * Builds the ordered list of section view models for an account overview screen: a library
 * section, one item per library account plus an add-account cell, an Adobe ID section, and a
 * not-logged-in message when there are no accounts. The list is rebuilt from scratch when the
 * active account changes, when the stored "currentLibrary" preference changes (full constructor
 * only), or when compact mode is set. Clicks from child items go through private dispatch methods
 * to optional host listeners; an unset listener simply drops the event. start and pause are passed
 * on to every item, and a rebuild while started pauses the old items and starts the new ones.
 */
package de.lorbevex.ekz.onleihe.accounts;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.ContactService;
import de.lorbevex.ekz.onleihe.backend.api.UserService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts.AccountChangeListener;
import de.lorbevex.ekz.onleihe.backend.response.ContactMethodChoicesResponse;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.placeholder.NotLoggedInPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.Lifecycle;
import de.lorbevex.ekz.onleihe.viewmodel.Loadable;
import de.lorbevex.ekz.onleihe.viewmodel.StateProvider;

import java.util.ArrayList;
import java.util.List;

public class AccountOverviewViewModel extends BaseViewModel {

    /**
     * Registered in both constructors, so any active-account change rebuilds the whole list with
     * initState true.
     */
    private final AccountChangeListener accountListener = new AccountChangeListener() {
        @Override
        public void onActiveAccountChanged(Account account) {
            refreshItems();
        }
    };

    private final ReaderFacade adobeIdSession;
    private final PreferenceStore mStorageUtil;
    private final LibraryAccounts accountManager;
    private final UserService contactService;
    private final ContactService libraryService;

    // set by the constructor without reader; hides the library and Adobe ID placeholders
    private boolean limited = false;
    /**
     * When non-null, replaces the account manager's accounts at the next rebuild; assigning it
     * does not rebuild by itself.
     */
    private Account[] accounts;
    private boolean compactMode = false;
    /**
     * True between start and the next pause; rebuildItems and dispatchLifecycle use it to decide
     * whether items are started or paused.
     */
    private boolean started;
    private CurrentLibrary currentLibrary;

    /**
     * Stored once and handed to every rebuilt item; the dispatch methods read the listener field
     * at event time, so a listener set after the items were built still receives events.
     */
    private final WebsiteListener websiteOpener = this::dispatchOpenWebsite;
    private final ContactListener contactPressed = this::dispatchContactPressed;

    /**
     * Forwards to whatever adobeIdListener holds when the event fires, so items built earlier need
     * no rebuild when the host replaces the listener.
     */
    private final AdobeIdListener adobeIdCallback = new AdobeIdListener() {
        @Override
        public void onLoginRequested() {
            if (adobeIdListener != null) {
                adobeIdListener.onLoginRequested();
            }
        }

        @Override
        public void onErrorMessage(String errorMessage) {
            if (adobeIdListener != null) {
                adobeIdListener.onErrorMessage(errorMessage);
            }
        }

        @Override
        public void onStateChanged(boolean installed) {
            if (adobeIdListener != null) {
                adobeIdListener.onStateChanged(installed);
            }
        }
    };
    private ContactListener contactListener;
    AdobeIdListener adobeIdListener;
    private WebsiteListener websiteListener;
    private ContextMenuListener contextMenuListener;
    private AccountCellListener accountCellListener;
    private AddAccountListener addAccountListener;
    /**
     * Null until the first rebuild; both constructors call refreshItems, so it is non-null once
     * construction returns.
     */
    private List<ListItem> items;

    /**
     * Full mode: reads the stored current library before the first rebuild, because rebuildItems
     * uses it to choose between the real library section and the contact-method placeholder.
     */
    public AccountOverviewViewModel(Context context, ReaderFacade reader, PreferenceStore storageUtil,
                                    LibraryAccounts accountManager, UserService contactService,
                                    ContactService libraryService) {
        super(context);
        this.adobeIdSession = reader;
        this.mStorageUtil = storageUtil;
        this.currentLibrary = mStorageUtil.getObject("currentLibrary",
                CurrentLibrary.class);
        // The same key is read at construction and re-read on every change, so a library switch
        // rebuilds the list.
        this.mStorageUtil.registerListener("currentLibrary",
                this::onCurrentLibraryChanged);
        this.accountManager = accountManager;
        this.contactService = contactService;
        this.libraryService = libraryService;
        this.accountManager.addListener(accountListener);
        refreshItems();
    }

    /**
     * Limited mode: no reader, no preference listener and currentLibrary stays null, so the list
     * has neither a library section nor an Adobe ID section, only account items, the add-account
     * cell and the possible not-logged-in message.
     */
    public AccountOverviewViewModel(Context context, PreferenceStore storageUtil,
                                    LibraryAccounts accountManager,
                                    UserService contactService,
                                    ContactService libraryService) {
        super(context);
        this.adobeIdSession = null;
        this.accountManager = accountManager;
        this.mStorageUtil = storageUtil;
        this.contactService = contactService;
        this.libraryService = libraryService;
        this.limited = true;
        this.accountManager.addListener(accountListener);
        refreshItems();
    }

    private void dispatchOpenWebsite(String url) {
        if (websiteListener != null) {
            websiteListener.onOpenWebsite(url);
        }
    }

    private void dispatchContactPressed(ContactMethodChoicesResponse name, View clickedView) {
        if (contactListener != null) {
            contactListener.onPressContact(name, clickedView);
        }
    }

    /**
     * The changed key passed in is ignored; the listener is only registered for "currentLibrary".
     */
    private void onCurrentLibraryChanged(String s) {
        reloadCurrentLibrary();
    }

    /**
     * Restores into the items in the list right now; a later rebuild creates new item instances
     * that do not receive this bundle.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        for (ListItem item : items) {
            item.restoreState(savedInstanceState);
        }
    }

    @Override
    public void saveState(Bundle saveState) {
        for (ListItem item : items) {
            item.saveState(saveState);
        }
    }

    /**
     * The limited check keeps currentLibrary null in limited mode.
     */
    private void reloadCurrentLibrary() {
        if (!limited) {
            currentLibrary = mStorageUtil.getObject("currentLibrary",
                    CurrentLibrary.class);
            refreshItems();
        }
    }

    /**
     * Passes initState true so the active account's item is built with its initial flag set.
     */
    public void refreshItems() {
        rebuildItems(true);
    }

    /**
     * Order of sections: library, accounts title, account items, add-account cell, Adobe ID, then
     * the not-logged-in message. initState is combined with isActiveAccount; for three accounts
     * with the second one active and initState true, only the item at index 1 gets true, while
     * initState false gives every item false.
     */
    public void rebuildItems(boolean initState) {
        List<ListItem> tmp = new ArrayList<>();
        // Created up front because both the real library branch and the full-mode fallback use the
        // same title.
        TitleItem library = new TitleItem(mContext, mContext.getString(R.string.my_account_overview_library_title));
        if (currentLibrary != null) {
            tmp.add(library);
            ListItem contactSection = new LibraryItem(mContext,
                    libraryService,
                    mStorageUtil,
                    currentLibrary,
                    websiteOpener,
                    contactPressed);
            tmp.add(contactSection);
        } else if (!limited) {
            tmp.add(library);
            tmp.add(new ContactMethodView(mContext, contactPressed));
        }
        // accounts set from outside hide the accounts title and the add-account cell
        final boolean reuseAccountContext;
        final Account[] localAccounts;
        // An empty array set from outside counts as no accounts, so the list gets no account items
        // and ends with the not-logged-in message.
        if (accounts != null) {
            localAccounts = accounts;
            reuseAccountContext = true;
        } else {
            localAccounts = accountManager.getAccounts();
            reuseAccountContext = false;
        }
        // With no accounts, this whole block is skipped: no title, no account items and no
        // add-account cell.
        if (localAccounts.length != 0) {
            // The accounts title is also left out in limited mode, even when the accounts come
            // from the manager.
            if (!reuseAccountContext && !limited) {
                TitleItem accountsTitle = new TitleItem(mContext,
                        mContext.getString(R.string.my_account_overview_account_title));
                tmp.add(accountsTitle);
            }
            // The loop index is passed to each item as its position among the accounts.
            for (int i = 0; i < localAccounts.length; i++) {
                Account account = localAccounts[i];
                AccountItem accountSection =
                        new AccountItem(mContext,
                                contactService,
                                accountManager,
                                account,
                                this::dispatchContextMenu,
                                this::dispatchAccountCell,
                                limited,
                                compactMode,
                                (accountManager.isActiveAccount(account) && initState),
                                i);
                tmp.add(accountSection);
            }
            // The add-account cell is still added in limited mode; the limited flag is passed on
            // to it.
            if (!reuseAccountContext) {
                AddAccountItem addAccountItem =
                        new AddAccountItem(mContext, accountManager, this::dispatchAddAccount,
                                limited);
                tmp.add(addAccountItem);
            }
        }
        TitleItem adobeHeader = new TitleItem(mContext, mContext.getString(R.string.my_account_overview_adobe_id_title));
        // A non-null reader gives the real Adobe ID item; full mode without one shows the header
        // over an empty placeholder section.
        if (adobeIdSession != null) {
            tmp.add(adobeHeader);
            tmp.add(new AdobeIdItem(mContext, adobeIdSession, adobeIdCallback, websiteOpener));
        } else if (!limited) {
            tmp.add(adobeHeader);
            tmp.add(new AdobeIdPlaceholderItem(mContext));
        }
        // Added last, so with no accounts the message closes the list after the Adobe ID section.
        if (localAccounts.length == 0) {
            tmp.add(new MessageItem(mContext, new NotLoggedInPlaceholder(mContext, 3)));
        }
        // This check also protects the first rebuild in the constructor, where items is still null
        // and started is false.
        if (started) {
            for (ListItem item : items) {
                item.pause();
            }
        }
        // The list is swapped before the notification so bound views that re-read getItems get the
        // new sections.
        this.items = tmp;
        notifyPropertyChanged(BR.sections);
        // Starts the new items only if the view model is started, matching the state the old items
        // had.
        if (started) {
            dispatchLifecycle();
        }
    }

    private void dispatchContextMenu(Account account, View anchor) {
        if (contextMenuListener != null) {
            contextMenuListener.onPressContextMenu(account, anchor);
        }
    }

    private void dispatchAccountCell(Account account) {
        if (accountCellListener != null) {
            accountCellListener.onPressAccountCell(account);
        }
    }

    private void dispatchAddAccount() {
        if (addAccountListener != null) {
            addAccountListener.onPressAddAccount();
        }
    }

    /**
     * Takes effect at the next refreshItems or setCompactMode call.
     */
    public void setAccounts(Account[] accounts) {
        this.accounts = accounts;
    }

    /**
     * Rebuilds immediately so every account item is created again with the new mode.
     */
    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
        refreshItems();
    }

    public void setAdobeIdListener(AdobeIdListener adobeIdListener) {
        this.adobeIdListener = adobeIdListener;
    }

    public void setWebsiteListener(WebsiteListener websiteListener) {
        this.websiteListener = websiteListener;
    }

    public void setContactListener(ContactListener contactListener) {
        this.contactListener = contactListener;
    }

    public void setContextMenuListener(ContextMenuListener contextMenuListener) {
        this.contextMenuListener = contextMenuListener;
    }

    public void setAccountCellListener(AccountCellListener accountCellListener) {
        this.accountCellListener = accountCellListener;
    }

    public void setAddAccountListener(AddAccountListener addAccountListener) {
        this.addAccountListener = addAccountListener;
    }

    public List<ListItem> getItems() {
        return items;
    }

    /**
     * super.start is always called, but items are started only on the transition from paused, so
     * repeated calls do not start them twice.
     */
    @Override
    public void start() {
        super.start();
        if (started) {
            return;
        }
        started = true;
        dispatchLifecycle();
    }

    @Override
    public void pause() {
        super.pause();
        if (!started) {
            return;
        }
        started = false;
        dispatchLifecycle();
    }

    /**
     * Applies the current started value to every item in the list.
     */
    private void dispatchLifecycle() {
        for (ListItem item : items) {
            if (started) {
                item.start();
            } else {
                item.pause();
            }
        }
    }

    /**
     * Removing here means clearing the account's stored password through the account manager; this
     * method does not rebuild the list itself.
     */
    public void removeAccount(Account account) {
        accountManager.clearPassword(account);
    }

    @Override
    public TrackingEvent createStartEvent() {
        return new TrackingEvent(TrackingEvent.EventType.SHOW_MY_ACCOUNT,
                TrackingEvent.EventParameter.MY_ACCOUNT_TYPE,
                TrackingEvent.StatisticsView.OVERVIEW.toString());
    }

    /**
     * Library section used in full mode when no current library is stored: logo, website and name
     * are null, info clicks do nothing, and a contact click reports a null contact together with
     * the clicked view.
     */
    private static class ContactMethodView extends BaseViewModel implements ContactMethodItem {
        private ContactListener contactListener;

        ContactMethodView(Context context, ContactListener contactListener) {
            super(context);
            this.contactListener = contactListener;
        }

        @Override
        public void onContactClick(View v) {
            if (contactListener != null) {
                contactListener.onPressContact(null, v);
            }
        }

        @Override
        public void onInfoClick(View v) {

        }

        @Override
        public String getLogoUrl() {
            return null;
        }

        @Override
        public String getWebsiteUrl() {
            return null;
        }

        @Override
        public CharSequence getName() {
            return null;
        }
    }

    /**
     * Adobe ID section with no behaviour beyond the base view model, shown in full mode when there
     * is no reader.
     */
    private static class AdobeIdPlaceholderItem extends BaseViewModel implements AdobeIdSection {

        AdobeIdPlaceholderItem(Context context) {
            super(context);
        }
    }

    /**
     * Extends Lifecycle so the overview can start and pause every section the same way.
     */
    public interface ListItem extends Lifecycle {

    }

    public interface TextItem extends ListItem {
        String getText();
    }

    public interface ContactMethodItem extends ListItem {

        String getWebsiteUrl();

        String getLogoUrl();

        void onInfoClick(View v);

        void onContactClick(View v);

        CharSequence getName();
    }

    public interface AdobeIdSection extends ListItem {

    }

    /**
     * Shows a fixed placeholder through StateProvider; the overview uses it for the not-logged-in
     * message.
     */
    public static class MessageItem extends BaseViewModel implements StateProvider, ListItem {

        private final Placeholder placeholder;

        MessageItem(Context context, Placeholder placeholder) {
            super(context);
            this.placeholder = placeholder;
        }

        @Override
        public Placeholder getState() {
            return placeholder;
        }
    }

    public interface LoginItem extends ListItem, Loadable {

        String getUsername();

        boolean isRemembered();

        void onLoginClick(View v);

        void onForgotClick(View v);

        void onHelpClick(View v);

        void setUsername(String s);

        String getPassword();

        boolean isActivated();

        void setPassword(String s);
    }

    public interface AccountRowItem extends ListItem {
        boolean isActive();

        String getNumber();

        boolean isSelected();

        CharSequence getSubtitle();

        String getLabel();

        String getStatus();

        boolean isLocked();

        void onOpenClick(View v);

        void onRemoveClick(View v);
    }

    public interface AccountActionItem extends ListItem {
        boolean isChecked();

        boolean isSelected();

        void onToggleClick(View v);
    }

    /**
     * Host callbacks; each one is optional and forwarded only when set.
     */
    public interface WebsiteListener {
        void onOpenWebsite(String url);
    }

    public interface AdobeIdListener {
        void onLoginRequested();

        void onStateChanged(boolean installed);

        void onErrorMessage(String message);
    }

    public interface ContactListener {
        void onPressContact(ContactMethodChoicesResponse contact, View view);
    }

    public interface ContextMenuListener {
        void onPressContextMenu(Account account, View anchor);
    }

    public interface AccountCellListener {
        void onPressAccountCell(Account account);
    }

    public interface AddAccountListener {
        void onPressAddAccount();
    }
}
