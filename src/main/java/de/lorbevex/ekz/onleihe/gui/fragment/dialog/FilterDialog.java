package de.lorbevex.ekz.onleihe.gui.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;

/**
 * A multi-choice filter dialog. The order of selectItems, boolItems and the fields written on OK
 * must stay the same: available, ePub, PDF, eMagazine, eAudio, eMusic.
 */
public class FilterDialog
 extends DialogFragment {
 // Debug-Tag, um LogCat-Ausgaben filtern zu können
	public final static String TAG = "FilterDialog";
	// Use this instance of the interface to deliver action events
	FilterDialogInterface filterDialogInterface;

	public OnleiheApplication app = null;
	Menu mMenu;

	private boolean[] boolItems;
	private CharSequence[] selectItems = null;

	/**
	 * Keeps at least one item checked. The dialog writes each click into boolItems before calling
	 * this, so the array already reflects the uncheck. Index 0 ("only available") counts as a
	 * checked item here too.
	 */
	public class DialogSelectionClickHandler
	 implements DialogInterface.OnMultiChoiceClickListener {
		@Override
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			if (!selected) {
				// Check ob mindestens eins noch selektiert wurde
				boolean allUnselected = true; // Wahr vermutet solange bis falsch
				for (int i = 0; i < boolItems.length; i++) {
					if (allUnselected && boolItems[i]) allUnselected = false;
				}
				if (allUnselected) {
					// Falls nicht wird das die "eBooks ePub"
					AlertDialog d = (AlertDialog) dialog;
					ListView v = d.getListView();
					// If everything was unchecked, ePub (index 1) is checked again. This is stored
					// in app at once, not only on OK.
					v.setItemChecked(1, true);
					app.eBooksEpub = true;
					boolItems[1] = true;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement FilterDialogInterface, or this cast throws.
		app = (OnleiheApplication) (getActivity().getApplication());
		// The host activity receives the filter events
		filterDialogInterface = (FilterDialogInterface) getActivity();

		selectItems = new CharSequence[]{getString(R.string.filter_only_available), getString(R.string.filter_ebook_epub),
		 getString(R.string.filter_ebook_pdf),
		 getString(R.string.filter_emagazine), getString(R.string.filter_eaudio),
		 getString(R.string.filter_emusic)};
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.filter_title));

		// The array is rebuilt from app state every time the dialog is created, so unchecked
		// changes are dropped on cancel.
		boolItems = new boolean[]{app.availableOnly, app.eBooksEpub, app.eBooksPdf, app.eMagazine, app.eAudio,
		 app.eMusic};

		builder.setMultiChoiceItems(selectItems, boolItems,
		 new DialogSelectionClickHandler());

		// Add action buttons
		builder.setNegativeButton(getString(R.string.filter_negative_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FilterDialog.this.dismiss();
			}
		}
		);
		builder.setPositiveButton(getString(R.string.filter_positive_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				app.availableOnly = boolItems[0];
				app.eBooksEpub = boolItems[1];
				app.eBooksPdf = boolItems[2];
				app.eMagazine = boolItems[3];
				app.eAudio = boolItems[4];
				app.eMusic = boolItems[5];
				// The action bar is updated first. After dismissing, the list restarts from
				// position 0 with loader 0.
				filterDialogInterface.updateActionbarFilterState();
				FilterDialog.this.dismiss();
				filterDialogInterface.updateAddedItems(0);
				filterDialogInterface.reStartSearch(0);
			}
		}
		);
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface FilterDialogInterface {
		/**
		 * Implemented by the host activity to receive the filter results.
		 */
		public void updateAddedItems(int pos);

		public void updateActionbarFilterState();

		public void reStartSearch(int loaderIndex);
	}
}
