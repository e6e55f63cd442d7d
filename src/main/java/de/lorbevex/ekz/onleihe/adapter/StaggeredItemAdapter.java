/*
 * Lists search suggestion groups followed by search history in a staggered grid, with one
 * full-width header before the history. Positions are derived from the model's two lists on each
 * call: indices below the group count are suggestions, the index equal to it is the header, and
 * later ones are history entries. The adapter redraws everything when the model's suggestions
 * property changes.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.databinding.Observable;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.SearchHistoryHeaderBinding;
import de.lorbevex.ekz.onleihe.binding2.SearchHistoryItemBinding;
import de.lorbevex.ekz.onleihe.binding2.SearchSuggestionSectionBinding;
import de.lorbevex.ekz.onleihe.viewmodel.SearchSuggestionsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public final class StaggeredItemAdapter extends RecyclerView.Adapter {

    private final ThemeViewModel presenter;
    private final SearchSuggestionsViewModel sectionModel;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBindingHolder(parent, viewType);
    }

    public StaggeredItemAdapter(SearchSuggestionsViewModel model,
                                ThemeViewModel presenter) {
        sectionModel = model;
        this.presenter = presenter;
        // The callback holds this adapter weakly and is built with the suggestions property id;
        // onModelChanged ignores the property id it receives and redraws the whole list.
        sectionModel.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this, BR.suggestions, StaggeredItemAdapter::onModelChanged));
    }

    private static void onModelChanged(StaggeredItemAdapter adapter, Observable sender, int propertyId) {
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public BindingViewHolder<? extends ViewDataBinding> createBindingHolder(final ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0: {// Suchvorschläge
                SearchSuggestionSectionBinding binding = SearchSuggestionSectionBinding.inflate(inflater, parent, false);

                binding.setSection(presenter);
                return new BindingViewHolder<>(binding);

            }
            case 1: // Suchverlauf (Überschrift)
                ViewDataBinding binding = SearchHistoryHeaderBinding.inflate(inflater, parent, false);
                // The cast requires a StaggeredGridLayoutManager on the RecyclerView; passing the
                // parent to inflate gives the root layout params generated by that manager.
                final StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) binding.getRoot().getLayoutParams();
                sglp.setFullSpan(true); // Spannt sich über gesamte Breite
                return new BindingViewHolder<>(binding);
            case 2: // Suchverlauf (Element)
                return new BindingViewHolder<>(SearchHistoryItemBinding.inflate(inflater, parent, false));
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    public void bindItem(final BindingViewHolder<? extends ViewDataBinding> holder, final int position) {
        ViewDataBinding binding = holder.getBinding();
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0: {// Suchvorschläge
                binding.setVariable(BR.viewModel, sectionModel.getGroups().get(position));
                break;
            }
            case 1: { // Suchverlauf Überschrift
                break;
            }
            case 2: { // Suchverlauf
                int suggestionsCount = sectionModel.getGroups().size();
                // History indices skip the groups and the header. Example: 3 groups and 2 history
                // entries make positions 4 and 5 history, and 4 - 3 - 1 = 0 picks the first entry.
                int idx = position - suggestionsCount - 1;
                binding.setVariable(BR.viewModel, sectionModel.getHistory().get(idx));
                break;
            }
        }
        binding.executePendingBindings();
    }

    @Override
    public int getItemViewType(int position) {
        // When history is empty, getItemCount stops at the group count, so the header position is
        // never reached.
        int suggestionsCount = sectionModel.getGroups().size();

        if (position < suggestionsCount) {
            return 0;
        } else if (position == suggestionsCount) {
            return 1;
        }

        return 2;
    }

    @Override
    public int getItemCount() {
        // Example: 3 groups and 2 history entries give 3 + 2 + 1 = 6 rows; with no history the
        // count is just 3 and no header is shown.
        int historyCount = sectionModel.getHistory().size();
        int suggestionsCount = sectionModel.getGroups().size();
        if (historyCount > 0) {
            historyCount++; // + Überschrift
        }
        return suggestionsCount + historyCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BindingViewHolder<? extends ViewDataBinding>) holder, position);
    }
}
