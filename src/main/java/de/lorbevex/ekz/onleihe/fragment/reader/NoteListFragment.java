/*
 * Shows the reader's notes, as an AnnotationList taken from the TeaReader singleton, and lets the
 * user delete them all or edit them. onBind binds the list as the action button's view model and
 * makes this fragment the click listener. A click opens a popup: its delete item asks for
 * confirmation, and its edit item starts a support action mode driven by an ActionModeController.
 * The header and divider are hidden while that action mode is active and shown again when it ends.
 * The note list stays null when no reader is open, and every entry point checks for that.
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
import de.lorbevex.ekz.onleihe.binding2.ActionButtonBindingBase;
import de.lorbevex.ekz.onleihe.fragment.ServiceBindingFragment;
import de.lorbevex.ekz.onleihe.reader.items.AnnotationList;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.list.ActionModeController;
import de.lorbevex.ekz.onleihe.view.LastDividerDecoration;

import java.lang.ref.WeakReference;

public class NoteListFragment
        extends ServiceBindingFragment<ActionButtonBindingBase>
        implements View.OnClickListener {

    /**
     * Assigned only in onCreate, and null if TeaReader.getInstance() returned null there.
     */
    private AnnotationList notes;
    /**
     * Action mode controller from the last registerObserver call; null until edit mode is first
     * started.
     */
    private ActionModeController<AnnotationList> noteObserver;

    public static NoteListFragment newInstance(final Context context) {
        // Built by reflective instantiation with no argument bundle, so the notes come from the
        // reader singleton rather than from arguments.
        return (NoteListFragment) instantiate(context,
                NoteListFragment.class.getName());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TeaReader readerModel = TeaReader.getInstance();
        if (readerModel != null) {
            this.notes = readerModel.getAnnotationController();
        }
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For a list in edit mode the controller is registered as soon as the view exists, without
        // waiting for the edit menu item.
        if (this.notes != null && this.notes.isEditMode()) {
            registerObserver();
        }
    }

    @Override
    protected void onBind(final ActionButtonBindingBase binding,
                          final Bundle icicle) {
        super.onBind(binding, icicle);
        if (this.notes != null) {
            // The list serves as the view model of the action button, and clicks on that button
            // arrive in onClick.
            binding.setButtonViewModel(this.notes);
            binding.setClickListener(this);
            // Applies the bindings synchronously, so the views show the list before the decoration
            // is added.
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
    public void onClick(final View anchor) {
        if (this.notes != null) {
            // Wrapping the context with the reader popup style themes the menu, and the clicked
            // view is its anchor.
            final PopupMenu menu =
                    new PopupMenu(
                            new ContextThemeWrapper(getContext(),
                                    R.style.TeaReaderPopupMenuStyle),
                            anchor);
            menu.getMenuInflater()
                    .inflate(R.menu.fragment_tea_reader_notes,
                            menu.getMenu());
            menu.setOnMenuItemClickListener(NoteListFragment.this::handleMenuItem);
            menu.show();
        }
    }

    /**
     * Returns true to mark delete all and edit as handled; any other id returns false, reporting
     * it as not handled.
     */
    private boolean handleMenuItem(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_delete_all:
                // Nothing is deleted until OK is chosen; Cancel only dismisses the dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext());
                builder.setTitle(getString(R.string.tea_notes_delete_all));
                builder.setMessage(getString(R.string.tea_notes_delete_all_ask));
                builder.setPositiveButton(R.string.ok, this::onDeleteAllConfirmed);
                builder.setNegativeButton(R.string.cancel,
                        NoteListFragment::onDeleteCancelled);
                UiUtils.showDialog(builder.create());
                return true;
            case R.id.menu_edit:
                // The same registration that onViewCreated performs on its own for a list that is
                // already in edit mode.
                registerObserver();
                return true;
            default:
                return false;
        }
    }

    private void onDeleteAllConfirmed(final DialogInterface dialog,
                                      final int which) {
        // notes is non-null here, because only the popup built in onClick, which requires notes,
        // leads to this handler.
        this.notes.removeAllAnnotations();
    }

    private static void onDeleteCancelled(final DialogInterface dialog,
                                          final int which) {
        dialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        // Skipped unless an action mode controller was created; in that case the controller
        // records whether the notes are still in edit mode when the view is destroyed.
        if (this.notes != null) {
            if (this.noteObserver != null) {
                this.noteObserver.setDeletable(
                        this.notes.isEditMode());
            }
        }
        super.onDestroyView();
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final
    Menu menu) {
        // Keeps the superclass result and only hides the header and divider in addition.
        final boolean created = super.onCreateActionMode(mode, menu);
        final ActionButtonBindingBase binding = getBinding();
        if (binding != null) {
            binding.headerLayout.setVisibility(View.GONE);
            binding.divider.setVisibility(View.GONE);
        }
        return created;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // Makes the header and divider visible again, then lets the superclass end the mode.
        final ActionButtonBindingBase binding = getBinding();
        if (binding != null) {
            binding.headerLayout.setVisibility(View.VISIBLE);
            binding.divider.setVisibility(View.VISIBLE);
        }
        super.onDestroyActionMode(mode);
    }

    private void registerObserver() {
        final FragmentActivity activity = getActivity();
        // Needs a note list and an attached AppCompatActivity, because startSupportActionMode is
        // defined there; otherwise no action mode starts.
        if (this.notes != null && activity != null && activity instanceof
                AppCompatActivity) {
            final AppCompatActivity appCompatActivity =
                    (AppCompatActivity) activity;
            // Each call creates a new controller, which holds this fragment only through a weak
            // reference.
            this.noteObserver = new ActionModeController<>(activity,
                    this.notes, new WeakReference<>(this));
            appCompatActivity.startSupportActionMode(this.noteObserver);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tea_reader_note_list;
    }
}
