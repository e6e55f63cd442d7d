/*
 * Builds a search entry view model for one search result, with or without details.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;

public interface ItemViewModelFactory {
    SearchEntryViewModel createItemViewModel(MobileSearchEntry item, boolean showDetails);
}
