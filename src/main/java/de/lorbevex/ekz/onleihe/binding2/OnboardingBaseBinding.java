/*
 * Holds the views of an onboarding layout as public final fields: three buttons, four indicator
 * images, a coordinator layout and a view pager. It also holds the presenter variable mViewModel.
 * The constructor stores each view as passed and forwards the binding component, root and
 * observed-slot count to ViewDataBinding. setViewModel is left to the subclass, which writes
 * mViewModel, and getViewModel reads it back.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.view.View;

public abstract class OnboardingBaseBinding extends android.databinding.ViewDataBinding {
    // views
    @android.support.annotation.NonNull
    public final android.widget.Button backButton;
    @android.support.annotation.NonNull
    public final android.widget.Button nextButton;
    @android.support.annotation.NonNull
    public final android.widget.Button skipButton;
    @android.support.annotation.NonNull
    public final android.widget.ImageView firstIndicator;
    @android.support.annotation.NonNull
    public final android.widget.ImageView secondIndicator;
    @android.support.annotation.NonNull
    public final android.widget.ImageView thirdIndicator;
    @android.support.annotation.NonNull
    public final android.widget.ImageView fourthIndicator;
    @android.support.annotation.NonNull
    public final android.support.design.widget.CoordinatorLayout coordinatorLayout;
    @android.support.annotation.NonNull
    public final android.support.v4.view.ViewPager viewPager;
    // variables
    @android.support.annotation.Nullable
    protected de.lorbevex.ekz.onleihe.viewmodel.OnboardingPresenter mViewModel;

    /**
     * Views are stored exactly as the subclass passes them, so the non-null annotations hold only
     * if the subclass supplies every view.
     */
    protected OnboardingBaseBinding(Object bindingComponent, View root, int localFieldCount, 
        android.widget.Button backButton, android.widget.Button nextButton, android.widget.Button skipButton, android.widget.ImageView firstIndicator, android.widget.ImageView secondIndicator, android.widget.ImageView thirdIndicator, android.widget.ImageView fourthIndicator, android.support.design.widget.CoordinatorLayout coordinatorLayout, android.support.v4.view.ViewPager viewPager) {
        super(bindingComponent, root, localFieldCount);
        this.backButton = backButton;
        this.nextButton = nextButton;
        this.skipButton = skipButton;
        this.firstIndicator = firstIndicator;
        this.secondIndicator = secondIndicator;
        this.thirdIndicator = thirdIndicator;
        this.fourthIndicator = fourthIndicator;
        this.coordinatorLayout = coordinatorLayout;
        this.viewPager = viewPager;
    }
    /**
     * getViewModel returns only mViewModel, so an implementation has to store the presenter there
     * for the getter to see it.
     */
    public abstract void setViewModel(@android.support.annotation.Nullable de.lorbevex.ekz.onleihe.viewmodel.OnboardingPresenter ViewModel);
    @android.support.annotation.Nullable
    public de.lorbevex.ekz.onleihe.viewmodel.OnboardingPresenter getViewModel() {
        // Returns null until setViewModel has stored a presenter.
        return mViewModel;
    }

}
