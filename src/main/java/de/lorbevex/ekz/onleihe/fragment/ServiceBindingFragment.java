package de.lorbevex.ekz.onleihe.fragment;

import android.databinding.ViewDataBinding;
import android.os.Bundle;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * A base fragment for databinding with support for services.
 */
public abstract class ServiceBindingFragment<T extends ViewDataBinding>
                extends BaseBindingFragment<T> {
    /**
     * Access to the session.
     */
    private ThemeViewModel session;

    /**
     * @return the session
     */
    public ThemeViewModel getSession() {
        return this.session;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is fetched in onCreate, which runs before onCreateView calls onBind, so
        // onBind below always sees it set.
        this.session = ThemeViewModel.getInstance(getContext());
    }

    @Override
    protected void onBind(T binding, final Bundle savedInstanceState) {
        super.onBind(binding, savedInstanceState);
        // binds the session to the layout variable with the generated id BR.themeVM
        binding.setVariable(BR.themeVM, session);
    }
}
