/*
 * Declares an abstract data-binding class for a bottom bar. The close button, title text and
 * subtitle text views are fixed once through the constructor, and subclasses must accept a theme,
 * a view model and a selection flag through the three abstract setters.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.viewmodel.SearchEntryViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class DocumentItemBottomBarBinding2
        extends ViewDataBinding {

    protected ThemeViewModel item;
    protected SearchEntryViewModel mViewModel;
    protected boolean mSelected;
    public final ImageButton mCloseButton;
    public final TextView mTitleText;
    public final TextView mSubtitleText;

    public abstract void setItem(ThemeViewModel theme);

    public abstract void setViewModel(SearchEntryViewModel viewModel);

    public abstract void setSelected(boolean selected);

    /**
     * localFieldCount goes straight to ViewDataBinding as the number of observable slots a
     * subclass may register.
     */
    protected DocumentItemBottomBarBinding2(Object bindingComponent, View root, int localFieldCount,
                                            ImageButton closeButton, TextView titleText, TextView subtitleText) {
        super(bindingComponent, root, localFieldCount);
        this.mCloseButton = closeButton;
        this.mTitleText = titleText;
        this.mSubtitleText = subtitleText;
    }
}
