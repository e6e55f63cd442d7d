/*
 * Dialog fragment that shows an alert icon, the network error text and a single OK button.
 */
package de.lorbevex.ekz.onleihe.gui.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import de.lorbevex.ekz.onleihe.R;

/**
 * Hinweis, dass keine Netzwerkverbindung besteht.
 */
public class NetworkErrorDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has no listener, so clicking it only dismisses the dialog, as AlertDialog
		// buttons do by default.
		return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.networkerror)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
