/*
 * Wraps a data binding in a RecyclerView view holder whose item view is the binding's root, so
 * adapters can reach the binding again when they bind rows.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class BindingViewHolder<T extends ViewDataBinding> extends RecyclerView.ViewHolder {

    private final T binding;

    public BindingViewHolder(T binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public final T getBinding() {
        return binding;
    }
}
