/*
 * Backs the add-account action row. Its checked state comes from whether LibraryAccounts allows
 * another account, and its selected state is the addVisible flag fixed at construction.
 */
package de.lorbevex.ekz.onleihe.accounts;

import android.content.Context;
import android.view.View;

import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;
import de.lorbevex.ekz.onleihe.viewmodel.BaseViewModel;

public class AddAccountItem extends BaseViewModel implements AccountOverviewViewModel.AccountActionItem {
    private LibraryAccounts accountManager;
    private AccountOverviewViewModel.AddAccountListener listener;
    private final boolean addVisible;

    public AddAccountItem(Context context, LibraryAccounts accountManager, AccountOverviewViewModel.AddAccountListener listener, boolean addVisible) {
        super(context);
        this.accountManager = accountManager;
        this.listener = listener;
        this.addVisible = addVisible;
    }

    @Override
    public boolean isChecked() {
        return accountManager.canAddAccount();
    }

    @Override
    public void onToggleClick(View view) {
        // Clicks are forwarded to the listener; with no listener a click does nothing.
        if (listener != null) {
            listener.onPressAddAccount();
        }
    }

    @Override
    public boolean isSelected() {
        return addVisible;
    }
}
