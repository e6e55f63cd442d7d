/*
 * Adds an entry to the wishlist through BookListRepository. perform reads the current library and
 * then chooses a path: for the OnDevice topic it looks up the stored accounts matching the entry's
 * lid and cid, and for other topics it requires the entry to belong to the current library.
 * addToWishlist shows progress and calls addEntry; on success it records a tracking event, marks
 * the Wishlist topic invalid and shows a success dialog that links to the wishlist. Progress is
 * always dismissed, and failures are filtered before any error dialog.
 */
package de.lorbevex.ekz.onleihe.action;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog.Builder;
import android.text.TextUtils;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.BookListRepository;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest.TopicEnum;
import de.lorbevex.ekz.onleihe.dialog.AccountSelectionDialog;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventParameter;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent.EventType;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

import java.util.List;

public class WishlistAction extends BaseAction {

    private final Context mContext;
    private final PreferenceStore mStorageUtil;
    private final TopicRegistry topicRegistry;
    private final BookListRepository backendClient;
    private final TopicEnum topic;

    /**
     * Builds the repository from the service locator's reservation service and hands over to the
     * other constructor.
     */
    public WishlistAction(Context context, PreferenceStore storageUtil,
            TopicRegistry topicRegistry,
            ServiceLocator serviceLocator, TopicEnum topic) {
        this(context, storageUtil, topicRegistry, new BookListRepository(context,
                serviceLocator.getReservationService()), topic);
    }

    public WishlistAction(Context context, PreferenceStore storageUtil, TopicRegistry topicRegistry,
            BookListRepository backendClient,
            TopicEnum topic) {
        this.mContext = context;
        this.mStorageUtil = storageUtil;
        this.topicRegistry = topicRegistry;
        this.backendClient = backendClient;
        this.topic = topic;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getText(R.string.action_add_to_wishlist_title);
    }

