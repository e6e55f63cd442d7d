/*
 * Shows the onboarding screen's page position. From one presenter's current page it picks which of
 * four indicator images is drawn and sized as selected, and which of three buttons are visible.
 * setViewModel and the presenter's change callbacks only set bits in mDirtyFlags under the lock
 * and request a rebind. executeBindings takes and clears those bits and, if any of the three is
 * set, recomputes every indicator and button at once. The presenter is the single observed slot 0,
 * registered by setViewModel.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.graphics.drawable.Drawable;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.viewmodel.OnboardingPresenter;

public class OnboardingBinding extends OnboardingBaseBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No layouts are included. Only the view with id onboarding_container is found by id and
        // stored at entry 8, and the other entries come from view tags.
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.onboarding_container, 8);
    }
    /**
     * Bit 0x1 means the presenter was replaced or wholly changed, 0x2 that currentPage changed and
     * 0x4 a full rebind. The field starts at -1 until the constructor's invalidateAll replaces it.
     */
    private long mDirtyFlags = -1L;

    public OnboardingBinding(@android.support.annotation.NonNull android.databinding.DataBindingComponent bindingComponent, @android.support.annotation.NonNull View root) {
        // The nine entries are: 0 the coordinator layout, 1 the skip button, 2 to 5 the four
        // indicators in order, 6 the back button, 7 the next button and 8 the view pager.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private OnboardingBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A slot count of 1 means only the presenter is observed. Entries are passed in the order
        // of the base constructor's parameters, which differs from entry order.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[6]
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.support.design.widget.CoordinatorLayout) bindings[0]
            , (android.support.v4.view.ViewPager) bindings[8]
            );
        // Tags are cleared once mapping has used them.
        this.backButton.setTag(null);
        this.nextButton.setTag(null);
        this.skipButton.setTag(null);
        this.firstIndicator.setTag(null);
        this.secondIndicator.setTag(null);
        this.thirdIndicator.setTag(null);
        this.fourthIndicator.setTag(null);
        this.coordinatorLayout.setTag(null);
        setRootTag(root);
        // Schedules the first full pass so the indicators and buttons get their initial state.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 lies in mask 0x7, so the next pass recomputes everything.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // There are no includes, so only this binding's own bits count.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @android.support.annotation.Nullable Object variable) {
        // Only id BR.viewModel is accepted, and any other id returns false.
        if (BR.viewModel == variableId) {
            // A value of the wrong type makes the cast throw ClassCastException, while null passes
            // and clears the presenter.
            setViewModel((OnboardingPresenter) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@android.support.annotation.Nullable de.lorbevex.ekz.onleihe.viewmodel.OnboardingPresenter ViewModel) {
        // Slot 0 now follows the new presenter, so its BR._all and BR.currentPage changes reach
        // onChangeViewModel.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only observed slot, and any other id returns false without setting a bit.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((de.lorbevex.ekz.onleihe.viewmodel.OnboardingPresenter) object, fieldId);
        }
        return false;
    }
    /**
     * Field BR.currentPage sets 0x2. Any bit of mask 0x7 recomputes every indicator and both
     * buttons.
     */
    private boolean onChangeViewModel(de.lorbevex.ekz.onleihe.viewmodel.OnboardingPresenter ViewModel, int fieldId) {
        switch (fieldId) {
            case BR._all :
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            case BR.currentPage :
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock, so a page change during this pass sets
        // fresh bits for another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OnboardingPresenter viewModel = mViewModel;
        Drawable firstIndicatorDrawable = null;
        float firstIndicatorSize = 0;
        Drawable secondIndicatorDrawable = null;
        float secondIndicatorSize = 0;
        Drawable thirdIndicatorDrawable = null;
        float thirdIndicatorSize = 0;
        Drawable fourthIndicatorDrawable = null;
        float fourthIndicatorSize = 0;
        int backButtonVisibility = 0;
        int nextButtonVisibility = 0;

        // Any of the three bits recomputes the whole screen, with no finer split between them.
        if ((dirtyFlags & 0x7L) != 0) {
                int viewModelCurrentPage = 0;
                // With no presenter the page counts as 0, so the first indicator is selected and
                // the buttons take their page-0 state.
                if (viewModel != null) {
                    // read viewModel.currentPage
                    viewModelCurrentPage = viewModel.getCurrentPage();
                }
                // read viewModel.currentPage == 0
                boolean pageIndex0 = viewModelCurrentPage == 0;
                // read viewModel.currentPage == 1
                boolean pageIndex1 = viewModelCurrentPage == 1;
                // read viewModel.currentPage == 2
                boolean pageIndex2 = viewModelCurrentPage == 2;
                // read viewModel.currentPage == 3
                boolean pageIndex3 = viewModelCurrentPage == 3;
            if((dirtyFlags & 0x7L) != 0) {
                if(pageIndex0) {
                        dirtyFlags |= 0x10000L;
                        dirtyFlags |= 0x400000L;
                }
                else {
                        dirtyFlags |= 0x8000L;
                        dirtyFlags |= 0x200000L;
                }
            }

            if((dirtyFlags & 0x7L) != 0) {
                if(pageIndex1) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x2000L;
                }
            }

            if((dirtyFlags & 0x7L) != 0) {
                if(pageIndex2) {
                        dirtyFlags |= 0x40L;
                        dirtyFlags |= 0x40000L;
                }
                else {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x20000L;
                }
            }

            if((dirtyFlags & 0x7L) != 0) {
                if(pageIndex3) {
                        dirtyFlags |= 0x100L;
                        dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x1000L;
                        dirtyFlags |= 0x100000L;
                }
                else {
                        dirtyFlags |= 0x80L;
                        dirtyFlags |= 0x200L;
                        dirtyFlags |= 0x800L;
                        dirtyFlags |= 0x80000L;
                }
            }

                // read viewModel.currentPage == 0 ? @drawable/indicator_selected : @drawable/indicator_unselected
                firstIndicatorDrawable = pageIndex0 ? getDrawableFromResource(firstIndicator, R.drawable.indicator_selected) : getDrawableFromResource(firstIndicator, R.drawable.indicator_unselected);
                // read viewModel.currentPage == 0 ? @dimen/onboarding_selected : @dimen/onboarding_unselected
                firstIndicatorSize = pageIndex0 ? firstIndicator.getResources().getDimension(R.dimen.onboarding_selected) : firstIndicator.getResources().getDimension(R.dimen.onboarding_unselected);
                // read viewModel.currentPage == 1 ? @drawable/indicator_selected : @drawable/indicator_unselected
                secondIndicatorDrawable = pageIndex1 ? getDrawableFromResource(secondIndicator, R.drawable.indicator_selected) : getDrawableFromResource(secondIndicator, R.drawable.indicator_unselected);
                // read viewModel.currentPage == 1 ? @dimen/onboarding_selected : @dimen/onboarding_unselected
                secondIndicatorSize = pageIndex1 ? secondIndicator.getResources().getDimension(R.dimen.onboarding_selected) : secondIndicator.getResources().getDimension(R.dimen.onboarding_unselected);
                // read viewModel.currentPage == 2 ? @dimen/onboarding_selected : @dimen/onboarding_unselected
                thirdIndicatorSize = pageIndex2 ? thirdIndicator.getResources().getDimension(R.dimen.onboarding_selected) : thirdIndicator.getResources().getDimension(R.dimen.onboarding_unselected);
                // read viewModel.currentPage == 2 ? @drawable/indicator_selected : @drawable/indicator_unselected
                thirdIndicatorDrawable = pageIndex2 ? getDrawableFromResource(thirdIndicator, R.drawable.indicator_selected) : getDrawableFromResource(thirdIndicator, R.drawable.indicator_unselected);
                // read viewModel.currentPage == 3 ? @drawable/indicator_selected : @drawable/indicator_unselected
                fourthIndicatorDrawable = pageIndex3 ? getDrawableFromResource(fourthIndicator, R.drawable.indicator_selected) : getDrawableFromResource(fourthIndicator, R.drawable.indicator_unselected);
                // read viewModel.currentPage == 3 ? View.GONE : View.VISIBLE
                nextButtonVisibility = pageIndex3 ? android.view.View.GONE : android.view.View.VISIBLE;
                // read viewModel.currentPage == 3 ? View.VISIBLE : View.GONE
                backButtonVisibility = pageIndex3 ? android.view.View.VISIBLE : android.view.View.GONE;
                // read viewModel.currentPage == 3 ? @dimen/onboarding_selected : @dimen/onboarding_unselected
                fourthIndicatorSize = pageIndex3 ? fourthIndicator.getResources().getDimension(R.dimen.onboarding_selected) : fourthIndicator.getResources().getDimension(R.dimen.onboarding_unselected);
        }

        // Example: page 3 makes the back button VISIBLE, makes next and skip GONE, and gives the
        // fourth indicator the selected drawable and size. Page 1 shows next and skip, hides back
        // and selects the second indicator. A page outside 0 to 3, such as 4, selects no indicator
        // and shows the buttons as on pages 0 to 2.
        if ((dirtyFlags & 0x7L) != 0) {
                this.backButton.setVisibility(backButtonVisibility);
                this.nextButton.setVisibility(nextButtonVisibility);
                // The skip button reuses the next button's visibility, so both hide together on
                // page 3.
                this.skipButton.setVisibility(nextButtonVisibility);
                // For each indicator, the same selected or unselected dimension is passed as both
                // width and height before its drawable is set.
                ViewLayoutBindings.setWidth(this.firstIndicator, firstIndicatorSize);
                ViewLayoutBindings.setHeight(this.firstIndicator, firstIndicatorSize);
                android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.firstIndicator, firstIndicatorDrawable);
                ViewLayoutBindings.setWidth(this.secondIndicator, secondIndicatorSize);
                ViewLayoutBindings.setHeight(this.secondIndicator, secondIndicatorSize);
                android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.secondIndicator, secondIndicatorDrawable);
                ViewLayoutBindings.setWidth(this.thirdIndicator, thirdIndicatorSize);
                ViewLayoutBindings.setHeight(this.thirdIndicator, thirdIndicatorSize);
                android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.thirdIndicator, thirdIndicatorDrawable);
                ViewLayoutBindings.setWidth(this.fourthIndicator, fourthIndicatorSize);
                ViewLayoutBindings.setHeight(this.fourthIndicator, fourthIndicatorSize);
                android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.fourthIndicator, fourthIndicatorDrawable);
        }
    }
}
