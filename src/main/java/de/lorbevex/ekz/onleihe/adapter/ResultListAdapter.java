/*
 * Renders the account overview as a RecyclerView with one row per view model list item and a
 * separate layout for each item class. getItemViewType maps the item's class to a number, and
 * createHolder inflates the matching binding. bindHolder then checks the class again and casts the
 * holder's binding to fill it with the item and the theme view model. Any change to the sections
 * property triggers a full notifyDataSetChanged, and every lookup reads the view model's list
 * live.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.databinding.ViewDataBinding;
import android.databinding.Observable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.binding2.AccountAddBinding;
import de.lorbevex.ekz.onleihe.binding2.AdobeIdBinding2;
import de.lorbevex.ekz.onleihe.binding2.AdobeIdUnsupportedBinding;
import de.lorbevex.ekz.onleihe.binding2.ListItemMyAccountAccountBinding;
import de.lorbevex.ekz.onleihe.binding2.MyAccountLibraryBinding;
import de.lorbevex.ekz.onleihe.binding2.MyAccountPlaceholderBinding;
import de.lorbevex.ekz.onleihe.binding2.MyAccountSectionHeaderBinding;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.accounts.AccountOverviewViewModel;

public class ResultListAdapter extends RecyclerView.Adapter {

   private final AccountOverviewViewModel viewModel;
   private final ThemeViewModel themeViewModel;

   public ResultListAdapter(AccountOverviewViewModel viewModel, ThemeViewModel themeViewModel) {
      this.viewModel = viewModel;
      this.themeViewModel = themeViewModel;
      this.viewModel.addOnPropertyChangedCallback(
            new WeakPropertyChangedCallback<>(this, BR.sections, ResultListAdapter::onViewModelChanged));
   }

   /**
    * No old list is kept, so every visible row is rebound on each change.
    */
   private static void onViewModelChanged(ResultListAdapter adapter, Observable observable, int propertyId) {
      adapter.notifyDataSetChanged();
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
   }

   /**
    * Types 0 to 5 have their own layouts; 6, and the -1 given to unknown items, both fall to the
    * section header layout.
    */
   public BindingViewHolder<? extends ViewDataBinding> createHolder(ViewGroup parent, int viewType) {
      LayoutInflater lif = LayoutInflater.from(parent.getContext());
      final ViewDataBinding binding;
      switch (viewType) {
         case 0: {
            binding = MyAccountLibraryBinding.inflate(lif, parent, false);
            break;
         }
         case 1: {
            binding = ListItemMyAccountAccountBinding.inflate(lif, parent, false);
            break;
         }
         case 2: {
            binding = MyAccountPlaceholderBinding.inflate(lif, parent, false);
            break;
         }
         case 3: {
            binding = AdobeIdBinding2.inflate(lif, parent, false);
            break;
         }
         case 4: {
            binding = AdobeIdUnsupportedBinding.inflate(lif, parent, false);
            break;
         }
         case 5: {
            binding = AccountAddBinding.inflate(lif, parent, false);
            break;
         }
         default: {
            binding = MyAccountSectionHeaderBinding.inflate(lif, parent, false);
         }
      }
      return new BindingViewHolder<>(binding);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      //noinspection unchecked
      bindHolder((BindingViewHolder<? extends ViewDataBinding>) holder, position);
   }

   /**
    * Each cast assumes the holder was created for this position's type, so the instanceof order
    * here must match getItemViewType; otherwise a binding is cast to the wrong generated class and
    * a ClassCastException is thrown.
    */
   public void bindHolder(BindingViewHolder<? extends ViewDataBinding> holder, int position) {
      final AccountOverviewViewModel.ListItem item = getItemAt(position);
      if (item instanceof AccountOverviewViewModel.ContactMethodItem) {
         final MyAccountLibraryBinding binding = (MyAccountLibraryBinding) holder.getBinding();
         binding.setLibrary((AccountOverviewViewModel.ContactMethodItem) item);
         binding.setAccount(this.themeViewModel);
      } else if (item instanceof AccountOverviewViewModel.AccountRowItem) {
         final ListItemMyAccountAccountBinding binding = (ListItemMyAccountAccountBinding) holder.getBinding();
         binding.setAccount((AccountOverviewViewModel.AccountRowItem) item);
         binding.setModel(this.themeViewModel);
      } else if (item instanceof AccountOverviewViewModel.MessageItem) {
         final MyAccountPlaceholderBinding binding = (MyAccountPlaceholderBinding) holder.getBinding();
         binding.setPlaceholder((AccountOverviewViewModel.MessageItem) item);
         // The placeholder layout holds a nested binding that takes the theme view model through
         // its own setter.
         binding.placeholderBinding.setViewModel(this.themeViewModel);
         binding.setAccount(this.themeViewModel);
      } else if (item instanceof AccountOverviewViewModel.LoginItem) {
         final AdobeIdBinding2 binding = (AdobeIdBinding2) holder.getBinding();
         binding.setItem((AccountOverviewViewModel.LoginItem) item);
         binding.setAccount(this.themeViewModel);
      } else if (item instanceof AccountOverviewViewModel.AccountActionItem) {
         final AccountAddBinding binding = (AccountAddBinding) holder.getBinding();
         binding.setAccount(this.themeViewModel);
         binding.setItem((AccountOverviewViewModel.AccountActionItem) item);
      } else if (item instanceof AccountOverviewViewModel.TextItem) {
         final MyAccountSectionHeaderBinding binding = (MyAccountSectionHeaderBinding) holder.getBinding();
         binding.setSectionHeader((AccountOverviewViewModel.TextItem) item);
      }
   }

   /**
    * position must lie within the current list; RecyclerView passes positions derived from
    * getItemCount.
    */
   private AccountOverviewViewModel.ListItem getItemAt(int position) {
      return this.viewModel.getItems().get(position);
   }

   /**
    * The checks run in this order, so an item that is an instance of several listed classes gets
    * the first match. Example: a TextItem that is none of the earlier classes gets 6 and the
    * section header layout.
    */
   @Override
   public int getItemViewType(int position) {
      AccountOverviewViewModel.ListItem item = getItemAt(position);
      if (item instanceof AccountOverviewViewModel.ContactMethodItem) {
         return 0;
      } else if (item instanceof AccountOverviewViewModel.AccountRowItem) {
         return 1;
      } else if (item instanceof AccountOverviewViewModel.MessageItem) {
         return 2;
      } else if (item instanceof AccountOverviewViewModel.LoginItem) {
         return 3;
      } else if (item instanceof AccountOverviewViewModel.AdobeIdSection) {
         return 4;
      } else if (item instanceof AccountOverviewViewModel.AccountActionItem) {
         return 5;
      } else if (item instanceof AccountOverviewViewModel.TextItem) {
         return 6;
      } else {
         // -1 has no case in createHolder and falls to its default branch, while bindHolder leaves
         // such a row unbound because no branch matches.
         return -1;
      }
   }

   @Override
   public int getItemCount() {
      return this.viewModel.getItems().size();
   }
}
