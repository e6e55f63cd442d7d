/*
 * Binds the privacy-and-terms dialog layout to a theme view model, a privacy/terms view model and
 * two click listeners. Setters and observable change callbacks only set bits in mDirtyFlags and
 * request a rebind. executeBindings later takes and clears those bits under the lock, re-reads
 * only the values whose bits are set, and pushes them into the progress bar, the content
 * container, a plain view and three included bindings. Two inverse callbacks write each section's
 * enabled state back to the view model as acceptance.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.adapters.Converters;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.viewmodel.PrivacyTermsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

public class PrivacyAgreementDialogBindingImpl extends PrivacyAgreementDialogBinding {
  private static final ViewDataBinding.IncludedLayouts INCLUDES = new ViewDataBinding.IncludedLayouts(8);

  private static final SparseIntArray VIEWS_WITH_IDS;

  static {
    // The frame at slot 1 holds the placeholder include at slot 5, and the linear layout at slot 3
    // holds the same section layout twice, at slots 6 and 7.
    INCLUDES.setIncludes(1, new String[]{"layout_placeholder"}, new int[]{5}, new int[]{R.layout.layout_placeholder});
    INCLUDES.setIncludes(3, new String[]{"layout_privacy_and_terms_section", "layout_privacy_and_terms_section"}, new int[]{6, 7},
        new int[]{R.layout.layout_privacy_and_terms_section, R.layout.layout_privacy_and_terms_section});
    // No views are collected by id, so only tagged and included views appear in the bindings
    // array.
    VIEWS_WITH_IDS = null;
  }

  /**
   * These hold the inverse listeners currently installed on each section. They stay null until the
   * first full rebind stores the callbacks, and they are passed to setBindingInverseListener as
   * the listener being replaced.
   */
  private InverseBindingListener privacyListener;

  private InverseBindingListener termsListener;

  // Pushes the accepted state of the privacy section back to the view model
  private ViewDataBinding.PropertyChangedInverseListener privacyCallback = new ViewDataBinding.PropertyChangedInverseListener(193) {
    @Override
    public void onChange() {
      // Acceptance is taken from the section's enabled state; without a privacy view model the
      // change is dropped.
      boolean callbackArg_0 = PrivacyAgreementDialogBindingImpl.this.privacySection.isEnabled();
      PrivacyTermsViewModel privacyViewModel = PrivacyAgreementDialogBindingImpl.this.m_privacyViewModel;
      if (privacyViewModel != null) {
        privacyViewModel.setPrivacyAccepted(callbackArg_0);
      }
    }
  };

  // Pushes the accepted state of the terms section back to the view model
  private ViewDataBinding.PropertyChangedInverseListener termsCallback = new ViewDataBinding.PropertyChangedInverseListener(193) {
    @Override
    public void onChange() {
      // Same rule for terms: the enabled state becomes the terms acceptance, and the change is
      // ignored while no view model is set.
      boolean callbackArg_0 = PrivacyAgreementDialogBindingImpl.this.termsSection.isEnabled();
      PrivacyTermsViewModel privacyViewModel = PrivacyAgreementDialogBindingImpl.this.m_privacyViewModel;
      if (privacyViewModel != null) {
        privacyViewModel.setTermsAccepted(callbackArg_0);
      }
    }
  };

  /**
   * Bits of pending changes: 0x1 theme view model, 0x2 its primary color, 0x4 privacy view model,
   * 0x8 placeholder state, 0x10 and 0x20 the click listeners, 0x40 to 0x1000 single view-model
   * properties, 0x2000 placeholder visibility and 0x4000 a full rebind. Guarded by
   * synchronized(this).
   */
  private long mDirtyFlags;

  @NonNull
  private final ScrollView mboundView0;

  @NonNull
  private final FrameLayout mboundView1;

  /**
   * The included placeholder binding receives the theme view model and the view model's state
   * object.
   */
  @NonNull
  private final DualButtonBinding placeholderLayout;

  /**
   * The progress bar is tinted with the theme's primary color and its visibility follows the busy
   * state.
   */
  @NonNull
  private final ProgressBar mboundView2;

  @NonNull
  private final LinearLayout mboundView3;

  /**
   * Both section bindings receive title, subtitle, enabled and visible state; their enabled state
   * feeds the inverse callbacks.
   */
  @NonNull
  private final AbstractContentBinding privacySection;

  @NonNull
  private final AbstractContentBinding termsSection;

  /**
   * This view is shown only when both privacy text and terms text exist.
   */
  @NonNull
  private final View mboundView4;

  public PrivacyAgreementDialogBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The eight slots are mapped from the inflated root before the private constructor casts them.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, INCLUDES, VIEWS_WITH_IDS));
  }

  private PrivacyAgreementDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // There are four observable local slots: 0 theme view model, 1 primary color, 2 privacy view
    // model and 3 placeholder state, matching the cases in onFieldChange.
    super(bindingComponent, root, 4);
    // All bits are set until invalidateAll below narrows the value to the full-rebind bit.
    this.mDirtyFlags = -1;
    mboundView0 = (ScrollView) bindings[0];
    // Clearing the tags removes the markers the layout placed on these views for mapping.
    mboundView0.setTag(null);
    mboundView1 = (FrameLayout) bindings[1];
    mboundView1.setTag(null);
    placeholderLayout = (DualButtonBinding) bindings[5];
    // Included bindings are registered so that their rebind requests are handled through this
    // binding.
    setContainedBinding(placeholderLayout);
    mboundView2 = (ProgressBar) bindings[2];
    mboundView2.setTag(null);
    mboundView3 = (LinearLayout) bindings[3];
    mboundView3.setTag(null);
    privacySection = (AbstractContentBinding) bindings[6];
    setContainedBinding(privacySection);
    termsSection = (AbstractContentBinding) bindings[7];
    setContainedBinding(termsSection);
    mboundView4 = (View) bindings[4];
    mboundView4.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // This replaces the flags instead of ORing them: 0x4000 is in every mask executeBindings
        // tests except the local branch bits, so the next pass re-reads and re-applies all values.
        mDirtyFlags = 0x4000L;
    }
    // Included bindings keep flags of their own, so they are invalidated separately.
    placeholderLayout.invalidateAll();
    privacySection.invalidateAll();
    termsSection.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        // Own flags are read under the lock; the included bindings then report their own pending
        // work.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    if (placeholderLayout.hasPendingBindings()) {
        return true;
    }
    if (privacySection.hasPendingBindings()) {
        return true;
    }
    if (termsSection.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Returns false for an id this layout does not declare; a value of the wrong type for a known
    // id fails the cast.
    boolean variableSet = true;
    if (BR.privacyTapHandler == variableId) {
      setPrivacyClickListener((OnClickListener) variable);
    }
    else if (BR.termsTapHandler == variableId) {
      setTermsClickListener((OnClickListener) variable);
    }
    else if (BR.themeVM == variableId) {
      setBaseViewModel((ThemeViewModel) variable);
    }
    else if (BR.viewModel == variableId) {
      setPrivacyViewModel((PrivacyTermsViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setPrivacyClickListener(@Nullable OnClickListener privacyClickListener) {
    // Each setter stores the value, sets its bit, notifies observers of this binding and schedules
    // a rebind; views change only when executeBindings runs.
    this.m_privacyClickListener = privacyClickListener;
    synchronized(this) {
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(BR.privacyTapHandler);
    super.requestRebind();
  }

  @Override
  public void setTermsClickListener(@Nullable OnClickListener termsClickListener) {
    this.m_termsClickListener = termsClickListener;
    synchronized(this) {
      mDirtyFlags |= 0x20L;
    }
    notifyPropertyChanged(BR.termsTapHandler);
    super.requestRebind();
  }

  @Override
  public void setBaseViewModel(@Nullable ThemeViewModel baseViewModel) {
    // Registering local slot 0 moves observation from any previous theme view model to this one,
    // so its changes reach onChangeBaseViewModel.
    updateRegistration(0, baseViewModel);
    this.m_baseViewModel = baseViewModel;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.themeVM);
    super.requestRebind();
  }

  @Override
  public void setPrivacyViewModel(@Nullable PrivacyTermsViewModel privacyViewModel) {
    // Same for slot 2 with the privacy view model; passing null just ends observation.
    updateRegistration(2, privacyViewModel);
    this.m_privacyViewModel = privacyViewModel;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId is the slot given to updateRegistration. Returning true tells the base class
    // the flags changed, so it schedules a rebind.
    switch (localFieldId) {
      case 0 :
        return onChangeBaseViewModel((ThemeViewModel) object, fieldId);
      case 1 :
        return onChangeProgress((ObservableInt) object, fieldId);
      case 2 :
        return onChangePrivacyViewModel((PrivacyTermsViewModel) object, fieldId);
      case 3 :
        return onChangeVisibilityItem((Placeholder) object, fieldId);
    }
    return false;
  }

  private boolean onChangeBaseViewModel(ThemeViewModel m_baseViewModel, int fieldId) {
    // BR._all signals that any property may have changed.
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeProgress(ObservableInt m_progress, int fieldId) {
    // Slot 1 holds the primary-color observable registered in executeBindings; its changes set
    // 0x2, which lies in the 0x4003 tint mask.
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }

  // Maps changed properties of the view model to dirty flags
  private boolean onChangePrivacyViewModel(PrivacyTermsViewModel m_privacyViewModel,
      int fieldId) {
    // Each property id sets its own bit, so only the affected values are re-read; an unknown id
    // returns false and schedules nothing.
    if (fieldId == BR._all) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    } else if (fieldId == BR.loading) {
      synchronized(this) {
          mDirtyFlags |= 0x40L;
      }
      return true;
    } else if (fieldId == BR.placeholder) {
      synchronized(this) {
          mDirtyFlags |= 0x8L;
      }
      return true;
    } else if (fieldId == BR.privacyAccepted) {
      synchronized(this) {
          mDirtyFlags |= 0x80L;
      }
      return true;
    } else if (fieldId == BR.privacyInfo) {
      synchronized(this) {
          mDirtyFlags |= 0x100L;
      }
      return true;
    } else if (fieldId == BR.privacyAvailable) {
      synchronized(this) {
          mDirtyFlags |= 0x200L;
      }
      return true;
    } else if (fieldId == BR.termsAvailable) {
      synchronized(this) {
          mDirtyFlags |= 0x400L;
      }
      return true;
    } else if (fieldId == BR.termsAccepted) {
      synchronized(this) {
          mDirtyFlags |= 0x800L;
      }
      return true;
    } else if (fieldId == BR.termsInfo) {
      synchronized(this) {
          mDirtyFlags |= 0x1000L;
      }
      return true;
    }
    return false;
  }

  private boolean onChangeVisibilityItem(Placeholder m_visibilityItem, int fieldId) {
    if (fieldId == BR._all) {
      synchronized(this) {
          // A whole-placeholder change reuses 0x8, the same bit as view-model property
          // BR.placeholder. That bit re-reads the state under mask 0x400c.
          mDirtyFlags |= 0x8L;
      }
      return true;
    } else if (fieldId == BR.visible) {
      synchronized(this) {
          mDirtyFlags |= 0x2000L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Taking and clearing the flags in one locked step means changes that arrive during this pass
    // set fresh bits for the next pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // The variables are copied once so every step of this pass works on the same objects.
    OnClickListener privacyClickListener = m_privacyClickListener;
    OnClickListener termsClickListener = m_termsClickListener;
    ThemeViewModel baseViewModel = m_baseViewModel;
    PrivacyTermsViewModel privacyViewModel = m_privacyViewModel;
    int baseViewModelGetPrimaryColorJavaLangObjectNull;

    // 0x4003 covers a full rebind, the theme view model or its color.
    if ((dirtyFlags & 0x4003L) != 0) {
        ObservableInt baseViewModelGetPrimaryColor;
        if (baseViewModel != null) {
            baseViewModelGetPrimaryColor = baseViewModel.primaryColor;
        } else {
            baseViewModelGetPrimaryColor = null;
        }
        // Slot 1 is re-registered on each pass, so observation follows the current color
        // observable, for example after the theme view model is swapped; with no theme the tint
        // color is 0.
        updateRegistration(1, baseViewModelGetPrimaryColor);
        if (baseViewModelGetPrimaryColor != null) {
            baseViewModelGetPrimaryColorJavaLangObjectNull = baseViewModelGetPrimaryColor.get();
        } else {
            baseViewModelGetPrimaryColorJavaLangObjectNull = 0;
        }
    } else {
        baseViewModelGetPrimaryColorJavaLangObjectNull = 0;
    }
    boolean privacyViewModelIsBusy;
    boolean privacyViewModelHasTermsText;
    java.lang.CharSequence privacyViewModelTermsSubtitle;
    int progressBarVisibility;
    boolean privacyViewModelNeedsTermsAcceptance;
    boolean privacyViewModelNeedsPrivacyAcceptance;
    java.lang.CharSequence privacyViewModelPrivacySubtitle;
    boolean privacyViewModelHasPrivacyText;
    Placeholder visibilityItem;
    // 0x7fcc covers the privacy view model and all its property bits; inside, each value is read
    // only when one of its own bits is dirty.
    if ((dirtyFlags & 0x7fccL) != 0) {
        if ((dirtyFlags & 0x604cL) != 0) {
            if (privacyViewModel != null) {
                privacyViewModelIsBusy = privacyViewModel.isBusy();
            } else {
                privacyViewModelIsBusy = false;
            }
            if ((dirtyFlags & 0x604cL) != 0) {
                if (privacyViewModelIsBusy) {
                    // Bits from 0x8000 up exist only in this local copy and record which side of a
                    // condition was taken; 0x200000 (not busy) later gates the placeholder
                    // visibility read.
                    dirtyFlags |= 0x400000L;
                } else {
                    dirtyFlags |= 0x200000L;
                }
            }
            if ((dirtyFlags & 0x4044L) != 0) {
                dirtyFlags |= privacyViewModelIsBusy ? 0x1000000L : 0x800000L;
            }
            // the progress bar is only shown while busy
            progressBarVisibility = (dirtyFlags & 0x4044L) != 0 && !privacyViewModelIsBusy ? View.GONE : View.VISIBLE;
        } else {
            progressBarVisibility = 0;
            privacyViewModelIsBusy = false;
        }
        privacyViewModelHasTermsText = (dirtyFlags & 0x4404L) != 0 && privacyViewModel != null ? privacyViewModel.hasTermsText() : false;
        privacyViewModelNeedsTermsAcceptance = (dirtyFlags & 0x4804L) != 0 && privacyViewModel != null ? privacyViewModel.needsTermsAcceptance() : false;
        if ((dirtyFlags & 0x4604L) != 0) {
            if (privacyViewModel != null) {
                privacyViewModelHasPrivacyText = privacyViewModel.hasPrivacyText();
            } else {
                privacyViewModelHasPrivacyText = false;
            }
            if ((dirtyFlags & 0x4604L) != 0) {
                if (privacyViewModelHasPrivacyText) {
                    // 0x40000 (privacy text present) makes the terms visibility below call
                    // hasTermsText again, even when only a privacy bit is dirty.
                    dirtyFlags |= 0x40000L;
                } else {
                    dirtyFlags |= 0x20000L;
                }
            }
        } else {
            privacyViewModelHasPrivacyText = false;
        }
        privacyViewModelNeedsPrivacyAcceptance = (dirtyFlags & 0x4084L) != 0 && privacyViewModel != null ? privacyViewModel.needsPrivacyAcceptance() : false;
        privacyViewModelPrivacySubtitle = (dirtyFlags & 0x4104L) != 0 && privacyViewModel != null ? privacyViewModel.getPrivacyInfo() : null;
        if ((dirtyFlags & 0x400cL) != 0) {
            if (privacyViewModel != null) {
                visibilityItem = privacyViewModel.getState();
            } else {
                visibilityItem = null;
            }
            updateRegistration(3, visibilityItem);
        } else {
            visibilityItem = null;
        }
        privacyViewModelTermsSubtitle = (dirtyFlags & 0x5004L) != 0 && privacyViewModel != null ? privacyViewModel.getTermsInfo() : null;
    } else {
        // These defaults are never applied: every setter that uses them tests a mask containing
        // 0x4000, which is part of 0x7fcc.
        visibilityItem = null;
        privacyViewModelPrivacySubtitle = null;
        privacyViewModelTermsSubtitle = null;
        privacyViewModelHasPrivacyText = false;
        progressBarVisibility = 0;
        privacyViewModelHasTermsText = false;
        privacyViewModelIsBusy = false;
        privacyViewModelNeedsPrivacyAcceptance = false;
        privacyViewModelNeedsTermsAcceptance = false;
    }
    // Example: with privacy text present and a view model set, terms visibility comes from a fresh
    // hasTermsText call; otherwise it reuses the value read under 0x4404.
    boolean termsSectionVisible = (dirtyFlags & 0x40000L) != 0 && privacyViewModel != null ? privacyViewModel.hasTermsText() : privacyViewModelHasTermsText;
    boolean visibilityItemIsVisible;
    // Placeholder visibility is read only when not busy, because being busy already hides the
    // content container.
    if ((dirtyFlags & 0x200000L) != 0) {
        if (privacyViewModel != null) {
            visibilityItem = privacyViewModel.getState();
        }
        // With no view model, the state kept from the 0x400c step, or null, is registered again.
        updateRegistration(3, visibilityItem);
        if (visibilityItem != null) {
            visibilityItemIsVisible = visibilityItem.isVisible();
        } else {
            visibilityItemIsVisible = false;
        }
    } else {
        visibilityItemIsVisible = false;
    }
    int temp;
    if ((dirtyFlags & 0x4604L) != 0) {
        boolean privacyViewModelHasPrivacyTextPrivacyViewModelHasTermsText;
        // Example: privacy text true and terms text true gives VISIBLE; if either is false the
        // view is GONE.
        if (privacyViewModelHasPrivacyText) {
            privacyViewModelHasPrivacyTextPrivacyViewModelHasTermsText = termsSectionVisible;
        } else {
            privacyViewModelHasPrivacyTextPrivacyViewModelHasTermsText = false;
        }
        if ((dirtyFlags & 0x4604L) != 0) {
            dirtyFlags |= privacyViewModelHasPrivacyTextPrivacyViewModelHasTermsText ? 0x100000L : 0x80000L;
        }
        if (!privacyViewModelHasPrivacyTextPrivacyViewModelHasTermsText) {
            temp = View.GONE;
        } else {
            temp = View.VISIBLE;
        }
    } else {
        temp = 0;
    }
    int privacyViewModelIsBusyVisibilityGoneVisibilityVISIBLE;
    if ((dirtyFlags & 0x604cL) != 0) {
        // The content container is hidden while busy or while the placeholder is visible; for
        // example, when not busy and the placeholder is hidden or null, the container is VISIBLE.
        if (privacyViewModelIsBusy) {
            visibilityItemIsVisible = true;
        }
        if ((dirtyFlags & 0x604cL) != 0) {
            dirtyFlags |= visibilityItemIsVisible ? 0x10000L : 0x8000L;
        }
        privacyViewModelIsBusyVisibilityGoneVisibilityVISIBLE = visibilityItemIsVisible ? View.GONE : View.VISIBLE;
    } else {
        privacyViewModelIsBusyVisibilityGoneVisibilityVISIBLE = 0;
    }
    if ((dirtyFlags & 0x4001L) != 0) {
        // A change to the theme view model reaches all three included bindings through the same
        // bit.
        this.placeholderLayout.setViewModel(baseViewModel);
        this.privacySection.setState(baseViewModel);
        this.termsSection.setState(baseViewModel);
    }
    if ((dirtyFlags & 0x400cL) != 0) {
        this.placeholderLayout.setItemModel(visibilityItem);
    }
    // setIndeterminateTintList exists only from API 21, so older platforms skip the tint.
    if ((dirtyFlags & 0x4003L) != 0 && getBuildSdkInt() >= 21) {
        this.mboundView2.setIndeterminateTintList(Converters.convertColorToColorStateList(baseViewModelGetPrimaryColorJavaLangObjectNull));
    }
    if ((dirtyFlags & 0x4044L) != 0) {
        this.mboundView2.setVisibility(progressBarVisibility);
    }
    if ((dirtyFlags & 0x604cL) != 0) {
        this.mboundView3.setVisibility(privacyViewModelIsBusyVisibilityGoneVisibilityVISIBLE);
    }
    if ((dirtyFlags & 0x4084L) != 0) {
        this.privacySection.setEnabled(privacyViewModelNeedsPrivacyAcceptance);
    }
    // Titles and inverse listeners depend on no variable, so they are set only on a full rebind.
    if ((dirtyFlags & 0x4000L) != 0) {
        setBindingInverseListener(this.privacySection, privacyListener, privacyCallback);
        this.privacySection.setTitle(getRoot().getResources().getString(R.string.terms_and_privacy_agreement_privacy_title));
        setBindingInverseListener(this.termsSection, termsListener, termsCallback);
        this.termsSection.setTitle(getRoot().getResources().getString(R.string.terms_and_privacy_agreement_terms_title));
    }
    if ((dirtyFlags & 0x4104L) != 0) {
        this.privacySection.setSubtitle(privacyViewModelPrivacySubtitle);
    }
    if ((dirtyFlags & 0x4010L) != 0) {
        this.privacySection.setOnClickListener(privacyClickListener);
    }
    if ((dirtyFlags & 0x4204L) != 0) {
        this.privacySection.setVisible(privacyViewModelHasPrivacyText);
    }
    if ((dirtyFlags & 0x4804L) != 0) {
        this.termsSection.setEnabled(privacyViewModelNeedsTermsAcceptance);
    }
    if ((dirtyFlags & 0x5004L) != 0) {
        this.termsSection.setSubtitle(privacyViewModelTermsSubtitle);
    }
    if ((dirtyFlags & 0x4020L) != 0) {
        this.termsSection.setOnClickListener(termsClickListener);
    }
    if ((dirtyFlags & 0x4404L) != 0) {
        this.termsSection.setVisible(termsSectionVisible);
    }
    if ((dirtyFlags & 0x4604L) != 0) {
        this.mboundView4.setVisibility(temp);
    }
    if ((dirtyFlags & 0x4000L) != 0) {
        // Storing the installed callbacks lets the next full rebind pass them as the listeners
        // being replaced.
        privacyListener = privacyCallback;
        termsListener = termsCallback;
    }
    // The included bindings run last so they see the values pushed into them earlier in this pass.
    executeBindingsOn(placeholderLayout);
    executeBindingsOn(privacySection);
    executeBindingsOn(termsSection);
  }
}
