/*
 * Keeps the selected library in preferences under the key currentLibrary and changes it when the
 * active account changes. A lazily created singleton registers itself with LibraryAccounts. On an
 * account change, selectLibraryForAccount loads the library stored under that account's cid_lid
 * key and passes it to switchLibrary. When switchLibrary replaces an earlier selection, it sends
 * two tracking events and saves the earlier library under its own cid_lid key, the same key format
 * that loadLibraryForAccount reads. A pending library can be set aside and applied later.
 */
package de.lorbevex.ekz.onleihe.util;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;

import java.util.HashMap;
import java.util.Map;

public class CurrentLibraryManager extends LibraryAccounts.AccountChangeListener {

    private static CurrentLibraryManager instance;
    private CurrentLibrary pendingLibrary;
    private PreferenceStore mStorageUtil;
    private LibraryAccounts accountHelper;
    private GoogleAnalyticsTracker eventManager;

    public static CurrentLibraryManager getInstance(Context context) {
        if (instance == null) {
            // Built from the application context, so the long-lived instance and its helpers are
            // not tied to the caller's activity.
            instance = new CurrentLibraryManager(context.getApplicationContext());
        }
        return instance;
    }

    private CurrentLibraryManager(Context context) {
        mStorageUtil = PreferenceStore.create(context);
        accountHelper = LibraryAccounts.getInstance(context);
        // Registering here is what makes onActiveAccountChanged fire on account switches.
        accountHelper.addListener(this);
        eventManager = GoogleAnalyticsTracker.getInstance(context);
    }

    public CurrentLibrary getCurrentLibrary() {
        CurrentLibrary currentLibrary = mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
        // If nothing is stored yet but an account is active, selects that account's library and
        // reads the key again. The result stays null if the account lacks a cid or lid, or if no
        // library was stored for it.
        if (currentLibrary == null && accountHelper.getActiveAccount() != null) {
            selectLibraryForAccount(accountHelper.getActiveAccount());
            currentLibrary = mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
        }
        return currentLibrary;
    }

    @Override
    public void onActiveAccountChanged(Account activeAccount) {
        if (activeAccount != null) {
            selectLibraryForAccount(activeAccount);
        }
    }

    public void selectLibraryForAccount(Account account) {
        String cid = accountHelper.getCid(account);
        String lid = accountHelper.getLid(account);
        // Does nothing when cid or lid is empty, or when nothing is stored under the account's
        // key.
        if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(lid)) {
            CurrentLibrary library = loadLibraryForAccount(account);
            if (library != null) {
                switchLibrary(library);
            }
        }
    }

    public void switchLibrary(CurrentLibrary library) {
        CurrentLibrary currentLibrary = mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
        // only if selected library differs from current library
        // save new library stats as current library
        if (library != null
                && (currentLibrary == null
                || !library.lid.equals(currentLibrary.lid)
                || !library.cid.equals(currentLibrary.cid))) {
            // save as current library
            saveCurrentLibrary(library);
            // track the switch and keep the previous library under its own key
            if (currentLibrary != null) {
                // Tracking and archiving happen only when an earlier library existed, so the very
                // first selection is saved without any events.
                notifyLibraryChanged(library);
                // Example: switching from cid A, lid 1 to cid A, lid 2 saves the old library under
                // A_1, and a later account with cid A and lid 1 loads it from there.
                mStorageUtil.putJsonable(getLibraryStorageKey(currentLibrary), currentLibrary);
            }
        }
    }

    public void applyPendingLibrary() {
        // A null pending library makes switchLibrary do nothing; the pending value is cleared in
        // either case.
        switchLibrary(pendingLibrary);
        pendingLibrary = null;
    }

    public void removeLibraryForAccount(Account account) {
        String cid = accountHelper.getCid(account);
        String lid = accountHelper.getLid(account);
        if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(lid)) {
            // The entry under cid_lid is removed only if no other account, as judged by
            // isSameAccount, has the same cid and lid, because such accounts share that entry.
            boolean canRemove = true;
            Account[] accounts = accountHelper.getAccounts();
            if (accounts.length > 1) {
                for (Account toTest : accounts) {
                    if (!accountHelper.isSameAccount(toTest, account)) {
                        if (cid.equals(accountHelper.getCid(toTest)) && lid.equals(accountHelper.getLid(toTest))) {
                            canRemove = false;
                            break;
                        }
                    }
                }
            }
            if (canRemove) {
                mStorageUtil.remove(getAccountStorageKey(account));
            }
        }
    }

    public CurrentLibrary getPendingLibrary() {
        return pendingLibrary;
    }

    public void setPendingLibrary(CurrentLibrary pendingLibrary) {
        this.pendingLibrary = pendingLibrary;
    }

    private CurrentLibrary loadLibraryForAccount(Account account) {
        return mStorageUtil.getObject(getAccountStorageKey(account), CurrentLibrary.class);
    }

    private void saveCurrentLibrary(CurrentLibrary library) {
        mStorageUtil.putJsonable("currentLibrary", library);
    }

    private void notifyLibraryChanged(CurrentLibrary library) {
        Map<TrackingEvent.EventParameter, String> params = new HashMap<>();
        params.put(TrackingEvent.EventParameter.CUSTOMER_ID, library.cid);
        params.put(TrackingEvent.EventParameter.LIBRARY_ID, library.lid);
        eventManager.onEvent(new TrackingEvent(TrackingEvent.EventType.SWITCH_LIBRARY, params));
        eventManager.onEvent(new TrackingEvent(TrackingEvent.EventType.LIBRARY_SELECT, TrackingEvent.EventParameter.LIBRARY_ID, library.lid));
    }

    private String getAccountStorageKey(Account account) {
        // Uses the same cid_lid format as getLibraryStorageKey, so an account and a library with
        // equal ids point to the same entry.
        return accountHelper.getCid(account)
                + '_'
                + accountHelper.getLid(account);
    }

    private String getLibraryStorageKey(CurrentLibrary library) {
        return library.cid + '_' + library.lid;
    }
}
