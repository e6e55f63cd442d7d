/*
 * Holds a fixed text row for the account overview; getText returns the constructor's string
 * unchanged, and nothing is ever notified.
 */
package de.lorbevex.ekz.onleihe.accounts;

import android.content.Context;

import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

/**
 * View item for a simple text.
 */
public class TitleItem extends BaseViewModel implements AccountOverviewViewModel.TextItem {
    private String text;

    TitleItem(final Context context, final String text) {
        super(context);
        this.text = text;
    }

    @Override
    public String getText() {
        return this.text;
    }
}
