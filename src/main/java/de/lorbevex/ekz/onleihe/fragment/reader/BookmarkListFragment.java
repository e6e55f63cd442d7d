/*
 * Shows the reader's bookmarks in a list and lets the user delete them all or switch to edit mode.
 * onCreate takes the list from the TeaReader singleton, and onBind binds it into the layout along
 * with a divider decoration. The bound click listener opens a popup: one item asks for
 * confirmation and then deletes every bookmark, the other starts a support action mode driven by
 * an ActionModeController. While that action mode is active, the fragment's callbacks hide the
 * bottom bar and toolbar. The bookmark list stays null when no reader is open, and every entry
 * point checks for that.
 */
package de.lorbevex.ekz.onleihe.fragment.reader;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.ItemDetailBinding2;
import de.lorbevex.ekz.onleihe.fragment.ServiceBindingFragment;
import de.lorbevex.ekz.onleihe.reader.items.BookmarkList;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.list.ActionModeController;
import de.lorbevex.ekz.onleihe.view.LastDividerDecoration;

import java.lang.ref.WeakReference;

public class BookmarkListFragment
        extends ServiceBindingFragment<ItemDetailBinding2>
        implements ActionMode.Callback, View.OnClickListener {

    /**
     * Null when TeaReader.getInstance() returned null in onCreate, and it is assigned nowhere
     * else.
     */
    private BookmarkList bookmarks;
    /**
     * Controller of the latest action mode started by registerObserver; null until then, and
     * replaced each time edit mode is started again.
     */
    private ActionModeController<BookmarkList> listObserver;

    public static BookmarkListFragment newInstance(final Context context) {
        // Created through the framework's reflective instantiate with no argument bundle, so all
        // of the fragment's data comes from the reader singleton in onCreate.
        return (BookmarkListFragment) instantiate(context,
                BookmarkListFragment.class.getName());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TeaReader readerModel = TeaReader.getInstance();
        if (readerModel != null) {
            this.bookmarks = readerModel.getBookmarkController();
        }
    }

    @Override
    protected void onBind(final ItemDetailBinding2 binding,
                          final Bundle icicle) {
        super.onBind(binding, icicle);
        if (this.bookmarks != null) {
            // The list acts as the layout's presenter, and clicks go to this fragment, where
            // onClick turns them into the popup menu.
            binding.setPresenter(this.bookmarks);
            binding.setClickListener(this);
            // Applies the bound values at once instead of on the next frame.
            binding.executePendingBindings();
            final Drawable d = ContextCompat.getDrawable(getContext(),
                    R.drawable.result_list_divider);
            final Drawable shade = ContextCompat.getDrawable(getContext(),
                    R.drawable.shade_list);
            final LastDividerDecoration decoration =
                    new LastDividerDecoration(d, shade);
            binding.recyclerView.addItemDecoration(decoration);
        }
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For a list in edit mode the action mode controller is registered as soon as the view
        // exists, without waiting for the edit menu item.
        if (this.bookmarks != null && this.bookmarks.isEditMode()) {
            registerObserver();
        }
    }

    @Override
    public void onClick(final View anchor) {
        if (this.bookmarks != null) {
            // The wrapper context gives the popup the reader popup style, and the clicked view
            // serves as its anchor.
            final PopupMenu menu =
                    new PopupMenu(
                            new ContextThemeWrapper(getContext(),
                                    R.style.TeaReaderPopupMenuStyle),
                            anchor);
            menu.getMenuInflater()
                    .inflate(R.menu.fragment_tea_reader_bookmarks,
                            menu.getMenu());
            menu.setOnMenuItemClickListener(BookmarkListFragment.this::handleMenuItem);
            menu.show();
        }
    }

    /**
     * Returns true for delete all and edit so the popup treats them as handled; any other item id
     * returns false.
     */
    private boolean handleMenuItem(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_delete_all:
                // Nothing is deleted until OK is chosen, which runs onDeleteAllConfirmed; Cancel
                // only dismisses the dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext());
                builder.setTitle(getString(R.string.tea_bookmarks_delete_all));
                builder.setMessage(getString(R.string.tea_bookmarks_delete_all_ask));
                builder.setPositiveButton(R.string.ok, this::onDeleteAllConfirmed);
                builder.setNegativeButton(R.string.cancel, BookmarkListFragment::onDeleteCancelled);
                UiUtils.showDialog(builder.create());
                return true;
            case R.id.menu_edit:
                // Starts edit mode on request, the same registration that onViewCreated performs
                // on its own when the list is already in edit mode.
                registerObserver();
                return true;
            default:
                return false;
        }
    }

    private void onDeleteAllConfirmed(final DialogInterface dialog,
                                      final int which) {
        // bookmarks is non-null here, because this handler is reachable only from the popup, and
        // onClick builds that popup only when bookmarks is non-null.
        this.bookmarks.removeAllBookmarks();
    }

    private static void onDeleteCancelled(final DialogInterface dialog,
                                          final int which) {
        dialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        // Runs only if an action mode was started during this fragment's life; as the view goes
        // away, the controller is told whether the list is still in edit mode.
        if (this.bookmarks != null) {
            if (this.listObserver != null) {
                this.listObserver.setDeletable(
                        this.bookmarks.isEditMode());
            }
        }
        super.onDestroyView();
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final
    Menu menu) {
        // Keeps the superclass result and returns it unchanged; this override only hides the
        // bottom bar and toolbar while the action mode is shown.
        final boolean created = super.onCreateActionMode(mode, menu);
        final ItemDetailBinding2 binding = getBinding();
        if (binding != null) {
            binding.bottomBar.setVisibility(View.GONE);
            binding.toolbarView.setVisibility(View.GONE);
            binding.executePendingBindings();
        }
        return created;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // Makes both bars visible again before the superclass finishes the action mode; when there
        // is no binding, this step is skipped.
        final ItemDetailBinding2 binding = getBinding();
        if (binding != null) {
            binding.bottomBar.setVisibility(View.VISIBLE);
            binding.toolbarView.setVisibility(View.VISIBLE);
            binding.executePendingBindings();
        }
        super.onDestroyActionMode(mode);
    }

    private void registerObserver() {
        final FragmentActivity activity = getActivity();
        // startSupportActionMode exists only on AppCompatActivity, so nothing starts without a
        // bookmark list and an attached activity of that type.
        if (this.bookmarks != null && activity != null && activity instanceof
                AppCompatActivity) {
            final AppCompatActivity appCompatActivity =
                    (AppCompatActivity) activity;
            // The controller receives the activity, the list and only a weak reference to this
            // fragment, so it does not keep the fragment reachable by itself.
            this.listObserver = new ActionModeController<>(activity,
                    this.bookmarks, new WeakReference<>(this));
            appCompatActivity.startSupportActionMode(this.listObserver);
        }
    }

    @Override
    protected int getLayoutId() {
        // Layout resource for this fragment; onBind expects its binding to be an
        // ItemDetailBinding2.
        return R.layout.fragment_tea_reader_bookmark_list;
    }
}
