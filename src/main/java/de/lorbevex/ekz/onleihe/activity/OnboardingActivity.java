package de.lorbevex.ekz.onleihe.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.fragment.OnboardingDialogFragment;

/**
 * Activity to show onboarding on smartphone layouts.
 */
public class OnboardingActivity extends TabBarActivity {

    /**
     * Attaching an empty bundle makes getIntent().getExtras() non-null in the started activity.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, OnboardingActivity.class);
        intent.putExtras(new Bundle());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the fullscreen flag before the content is set.
        hideSystemUi();
        setContentView(R.layout.activity_onboarding);

        // Added only on first creation; on recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(R.id.contentFrame, new OnboardingDialogFragment());
            tx.commitAllowingStateLoss();
        }
    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
