/*
 * Abstract base for a data binding that exposes three ImageButtons for previous, next and
 * bookmark, which the subclass constructor passes in. Subclasses implement setItem and setPageInfo
 * to fill the protected theme and page-info fields and then rebind.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.reader.items.TeaReader;

/**
 * DataBinding for the reader buttons, contains three buttons
 */
public abstract class AbstractReaderButtonsBinding extends ViewDataBinding {
    public final ImageButton previousButton;
    public final ImageButton nextButton;
    public final ImageButton bookmarkButton;
    // variables
    protected ThemeViewModel item;
    protected TeaReader pageInfo;

    /**
     * localFieldCount goes straight to ViewDataBinding as the number of observable slots the
     * subclass registers.
     */
    protected AbstractReaderButtonsBinding(Object bindingComponent, View root, int localFieldCount, ImageButton previousButton, ImageButton nextButton, ImageButton bookmarkButton) {
        super(bindingComponent, root, localFieldCount);
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.bookmarkButton = bookmarkButton;
    }

    public abstract void setItem(ThemeViewModel theme);

    public abstract void setPageInfo(TeaReader pageInfo);
}
