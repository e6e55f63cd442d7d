package de.lorbevex.ekz.onleihe.fragment.details;

import android.content.Context;
import android.os.Bundle;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.AbstractTextBinding;
import de.lorbevex.ekz.onleihe.fragment.BaseBindingFragment;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * The first tab showing the description of the document.
 */
public class DocumentOverviewFragment
        extends BaseBindingFragment<AbstractTextBinding> {

    /**
     * Internal field to store the view model.
     */
    private DocumentDetailsViewModel model;

    /**
     * Creates a new fragment for the details overview tab
     * and returns it.
     * 
     * @param context
     *            the context
     * @param model
     *            the view model
     * @return the
     * {@link DocumentOverviewFragment}
     */
    public static DocumentOverviewFragment newInstance(final Context context,
                                                       final DocumentDetailsViewModel model) {
        final DocumentOverviewFragment result = (DocumentOverviewFragment) instantiate(context,
                                                            DocumentOverviewFragment.class
                                                                            .getName());
        // The model is set before any view exists; onBind reads the field once the view is
        // created.
        result.setModel(model);
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBind(final AbstractTextBinding binding, final Bundle savedInstanceState) {
        super.onBind(binding,
                     savedInstanceState);
        // Both variables are set again on every onCreateView.
        binding.setInfo(ThemeViewModel.getInstance(getContext()));
        binding.setDocument(model);
    }

    /**
     * Sets the view model
     * to this fragment.
     * 
     * @param model
     *            the model
     */
    public void setModel(final DocumentDetailsViewModel model) {
        this.model = model;
        AbstractTextBinding binding = getBinding();
        // Unlike DocumentInfoFragment.setModel, this rebinds only the document variable instead of
        // rerunning onBind.
        if (binding != null) {
            binding.setDocument(this.model);
        }
    }

    @Override protected int getLayoutId() {
        return R.layout.fragment_document_details_overview;
    }
}
