/*
 * Holds the observable display fields for one navigation drawer row; bind copies an item's label,
 * icon, padding, margin, typeface and selection into them. The subItem flag, fixed at
 * construction, picks between two layouts. In the subItem layout, item id 18 is drawn from the
 * active account's password state instead of from the item's own label and icon.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.NavigationAdapter;
import de.lorbevex.ekz.onleihe.backend.auth.LibraryAccounts;

public class NavigationItemViewModel {

    public final android.databinding.ObservableFloat itemMargin = new android.databinding.ObservableFloat();
    public final android.databinding.ObservableFloat itemPadding = new android.databinding.ObservableFloat();
    public final android.databinding.ObservableField<String> label = new android.databinding.ObservableField<>();
    public final android.databinding.ObservableField<Typeface> typeface = new android.databinding.ObservableField<>();
    public final android.databinding.ObservableField<Drawable> icon = new android.databinding.ObservableField<>();
    public final android.databinding.ObservableBoolean selected = new android.databinding.ObservableBoolean();
    public final android.databinding.ObservableBoolean special = new android.databinding.ObservableBoolean();

    private Context mContext;
    private NavigationAdapter.NavigationItem menuItem;
    private boolean subItem;

    public NavigationItemViewModel(Context context, boolean subItem) {
        this.mContext = context;
        this.subItem = subItem;
    }

    /**
     * curMenuItemId sets selected only in the subItem layout; in the other layout selected keeps
     * whatever value an earlier bind gave it.
     */
    public void bind(NavigationAdapter.NavigationItem navigationItem, int curMenuItemId) {
        menuItem = navigationItem;
        if (subItem) {
            // Id 18 shows logout when the active account has a password and login otherwise, with
            // a normal margin and plain type. For example, hasActivePassword true gives
            // navigation_logout with ic_nd_logout.
            if (menuItem.id == 18) {
                itemMargin.set(mContext.getResources().getDimension(R.dimen.margin_normal));
                boolean hasPw = LibraryAccounts.getInstance(mContext).hasActivePassword();
                icon.set(getAuthIcon(hasPw));
                label.set(getAuthLabel(hasPw));
                typeface.set(Typeface.DEFAULT);
            } else {
                // Other items reset the margin to 0, so a rebound row does not keep the margin set
                // for id 18.
                itemMargin.set(0.0F);
                icon.set(menuItem.icon);
                label.set(menuItem.label);
                typeface.set(Typeface.DEFAULT_BOLD);
            }
            selected.set(menuItem.id == curMenuItemId);
            float left = mContext.getResources().getDimension(R.dimen.nav_drawer_item_padding_left);
            itemPadding.set(left);
        } else {
            float left =
                    mContext.getResources()
                            .getDimension(R.dimen.nav_drawer_sub_item_padding_left);
            itemPadding.set(left);
            icon.set(menuItem.icon);
            label.set(menuItem.label);
            typeface.set(Typeface.DEFAULT);
        }
        // special is set in both layouts and is true only for id 17.
        special.set(menuItem.id == 17);
    }

    public NavigationAdapter.NavigationItem getMenuItem() {
        return menuItem;
    }

    private String getAuthLabel(boolean hasPw) {
        return mContext.getString(
                hasPw ? R.string.navigation_logout : R.string.navigation_login);
    }

    private Drawable getAuthIcon(boolean hasPw) {
        return getIcon(hasPw ? R.drawable.ic_nd_logout : R.drawable.ic_nd_login);
    }

    private Drawable getIcon(int icon) {
        // ContextCompat loads the drawable the same way across platform versions.
        return android.support.v4.content.ContextCompat.getDrawable(mContext, icon);
    }
}
