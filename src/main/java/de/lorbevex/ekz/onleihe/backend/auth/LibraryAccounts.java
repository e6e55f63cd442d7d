/*
 * Keeps the app's library logins as Android AccountManager accounts of one type. Each account's
 * cid, lid, library name, version, expiry, active flag and an encrypted password copy are stored
 * as user data. Reads and writes go through a static ReentrantLock shared by all instances.
 * Because the lock is reentrant, locked methods can call each other; for example, createAccount
 * calls hasAccount and canAddAccount. Accounts with any "ignored" value are hidden from
 * getAccounts, and so from counting, lookup and active-account choice. migrateAccounts rewrites
 * accounts below version 1 as new ones, and listeners receive the active account after each
 * account change.
 */
package de.lorbevex.ekz.onleihe.backend.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;
import de.lorbevex.ekz.onleihe.util.KeysetCipher;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manager class for onleihe user accounts on an android device.
 */
@SuppressWarnings("unused")
public class LibraryAccounts {

    private static final String TAG = "d";
    //##############################################################################################
    // MEMBER
    //##############################################################################################
    private final Context mContext;
    /**
     * Told to invalidate its user in refreshActiveStates, each time the active flags are
     * rewritten.
     */
    private final TopicRegistry topicRegistry;
    /**
     * Stays null until first use; read it through getAccountManager rather than directly.
     */
    private AccountManager accountManager;

    //##############################################################################################
    // CONSTRUCTOR
    //##############################################################################################
    public LibraryAccounts(final Context context) {
        // Uses the registry derived from the context; the second constructor lets a caller supply
        // its own.
        this(context, TopicRegistry.from(context));
    }

    public LibraryAccounts(final Context context, final TopicRegistry topicRegistry) {
        mContext = context;
        this.topicRegistry = topicRegistry;
    }

    //##############################################################################################
    // PRIVATE
    //##############################################################################################
    private AccountManager getAccountManager() {
        // Fetched on first use and then reused for the lifetime of this instance.
        if (accountManager == null) {
            accountManager = AccountManager.get(mContext);
        }
        return accountManager;
    }

