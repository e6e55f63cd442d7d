/*
 * Implements the remove-from-wishlist entry action. After checking the stored current library and
 * that the entry belongs to it, perform shows progress and passes the entry to
 * BookListRepository.addEntries for the library's cid. The returned promise drives three
 * callbacks. onRemoveDone tracks the event, invalidates the Wishlist topic and updates the entry.
 * handleRemoveError shows a dialog for errors other than service and network ones.
 * onRemoveFinished hides the progress in every outcome.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.BookListRepository;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.async.CancelToken;
import de.lorbevex.ekz.onleihe.util.async.Cancelable;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel;

public class WishlistRemoveAction extends BaseAction {
	
	private final BookListRepository wishlistBackend;
	private final Context mContext;
	private final PreferenceStore mStorageUtil;
	private final TopicRegistry topicRegistry;
	
	/**
	 * Builds its repository from the service locator's reservation service; the other constructor
	 * takes a ready-made repository.
	 */
	public WishlistRemoveAction(final Context context,
	                            final PreferenceStore storageUtil,
	                            final TopicRegistry topicRegistry,
	                            final ServiceLocator serviceLocator) {
		this(context, storageUtil, topicRegistry, new BookListRepository(context,
				serviceLocator.getReservationService()));
	}
	
	public WishlistRemoveAction(final Context context,
	                            final PreferenceStore storageUtil,
	                            final TopicRegistry topicRegistry,
	                            final BookListRepository wishlistBackend) {
		this.mContext = context;
		this.mStorageUtil = storageUtil;
		this.topicRegistry = topicRegistry;
		this.wishlistBackend = wishlistBackend;
	}
	
	@Override
	public int getIcon() {
		return R.drawable.ic_paper_cross;
	}
	
	@Override
	public CharSequence getTitle() {
		return mContext.getText(R.string.action_remove_from_wishlist_title);
	}
	
	/**
	 * Returns false when the library check fails. Otherwise it returns true as soon as the request
	 * is sent, and the outcome arrives later through the promise callbacks.
	 */
	@Override
	public boolean perform(
			final MobileSearchEntry entry,
			final EntryViewModel.EntryListener listener,
			final View triggerView) {
		CurrentLibrary library =
				mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
		if (library == null) {
			return false;
		}
		if (!ensureSameLibrary(triggerView.getContext(), entry, library)) {
			return false;
		}
		Cancelable cancelable = CancelToken.createCancelable();
		// Progress is shown with the trigger view's context but dismissed with mContext in
		// onRemoveFinished.
		final Context context = triggerView.getContext();
		showProgress(context);
		wishlistBackend.addEntries(library.cid,
				cancelable.getToken(),
				new MobileSearchEntry[]{entry})
		               .done((value) -> onRemoveDone(entry, listener, value))
		               .fail((org.jdeferred.FailCallback<Throwable>) (error) -> handleRemoveError(context, entry, error))
		               .always(this::onRemoveFinished);
		return true;
	}
	
	private void onRemoveDone(
			final MobileSearchEntry entry,
			final EntryViewModel.EntryListener listener,
			final Void result) {
		GoogleAnalyticsTracker tracker =
				GoogleAnalyticsTracker.getInstance(mContext);
		tracker.onEvent(new TrackingEvent(
				TrackingEvent.EventType.DOCUMENT_ACTION_WISHLIST_REMOVE,
				TrackingEvent.EventParameter.DOCUMENT_ID, entry.documentId));
		
		topicRegistry.invalidate(SearchRequest.TopicEnum.Wishlist);
		listener.onEntryUpdated(entry);
	}
	
	/**
	 * Service errors and backend network errors return here without a dialog; every other error
	 * opens showErrorDialog for the entry.
	 */
	private void handleRemoveError(
			final Context context,
			final MobileSearchEntry entry, final Throwable error) {
		if (ErrorHelper.isServiceError(error)) {
			return;
		}
		if (ErrorHelper.isBackendNetworkError(error)) {
			return;
		}
		showErrorDialog(context, entry, error);
	}
	
	/**
	 * Runs through always after either success or failure, so the progress shown in perform is
	 * dismissed in both cases; its arguments are ignored.
	 */
	private void onRemoveFinished(final org.jdeferred.Promise.State task, final Void result,
	                              final Throwable error) {
		dismissProgress(mContext);
	}
}
