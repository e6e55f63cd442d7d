/*
 * Opens a borrowed ebook from a list entry, either in a local reader screen or through an external
 * reader facade. perform looks the entry up in on-device storage: items whose download format is
 * the tea type go straight to TeaReaderActivity, and everything else goes through downloadAndRead.
 * That path asks for a format when the reader holds no books; otherwise it runs ensureLicensed,
 * which either allows opening at once or queues a LocalFulfillOperation whose listener opens the
 * reader when it finishes offline. onActivated re-enters the same license-then-show path from a
 * bundle, and showReader tracks analytics, builds the brand theme and launches the reader for a
 * result.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.TeaReaderActivity;
import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.interfaces.BookItem;
import de.lorbevex.ekz.onleihe.interfaces.ReaderFacade;
import de.lorbevex.ekz.onleihe.interfaces.utils.BrandTheme;
import de.lorbevex.ekz.onleihe.media.FormatTypes;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.OnDeviceStorage;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.provider.ReaderProvider;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.services.LocalFulfillOperation;
import de.lorbevex.ekz.onleihe.util.services.MediaOperationQueue;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.lang.ref.WeakReference;

public class EbookReadAction extends FormatDialogAction implements
        EntryViewModel.EntryAction {
	
	private static final String TAG = "m";
	/**
	 * Handed to each LocalFulfillOperation that ensureLicensed creates; it is set once in the
	 * constructor.
	 */
	private DownloadService2 lendingBackend;
	private final TopicRegistry topicRegistry;
	/**
	 * Analytics tracker used by showReader; ensureLicensed fetches its own instance through
	 * getInstance instead.
	 */
	private final GoogleAnalyticsTracker actionBus;
	/**
	 * Passed to fulfill operations; perform looks items up through OnDeviceStorage.from(mContext),
	 * not through this field.
	 */
	private final OnDeviceStorage mOnDeviceStorage;
	// The queue holds listeners only weakly, so the fulfill listener is kept here.
	private MediaOperationQueue.OperationListener fulfillListener;

	/**
	 * mContext, mStorageUtil and progressHelper used below are inherited from FormatDialogAction,
	 * which receives the context, preference store and reader provider here.
	 */
	public EbookReadAction(final Context context,
                           final PreferenceStore storageUtil,
                           final DownloadService2 lendingBackend,
                           final ReaderProvider readerProvider,
                           final TopicRegistry topicRegistry,
                           final OnDeviceStorage onDeviceStorage) {
		super(context, storageUtil, readerProvider);
		actionBus = GoogleAnalyticsTracker.getInstance(context);
		this.lendingBackend = lendingBackend;
		this.topicRegistry = topicRegistry;
		this.mOnDeviceStorage = onDeviceStorage;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_ebook;
	}

	@Override
	public CharSequence getTitle() {
		return mContext.getText(R.string.action_read_title);
	}

	/**
	 * Reports the cancelled activation with an error message; nothing is retried or opened.
	 */
	@Override
	public void onDismissed() {
		UiUtils.showErrorMessage(mContext,
				mContext.getString(R.string.adobe_activation_title),
				mContext.getString(R.string.adobe_activation_cancel));
	}

	/**
	 * Continues the read flow. It needs a stored current library, a reader from progressHelper and
	 * a bundle whose "entry" parcelable carries a lendingId; if any of these is missing, it logs
	 * and stops without telling the user.
	 */
	@Override
	public void onActivated(final Bundle param) {
		CurrentLibrary currentLibrary =
				mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
		if (currentLibrary == null) {
			Log.e(TAG, "No current library found.");
			return;
		}
		ReaderFacade reader = progressHelper.getReader();
		if (reader == null) {
			Log.e(TAG, "No adobe reader found.");
			return;
		}
		if (param == null) {
			Log.e(TAG, "Missing bundle.");
			return;
		} else {
			MobileSearchEntry entry = param.getParcelable("entry");
			String lendingId =
					entry != null && entry.status != null ? entry.status.lendingId
							: null;
			if (lendingId == null) {
				Log.e(TAG, "Missing parameter in bundle.");
				return;
			}
		}
		// The entry is read again because the first read is scoped to the else block; at this
		// point it is non-null and has a lendingId.
		MobileSearchEntry entry = param.getParcelable("entry");
		// ensureLicensed returns false both when the book is missing and when fulfillment was just
		// queued, so the reader opens here only for a book that is already fulfilled.
		if (ensureLicensed(reader, currentLibrary, entry)) {
			showReader(reader, entry);
		}
	}

	/**
	 * Returns false when the entry lacks status, lendingId or documentId, or when no on-device
	 * item exists for its documentId. Otherwise it returns true once a path has started, even if
	 * that path later fails or only queues work.
	 */
	@Override
	public boolean perform(
			final MobileSearchEntry entry,
			final EntryViewModel.EntryListener listener, final View triggerView) {
		if (entry.status == null || entry.status.lendingId == null ||
		    entry.documentId == null) {
			Log.e(TAG, "Invalid mobile search entry: " + entry.toString());
			return false;
		}
		OnDeviceStorage.OnDeviceItem item = OnDeviceStorage.from(mContext)
		                                                   .get(entry.documentId);
		if (item != null) {
			// Missing metadata counts as not tea, so an item stored without metadata goes to
			// downloadAndRead and the reader facade.
			if (item.metadata != null && FormatTypes.FormatType.fromId(
					item.metadata.getDownloadFormatTypeId()).isTea()) {
				openLocalBook(item);
			} else {
				downloadAndRead(item);
			}
		} else {
			UiUtils.showErrorMessage(mContext,
					mContext.getString(R.string.error_general_title),
					mContext.getString(R.string.action_read_book_missing));
			return false;
		}
		return true;
	}

	/**
	 * Starts TeaReaderActivity with the item's lendingId, title, subtitle and file path. Without a
	 * FragmentActivity it only logs; without a file path it shows the book-missing error.
	 */
	private void openLocalBook(final OnDeviceStorage.OnDeviceItem item) {
		FragmentActivity parentActivity = UiUtils.getFragmentActivity(mContext);
		if (parentActivity != null) {
			String lendingId = item.result.status.lendingId;
			String title = item.result.title;
			String subTitle = item.result.sub;
			if (item.metadata != null && item.metadata.getFilePath() != null) {
				final Intent readBookIntent =
						TeaReaderActivity.createIntent(parentActivity,
								lendingId, title, subTitle,
								item.metadata.getFilePath());
				ActivityCompat.startActivity(parentActivity, readBookIntent, null);
			} else {
				UiUtils.showErrorMessage(mContext,
						mContext.getString(R.string.error_general_title),
						mContext.getString(R.string.action_read_book_missing));
			}
		} else {
			Log.e(TAG, "No parent activity found.");
		}
	}

	/**
	 * Works on item.result, the entry stored with the on-device item, rather than on the entry
	 * passed to perform.
	 */
	private void downloadAndRead(final OnDeviceStorage.OnDeviceItem item) {
		ReaderFacade reader = progressHelper.getReader();
		if (reader == null) {
			Log.e(TAG, "No adobe reader found.");
			return;
		}
		CurrentLibrary currentLibrary =
				mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
		if (currentLibrary == null) {
			Log.e(TAG, "No current library found.");
			return;
		}
		MobileSearchEntry entry = item.result;
		// When the reader holds no books, the inherited format dialog is shown instead of opening
		// anything, with null as its third argument.
		if (!reader.hasBooks()) {
			showFormatDialog(currentLibrary, entry, null);
		} else if (ensureLicensed(reader, currentLibrary, entry)) {
			showReader(reader, entry);
		}
	}

	/**
	 * Returns true only when the reader holds a fulfilled book for the entry's lendingId. A
	 * missing book shows an error and returns false. An unfulfilled book queues a fulfill
	 * operation and returns false, so the caller must not open the reader now.
	 */
	private boolean ensureLicensed(
			final ReaderFacade reader,
			final CurrentLibrary currentLibrary,
			final MobileSearchEntry entry) {
		BookItem item = reader.getBook(entry.status.lendingId);
		if (item == null) {
			UiUtils.showErrorMessage(mContext,
					mContext.getString(R.string.error_general_title),
					mContext.getString(R.string.action_read_book_missing));
			return false;
		} else if (item.isNotFulfilled()) {
			// Counted as a download event, keyed by documentId, each time an unfulfilled book
			// reaches this branch.
			GoogleAnalyticsTracker.getInstance(mContext)
			            .onEvent(new TrackingEvent(
					            TrackingEvent.EventType.DOCUMENT_ACTION_DOWNLOAD_EBOOK,
					            TrackingEvent.EventParameter.DOCUMENT_ID,
					            entry.documentId));
			LocalFulfillOperation fulfillOperation = new LocalFulfillOperation(
					mContext,
					currentLibrary,
					entry,
					reader,
					lendingBackend,
					mOnDeviceStorage,
					topicRegistry,
					null,
					true);
			// The listener is registered under the lendingId before the operation is enqueued, so
			// it is in place before the operation can start. Assigning it to fulfillListener
			// replaces the listener kept from any earlier call.
			MediaOperationQueue.getInstance(mContext)
			                   .addListener(entry.status.lendingId,
					                   new WeakReference<MediaOperationQueue.OperationListener>(fulfillListener =
							                   new MediaOperationQueue.OperationListener() {

								                   @Override
								                   public
								                   <T> void onError(
										                   MediaOperationQueue.MediaOperation<T> operation,
										                   Throwable error) {
								                   }

								                   @Override
								                   public
								                   <T> void onResult(
										                   MediaOperationQueue.MediaOperation<T> operation,
										                   T result) {
									                   // Only a LocalFulfillOperation result whose
									                   // isOffline() is true opens the reader; other
									                   // results do nothing, and onError is empty.
									                   if (operation instanceof LocalFulfillOperation) {
										                   LocalFulfillOperation fulfill =
												                   (LocalFulfillOperation) operation;
										                   if (fulfill.isOffline()) {
											                   // The reader is fetched again when the result
											                   // arrives instead of reusing the one passed to
											                   // ensureLicensed.
											                   ReaderFacade reader =
													                   progressHelper.getReader();
											                   if (reader == null) {
												                   Log.e(TAG,
														                   "No adobe reader found.");
												                   return;
											                   }
											                   showReader(reader, fulfill.entry);
										                   }
									                   }
								                   }

								                   @Override
								                   public void onStarted(
										                   MediaOperationQueue.MediaOperation<?> operation) {
								                   }

								                   @Override
								                   public void onProgress(
										                   final float percent) {
								                   }
							                   }));
			MediaOperationQueue.getInstance(mContext)
			                   .enqueue(fulfillOperation);
			return false;
		}
		return true;
	}

	/**
	 * Both analytics events are sent before the book is checked, so they are recorded even when
	 * the book-missing error follows.
	 */
	private void showReader(ReaderFacade reader, final MobileSearchEntry entry) {
		actionBus.onEvent(new TrackingEvent(
				TrackingEvent.EventType.SHOW_ADOBE_READER,
				TrackingEvent.EventParameter.DOCUMENT_ID, entry.documentId));
		actionBus.onEvent(new TrackingEvent(
				TrackingEvent.EventType.DOCUMENT_ACTION_READ,
				TrackingEvent.EventParameter.DOCUMENT_ID, entry.documentId));
		if (reader.getBook(entry.status.lendingId) == null) {
			UiUtils.showErrorMessage(mContext,
					mContext.getString(R.string.error_general_title),
					mContext.getString(R.string.action_read_book_missing));
			return;
		}
		ThemeViewModel theme = ThemeViewModel.getInstance(mContext);
		Uri logoUri = null;
		// Uri.parse throws NullPointerException on a null string, so a theme without a logo URL
		// leaves logoUri null instead of aborting the launch.
		try {
			logoUri = Uri.parse(theme.logoUrl.get());
		} catch (NullPointerException e) {
			Log.w(TAG, "Error parsing logo URI.", e);
		}
		// Both text color state lists use the same middle grey resource.
		BrandTheme brandTheme =
				new BrandTheme(theme.primaryColor.get(), theme.secondaryColor
						.get(), theme.tabColorStates.get(), ContextCompat
						.getColorStateList(mContext, R.color.textColor_middleGrey),
						ContextCompat.getColorStateList(mContext,
								R.color.textColor_middleGrey), logoUri);
		// Any exception from building the reader intent or starting the activity is logged and
		// shown to the user with its message.
		try {
			FragmentActivity parentActivity = UiUtils.getFragmentActivity(mContext);
			if (parentActivity != null) {
				// 1893 is the request code for the reader activity
				ActivityCompat.startActivityForResult(parentActivity,
						reader.createReaderIntent(parentActivity,
								entry.status.lendingId, brandTheme),
						1893, null);
			} else {
				Log.e(TAG, "No parent activity found.");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error starting the reader.", ex);
			UiUtils.showErrorMessage(mContext,
					mContext.getString(R.string.error_general_title),
					ex.getMessage());
		}
	}
}
