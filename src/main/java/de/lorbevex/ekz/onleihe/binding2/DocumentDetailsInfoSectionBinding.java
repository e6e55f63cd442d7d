/*
 * Abstract binding for the document details info section with no view fields of its own. It keeps
 * the theme, the current section item and an info-item click listener for a subclass to bind. Its
 * static inflate methods build the concrete binding from the section layout.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.view.DocumentInfoLayout;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class DocumentDetailsInfoSectionBinding extends ViewDataBinding {
    protected ThemeViewModel document;
    protected DocumentInfoLayout.OnInfoItemClickListener infoLayoutModel;
    protected DocumentDetailsViewModel.SectionItem sectionModel;

    protected DocumentDetailsInfoSectionBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    /**
     * Passes DataBindingUtil's default component, so binding adapters come from whatever component
     * the app set as the global default.
     */
    public static DocumentDetailsInfoSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * inflateInternal inflates include_document_details_info_section and returns its binding,
     * which is then cast to this type. With attachToRoot true, the new view is added to root.
     */
    @Deprecated
    public static DocumentDetailsInfoSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (DocumentDetailsInfoSectionBinding) ViewDataBinding.inflateInternal(inflater, R.layout.include_document_details_info_section, root, attachToRoot, bindingComponent);
    }

    public abstract void setDocument(ThemeViewModel Document);

    public abstract void setSection(DocumentDetailsViewModel.SectionItem section);

    public abstract void setInfo(DocumentInfoLayout.OnInfoItemClickListener infoLayoutClickListener);
}
