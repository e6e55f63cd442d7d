/*
 * Binds the "more" item of a browse section: a container holding a share button and an action
 * button, both wired to a ForwardLinkView. The binding sets no view values; its only work is
 * attaching two ViewClickListeners on a full rebind. Clicks come back to onItemClick with id 1 or
 * 2, and each id calls refresh on whatever ForwardLinkView is set at click time. Replacing the
 * view model therefore needs no rebind of views.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import de.datagroup.android.view.CustomFontButton;
import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.ForwardLinkView;

public class MoreButtonsBinding extends ListItemBrowseSectionItemMoreBinding implements ViewClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final CustomFontButton actionButton;
    private final FrameLayout buttonContainer;
    private final ImageButton shareButton;
    private final View.OnClickListener shareClickListener;
    private final View.OnClickListener actionClickListener;
    // bit set of pending binding updates
    private long mDirtyFlags = -1L;

    public MoreButtonsBinding(
            final DataBindingComponent bindingComponent,
            final View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private MoreButtonsBinding(
            final DataBindingComponent bindingComponent,
            final View root,
            final Object[] bindings) {
        // One local field slot, used by the ForwardLinkView registration as id 0.
        super(bindingComponent, root, 1
        );
        this.buttonContainer = (FrameLayout) bindings[0];
        this.buttonContainer.setTag(null);
        this.shareButton = (ImageButton) bindings[1];
        this.shareButton.setTag(null);
        this.actionButton = (CustomFontButton) bindings[2];
        this.actionButton.setTag(null);
        setRootTag(root);
        // Ids 1 and 2 tell the two buttons apart in onItemClick.
        this.shareClickListener = new ViewClickListener(this, 1);
        this.actionClickListener = new ViewClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning 0x2 makes the next executeBindings attach both listeners.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.listViewModel == variableId) {
            setViewModel((ForwardLinkView) variable);
        } else {
            return false;
        }
        return true;
    }

    public void setViewModel(ForwardLinkView viewModel) {
        // Slot 0 subscribes to the ForwardLinkView. Its changes set 0x1, which executeBindings
        // never checks, because clicks read the field directly.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(
            final int localFieldId,
            final Object object,
            final int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeViewModel((ForwardLinkView) object, fieldId);
        }
        return false;
    }

    private boolean onChangeViewModel(final ForwardLinkView viewModel, final int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        ForwardLinkView viewModel;

        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }

        viewModel = this.viewModel;

        // The listener objects never change, so they are attached only on a full rebind.
        if ((dirtyFlags & 0x2L) != 0L) {
            this.shareButton.setOnClickListener(this.shareClickListener);
            this.actionButton.setOnClickListener(this.actionClickListener);
        }
    }

    @Override
    public final void onItemClick(final int clickedId, final View view) {
        // Both ids call refresh on the current ForwardLinkView and do nothing while none is set;
        // any other id is ignored.
        switch (clickedId) {
            case 1: {

                final ForwardLinkView viewModel = this.viewModel;

                if (viewModel != null) {
                    viewModel.refresh();
                }
                break;
            }
            case 2: {

                final ForwardLinkView viewModel1 = this.viewModel;

                if (viewModel1 != null) {
                    viewModel1.refresh();
                }
                break;
            }
        }
    }
}
