/*
 * Exposes the reservation dialog's views and the theme and reservation view models that its
 * implementation binds. The views are a text input, two switches, a spinner, a toolbar, a message
 * text and two included bindings. The constructor stores the views and registers both included
 * bindings, so their rebinds go through this binding. Inflation uses the default binding component
 * unless one is passed in, and casts the result of inflateInternal for dialog_reservation to this
 * type.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.ReservationViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class ReservationDialogBinding extends ViewDataBinding {
  @NonNull
  public final TextInputEditText textInput;

  /**
   * The included layouts are exposed as their own binding types, not as views, so callers reach
   * their variables directly.
   */
  @NonNull
  public final AbstractPlayerControlsBinding sectionHeader;

  @NonNull
  public final DualButtonBinding placeholderLayout;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final SwitchCompat secondarySwitch;

  @NonNull
  public final SwitchCompat primarySwitch;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView messageText;

  @Nullable
  protected ThemeViewModel baseViewModel;

  @Nullable
  protected ReservationViewModel reservationViewModel;

  /**
   * _localFieldCount tells the base class how many observable slots the implementation tracks.
   */
  protected ReservationDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextInputEditText textInput, AbstractPlayerControlsBinding sectionHeader,
      DualButtonBinding placeholderLayout, Spinner spinner, SwitchCompat secondarySwitch,
      SwitchCompat primarySwitch, Toolbar toolbar, TextView messageText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textInput = textInput;
    this.sectionHeader = sectionHeader;
    // Registration follows the assignment because it is passed the stored field.
    setContainedBinding(this.sectionHeader);
    this.placeholderLayout = placeholderLayout;
    setContainedBinding(this.placeholderLayout);
    this.spinner = spinner;
    this.secondarySwitch = secondarySwitch;
    this.primarySwitch = primarySwitch;
    this.toolbar = toolbar;
    this.messageText = messageText;
  }

  public abstract void setBaseViewModel(@Nullable ThemeViewModel baseViewModel);

  public abstract void setReservationViewModel(@Nullable ReservationViewModel reservationViewModel);

  @NonNull
  public static ReservationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component is whatever DataBindingUtil currently holds; it may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ReservationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // When attachToRoot is true the inflated view is added to root, which then must not be null.
    return (ReservationDialogBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_reservation, root, attachToRoot, bindingComponent);
  }
}
