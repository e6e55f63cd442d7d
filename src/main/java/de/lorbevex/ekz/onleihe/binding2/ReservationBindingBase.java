/*
 * Abstract base for a layout binding that holds two text inputs, a checked text view, a confirm
 * button, two containers, a scroll view, a summary text and an included footer binding. The
 * constructor stores each view reference a subclass passes in. The four abstract setters and the
 * protected model, listener and viewModel fields are left for a subclass to implement and assign.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.view.OnleiheTintableCheckedTextView;
import de.lorbevex.ekz.onleihe.viewmodel.LoginViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class ReservationBindingBase extends ViewDataBinding {

    public final Button confirmButton;

    public final LinearLayout leftContainer;


    public final AbstractPlayerControlsBinding footerView;

    public final TextView summaryText;

    public final OnleiheTintableCheckedTextView statusCheckbox;

    public final LinearLayout rightContainer;

    public final TextInputEditText passInput;

    protected ThemeViewModel model;


    protected View.OnClickListener primaryClickListener;

    protected View.OnClickListener secondaryClickListener;

    protected LoginViewModel viewModel;

    public final ScrollView scrollContainer;
    public final TextInputEditText userInput;


    protected ReservationBindingBase(Object bindingComponent,
                                     View root,
                                     int localFieldCount,
                                     Button confirmButton,
                                     OnleiheTintableCheckedTextView statusCheckbox,
                                     TextInputEditText passInput,
                                     TextInputEditText userInput,
                                     AbstractPlayerControlsBinding footerView,
                                     LinearLayout leftContainer,
                                     LinearLayout rightContainer,
                                     ScrollView scrollContainer,
                                     TextView summaryText) {

        // localFieldCount passes the number of observable slots the subclass uses on to
        // ViewDataBinding.
        super(bindingComponent,
                root,
                localFieldCount);
        this.confirmButton = confirmButton;
        this.leftContainer = leftContainer;

        this.footerView = footerView;
        // Registers the included footer as a child of this binding, as ViewDataBinding expects for
        // included layouts.
        setContainedBinding(this.footerView);
        this.summaryText = summaryText;
        this.statusCheckbox = statusCheckbox;
        this.rightContainer = rightContainer;
        this.passInput = passInput;

        this.scrollContainer = scrollContainer;
        this.userInput = userInput;
    }

    /**
     * Each subclass decides how a new value is stored and which views are rebound.
     */
    public abstract void setModel(ThemeViewModel model);

    public abstract void setPrimaryClickListener(View.OnClickListener primaryClickListener);

    public abstract void setSecondaryClickListener(View.OnClickListener secondaryClickListener);

    public abstract void setViewModel(LoginViewModel viewModel);

    /**
     * Returns the last LoginViewModel the subclass stored, or null before any has been set.
     */
    public LoginViewModel getViewModel() {

        return viewModel;
    }
}
