/*
 * Declares how a search entry is presented: whether it is highlighted, its single badge or array
 * of badges, and its title and subtitle text.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;

public interface SearchEntryFormatter {

    boolean isHighlighted(MobileSearchEntry entry);

    EntryViewModel.EntryAction getBadge(MobileSearchEntry entry);

    EntryViewModel.EntryAction[] getBadges(MobileSearchEntry entry);

    CharSequence getTitleText(MobileSearchEntry entry);

    CharSequence getSubtitleText(MobileSearchEntry entry);
}
