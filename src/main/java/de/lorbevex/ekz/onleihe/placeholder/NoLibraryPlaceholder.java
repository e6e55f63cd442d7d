/*
 * Placeholder with no icon and one button that opens LibrarySelectionDialog.
 */
package de.lorbevex.ekz.onleihe.placeholder;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.dialog.LibrarySelectionDialog;

public class NoLibraryPlaceholder extends BasePlaceholder {

    private static PlaceholderButton createButton(final Context context) {
        return new SimpleButton(R.drawable.ic_arrow_right,
                context.getText(R.string.placeholder_no_library_selected_button_title),
                NoLibraryPlaceholder::openLibrarySelection);
    }

    /**
     * The Intent and the launch both use the clicked view's context, not the context given to the
     * constructor.
     */
    private static void openLibrarySelection(View v) {
        Intent libraryIntent = new Intent(v.getContext(), LibrarySelectionDialog.class);
        // Inside a DrawerActivity the dialog starts for a result with request code 100, so the
        // selection comes back to that activity. From any other context it starts plainly and no
        // result returns.
        if (v.getContext() instanceof DrawerActivity) {
            ((DrawerActivity) v.getContext()).startActivityForResult(libraryIntent, 100);
        } else {
            v.getContext().startActivity(libraryIntent);
        }
    }

    public NoLibraryPlaceholder(Context context) {
        super(0,
                context.getText(R.string.placeholder_no_library_selected_title),
                context.getText(R.string.placeholder_no_library_selected_subtitle),
                createButton(context),
                null);
    }

}
