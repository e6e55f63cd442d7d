/*
 * Runs the in-book search screen. It binds the reader's search view model to a layout with a
 * toolbar and a result list, and offers a clear action in the options menu. A property callback,
 * registered in onStart and removed in onStop, refreshes the menu when the query changes and
 * finishes the activity once the view model reports a finished result. onStop also cancels a
 * search that is still running. The host must be an AppCompatActivity, because getActivity() is
 * cast to it without a check.
 */
package de.lorbevex.ekz.onleihe.fragment.reader;

import android.content.Context;
import android.databinding.Observable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.SearchBarBinding;
import de.lorbevex.ekz.onleihe.fragment.ServiceBindingFragment;
import de.lorbevex.ekz.onleihe.reader.items.TeaSearchListViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;
import de.lorbevex.ekz.onleihe.view.LastDividerDecoration;

public class TeaReaderSearchFragment
        extends ServiceBindingFragment<SearchBarBinding> {

    /**
     * Taken from the TeaReader singleton in onCreate; it stays null without a reader, which
     * disables the callback, the bindings and the clear action.
     */
    private TeaSearchListViewModel searchViewModel;
    /**
     * Built in onCreate only when both the reader and the activity exist; it hands the activity to
     * the static handler, so the handler keeps no reference to this fragment.
     */
    private WeakPropertyChangedCallback<AppCompatActivity, Observable> propertyCallback;

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        final TeaReader readerModel = TeaReader.getInstance();
        if (readerModel != null) {
            this.searchViewModel = readerModel.getSearchController();
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                this.propertyCallback = new WeakPropertyChangedCallback<>(
                        activity,
                        TeaReaderSearchFragment::handlePropertyChanged);
            }
        }
        // Set even without a reader; in that case onPrepareOptionsMenu leaves the clear item as
        // inflated.
        setHasOptionsMenu(true);
    }

    // propId is a data binding property id of the search view model
    private static void handlePropertyChanged(final AppCompatActivity activity,
                                              final Observable source, final
                                              int propId) {
        // Only ids BR.queryString and BR.resultFinished are acted on; every other property change
        // is ignored. Invalidating the menu makes onPrepareOptionsMenu re-evaluate the clear item.
        switch (propId) {
            case BR.queryString:
                activity.invalidateOptionsMenu();
                break;
            case BR.resultFinished:
                // source is the searchViewModel this callback is registered on in onStart, so the
                // cast holds.
                final TeaSearchListViewModel vm =
                        (TeaSearchListViewModel) source;
                if (vm.isResultFinished()) {
                    // The flag is cleared before finishing so that the shared view model does not
                    // report the same result again.
                    vm.setResultFinished(false);
                    activity.finish();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the removal in onStop, so property changes reach the activity only while the
        // fragment is started.
        if (this.searchViewModel != null && this.propertyCallback != null) {
            this.searchViewModel.addOnPropertyChangedCallback(
                    this.propertyCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.searchViewModel != null && this.propertyCallback != null) {
            // A search still running when the fragment stops is cancelled before the callback is
            // removed.
            if (this.searchViewModel.isBusy()) {
                this.searchViewModel.cancelSearch();
            }
            this.searchViewModel.removeOnPropertyChangedCallback(
                    this.propertyCallback);
        }
    }

    @Override
    protected void onBind(final SearchBarBinding binding, final Bundle icicle) {
        super.onBind(binding, icicle);
        if (this.searchViewModel != null) {
            binding.setSearchData(this.searchViewModel);
            binding.executePendingBindings();
            final AppCompatActivity activity =
                    (AppCompatActivity) getActivity();
            if (activity != null) {
                // The layout's toolbar becomes the action bar, with the up arrow shown and the
                // title hidden.
                activity.setSupportActionBar(binding.toolbar);
                final ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(false);
                }
            }
            final Context context = getContext();
            if (context != null) {
                final Drawable d = ContextCompat.getDrawable(context,
                        R.drawable.result_list_divider);
                final Drawable shade = ContextCompat.getDrawable(context,
                        R.drawable.shade_list);
                final LastDividerDecoration decoration =
                        new LastDividerDecoration(d, shade);
                binding.resultList.addItemDecoration(decoration);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tea_reader_search;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.tea_reader_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clear:
                if (this.searchViewModel != null) {
                    // Cancellation is requested only while a search is busy, and endSearch runs in
                    // either case.
                    this.searchViewModel.setQueryString("");
                    if (this.searchViewModel.isBusy()) {
                        this.searchViewModel.cancelSearch();
                    }
                    this.searchViewModel.endSearch();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (this.searchViewModel != null) {
            // The clear item is visible only while the query has text; a null or empty query hides
            // it.
            menu.findItem(R.id.menu_clear).setVisible(
                    !TextUtils
                            .isEmpty(this.searchViewModel.getQueryString()));
        }
    }
}
