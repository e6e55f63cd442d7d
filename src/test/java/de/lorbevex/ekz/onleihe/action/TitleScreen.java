/*
 * Starts the title details activity for one document under Robolectric, then reaches into its
 * fragments and views to return the shown title and the bottom-bar controls. open polls until
 * bottomBar finds the bar, so the later lookups can rely on the details fragment having a view.
 * Each lookup takes the fragments of the support fragment manager, stops at a
 * DocumentDetailsFragment, and searches its views depth-first with find.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import de.datagroup.android.view.CustomFontButton;
import de.lorbevex.ekz.onleihe.activity.DocumentDetailsActivity;
import de.lorbevex.ekz.onleihe.fragment.details.DocumentDetailsFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.view.CircleProgressView;
import de.lorbevex.ekz.onleihe.view.DocumentItemBottomBar;
import de.lorbevex.ekz.onleihe.viewmodel.CatalogueFixture;

import org.robolectric.Robolectric;

/**
 * A title's details screen as a link to the title opens it, and the buttons of its action bar
 * (the overview tab's bottom bar: the second action's button, the first action's button, the
 * progress circle).
 */
final class TitleScreen {

    private TitleScreen() {
    }

    /** Opens the screen and waits until the title's details and actions are shown. */
    static DocumentDetailsActivity open(Context context, String documentId) {
        DocumentDetailsActivity activity = Robolectric.buildActivity(DocumentDetailsActivity.class,
                DocumentDetailsActivity.createDocumentIntent(context, documentId)).setup().get();
        // Polls until the bar exists, because button casts bottomBar's result and calls into it,
        // and progress searches from it.
        CatalogueFixture.await(() -> bottomBar(activity) != null);
        return activity;
    }

    /** The title shown. */
    static MobileSearchEntry entry(DocumentDetailsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DocumentDetailsFragment) {
                return ((DocumentDetailsFragment) f).getDocument().getEntry();
            }
        }
        // Null when no DocumentDetailsFragment is in the manager.
        return null;
    }

    static View primaryButton(DocumentDetailsActivity activity) {
        return button(activity, 1);
    }

    static View secondaryButton(DocumentDetailsActivity activity) {
        return button(activity, 0);
    }

    static View progress(DocumentDetailsActivity activity) {
        return find(bottomBar(activity), CircleProgressView.class);
    }

    /**
     * Only direct children of the bar are checked, and index counts down only on CustomFontButton
     * children, so other children such as the progress circle are skipped. Because index--
     * compares the old value, index 1 passes the first button (1 becomes 0) and returns the
     * second. The result is null when the bar has fewer buttons.
     */
    private static View button(DocumentDetailsActivity activity, int index) {
        ViewGroup bar = (ViewGroup) bottomBar(activity);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof CustomFontButton && index-- == 0) {
                return bar.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Takes the first DocumentDetailsFragment whose view exists and holds a DocumentItemBottomBar.
     * Fragments whose view is not yet created are passed over.
     */
    private static View bottomBar(DocumentDetailsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DocumentDetailsFragment && f.getView() != null) {
                View bar = find(f.getView(), DocumentItemBottomBar.class);
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    /**
     * Searches depth-first in pre-order, the root itself included, and returns the first view that
     * is an instance of type, or null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
