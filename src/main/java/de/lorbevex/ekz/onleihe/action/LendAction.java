/*
 * Lends a title after the user picks a loan period. perform chains asynchronous steps:
 * fetchLendPeriods loads the title status and buildPeriods turns it into LendPeriod choices.
 * showPeriodMenu resolves with the chosen period, lendDocument sends the LendingRequest, and
 * onLendResponse invalidates the Lent topic and shows a success dialog. Progress is shown while
 * network calls run and is dismissed before the menu and after each stage, and a failure at any
 * stage falls through to handleLendError. The library stored under "currentLibrary" supplies the
 * cid and lid for both requests.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.api.LendingService;
import de.lorbevex.ekz.onleihe.backend.api.TitleService;
import de.lorbevex.ekz.onleihe.backend.request.LendingRequest;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.backend.response.LendingResponse;
import de.lorbevex.ekz.onleihe.backend.response.TitleStatusResponse;
import de.lorbevex.ekz.onleihe.fragment.SearchResultsFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.PeriodUnit;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.CancelledException;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

import java.util.ArrayList;
import java.util.List;

public class LendAction extends BaseAction
        implements EntryAction {

    // Selectable periods when the maximum is not given in days
    private static final int[] OTHER_PERIODS = new int[]{1, 2, 4, 7, 14, 21};
    // Selectable periods when the maximum is given in days
    private static final int[] DAY_PERIODS = new int[]{2, 4, 7, 14, 21, 28};

    private final TitleService titleService;
    private final LendingService lendingService;
    private final PreferenceStore mStorageUtil;
    private Context mContext;
    private final TopicRegistry topicRegistry;

    /**
     * Takes the title service from the locator's search service and the lending service from its
     * payment service, then delegates to the explicit constructor.
     */
    public LendAction(Context context, ServiceLocator serviceLocator,
                      PreferenceStore utilsBase,
                      TopicRegistry topicRegistry) {
        this(context, serviceLocator.getSearchService(),
                serviceLocator.getPaymentService(), utilsBase, topicRegistry);
    }

    public LendAction(Context context,
                      TitleService titleService,
                      LendingService lendingService,
                      PreferenceStore utilsBase,
                      TopicRegistry topicRegistry) {
        this.mContext = context;
        this.titleService = titleService;
        this.lendingService = lendingService;
        this.mStorageUtil = utilsBase;
        this.topicRegistry = topicRegistry;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getString(R.string.action_lend_title);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_mark;
    }

    @Override
    public boolean perform(final MobileSearchEntry entry,
                           final EntryListener listener, View view) {
        final CurrentLibrary currentLibrary = mStorageUtil
        .getObject("currentLibrary", CurrentLibrary.class);
        // Without a stored library, or when ensureSameLibrary fails, nothing is started and false
        // is returned.
        if (currentLibrary == null) return false;
        if (!ensureSameLibrary(view.getContext(), entry, currentLibrary))
            return false;

        // The token from this Cancelable is handed to the lend request in lendDocument, tying that
        // request to it.
        final Cancelable cancelToken = CancelToken.createCancelable();
        final Context context = view.getContext();
        showProgress(context);

        // Each then pipes its result into the next step, and each always hook runs when the
        // preceding promise settles either way. A rejection at any stage skips the remaining pipes
        // and reaches the final fail handler. For example, picking 7 days resolves the menu
        // promise and the first always dismisses progress. lendDocument then shows progress again
        // and sends the request, and its response reaches done.
        fetchLendPeriods(currentLibrary.cid, currentLibrary.lid,
                entry.documentId)
        .then((org.jdeferred.DonePipe<List<LendPeriod>, LendPeriod, Throwable, Void>) list -> chooseLendPeriod(view, list))
        .always((completed, period, error) -> {
            hideProgressOnPeriodError(completed, period, error);
        })
        .then((org.jdeferred.DonePipe<LendPeriod, LendingResponse, Throwable, Void>) period -> lendDocument(currentLibrary, entry, cancelToken, period))
        .always((completed, response, error) -> {
            hideProgressOnLendError(completed, response, error);
        })
        .done((org.jdeferred.DoneCallback<LendingResponse>) response -> {
            onLendResponse(context, entry, listener, response);
        })
        .always((completed, response, error) -> {
            hideProgressOnResponseError(completed, response, error);
        })
        .fail((org.jdeferred.FailCallback<Throwable>) error -> {
            handleLendError(context, entry, error);
        });
        // True means the chain was started; success or failure is reported later through dialogs
        // and the listener.
        return true;
    }

    private org.jdeferred.Promise chooseLendPeriod(final View view,
                                     final List list) {
        // Progress is dismissed before the menu appears because the next step waits for user
        // input, not for the network.
        dismissProgress(mContext);
        return showPeriodMenu(view, list);
    }

    private void hideProgressOnPeriodError(final org.jdeferred.Promise.State completed,
                                           final LendPeriod period,
                                           final Throwable error) {
        dismissProgress(mContext);
    }

    private org.jdeferred.Promise lendDocument(
            final CurrentLibrary currentLibrary,
            final MobileSearchEntry entry,
            final Cancelable cancelToken,
            final LendPeriod period) {
        // Progress is shown again because the period menu step dismissed it.
        showProgress(mContext);
        return sendLendRequest(currentLibrary.cid, currentLibrary.lid,
                entry.documentId, period, cancelToken.getToken());
    }

    private void hideProgressOnLendError(final org.jdeferred.Promise.State completed,
                                         final LendingResponse response,
                                         final Throwable error) {
        dismissProgress(mContext);
    }

    private void onLendResponse(final Context context,
                                final MobileSearchEntry entry,
                                final EntryListener listener,
                                final LendingResponse response) {
        // The Lent topic is invalidated before the success dialog is shown, since a successful
        // lend changes which titles are lent.
        topicRegistry.invalidate(SearchRequest.TopicEnum.Lent);
        showLendSuccess(context, response, entry, listener);
    }

    private void hideProgressOnResponseError(final org.jdeferred.Promise.State completed,
                                             final LendingResponse response,
                                             final Throwable error) {
        dismissProgress(mContext);
    }

    private void handleLendError(final Context context,
                                 final MobileSearchEntry entry,
                                 final Throwable error) {
        // Service errors and backend network errors end here without a dialog; every other error
        // shows the error dialog for the entry.
        if (ErrorHelper.isServiceError(error)) return;
        if (ErrorHelper.isBackendNetworkError(error)) return;
        showErrorDialog(context, entry, error);
    }

    private org.jdeferred.Promise<LendingResponse, Throwable, Void> sendLendRequest(
            String cid, String lid, String did, LendPeriod period,
            CancelToken cancelToken) {
        // The lend is tracked with the document id before the request is built and sent.
        GoogleAnalyticsTracker.getInstance(mContext)
        .onEvent(new TrackingEvent(TrackingEvent.EventType.DOCUMENT_ACTION_LEND,
                        TrackingEvent.EventParameter.DOCUMENT_ID, did));
        LendingRequest request = new LendingRequest();
        request.lang = TaskRunner.getLanguageCode(mContext);
        request.cid = cid;
        request.lid = lid;
        request.did = did;
        // Period and unit come straight from the chosen LendPeriod, so picking 7 days sends 7 with
        // DAYS.
        request.period = period.period;
        request.unit = period.unit;
        // submitOn runs the request tied to the cancel token created in perform.
        return TaskRunner.submitOn(lendingService
        .lend(request), cancelToken);
    }

    private org.jdeferred.Promise<List<LendPeriod>, Throwable, Void> fetchLendPeriods(
            String cid, String lid, String did) {
        String languageCode = TaskRunner
        .getLanguageCode(mContext);

        org.jdeferred.Promise<TitleStatusResponse, Throwable, Void>
        response = TaskRunner.submit(titleService
        .getTitleStatus(languageCode, cid, lid, did));

        // wrapPeriods returns an already resolved promise, so the synchronously built period list
        // can serve as a DonePipe step.
        return response.then((org.jdeferred.DonePipe<TitleStatusResponse, List<LendPeriod>, Throwable, Void>) this::wrapPeriods);
    }

    private org.jdeferred.Promise wrapPeriods(
            final TitleStatusResponse status) {
        org.jdeferred.impl.DeferredObject result = new org.jdeferred.impl.DeferredObject();
        result.resolve(buildPeriods(status));
        return result;
    }

    private List<LendPeriod> buildPeriods(
            final TitleStatusResponse status) {
        PeriodUnit unit = status.maxLentUnit;
        // A limit in days uses DAY_PERIODS; any other unit, hours included, uses OTHER_PERIODS.
        int[] periods = PeriodUnit.DAYS == unit ? DAY_PERIODS
                        : OTHER_PERIODS;
        List<LendPeriod> result = new ArrayList<>(
                periods.length);

        // The fixed periods below maxLent are offered only when the title is customizable. For
        // example, DAYS with maxLent 14 gives 2, 4 and 7, and HOURS with maxLent 24 gives 1, 2, 4,
        // 7, 14 and 21.
        if (status.customizable) for (int p : periods) {
            if (p < status.maxLent) {
                result.add(new LendPeriod(mContext, p, unit));
            }
        }
        // maxLent itself is always appended last, so the list holds at least one entry. With
        // customizable false, DAYS and maxLent 14, it is just [14].
        result.add(new LendPeriod(mContext, status.maxLent, unit));

        return result;
    }

    private void showLendSuccess(Context context, LendingResponse response,
                                 MobileSearchEntry entry,
                                 EntryListener listener) {

        // expandTemplate fills the template placeholders of the success text with the title from
        // the response.
        final CharSequence message = TextUtils.expandTemplate(
                mContext.getText(R.string.action_lend_success), response.title);

        // OK dismisses the dialog and reports the entry as updated; the neutral button opens the
        // lent list instead.
        UiUtils.showDialog(new android.support.v7.app.AlertDialog.Builder(context)
        .setTitle(R.string.success)
        .setMessage(message)
        .setPositiveButton(R.string.ok, confirmLend(listener, entry))
        .setNeutralButton(R.string.action_lend_to_my_media, openLentList(context))
        .create());
    }

    private static DialogInterface.OnClickListener confirmLend(
            final EntryListener listener, final MobileSearchEntry entry) {
        return (dialog, which) -> {
            dialog.dismiss();
            // The listener may be null here, so it is only notified when present.
            if (listener != null) listener.onEntryUpdated(entry);
        };
    }

    private static DialogInterface.OnClickListener openLentList(final Context context) {
        return (dialog, which) -> {
            // DrawerActivity is told which fragment to host and with which arguments, here the
            // search results for the Lent topic.
            Intent intent = new Intent(context, DrawerActivity.class);
            intent.putExtra("fragmentClassName",
                    SearchResultsFragment.class.getName());
            intent.putExtra("fragmentArguments",
                    SearchResultsFragment.topicArguments(SearchRequest.TopicEnum.Lent));
            context.startActivity(intent);
            dialog.dismiss();
        };
    }

    private org.jdeferred.Promise<LendPeriod, Throwable, Void> showPeriodMenu(
            View view,
            final List<LendPeriod> periods) {
        final org.jdeferred.impl.DeferredObject deferred = new org.jdeferred.impl.DeferredObject();
        // More than one period shows a popup anchored at the view. A single period resolves at
        // once without a menu, as for a non-customizable title. An empty list rejects with
        // CancelledException.
        if (periods.size() > 1) {
            PopupMenu popupMenu = new PopupMenu(
                    view.getContext(), view);
            Menu menu = popupMenu.getMenu();
            for (final LendPeriod period : periods) {
                final MenuItem menuItem = menu.add(period.label);
                // Every menu item resolves the same shared deferred with its own period.
                menuItem.setOnMenuItemClickListener(item -> selectPeriod(deferred, period, item));
            }
            popupMenu.show();
        } else if (periods.size() == 1) {
            deferred.resolve(periods.get(0));
        } else {
            deferred.reject(new CancelledException());
        }
        return deferred;
    }

    private static boolean selectPeriod(final org.jdeferred.impl.DeferredObject deferred,
                                       final LendPeriod period,
                                       MenuItem item) {
        // Only the first tap resolves the deferred; a later tap on another item leaves the chosen
        // period unchanged.
        if (!deferred.isResolved()) {
            deferred.resolve(period);
        }
        // Returning true marks the menu click as handled, even when deferred.isResolved() blocked passing
        // the period on.
        return true;
    }

    /**
     * Pairs a period length and unit with its display label, which is computed once in the
     * constructor.
     */
    private static class LendPeriod {

        final int period;
        final PeriodUnit unit;
        final CharSequence label;

        LendPeriod(Context context, int period, PeriodUnit unit) {
            this.period = period;
            this.unit = unit;

            this.label = periodLabel(context);
        }

        private CharSequence periodLabel(Context context) {
            // The label comes from a plurals resource, with period as both the quantity and the
            // formatted number; for example, 7 with DAYS gives the plural form for 7 days. Units
            // other than HOURS and DAYS get a null label.
            switch (unit) {
                case HOURS: {
                    Resources resources = context.getResources();
                    return resources.getQuantityString(R.plurals.hours,
                            period, period);
                }
                case DAYS: {
                    Resources resources = context.getResources();
                    return resources.getQuantityString(R.plurals.days,
                            period, period);
                }
            }
            return null;
        }
    }
}
