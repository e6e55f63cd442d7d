/*
 * A placeholder fragment that only inflates the document details loading layout and adds no
 * bindings of its own beyond those of the base class.
 */
package de.lorbevex.ekz.onleihe.fragment.details;

import android.content.Context;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.AbstractFrameBinding;
import de.lorbevex.ekz.onleihe.fragment.BaseBindingFragment;

public class DocumentLoadingFragment extends BaseBindingFragment<AbstractFrameBinding> {
    
    /**
     * Built through Fragment.instantiate without arguments, so it carries no state.
     */
    public static DocumentLoadingFragment newInstance(final Context context) {
        return (DocumentLoadingFragment) instantiate(context, DocumentLoadingFragment.class.getName());
    }

    /* (non-Javadoc)
     * @see de.lorbevex.ekz.onleihe.fragment.BaseBindingFragment#getLayoutId()
     */
    @Override protected int getLayoutId() {
        return R.layout.fragment_document_details_loading;
    }

}
