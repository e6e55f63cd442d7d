/*
 * Binds the browse list. A BrowseViewModel supplies the busy flag, the reload action and a
 * Placeholder state, and a ThemeViewModel is passed through to the list adapter and the included
 * placeholder binding. Setters and observer callbacks OR bits into mDirtyFlags. executeBindings()
 * takes and clears those bits and computes busy, the reload listener and the state's visibility.
 * It then updates the refresh layout, the list and the included binding, and last runs the
 * included binding's own pending work. A visible state hides the list; a state that is not
 * visible, or absent, shows it.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.adapter.ItemListAdapter;
import de.lorbevex.ekz.onleihe.binding.SwipeRefreshBindings;
import de.lorbevex.ekz.onleihe.binding.ViewLayoutBindings;
import de.lorbevex.ekz.onleihe.viewmodel.BrowseViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.placeholder.Placeholder;

/**
 * Binds the browse list layout: a swipe-to-refresh list plus an included placeholder that is shown
 * instead of the list. Bit 0x40 in mDirtyFlags means "rebind everything", and every mask tested in
 * executeBindings() contains it.
 */
public class PlaceholderListBinding extends FragmentBrowseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Starts with every bit set, so hasPendingBindings() reports pending work even before invalidateAll() in the
     * constructor narrows the flags to 0x40.
     */
    private long mDirtyFlags = -1;
    /**
     * Created on first need and then reused; withHandler() points it at the current handler.
     */
    private ReloadListener reloadListener;
    // views
    private final FrameLayout placeholderFrame;

    static {
        // Four binding slots: 0 SwipeRefreshLayout, 1 placeholder frame, 2 RecyclerView, 3
        // included placeholder binding.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        // Index 1 and slot 3 must agree with the constructor, which casts bindings[1] to the
        // FrameLayout and bindings[3] to DualButtonBinding.
        sIncludes.setIncludes(1, new String[]{"layout_placeholder"},
                                                      new int[]{3},
                                                      new int[]{R.layout.layout_placeholder});
        sViewsWithIds = null;
    }

    public PlaceholderListBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private PlaceholderListBinding(android.databinding.DataBindingComponent bindingComponent, View root,
                                   Object[] bindings) {
        // Four observed slots (0 theme, 1 handler, 2 placeholder state, 3 included binding) match
        // the cases in onFieldChange.
        super(bindingComponent, root, 4,
              (DualButtonBinding) bindings[3],
              (RecyclerView) bindings[2],
              (android.support.v4.widget.SwipeRefreshLayout) bindings[0]);
        this.placeholderFrame = (FrameLayout) bindings[1];
        this.placeholderFrame.setTag(null);
        this.recyclerView.setTag(null);
        this.swipeRefreshLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x40L;
        }
        // Invalidating the included binding too makes a full rebind reach the placeholder views.
        includedBinding.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (includedBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (BR.themeVM == variableId) {
            setViewModel((ThemeViewModel) variable);
        } else if (BR.viewModel == variableId) {
            setHandler((BrowseViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(ThemeViewModel viewModel) {
        // Observed as field 0; replacing the theme or a BR._all change sets 0x1, which reaches the
        // included binding (0x41) and the adapter (0x43).
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setHandler(BrowseViewModel handler) {
        // Observed as field 1; replacing it sets 0x2, which every handler-dependent mask (0x52,
        // 0x42, 0x66, 0x46, 0x43) contains.
        updateRegistration(1, handler);
        this.handler = handler;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onModelChange((ThemeViewModel) object, fieldId);
            case 1:
                return onHandlerChange((BrowseViewModel) object, fieldId);
            case 2:
                return onStateChange((Placeholder) object, fieldId);
            case 3:
                return onPlaceholderChange((DualButtonBinding) object, fieldId);
        }
        return false;
    }

    private boolean onModelChange(ThemeViewModel viewModel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    /**
     * Field BR.loading only affects the refreshing indicator (0x10). Field BR.placeholder re-reads
     * the placeholder state (0x4). Other fields are ignored and return false.
     */
    private boolean onHandlerChange(BrowseViewModel handler, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        } else if (fieldId == BR.loading) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        } else if (fieldId == BR.placeholder) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    /**
     * Flag 0x4 is shared with handler field BR.placeholder, so both a new state object and that
     * handler field re-read the state.
     */
    private boolean onStateChange(Placeholder state, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == BR.visible) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    private boolean onPlaceholderChange(DualButtonBinding Placeholder, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean busy = false;
        ThemeViewModel viewModel = this.viewModel;
        ReloadListener handlerOnReloadAndroidSupportV4WidgetSwipeRefreshLayoutOnRefreshListener = null;
        BrowseViewModel handler = this.handler;
        int stateVisibilityFadedPlaceholderFadedPlaceholderFadedPlaceholderFaded = 0;
        Placeholder state = null;
        boolean stateVisible = false;
        if ((dirtyFlags & 0x77L) != 0) {
            // 0x52 = 0x40 full refresh | 0x10 handler field BR.loading | 0x02 new handler. With no
            // handler, busy stays false.
            if ((dirtyFlags & 0x52L) != 0) {
                if (handler != null) {
                    busy = handler.isBusy();
                }
            }
            // With a null handler the listener variable stays null, so the 0x42 step below
            // installs no refresh listener.
            if (((dirtyFlags & 0x42L) != 0) && (handler != null)) {
                // the listener instance is cached and rebound to the current handler
                if (this.reloadListener == null) {
                    this.reloadListener = new ReloadListener();
                }
                handlerOnReloadAndroidSupportV4WidgetSwipeRefreshLayoutOnRefreshListener =
                this.reloadListener
                                                                                         .withHandler(
                                                                                         handler);
            }
            // 0x66 = 0x40 | 0x20 state field BR.visible | 0x04 state changed | 0x02 new handler. A
            // null handler or state counts as not visible.
            if ((dirtyFlags & 0x66L) != 0) {

                if (handler != null) {
                    state = handler.getState();
                }
                // Observing the state as field 2 on each pass follows whichever Placeholder the
                // handler currently returns.
                updateRegistration(2, state);

                if (state != null) {
                    stateVisible = state.isVisible();
                }
                if ((dirtyFlags & 0x66L) != 0) {
                    if (stateVisible) {
                        // Bits 0x100 and 0x80 are set only in this local copy; no later mask tests
                        // them.
                        dirtyFlags |= 0x100L;
                    } else {
                        dirtyFlags |= 0x80L;
                    }
                }

                // Example: state.isVisible() true gives GONE for the list, and no handler or no
                // state gives VISIBLE.
                stateVisibilityFadedPlaceholderFadedPlaceholderFadedPlaceholderFaded =
                stateVisible ? View.GONE : View.VISIBLE;
            }
        }
        if ((dirtyFlags & 0x41L) != 0) {
            this.includedBinding.setViewModel(viewModel);
        }
        // 0x46 leaves out 0x20, so a visibility change on the same state object does not pass it
        // again.
        if ((dirtyFlags & 0x46L) != 0) {
            this.includedBinding.setItemModel(state);
        }
        if ((dirtyFlags & 0x66L) != 0) {
            ViewLayoutBindings.setVisibilityFaded(this.recyclerView,
                                                  stateVisibilityFadedPlaceholderFadedPlaceholderFadedPlaceholderFaded);
        }
        // The adapter is rebound when either the theme (0x1) or the handler (0x2) is replaced.
        if ((dirtyFlags & 0x43L) != 0) {
            ItemListAdapter.bind(this.recyclerView, handler, viewModel);
        }
        // The trigger distance comes from a dimension resource, so it is set only on a full
        // rebind.
        if ((dirtyFlags & 0x40L) != 0) {
            this.swipeRefreshLayout.setDistanceToTriggerSync(
            (int) this.swipeRefreshLayout.getResources().getDimension(
            R.dimen.browse_distance_to_trigger_sync));
        }
        if ((dirtyFlags & 0x42L) != 0) {
            this.swipeRefreshLayout.setOnRefreshListener(
            handlerOnReloadAndroidSupportV4WidgetSwipeRefreshLayoutOnRefreshListener);
        }
        // A loading change (0x10) updates the refreshing indicator without touching the list or
        // the listener; a null handler gives busy false.
        if ((dirtyFlags & 0x52L) != 0) {
            SwipeRefreshBindings.setRefreshingState(
            this.swipeRefreshLayout,
            busy, true);
        }
        // Runs the included binding after setViewModel and setItemModel above, so it sees this
        // pass's values.
        executeBindingsOn(includedBinding);
    }

    /**
     * Adapts a BrowseViewModel to SwipeRefreshLayout's refresh callback.
     */
    public static class ReloadListener
    implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
        private BrowseViewModel handler;

        public ReloadListener withHandler(BrowseViewModel handler) {
            this.handler = handler;
            // Returns null for a null handler, so the binding installs no listener rather than one
            // whose onRefresh would call reload() on null.
            return (null == handler ? null : this);
        }

        @Override
        public void onRefresh() {
            // Calls reload() on whichever handler withHandler() stored last.
            this.handler.reload();
        }
    }
}
