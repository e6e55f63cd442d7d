/*
 * Starts a reservation for a catalogue entry by showing ReservationDialogFragment in the current
 * FragmentActivity. perform first needs a stored current library and a FragmentActivity. For the
 * on-device topic it checks which device accounts match the entry's lid and cid; for any other
 * topic it requires the entry to belong to the current library. The dialog's result listener
 * refreshes the entry and the Reserved topic on success, and it ends the listener's loading state
 * on both success and cancel.
 */
package de.lorbevex.ekz.onleihe.action;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.backend.request.SearchRequest;
import de.lorbevex.ekz.onleihe.dialog.AccountSelectionDialog;
import de.lorbevex.ekz.onleihe.fragment.ReservationDialogFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.TopicRegistry;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel;

import java.util.List;

public class ReserveAction extends BaseAction implements
		EntryViewModel.EntryAction {
	
	private final Context mContext;
	private final PreferenceStore mStorageUtil;
	/**
	 * Decides in perform whether account matching or the same-library check guards the
	 * reservation.
	 */
	private final SearchRequest.TopicEnum topic;
	private final TopicRegistry topicRegistry;
	
	public ReserveAction(final Context context,
	                     final TopicRegistry topicRegistry,
	                     final PreferenceStore storageUtil,
	                     final SearchRequest.TopicEnum topic) {
		this.mContext = context;
		this.topicRegistry = topicRegistry;
		this.mStorageUtil = storageUtil;
		this.topic = topic;
	}
	
	@Override
	public int getIcon() {
		return R.drawable.ic_bell;
	}
	
	@Override
	public CharSequence getTitle() {
		return mContext.getText(R.string.action_reserve_title);
	}
	
	/**
	 * Returns false when nothing is shown or when a dialog with only a cancel button is shown.
	 * Returns true when the reservation dialog or the account-change prompt is shown.
	 */
	@Override
	public boolean perform(
			final MobileSearchEntry entry,
			final EntryViewModel.EntryListener listener,
			final View triggerView) {
		CurrentLibrary currentLibrary =
				mStorageUtil.getObject("currentLibrary", CurrentLibrary.class);
		if (currentLibrary == null) {
			return false;
		}
		FragmentActivity f = UiUtils.getFragmentActivity(mContext);
		if (f == null) {
			return false;
		}
		
		if (topic == SearchRequest.TopicEnum.OnDevice) {
			
			List<Account> accounts = LibraryAccounts.getInstance(mContext)
			                                        .findAccounts(entry.lid, entry.cid);
			
			String msg =
					mContext.getString(R.string.action_other_account_msg);
			// With no matching account, the user is told the account was deleted and has no way to
			// continue.
			if (accounts.isEmpty()) {
				msg += " " + mContext.getString(R.string.action_other_account_deleted);
				UiUtils.showDialog(new AlertDialog.Builder(triggerView.getContext())
						.setTitle(mContext.getString(R.string.action_reserve_title))
						.setMessage(msg)
						.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
						.create());
				return false;
			} else if (accounts.size() > 1 || !LibraryAccounts.getInstance(mContext)
			                                                  .isActiveAccount(accounts.get(0))) {
				msg += " " + mContext.getString(R.string.action_other_account_user);
				UiUtils.showDialog(new AlertDialog.Builder(triggerView.getContext())
						.setTitle(mContext.getString(R.string.action_reserve_title))
						.setMessage(msg)
						.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
						.setPositiveButton(R.string.action_other_account_change, (dialog, which) -> {
							dialog.dismiss();
							AccountSelectionDialog.show(f,
									accounts.toArray(new Account[0]),
									(account) -> {
										LibraryAccounts.getInstance(mContext)
										               .removeFromLibrary(mContext, account);
										showReserveDialog(entry, listener, f);
									});
						})
						.create());
				return true;
			}
		} else if (!ensureSameLibrary(triggerView.getContext(), entry, currentLibrary)) {
			return false;
		}
		showReserveDialog(entry, listener, f);
		return true;
	}
	
	/**
	 * Opens the dialog with arguments for a new reservation, no pause option, and auto-lend preset
	 * from entry.status.automaticLending, or false when status is null.
	 */
	private void showReserveDialog(
			final MobileSearchEntry entry,
			final EntryViewModel.EntryListener listener,
			final FragmentActivity f) {
		ReservationDialogFragment reservationDialog =
				new ReservationDialogFragment();
		reservationDialog.setResultListener(
				new ReservationDialogFragment.ReservationResultListener() {
					@Override
					public void onCancel() {
						// getFragmentManager is null while the fragment is not attached, so
						// dismiss is skipped in that case.
						if (reservationDialog.getFragmentManager() != null)
							reservationDialog.dismiss();
						listener.onLoadFinished();
					}
					
					@Override
					public void onSuccess() {
						listener.onEntryUpdated(entry);
						topicRegistry.invalidate(SearchRequest.TopicEnum.Reserved);
						listener.onLoadFinished();
					}
				});
		Bundle bundle = new Bundle();
		bundle.putString("did", entry.documentId);
		bundle.putString("title", entry.title);
		bundle.putBoolean("newReservation", true);
		bundle.putBoolean("pauseOption", false);
		bundle.putBoolean(
				"autoLendOption", entry.status != null ? entry.status.automaticLending : false);
		reservationDialog.setArguments(bundle);
		reservationDialog.show(f.getSupportFragmentManager(),
				ReservationDialogFragment.class.getSimpleName());
	}
	
}
