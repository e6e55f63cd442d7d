/*
 * Shows a BrowseFragment for a ForwardLink. createIntent packs the fragment arguments into one
 * bundle extra, and both onCreate and onNewIntent pass that bundle to showResultFragment, which
 * replaces whatever fragment fills the content frame.
 */
package de.lorbevex.ekz.onleihe.activity;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.ActivityToolbarBinding;
import de.lorbevex.ekz.onleihe.fragment.BrowseFragment;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.model.ForwardLink;

public class BrowseActivity extends TabBarActivity {

    public static Intent createIntent(final Context context, final ForwardLink link, final String localizedTitle) {
        final Intent result = new Intent(context, BrowseActivity.class);
        result.putExtra("resultFragmentArguments", BrowseFragment.createArguments(link, localizedTitle));
        return result;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActivityToolbarBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_browse);
        binding.setDocument(ThemeViewModel.getInstance(this));
        setSupportActionBar(binding.toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the existing fragment, so a fragment is
        // built only on the first start.
        if (savedInstanceState == null) {
            showResultFragment(getIntent().getBundleExtra("resultFragmentArguments"));
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A new intent for the running activity swaps in the result for the new link.
        showResultFragment(intent.getBundleExtra("resultFragmentArguments"));
    }

    private void showResultFragment(final Bundle arguments) {
        final BrowseFragment fragment = BrowseFragment.newInstance(this, arguments);
        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.contentFrame, fragment, "resultFragmentTag")
                                   .commit();
        // The menu is rebuilt so it matches the fragment that was just placed.
        invalidateOptionsMenu();
    }

}
