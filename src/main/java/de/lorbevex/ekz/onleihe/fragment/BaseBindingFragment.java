package de.lorbevex.ekz.onleihe.fragment;

import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v7.view.b_2;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * A base class, where, depending on the subclass one specific layout is bound
 * to a view.
 */
public abstract class BaseBindingFragment<T extends
                ViewDataBinding>
                extends android.support.v4.app.g
                implements b_2.a_2 {

    /**
     * Holds a flag for accessors that the action mode is currently active.
     */
    protected boolean actionModeActive;

    /**
     * The binding.
     */
    private T binding;

    /**
     * @return the
     * {@link ViewDataBinding}.
     */
    protected T getBinding() {
        return binding;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The field is assigned before onBind runs, so getBinding() already returns this binding
        // inside subclass hooks.
        binding = android.databinding.f
                .a(inflater,
                   getLayoutId(),
                   container,
                   false);
        // Subclasses set their layout variables here, after the binding exists and before its root
        // view is returned.
        onBind(binding,
               savedInstanceState);
        binding.w();
        return binding.B();
    }

    @Override
    public void onDestroyView() {
        T binding = getBinding();
        if (binding != null) {
            binding.A();
        }
        // Cleared after the view is torn down, so getBinding() returns null until the next
        // onCreateView; subclass setModel methods rely on that null check.
        this.binding = null;
        super.onDestroyView();
    }

    /**
     * Returns the id of the layout of this view.
     * 
     * @return the layout id
     */
    protected abstract int getLayoutId();

    /**
     * Performs additional bindings.
     * 
     * @param binding
     *            the
     *            {@link ViewDataBinding}.
     * @param savedInstanceState
     *            the saved {@link Bundle}. may be <code>null</code>.
     */
    protected void onBind(final T binding,
                          final Bundle savedInstanceState) {

    }

    @Override
    public boolean a(final b_2 mode,
                     final Menu menu) {
        // Stays true when the hosting activity does not implement b_2.a_2; otherwise the
        // activity's answer decides the flag.
        actionModeActive = true;
        if ((getActivity() instanceof b_2.a_2)) {
            actionModeActive = ((b_2.a_2) getActivity()).a(mode,
                                                                                     menu);
        }
        return actionModeActive;
    }

    @Override
    public boolean b(final b_2 mode,
                     final Menu menu) {

        // Returns false when the activity does not implement b_2.a_2.
        return ((getActivity() instanceof b_2.a_2) && ((b_2.a_2) getActivity())
                        .b(mode,
                           menu));
    }

    @Override
    public boolean a(final b_2 mode,
                     final MenuItem item) {
        return ((getActivity() instanceof b_2.a_2)
                        && ((b_2.a_2) getActivity())
                                        .a(mode,
                                           item));
    }

    @Override
    public void c(final b_2 mode) {
        if (getActivity() instanceof b_2.a_2) {
            ((b_2.a_2) getActivity())
                            .c(mode);
        }
        // The flag is cleared after forwarding, even when no activity receives the call.
        actionModeActive = false;
    }
}
