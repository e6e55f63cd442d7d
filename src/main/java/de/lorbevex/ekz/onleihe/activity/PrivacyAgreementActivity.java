package de.lorbevex.ekz.onleihe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.lorbevex.ekz.onleihe.fragment.TermsDialogFragment;
import de.lorbevex.ekz.onleihe.viewmodel.PrivacyTermsViewModel;

/**
 * Shows TermsDialogFragment and reports the user's decision twice: as a broadcast with action
 * actionName and as the activity result. Both carry the "success" flag.
 */
public class PrivacyAgreementActivity extends android.support.v4.app.FragmentActivity implements PrivacyTermsViewModel.Listener {

	public static final String actionName = PrivacyAgreementActivity.class.getName();
	private static final String fragmentTag = TermsDialogFragment.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The dialog is shown only on first creation; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			// errorCode is 0 when the extra is absent.
			int errorCode = getIntent().getIntExtra("errorCode", 0);
			TermsDialogFragment termsDialogFragment = TermsDialogFragment.newInstance(this, errorCode);
			termsDialogFragment.show(getSupportFragmentManager(), fragmentTag);
		}
    }

	public static Intent createIntent(Context context, int errorCode) {
		Intent intent = new Intent(context, PrivacyAgreementActivity.class);
		intent.putExtra("errorCode", errorCode);
		return intent;
	}

	private Intent createResultIntent(boolean success) {
		Intent intent = new Intent(actionName);
		intent.putExtra("success", success);
		return intent;
	}

	@Override
	public void onCancel() {
		Intent resultIntent = createResultIntent(false);
		// The broadcast also reaches listeners that did not start this activity for a result.
		sendBroadcast(resultIntent);
		setResult(Activity.RESULT_CANCELED, resultIntent);
		finish();
	}

	@Override
	public void onSuccess() {
		Intent resultIntent = createResultIntent(true);
		sendBroadcast(resultIntent);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
}