    @Override
    public boolean perform(final MobileSearchEntry entry, final EntryListener listener,
            final View anchor) {
        final CurrentLibrary library = mStorageUtil
                .getObject("currentLibrary", CurrentLibrary.class);
        if (library == null) {
            return false;
        }
        if (topic == TopicEnum.OnDevice) {
            // entries on the device may belong to an account other than the active one
            List<Account> connectedAccounts = LibraryAccounts.getInstance(mContext)
                    .findAccounts(entry.lid, entry.cid);
            String currentAccountInfo = mContext.getString(R.string.action_other_account_msg);
            // No matching account means only an informational dialog with a cancel button, and the
            // entry is not added.
            if (connectedAccounts.isEmpty()) {
                currentAccountInfo += " " + mContext.getString(R.string.action_other_account_deleted);
                UiUtils.showDialog(new Builder(anchor.getContext())
                        .setTitle(mContext.getString(
                                R.string.action_add_to_wishlist_title))
                        .setMessage(currentAccountInfo)
                        .setNegativeButton(R.string.cancel, ((dialog, which) -> {
                            dialog.dismiss();
                        }))
                        .create());
                return false;
            } else if (connectedAccounts.size() > 1 || !LibraryAccounts.getInstance(mContext)
                    .isActiveAccount(connectedAccounts.get(0))) {
                // Reached when more than one account matches or the only match is not the active
                // account; the user has to pick an account before the add can run.
                final FragmentActivity activity = UiUtils.getFragmentActivity(mContext);
                // Without an activity to host the account chooser, the method returns false before
                // showing any dialog.
                if (activity == null) {
                    return false;
                }
                currentAccountInfo += " " + mContext.getString(R.string.action_other_account_user);
                UiUtils.showDialog(new Builder(anchor.getContext())
                        .setTitle(mContext.getString(R.string.action_add_to_wishlist_title))
                        .setMessage(currentAccountInfo)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton(R.string.action_other_account_change,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    AccountSelectionDialog.show(activity, connectedAccounts.toArray
                                                    (new Account[0]),
                                            account -> {
                                                // The chosen account goes to removeFromLibrary
                                                // first, which makes it active and its library
                                                // current. The add then runs with that library.
                                                LibraryAccounts.getInstance(mContext)
                                                        .removeFromLibrary(mContext,
                                                                account);
                                                addToWishlist(entry, listener, anchor, mStorageUtil
                                                        .getObject("currentLibrary", CurrentLibrary.class));
                                            });
                                })
                        .create()
                );
                // True here means only that the dialog was shown; the add happens later and only
                // if the user picks an account.
                return true;
            }
        } else if (!ensureSameLibrary(anchor.getContext(), entry, library)) {
            return false;
        }
        // Reached for OnDevice entries with exactly one matching account that is active, which
        // skip ensureSameLibrary, and for other topics whose library check passed.
        addToWishlist(entry, listener, anchor, library);
        return true;
    }

    private void addToWishlist(final MobileSearchEntry entry, final EntryListener listener,
            final View anchor, final CurrentLibrary library) {
        Cancelable cancelable = CancelToken.createCancelable();
        final Context context = anchor.getContext();
        // Progress is shown with the anchor's context and dismissed with mContext; both calls use
        // the same class tag.
        showProgress(context);
        final CharSequence successMessage = TextUtils.expandTemplate(
                mContext.getText(R.string.action_add_to_wishlist_success),
                entry.title);
        final CharSequence gotoWishlist = mContext
                .getText(R.string.action_add_to_wishlist_to_my_media);
        // done handles success, always dismisses progress whatever the outcome, and fail decides
        // whether an error dialog appears.
        backendClient.addEntry(library.cid, cancelable.getToken(), entry)
                .done(value -> onWishlistAdded(entry, context, successMessage,
                        listener, gotoWishlist, value))
                .always((delivery, value, error) -> onWishlistDone(delivery, value, error))
                .fail(error -> handleWishlistError(context, successMessage, gotoWishlist, entry,
                        error));
    }

    private void onWishlistAdded(final MobileSearchEntry entry, final Context context,
            final CharSequence successMessage,
            final EntryListener listener, final CharSequence gotoWishlist, Void value) {
        // The tracking event records the entry's documentId under the DOCUMENT_ID parameter.
        GoogleAnalyticsTracker.getInstance(mContext).onEvent(
                new TrackingEvent(EventType.DOCUMENT_ACTION_WISHLIST_ADD,
                        EventParameter.DOCUMENT_ID,
                        entry.documentId)
        );
        // Marks the Wishlist topic as invalid in the registry after a successful add.
        topicRegistry.invalidate(TopicEnum.Wishlist);
        showSuccessDialog(context, successMessage, (dialog, which) -> {
            // The listener is optional and is told only when OK is tapped on the success dialog.
            if (listener != null) {
                listener.onEntryUpdated(entry);
            }
        }, gotoWishlist, TopicEnum.Wishlist);
    }

    private void onWishlistDone(org.jdeferred.Promise.State source, Void value, Throwable error) {
        // Runs for success and failure alike, so the progress dialog never outlives the request.
        dismissProgress(mContext);
    }

    private void handleWishlistError(Context context, CharSequence successMessage,
            CharSequence gotoWishlist,
            MobileSearchEntry entry, Throwable error) {
        // Service errors and backend network errors end here without any dialog from this action.
        if (ErrorHelper.isServiceError(error)) {
            return;
        }
        if (ErrorHelper.isBackendNetworkError(error)) {
            return;
        }
        // An error with code 402 shows the same success dialog, but with no OK listener, so the
        // entry listener is not notified.
        if (ErrorHelper.hasErrorCode(error, 402)) {
            showSuccessDialog(context, successMessage, null, gotoWishlist, TopicEnum.Wishlist);
        } else {
            // All remaining errors go to the shared error dialog, which names the entry title.
            showErrorDialog(context, entry, error);
        }
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_paper_plus;
    }
}