    /**
     * True only for a non-null account that AccountManager lists under that account's own type,
     * matched with Account.equals (name and type). Unlike getAccounts, this also sees accounts
     * flagged ignored.
     */
    private boolean hasAccount(final Account account) {
        lock.lock();
        try {
            if (account != null) {
                for (final Account existing : getAccountManager().getAccountsByType(
                        account.type)) {
                    if (existing.equals(account)) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    //##############################################################################################
    // PUBLIC
    //##############################################################################################
    public int getAccountCount() {
        // Counts only visible accounts, because getAccounts drops ignored ones.
        return getAccounts().length;
    }

    public String getAccountType() {
        return mContext.getString(R.string.login_account_type);
    }

    /**
     * Caps visible accounts at five. For example, four visible accounts plus one ignored one give
     * a count of four, so one more may still be added.
     */
    public boolean canAddAccount() {
        return getAccountCount() < 5;
    }

    /**
     * Runs under the same lock as createAccount, migration and active-flag writes, so the listing
     * is not interleaved with them.
     */
    public Account[] getAccounts() {
        lock.lock();
        try {
            return removeIgnored(getAccountManager().getAccountsByType(getAccountType()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Overwrites the ignored slots of the passed array with null, then copies the rest, in order,
     * into a shorter array. For example, [A, B, C] with B ignored gives ignoredCount 1 and the
     * result [A, C]. Any non-null "ignored" value counts, even "false". When nothing is ignored,
     * the input array itself is returned.
     */
    private Account[] removeIgnored(Account[] accounts) {
        int ignoredCount = 0;
        for (int i = 0; i < accounts.length; i++) {
            final Account account = accounts[i];
            if (getAccountManager().getUserData(account, "ignored") != null) {
                ignoredCount++;
                accounts[i] = null;
            }
        }
        if (ignoredCount > 0) {
            final Account[] accountChecked = new Account[accounts.length - ignoredCount];
            for (int i = 0, j = 0; i < accounts.length; i++) {
                if (accounts[i] != null) {
                    accountChecked[j] = accounts[i];
                    j++;
                }
            }
            accounts = accountChecked;
        }
        return accounts;
    }

    /**
     * Runs migrateAccount over every non-ignored account of the app's type and discards each
     * returned account.
     */
    public void migrateAccounts() {
        lock.lock();
        try {
            for (final Account account : getAccountManager().getAccountsByType(getAccountType())) {
                if (getAccountManager().getUserData(account, "ignored") == null) {
                    migrateAccount(account);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private Account migrateAccount(final Account account) {
        if (getVersion(account) < 1) {
            final CurrentLibrary currentLibrary = PreferenceStore
                    .create(mContext)
                    .getObject("currentLibrary", CurrentLibrary.class);
            final String lid = getLid(account);
            final String cid = getCid(account);
            final String libraryTitle = getLibraryName(account);
            // A stored library name wins. Only when it is null, and the saved current library has
            // the same cid and lid, is that library's title used instead.
            final String newLibraryTitle = libraryTitle == null &&
                    currentLibrary != null &&
                    TextUtils.equals(currentLibrary.cid, cid) &&
                    TextUtils.equals(currentLibrary.lid, lid) ?
                    currentLibrary.title : libraryTitle;
            // peekAuthToken returns only a cached token, or null, without contacting the server.
            String token = getAccountManager().peekAuthToken(account, "fullAccess");
            String password = getAccountManager().getPassword(account);

            // Yields 0 when the value is missing or unparsable; createAccount stores it as it is.
            final long expireDate = getExpireDate(account);
            if (lid != null && cid != null) {
                Account accountNew = createAccount(account.name, null, cid, lid, newLibraryTitle,
                        token, password, expireDate);
                if (accountNew != null) {
                    // Flagging the old account ignored first hides it from getAccounts and
                    // migrateAccounts at once, before deleteAccount removes it and its library
                    // mapping.
                    getAccountManager()
                            .setUserData(account, "ignored", String.valueOf(true));
                    deleteAccount(mContext, account);
                }
                return accountNew;
            }
        }
        return account;
    }

    /**
     * Returns the visible accounts whose stored lid and cid both equal the arguments. A null lid
     * or cid yields an empty list, and each call builds a new mutable list.
     */
    public List<Account> findAccounts(String lid, String cid) {
        lock.lock();
        try {
            final List<Account> result = new ArrayList<>();
            if (lid != null && cid != null) {
                final Account[] accounts = getAccounts();
                if (accounts.length == 0) {
                    return result;
                }

                for (final Account account : accounts) {
                    if (lid.equals(getLid(account)) && cid.equals(getCid(account))) {
                        result.add(account);
                    }
                }
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the first visible account, in AccountManager order, whose "activeAccount" flag
     * parses as true. If none is flagged, the first visible account is flagged and returned, so
     * this getter can write user data. With no visible accounts it returns null.
     */
    public Account getActiveAccount() {
        lock.lock();
        try {
            Account activeAccount = null;
            final Account[] accounts = getAccounts();
            if (accounts.length > 0) {
                final AccountManager accMgr = getAccountManager();
                for (final Account account : accounts) {
                    final String isActive = accMgr.getUserData(account, "activeAccount");
                    // parseBoolean gives false for null and for anything other than "true" in any
                    // letter case.
                    if (Boolean.parseBoolean(isActive)) {
                        activeAccount = account;
                        break;
                    }
                }
                if (activeAccount == null) {
                    activeAccount = accounts[0];
                    accMgr.setUserData(activeAccount, "activeAccount",
                            String.valueOf(true));
                }
            }
            return activeAccount;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Goes through getActiveAccount, so this check can also flag the first account as active.
     */
    public boolean isActiveAccount(final Account account) {
        return isSameAccount(account, getActiveAccount());
    }

    /**
     * Null-safe equality: two nulls match, and a single null never matches.
     */
    public boolean isSameAccount(final Account accountA, final Account accountB) {
        if (accountA == null) {
            return accountB == null;
        } else if (accountB == null) {
            return false;
        }
        return accountA.equals(accountB);
    }

    /**
     * Selects the library for the account first, then flags this account as the only active one.
     */
    public void removeFromLibrary(Context context, Account account) {
        CurrentLibraryManager.getInstance(context).selectLibraryForAccount(account);
        refreshActiveStates(account);
    }

    /**
     * Applies the pending library before flagging submitAccount as the only active account.
     */
    public void resetLibrary(Account submitAccount, CurrentLibraryManager currentLibraryMgr) {
        currentLibraryMgr.applyPendingLibrary();
        refreshActiveStates(submitAccount);
    }

    public String getCid(Account account) {
        return getAccountManager().getUserData(account, "cid");
    }

    public String getLid(Account account) {
        return getAccountManager().getUserData(account, "lid");
    }

    /**
     * Missing and non-numeric stored values both give 0.
     */
    public long getExpireDate(Account account) {
        final String ms = getAccountManager().getUserData(account, "expireDate");
        long millis = 0;
        try {
            millis = ms != null ? Long.parseLong(ms) : 0;
        } catch (final NumberFormatException nfe) {
            //ignore
        }
        return millis;
    }

    /**
     * Missing or non-numeric values give 0, which migrateAccount treats as below version 1.
     */
    public int getVersion(Account account) {
        final String ms = getAccountManager().getUserData(account, "version");
        int version = 0;
        try {
            version = ms != null ? Integer.parseInt(ms) : 0;
        } catch (final NumberFormatException nfe) {
            //ignore
        }
        return version;
    }

    public String getReservationEmail(Account account) {
        return getAccountManager().getUserData(account, "reservationEmail");
    }

    public void setReservationEmail(Account account, String email) {
        getAccountManager().setUserData(account, "reservationEmail", email);
    }

    public void setLibraryName(Account account, String libraryName) {
        getAccountManager().setUserData(account, "libraryName", libraryName);
    }

    public void setIndividualUsername(Account account, String username) {
        getAccountManager().setUserData(account, "individualUsername", username);
    }

    /**
     * Reads the flag only; unlike getActiveAccount, it never falls back to the first account.
     */
    public boolean isMarkedActive(Account account) {
        String active = getAccountManager().getUserData(account, "activeAccount");
        return Boolean.parseBoolean(active);
    }

    public String getIndividualUsername(Account account) {
        return getAccountManager().getUserData(account, "individualUsername");
    }

    public String getLibraryName(Account account) {
        return getAccountManager().getUserData(account, "libraryName");
    }

    /**
     * False when there is no visible account, because getActiveAccount then returns null.
     */
    public boolean hasActivePassword() {
        return hasPassword(getActiveAccount());
    }

    /**
     * Checks the AccountManager password, not the encrypted "password" user data that
     * createAccount writes.
     */
    public boolean hasPassword(final Account account) {
        return account != null && !TextUtils.isEmpty(getAccountManager().getPassword(account));
    }

    /**
     * No-op for null. Otherwise it invalidates the cached "fullAccess" token, then clears both the
     * AccountManager password and the encrypted copy kept in user data.
     */
    public void clearPassword(final Account account) {
        if (account == null) {
            return;
        }
        invalidateAuthToken(account);
        final AccountManager manager = getAccountManager();
        manager.setPassword(account, null);
        manager.setUserData(account, "password", null);
    }

    public void clearActivePassword() {
        clearPassword(getActiveAccount());
    }

    /**
     * No-op for null. Does not take the lock; after removing the account, it also drops the
     * account's library mapping in CurrentLibraryManager.
     */
    public void deleteAccount(final Context context, final Account account) {
        if (account == null) {
            return;
        }
        Log.d("UserManager", "deleteAccount: delete user");
        // removeAccountExplicitly exists from API 22. Older releases use the deprecated
        // removeAccount with no callback, which returns without waiting for the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getAccountManager().removeAccountExplicitly(account);
        } else {
            //noinspection deprecation
            getAccountManager().removeAccount(account, null, null);
        }
        CurrentLibraryManager.getInstance(context).removeLibraryForAccount(account);
    }

    /**
     * No-op for a null account, or when no "fullAccess" token is cached.
     */
    private void invalidateAuthToken(final Account account) {
        if (account == null) {
            return;
        }
        final String token = getAccountManager().peekAuthToken(account, "fullAccess");
        if (token == null) {
            return;
        }
        getAccountManager().invalidateAuthToken(getAccountType(), token);
    }

    /**
     * The update callback holds the listener only weakly, so registering does not keep it alive.
     * Once the listener is collected, the callback unregisters itself on the next account change.
     * Each change passes getActiveAccount's result, possibly null, whether or not the active
     * account changed. The callback is stored on the listener so that removeListener can find it.
     */
    public void addListener(final AccountChangeListener listener) {
        final WeakReference<AccountChangeListener> listenerRef = new WeakReference<>(listener);
        listener.accountsListener = new OnAccountsUpdateListener() {

            @Override
            public void onAccountsUpdated(final Account[] accounts) {
                final AccountChangeListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onActiveAccountChanged(getActiveAccount());
                } else {
                    getAccountManager().removeOnAccountsUpdatedListener(this);
                }
            }
        };
        // A null handler delivers callbacks on the main thread, and false skips an immediate call
        // at registration.
        getAccountManager().addOnAccountsUpdatedListener(listener.accountsListener, null, false);
    }

    /**
     * No-op for a listener never passed to addListener; the stored callback is left in its field.
     */
    public void removeListener(final AccountChangeListener listener) {
        if (listener.accountsListener != null) {
            getAccountManager().removeOnAccountsUpdatedListener(listener.accountsListener);
        }
    }

    /**
     * Writes "true" to the account equal to activeAccount and "false" to every other visible
     * account; a null activeAccount clears them all. Ignored accounts are not touched.
     */
    private void refreshActiveStates(final Account activeAccount) {
        lock.lock();
        try {
            for (final Account account : getAccounts()) {
                getAccountManager()
                        .setUserData(account, "activeAccount",
                                String.valueOf(isSameAccount(account, activeAccount)));
            }
            // Runs after all flags are written, while the lock is still held.
            topicRegistry.invalidateUser();
            Log.d("UserManager", "setAccountActiveStates: UPDATE TABS NOW ################################################");
        } finally {
            lock.unlock();
        }
    }

    /**
     * For example, user, c1 and l2 give "user@c1-l2"; null parts appear as "null".
     */
    public static String buildAccountName(final String username, String cid, String lid) {
        return username + "@" + cid + "-" + lid;
    }

    /**
     * Cuts at the last "@", so "me@mail@c1-l2" gives "me@mail"; a name without "@" comes back
     * unchanged. Throws on null.
     */
    public static String stripAccountSuffix(String username) {
        final int offset = username.lastIndexOf("@");
        return offset >= 0 ? username.substring(0, offset) : username;
    }

    /**
     * Returns the account, or null when it is new and five visible accounts already exist; in that
     * case nothing is written. An existing account, including an ignored one, gets only a new
     * AccountManager password, expiry and token, keeping its cid, lid, library name and version.
     * password is the value encrypted into user data, while accountPassword is the one handed to
     * AccountManager.
     */
    public Account createAccount(String username, final String password, final String cid,
                                 final String lid, final String libraryName, final String token,
                                 final String accountPassword, final long expireDate) {
        lock.lock();
        try {
            final Account account =
                    new Account(buildAccountName(username, cid, lid),
                            mContext.getString(R.string.login_account_type));
            final AccountManager manager = getAccountManager();
            boolean created;
            if (hasAccount(account)) {
                manager.setPassword(account, accountPassword);
                created = true;
            } else if (canAddAccount()) {
                // Starts with empty user data; the fields below are set one by one afterwards.
                manager.addAccountExplicitly(account, accountPassword, new Bundle(0));
                manager.setUserData(account, "cid", cid);
                manager.setUserData(account, "lid", lid);
                manager.setUserData(account, "libraryName", libraryName);
                // Version 1 keeps migrateAccount from touching this account.
                manager.setUserData(account, "version", Integer.toString(1));
                try {
                    // A null password stores null. An encryption failure is only logged, and the
                    // account still counts as created.
                    String encryptedPW = password != null
                            ? KeysetCipher.getInstance(mContext).encrypt(password) : null;
                    manager.setUserData(account, "password", encryptedPW);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to store password.", e);
                }
                created = true;
            } else {
                created = false;
            }
            if (created) {
                // Applied to both new and existing accounts; a null token leaves any cached token
                // in place.
                manager.setUserData(account, "expireDate", String.valueOf(expireDate));
                if (token != null) {
                    manager.setAuthToken(account, "fullAccess", token);
                }
                return account;
            }
            return null;
        } finally {
            lock.unlock();
        }
    }
    //##############################################################################################
    // STATIC
    //##############################################################################################
    private final static ReentrantLock lock = new ReentrantLock();
    /**
     * Process-wide instance built from the application context, which lives as long as the
     * process.
     */
    @SuppressLint("StaticFieldLeak")
    private static LibraryAccounts instance;

    /**
     * Created on the first call, so later calls ignore their context. Instances made with the
     * constructors share the static lock but not this field.
     */
    public static LibraryAccounts getInstance(Context context) {
        if (instance == null) {
            instance = new LibraryAccounts(context.getApplicationContext());
        }
        return instance;
    }

    //##############################################################################################
    // INNER CLASS
    //##############################################################################################
    public static abstract class AccountChangeListener {

        /**
         * Set by addListener and read by removeListener; stays null until the listener is added.
         */
        private OnAccountsUpdateListener accountsListener;

        /**
         * Called after every account change that AccountManager reports, with the current active
         * account or null.
         */
        public abstract void onActiveAccountChanged(final Account activeAccount);
    }
}
