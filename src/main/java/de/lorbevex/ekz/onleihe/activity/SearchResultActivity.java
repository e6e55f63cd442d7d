package de.lorbevex.ekz.onleihe.activity;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.TabBarBinding;
import de.lorbevex.ekz.onleihe.fragment.SearchResultsFragment;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public class SearchResultActivity extends TabBarActivity {

    private TabBarBinding binding;

    /**
     * The results come from forwardLink via SearchResultsFragment.requestArguments, stored under
     * "resultFragmentArguments".
     */
    public static Intent createIntent(Context context, ForwardLink forwardLink) {
        Intent intent = new Intent(context, SearchResultActivity.class);
        intent.putExtra("resultFragmentArguments",
                SearchResultsFragment.requestArguments(forwardLink));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_search_result);
        binding.setViewModel(ThemeViewModel.getInstance(this));

        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the results fragment, so it is built only on
        // first creation.
        if (savedInstanceState == null) {
            showResults(getIntent().getBundleExtra("resultFragmentArguments"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent replaces the current results; unlike DrawerActivity, this has no ignore
        // flag.
        showResults(intent.getBundleExtra("resultFragmentArguments"));
    }

    private void showResults(Bundle resultFragmentArguments) {
        SearchResultsFragment resultFragment = SearchResultsFragment.newInstance(this, resultFragmentArguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentFrame, resultFragment, "resultFragmentTag")
                .commit();
        // Rebuilds the options menu for the new results fragment.
        invalidateOptionsMenu();
    }
}
