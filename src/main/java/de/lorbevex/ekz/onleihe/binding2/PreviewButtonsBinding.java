/*
 * Declares the abstract base for a preview-button binding: three buttons plus theme and details
 * variables, with setters left to subclasses such as DocumentDetailsBinding2, which passes its
 * slots 8, 9 and 7 as play, stop and paper.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;

import de.datagroup.android.view.CustomFontButton;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

public abstract class PreviewButtonsBinding extends ViewDataBinding {

    // views
    public final CustomFontButton previewPlayButton;
    public final CustomFontButton previewStopButton;
    public final CustomFontButton paperButton;
    // variables
    protected ThemeViewModel mDocumentItem;
    protected DocumentDetailsViewModel mDocumentDetails;

    /**
     * Stores the three buttons as given; the subclass clears their tags and attaches their
     * listeners.
     */
    protected PreviewButtonsBinding(Object bindingComponent, View root, int localFieldCount, CustomFontButton previewPlayButton, CustomFontButton previewStopButton, CustomFontButton paperButton) {
        super(bindingComponent, root, localFieldCount);
        this.previewPlayButton = previewPlayButton;
        this.previewStopButton = previewStopButton;
        this.paperButton = paperButton;
    }

    public abstract void setDocumentItem(ThemeViewModel documentItem);

    public abstract void setDocumentDetails(DocumentDetailsViewModel documentDetails);
}
