/*
 * Contract for a lifecycle-bound, loadable, state-providing list of SearchEntryViewModel items
 * reached through forward links. It offers item access, a title, refresh and document clicks, and
 * takes link and click listeners as weak references.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import de.lorbevex.ekz.onleihe.model.ForwardLink;

import java.lang.ref.WeakReference;

public interface ForwardLinkView extends StateProvider, Lifecycle, Loadable {

    boolean isEmpty();

    int getItemCount();

    void refresh();

    void addListener(WeakReference<LinkListener> child);

    void addClickListener(WeakReference<LinkClickListener> child);

    void onDocumentClick(SearchEntryViewModel adapter);

    SearchEntryViewModel getItem(int position);

    String getTitle();

    public interface LinkListener {
        void onLinkAction(ForwardLink link);

        void onLinkActionDetailed(ForwardLink link, int entryId, String entryType, int domain);
    }

    public interface LinkClickListener {

        void onLinkSelected(ForwardLink link, String type);
    }
}
