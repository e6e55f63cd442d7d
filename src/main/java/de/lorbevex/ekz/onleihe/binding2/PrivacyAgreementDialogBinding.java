/*
 * Abstract entry point for the privacy agreement dialog layout. It holds the theme view model, the
 * privacy/terms view model and two click listeners, whose setters the implementation overrides. It
 * also inflates the dialog_privacy_agreement layout: the three-argument inflate supplies the
 * default binding component and forwards to the four-argument form, which casts what
 * inflateInternal returns to this type.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.PrivacyTermsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class PrivacyAgreementDialogBinding extends ViewDataBinding {
  @Nullable
  protected ThemeViewModel m_baseViewModel;

  @Nullable
  protected OnClickListener m_privacyClickListener;

  @Nullable
  protected PrivacyTermsViewModel m_privacyViewModel;

  @Nullable
  protected OnClickListener m_termsClickListener;

  /**
   * No views are exposed as fields here; the implementation picks them out of the inflated root
   * itself.
   */
  protected PrivacyAgreementDialogBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setBaseViewModel(@Nullable ThemeViewModel baseViewModel);

  public abstract void setPrivacyClickListener(@Nullable OnClickListener privacyClickListener);

  public abstract void setPrivacyViewModel(@Nullable PrivacyTermsViewModel privacyViewModel);

  public abstract void setTermsClickListener(@Nullable OnClickListener termsClickListener);

  @NonNull
  public static PrivacyAgreementDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, the returned root view is not added to root yet; root may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static PrivacyAgreementDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return (PrivacyAgreementDialogBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_privacy_agreement, root, attachToRoot, bindingComponent);
  }
}
