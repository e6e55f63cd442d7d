/*
 * Declares the home screen binding's view references and its theme model slot. A subclass inflates
 * the layout and passes the found views to the constructor, which stores each of them once in a
 * final public field. The subclass also implements setViewModel to store the model and schedule a
 * rebind.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class BaseHomeBinding extends ViewDataBinding {
    public final Button oneButton;
    public final Button threeButton;
    public final Button twoButton;
    public final ImageView logoImage;
    public final RecyclerView navigationDrawer;
    public final ProgressBar progressBar;
    public final LinearLayout parentAccountLayout;
    public final LinearLayout testButtonBar;
    public final TextView libraryText;
    public final TextView titleText;
    /**
     * HomeBinding stores the model here in setViewModel and reads it in executeBindings to derive
     * the tint and title colors.
     */
    protected ThemeViewModel viewModel;

    /**
     * _localFieldCount is the number of observable slots the subclass registers with
     * updateRegistration; HomeBinding passes 3.
     */
    protected BaseHomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
                              Button oneButton, Button threeButton, Button twoButton, ImageView logoImage,
                              RecyclerView navigationDrawer, ProgressBar progressBar, LinearLayout parentAccountLayout,
                              LinearLayout testButtonBar, TextView libraryText, TextView titleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.oneButton = oneButton;
        this.threeButton = threeButton;
        this.twoButton = twoButton;
        this.logoImage = logoImage;
        this.navigationDrawer = navigationDrawer;
        this.progressBar = progressBar;
        this.parentAccountLayout = parentAccountLayout;
        this.testButtonBar = testButtonBar;
        this.libraryText = libraryText;
        this.titleText = titleText;
    }

    public abstract void setViewModel(ThemeViewModel viewModel);
}
