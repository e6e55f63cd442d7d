/*
 * Binds one link TextView: its link color follows the theme's primaryColor, links are made
 * clickable once, and its text is built by DocumentInfoLayout.bindDocumentInfo from the section
 * item and the info click listener. Setters and the theme's observable callbacks OR bits into
 * mDirtyFlags and request a rebind. executeBindings snapshots and clears them and touches only the
 * parts whose bits are set. Only the theme and its color field are observed, so changes inside a
 * section item or listener object show up only when its setter is called again.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.text.method.LinkMovementMethod;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.view.DocumentInfoLayout;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Binds one link TextView from the section, the document theme and the info listener. Dirty bits:
 * 0x1 document.textColor, 0x2 document, 0x4 section, 0x8 info listener, 0x10 full invalidation.
 */
public class DocumentInfoTextBinding extends DocumentDetailsInfoSectionBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Starts at all ones until the constructor's invalidateAll sets just 0x10.
     */
    private long mDirtyFlags = -1L;
    private final TextView linkText;

    public DocumentInfoTextBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private DocumentInfoTextBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed local fields: 0 is document.textColor and 1 is the document itself.
        super(bindingComponent, root, 2);
        // The only mapped slot, 0, is this TextView.
        this.linkText = (TextView) bindings[0];
        this.linkText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigned, not ORed; 0x10 is in each of the three masks in executeBindings, so the
            // next pass sets color, movement method and text.
            mDirtyFlags = 0x10L;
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
        switch(variableId) {
            case BR.section :
                setSection((DocumentDetailsViewModel.SectionItem) variable);
                return true;
            case BR.themeVM :
                setDocument((ThemeViewModel) variable);
                return true;
            case BR.listener :
                setInfo((DocumentInfoLayout.OnInfoItemClickListener) variable);
                return true;
        }
        return false;
    }

    @Override
    public void setSection(DocumentDetailsViewModel.SectionItem sectionModel) {
        // The section is stored without updateRegistration, so only calling this setter again
        // refreshes the text.
        this.sectionModel = sectionModel;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.section);
        super.requestRebind();
    }

    @Override
    public void setDocument(ThemeViewModel document) {
        // Moves observation of local field 1 to the new theme so its BR._all changes set 0x2.
        updateRegistration(1, document);
        this.document = document;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setInfo(DocumentInfoLayout.OnInfoItemClickListener infoLayoutModel) {
        // Also unobserved; 0x8 reruns only bindDocumentInfo.
        this.infoLayoutModel = infoLayoutModel;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch(localFieldId) {
            case 0:
                return onChangeTextColor((ObservableInt) object, fieldId);
            case 1:
                return onChangeDocumentItem((ThemeViewModel) object, fieldId);
        }
        return false;
    }

    private boolean onChangeTextColor(ObservableInt TextColor, int fieldId) {
        switch(fieldId) {
            // Only BR._all, meaning the whole object changed, marks the color dirty. Other
            // property ids return false.
            case BR._all:
                {
                    synchronized (this) {
                        mDirtyFlags |= 0x1L;
                    }
                    return true;
                }
        }
        return false;
    }

    private boolean onChangeDocumentItem(ThemeViewModel DocumentItem, int fieldId) {
        switch(fieldId) {
            case BR._all:
                {
                    synchronized (this) {
                        mDirtyFlags |= 0x2L;
                    }
                    return true;
                }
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
        // localize variables for thread safety
        // sectionModel
        DocumentDetailsViewModel.SectionItem sectionModel = this.sectionModel;
        // document.textColor
        ObservableInt TextColor = null;
        // document.textColor.get()
        int TextColorGet = 0;
        // document
        ThemeViewModel document = this.document;
        // infoLayoutModel
        DocumentInfoLayout.OnInfoItemClickListener infoLayoutModel = this.infoLayoutModel;
        // Color work runs on 0x1, 0x2 or 0x10.
        if ((dirtyFlags & 0x13L) != 0) {
            if (document != null) {
                // read document.primaryColor
                TextColor = document.primaryColor;
            }
            // With no theme this registers null, dropping the previous color field, and the color
            // stays 0.
            updateRegistration(0, TextColor);
            if (TextColor != null) {
                // read document.textColor.get()
                TextColorGet = TextColor.get();
            }
        }
        if ((dirtyFlags & 0x13L) != 0) {
            // As an ARGB int, 0 is fully transparent, which is what links get when there is no
            // theme or color field.
            this.linkText.setLinkTextColor(TextColorGet);
        }
        // LinkMovementMethod makes links in the text respond to taps; it depends on no variable,
        // so it is set only on full invalidation.
        if ((dirtyFlags & 0x10L) != 0) {
            this.linkText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Mask 0x1c: the section, the listener or a full invalidation rebuild the text; a theme
        // change alone leaves it.
        if ((dirtyFlags & 0x1cL) != 0) {
            DocumentInfoLayout.bindDocumentInfo(this.linkText, sectionModel, infoLayoutModel, R.style.TextStyle_LightGrey2_Small);
        }
    }
}
