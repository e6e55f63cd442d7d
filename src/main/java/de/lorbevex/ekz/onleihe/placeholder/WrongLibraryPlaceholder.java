/*
 * Fixed placeholder showing the wrong-library title and subtitle, with icon 0 and no primary or
 * secondary button.
 */
package de.lorbevex.ekz.onleihe.placeholder;

import android.content.Context;

import de.lorbevex.ekz.onleihe.R;

public class WrongLibraryPlaceholder extends BasePlaceholder {

    public WrongLibraryPlaceholder(Context context) {
        super(0,
                context.getText(R.string.placeholder_wrong_library_selected_title),
                context.getText(R.string.placeholder_wrong_library_selected_subtitle),
                null,
                null);
    }
}
