/*
 * Forward-link entry that shows only a title. It has no items, and its click, refresh and listener
 * methods do nothing.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;

import java.lang.ref.WeakReference;

public class TitledItemViewModel extends LoadingViewModel implements ForwardLinkView {
    private final String mTitle;
    private final boolean visible;
    private final int iconRes;

    public TitledItemViewModel(Context ctx, String title, boolean visibleAndExpandable, int iconRes) {
        super(ctx);
        mTitle = title;
        this.visible = visibleAndExpandable;
        this.iconRes = iconRes;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isEmpty() {
        // Returns the visibleAndExpandable flag given to the constructor.
        return visible;
    }

    @Override
    public int getItemCount() {
        // Returns the iconRes value given to the constructor as the item count.
        return iconRes;
    }

    @Override
    public SearchEntryViewModel getItem(int index) {
        // Returns null for any index.
        return null;
    }

    @Override
    public void onDocumentClick(SearchEntryViewModel viewModel) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void addListener(WeakReference<LinkListener> listener) {

    }

    @Override
    public void addClickListener(WeakReference<LinkClickListener> listener) {

    }
}
