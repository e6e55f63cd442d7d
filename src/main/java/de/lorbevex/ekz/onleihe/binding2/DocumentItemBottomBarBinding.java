/*
 * Declares the abstract base for a bottom-bar binding. It holds the cancel button, the bar and two
 * text views, plus a theme, a search entry and a preview flag whose setters subclasses implement.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.TextView;

import de.datagroup.android.view.CustomFontButton;
import de.lorbevex.ekz.onleihe.view.DocumentItemBottomBar;
import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class DocumentItemBottomBarBinding extends ViewDataBinding {

    // views
    public final CustomFontButton cancelButton;
    public final DocumentItemBottomBar bottomBar;
    public final TextView titleView;
    public final TextView subtitleView;
    // variables
    protected ThemeViewModel mDocumentItem;
    protected SearchEntryViewModel mItemModel;
    protected boolean mPreviewEnabled;

    /**
     * Views arrive already mapped by the subclass; localFieldCount sizes the set of observed
     * fields the subclass may register.
     */
    protected DocumentItemBottomBarBinding(Object bindingComponent, View root, int localFieldCount, CustomFontButton cancelButton, DocumentItemBottomBar bottomBar, TextView titleView, TextView subtitleView) {
        super(bindingComponent, root, localFieldCount);
        this.cancelButton = cancelButton;
        this.bottomBar = bottomBar;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    public abstract void setDocumentItem(ThemeViewModel documentItem);

    public abstract void setItemModel(SearchEntryViewModel itemModel);

    public abstract void setPreviewEnabled(boolean previewEnabled);
}
