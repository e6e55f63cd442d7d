package de.lorbevex.ekz.onleihe.accounts;

import android.content.Context;

import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

/**
 * View item for a simple text.
 */
public class TextItem extends BaseViewModel implements AccountsContract.TextSource {
    /**
     * Static text item. The text is set once at construction and never changes.
     */
    private String text;

    TextItem(final Context context, final String text) {
        super(context);
        this.text = text;
    }

    @Override
    public String getText() {
        return this.text;
    }
}
