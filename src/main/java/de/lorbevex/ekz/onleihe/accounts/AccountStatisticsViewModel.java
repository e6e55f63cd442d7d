/*
 * Loads the active library account's statistics and exposes them as a list of StatisticsItem
 * sections. Active-account changes and start lead to refreshStatistics, which starts a request
 * when started, shows a not-logged-in placeholder when there is no account, or clears the items
 * otherwise. Each request runs through TaskRunner with a fresh cancel token; a new load and pause
 * both cancel the pending one. Results are mapped to items and published under BR.sections. Auth
 * failures show the not-logged-in placeholder, other failures show an error placeholder with
 * retry, and service errors leave the state as it is.
 */
package de.lorbevex.ekz.onleihe.accounts;

import android.accounts.Account;
import android.content.Context;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.backend.api.AccountService;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts.AccountChangeListener;
import de.lorbevex.ekz.onleihe.backend.response.MyAccountStatisticsResponse;
import de.lorbevex.ekz.onleihe.model.StatisticsSection;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NotLoggedInPlaceholder;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.viewmodel.Loadable;
import de.lorbevex.ekz.onleihe.viewmodel.LoadingViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.StateProvider;

import java.util.Collections;
import java.util.List;

import org.jdeferred.Promise;

public class AccountStatisticsViewModel extends LoadingViewModel implements StateProvider, Loadable {

    private final AccountChangeListener accountListener = new AccountChangeListener() {
        @Override
        public void onActiveAccountChanged(Account account) {
            refreshStatistics();
        }
    };
    private final AccountService statisticsApi;
    private final LibraryAccounts accountManager;

    /**
     * Cancelable of the pending request, or null when none is running.
     */
    private Cancelable requestTask;
    /**
     * The active account seen last; start compares it with the current active account to decide
     * whether to refresh.
     */
    private Account currentAccount;
    private boolean started;

    /**
     * Starts empty rather than null, so getItems and the isEmpty check in start work before any
     * load.
     */
    private List<StatisticsItem> items = Collections.emptyList();

    public AccountStatisticsViewModel(Context context, LibraryAccounts accountManager,
                                      AccountService statisticsApi) {
        super(context);
        this.statisticsApi = statisticsApi;
        this.accountManager = accountManager;
        this.accountManager.addListener(accountListener);
        this.currentAccount = this.accountManager.getActiveAccount();
        refreshStatistics();
    }

    /**
     * While paused with an account, the items are cleared; the empty list later makes start load
     * again.
     */
    private void refreshStatistics() {
        currentAccount = accountManager.getActiveAccount();
        if (started && currentAccount != null) {
            // Cancels here as well because loadStatistics returns early without cancelling when
            // the new account has no password.
            cancel();
            loadStatistics(currentAccount);
        } else if (currentAccount == null) {
            setState(new NotLoggedInPlaceholder(mContext, 2));
            setItems(Collections.emptyList());
        } else {
            setItems(Collections.emptyList());
        }
    }

    private void cancel() {
        if (requestTask != null) {
            requestTask.cancel();
            requestTask = null;
        }
    }

    /**
     * Uses the last observed account rather than asking the manager again; does nothing when there
     * is none.
     */
    public void reload() {
        Account account = this.currentAccount;
        if (account != null) {
            loadStatistics(account);
        }
    }

    private void loadStatistics(Account account) {
        // Without a stored password, no request is made and the not-logged-in placeholder is
        // shown.
        if (!accountManager.hasPassword(account)) {
            setState(new NotLoggedInPlaceholder(mContext, 2));
            setItems(Collections.emptyList());
            return;
        } else {
            setLoading(true);
            resetState();
        }
        cancel();
        // A new token per request, so cancel stops only this request.
        requestTask = CancelToken.createCancelable();
        String cid = accountManager.getCid(account);
        TaskRunner.submitOn(statisticsApi.getStatistics(cid,
                TaskRunner.getLanguageCode(mContext),
                false), requestTask.getToken())
                  .done((org.jdeferred.DoneCallback<MyAccountStatisticsResponse>) this::onStatisticsLoaded)
                  .fail((org.jdeferred.FailCallback<Throwable>) error -> onLoadError(account, error))
                  .always(this::onRequestFinished);
    }

    /**
     * On a service error no placeholder is set; the always callback still clears the loading flag.
     */
    private void onLoadError(Account account, Throwable t) {
        if (ErrorHelper.isServiceError(t)) {
            return;
        }
        if (ErrorHelper.isAuthError(t)) {
            setState(new NotLoggedInPlaceholder(mContext, 2));
        } else {
            // The retry reloads the same account that failed, even if the active account has
            // changed since.
            setState(new ErrorPlaceholder(mContext, t, view -> retryLoad(account, view)));
        }
    }

    private void retryLoad(Account account, View view) {
        loadStatistics(account);
    }

    /**
     * Runs after both success and failure, so the loading flag is always cleared once the promise
     * settles.
     */
    private void onRequestFinished(Promise.State state, MyAccountStatisticsResponse response, Throwable t) {
        setLoading(false);
    }

    private void onStatisticsLoaded(MyAccountStatisticsResponse response) {
        // A response without statistics or sections yields an empty list.
        if (response.statistics != null && response.statistics.sections != null) {
            setItems(CollectionUtils.mapList(response.statistics.sections, this::createStatisticsItem));
        } else {
            setItems(Collections.emptyList());
        }
    }

    private StatisticsItem createStatisticsItem(StatisticsSection section) {
        return new StatisticsItem(mContext, section);
    }

    /**
     * started is set before refreshStatistics so that it actually loads. If the active account
     * changed or is null, it refreshes; if the same account has no password or no items yet, it
     * loads; otherwise the items already shown are kept.
     */
    @Override
    public void start() {
        super.start();
        started = true;
        Account activeAccount = accountManager.getActiveAccount();
        boolean hasPassword = currentAccount != null && accountManager.hasPassword(currentAccount);
        if (activeAccount == null || !activeAccount.equals(currentAccount)) {
            refreshStatistics();
        } else if (!hasPassword || items.isEmpty()) {
            loadStatistics(currentAccount);
        }
    }

    /**
     * Cancels the pending request but keeps the items already shown.
     */
    @Override
    public void pause() {
        super.pause();
        started = false;
        cancel();
    }

    public List<StatisticsItem> getItems() {
        return items;
    }

    /**
     * Every replacement notifies BR.sections so bound views re-read getItems.
     */
    private void setItems(List<StatisticsItem> items) {
        this.items = items;
        notifyPropertyChanged(BR.sections);
    }

    @Override
    public TrackingEvent createStartEvent() {
        return new TrackingEvent(TrackingEvent.EventType.SHOW_MY_ACCOUNT,
                TrackingEvent.EventParameter.MY_ACCOUNT_TYPE,
                TrackingEvent.StatisticsView.STATISTICS.toString());
    }
}
