/*
 * Shows one statistics row per entry of the view model's item list in a RecyclerView. The
 * constructor registers for changes of the sections property and answers each one with a full
 * notifyDataSetChanged, so nothing is ever diffed. getItemCount and bindHolder read the view
 * model's list live on every call. Each holder gets the theme view model once, when it is
 * inflated, and its statistics entry each time it is bound.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.databinding.Observable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.MyAccountStatisticsBinding;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountStatisticsViewModel;

public class AccountStatisticsAdapter extends RecyclerView.Adapter {

   private final AccountStatisticsViewModel viewModel;
   private final ThemeViewModel themeViewModel;

   public AccountStatisticsAdapter(AccountStatisticsViewModel viewModel,
                                   ThemeViewModel themeViewModel) {
      this.viewModel = viewModel;
      this.themeViewModel = themeViewModel;
      this.viewModel.addOnPropertyChangedCallback(
            new WeakPropertyChangedCallback<>(this, BR.sections, AccountStatisticsAdapter::onViewModelChanged));
   }

   /**
    * Rebinds every visible row whatever part changed, since no old list is kept to compare
    * against.
    */
   private static void onViewModelChanged(AccountStatisticsAdapter adapter, Observable observable, int propertyId) {
      adapter.notifyDataSetChanged();
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
   }

   /**
    * viewType is ignored because every row uses the same statistics layout.
    */
   public BindingViewHolder<MyAccountStatisticsBinding> createHolder(ViewGroup parent, int viewType) {
      LayoutInflater lif = LayoutInflater.from(parent.getContext());
      final MyAccountStatisticsBinding binding = MyAccountStatisticsBinding.inflate(lif, parent, false);
      binding.setAccount(this.themeViewModel);
      return new BindingViewHolder<>(binding);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      //noinspection unchecked
      bindHolder((BindingViewHolder<MyAccountStatisticsBinding>) holder, position);
   }

   public void bindHolder(BindingViewHolder<MyAccountStatisticsBinding> holder, int position) {
      final MyAccountStatisticsBinding binding = holder.getBinding();
      // position indexes getItems() directly, so that list must not change size between
      // getItemCount and binding unless a notification follows.
      binding.setStatistics(this.viewModel.getItems().get(position));
   }
   @Override
   public int getItemCount() {
      return this.viewModel.getItems().size();
   }
}
