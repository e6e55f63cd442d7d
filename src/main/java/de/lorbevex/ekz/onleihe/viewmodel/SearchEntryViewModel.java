/*
 * Declares what a search result row exposes to data binding. This covers texts, icons, rating,
 * progress, alpha and badge, selection and movability, and the handlers for item, action, menu and
 * long clicks. bindEntry ties the row to a SearchService call with a query and an ordering.
 * Extending android.databinding.Observable lets bound views register for property changes, and the
 * interface also extends Loadable.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.view.View;

import de.lorbevex.ekz.onleihe.backend.api.SearchService;
import de.lorbevex.ekz.onleihe.model.ImageResources;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;

public interface SearchEntryViewModel extends android.databinding.Observable, Loadable {

    boolean isRatingAvailable();

    boolean isActionAvailable();

    boolean isSecondaryButtonAvailable();

    boolean isMovable();

    CharSequence getPrimaryButtonText();

    int getPrimaryButtonIcon();

    CharSequence getSecondaryButtonText();

    int getSecondaryButtonIcon();

    CharSequence getTitle();

    CharSequence getAuthorText();

    CharSequence getDurationText();

    CharSequence getDateText();

    float getRating();

    CharSequence getDescription();

    ImageResources getImageResources();

    void setMovable(boolean movable);

    MobileSearchEntry getEntry();

    void onItemClick(View view);

    void onActionClick(View view);

    void onMenuClick(View view);

    void onLongClick(View view);

    CharSequence getSubtitle();

    void bindEntry(final SearchService client, final String query, final String orderby);

    boolean isProgressCancelable();

    int getBadgeResId();

    boolean isEndImageVisible();

    float getAlpha();

    boolean isSelected();

    void setSelected(boolean selected);

    float getProgress();

    void refresh();

}
