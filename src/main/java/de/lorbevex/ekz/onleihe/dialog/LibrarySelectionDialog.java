/*
 * Shows a searchable list of libraries and ends as soon as the user picks one.
 * `LibrarySelectionViewModel` holds the filter and the list state, which `LibraryListAdapter`
 * displays. A list tap passes the row position to `selectLibrary`. When the presenter changes its
 * `done` property, the activity finishes with `RESULT_OK` and a `resultUserRelogin` extra taken
 * from `libraryChanged`. The presenter runs between `onResume` (`start`) and `onPause` (`cancel`),
 * so that work is started again each time the activity comes back to the foreground.
 */
package de.lorbevex.ekz.onleihe.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.LibraryListAdapter;
import de.lorbevex.ekz.onleihe.backend.ServiceLocator;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.SearchFieldBinding;
import de.lorbevex.ekz.onleihe.util.CurrentLibraryManager;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.LibrarySelectionViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * dialog to search for and select a library.
 * <p>
 * The dialog finishes as soon as a library has been selected. The result
 * extra "resultUserRelogin" tells whether the user has to log in again.
 */
public class LibrarySelectionDialog extends Activity implements
                                                    View.OnClickListener,
                                                    View.OnFocusChangeListener,
                                                    AdapterView.OnItemClickListener,
                                                    TextView.OnEditorActionListener {

    /**
     * Not read anywhere in this class.
     */
    public static final String TAG = "LibrarySelectionDialog";
    private LibrarySelectionViewModel libraryPresenter;
    private SearchFieldBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil
                .setContentView(this, R.layout.dialog_libraries);

        // Defaults to false. `LoginDialog` sets it to whether accounts already exist, and the
        // value is passed unchanged to the presenter.
        boolean saveChoiceTemp = getIntent().getBooleanExtra("saveChoiceTemp",
                                                             false);

        Context context = this.getApplicationContext();
        ThemeViewModel themeViewModel = ThemeViewModel.getInstance(context);
        libraryPresenter = new LibrarySelectionViewModel(context,
                                                         CurrentLibraryManager
                                                                 .getInstance(
                                                                         context),
                                                         ServiceLocator
                                                                 .getInstance(
                                                                         context)
                                                                 .getAccountService(),
                                                         themeViewModel,
                                                         saveChoiceTemp);

        // Every change notification on `done` closes the dialog through `onLibrariesChanged`,
        // whatever the new value is.
        libraryPresenter.done.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this,
                                                                                             LibrarySelectionDialog::onLibrariesChanged));

        binding.setSearchState(libraryPresenter);
        binding.setViewModel(themeViewModel);
        binding.searchField.setOnFocusChangeListener(this);
        binding.searchField.setOnEditorActionListener(this);
        binding.searchIcon.setOnClickListener(this);
        binding.clearIcon.setOnClickListener(this);
        // The adapter reads from the same presenter, so the positions it shows are the positions
        // `onItemClick` sends to `selectLibrary`.
        binding.resultList.setAdapter(new LibraryListAdapter(this,
                                                             libraryPresenter));
        binding.resultList.setOnItemClickListener(this);
        // Runs only on re-creation; on a first start the bundle is null and the presenter keeps
        // its constructed state.
        if (savedInstanceState != null) {
            libraryPresenter.saveState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        libraryPresenter.start();
    }

    /**
     * A static method: the activity arrives as `sender`, so the callback is not tied to an
     * inner-class reference. The observable and property id are ignored.
     */
    private static void onLibrariesChanged(LibrarySelectionDialog sender,
                                           Observable sender2,
                                           int propertyId) {
        sender.finishWithSelection();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        libraryPresenter.restoreState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels pending work when paused. start() is called again from onResume.
        libraryPresenter.cancel();
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // Only the view with id `etFilter` is handled. Focus shows the clear icon and hides the
        // search icon, and losing focus reverses that.
        if (view.getId() == R.id.etFilter) {
            binding.searchIcon.setVisibility(focused ? View.GONE : View.VISIBLE);
            binding.clearIcon.setVisibility(focused ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the Done action hides the keyboard. Returning false leaves the action unconsumed,
        // so the text view's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            UiUtils.hideKeyboard(this, binding.resultList);
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Clicks on views other than `ibFilter` (focus the field and open the keyboard) and
        // `ibReset` (clear the filter and hide the keyboard) are ignored.
        switch (view.getId()) {
            case R.id.ibFilter:
                binding.searchField.requestFocus();
                UiUtils.showKeyboard(this, binding.searchField);
                break;
            case R.id.ibReset:
                libraryPresenter.clearFilter();
                UiUtils.hideKeyboard(this, binding.resultList);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
        // The raw adapter position is passed on. Closing the dialog is left to the `done` callback
        // rather than done here.
        libraryPresenter.selectLibrary(position);
    }

    private void finishWithSelection() {
        final Intent data = new Intent();
        // Reads the presenter's flag at finish time, so it reflects the selection made just before
        // `done` changed.
        data.putExtra("resultUserRelogin", libraryPresenter.libraryChanged.get());
        setResult(RESULT_OK, data);
        finish();
    }
}
