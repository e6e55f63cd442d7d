package de.lorbevex.ekz.onleihe.fragment;

import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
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
                extends android.support.v4.app.Fragment
                implements ActionMode.Callback {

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
        binding = android.databinding.DataBindingUtil
                .inflate(inflater,
                   getLayoutId(),
                   container,
                   false);
        // Subclasses set their layout variables here, after the binding exists and before its root
        // view is returned.
        onBind(binding,
               savedInstanceState);
        binding.executePendingBindings();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        T binding = getBinding();
        if (binding != null) {
            binding.unbind();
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
    public boolean onCreateActionMode(final ActionMode mode,
                     final Menu menu) {
        // Stays true when the hosting activity does not implement ActionMode.Callback; otherwise the
        // activity's answer decides the flag.
        actionModeActive = true;
        if ((getActivity() instanceof ActionMode.Callback)) {
            actionModeActive = ((ActionMode.Callback) getActivity()).onCreateActionMode(mode,
                                                                                     menu);
        }
        return actionModeActive;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode,
                     final Menu menu) {

        // Returns false when the activity does not implement ActionMode.Callback.
        return ((getActivity() instanceof ActionMode.Callback) && ((ActionMode.Callback) getActivity())
                        .onPrepareActionMode(mode,
                           menu));
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode,
                     final MenuItem item) {
        return ((getActivity() instanceof ActionMode.Callback)
                        && ((ActionMode.Callback) getActivity())
                                        .onActionItemClicked(mode,
                                           item));
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        if (getActivity() instanceof ActionMode.Callback) {
            ((ActionMode.Callback) getActivity())
                            .onDestroyActionMode(mode);
        }
        // The flag is cleared after forwarding, even when no activity receives the call.
        actionModeActive = false;
    }
}
