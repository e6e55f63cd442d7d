/*
 * Holds one chapter's name as a label; the search list inserts these as header rows above that
 * chapter's results.
 */
package de.lorbevex.ekz.onleihe.reader.items;

import android.content.Context;

import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

public class ChapterHeaderItem extends BaseViewModel {
    public ChapterHeaderItem(Context context, String name) {
        super(context);
        this.label = name;
    }

    private String label;

    public String getLabel() {
        return label;
    }
}
