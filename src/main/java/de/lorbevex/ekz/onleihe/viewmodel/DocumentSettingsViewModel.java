/*
 * Privacy-policy document page (type 2) that also carries an analytics switch. On construction it
 * reads the enabled flag from the GoogleAnalyticsTracker singleton, and setEnabled writes the flag
 * back to the tracker and notifies the optOut binding. Loading and showing the document is left to
 * the DocumentViewModel base; editable is only stored and exposed.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.backend.api.DocumentService;
import de.lorbevex.ekz.onleihe.backend.response.DocumentResponse;
import de.lorbevex.ekz.onleihe.util.PreferenceStore;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;

/**
 * View Model for displaying settings for documents.
 */

public class DocumentSettingsViewModel extends DocumentViewModel {

    private GoogleAnalyticsTracker settings;
    private boolean enabled;
    private boolean editable;

    public DocumentSettingsViewModel(Context context, DocumentResponse documentResponse) {
        super(context, 2, documentResponse);
        // A view model built from an already loaded response is never editable.
        editable=false;
        init();
    }

    public DocumentSettingsViewModel(Context context, DocumentService documentApi, PreferenceStore settings, boolean editable) {
        super(context, 2, documentApi, settings);
        this.editable = editable;
        init();
    }

    /**
     * Called last in both constructors, after the base constructor has run, so mContext is
     * available for the tracker lookup.
     */
    private void init() {
        settings = GoogleAnalyticsTracker.getInstance(mContext);
        enabled = settings.isEnabled();
        notifyPropertyChanged(BR.optOut);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
        // The local copy and the tracker are updated together, so isEnabled and the tracker stay
        // in step.
        settings.setEnabled(isEnabled);
        notifyPropertyChanged(BR.optOut);
    }

    @Override
    public String getInfoText() {
        return super.getInfoText();
    }

    public boolean isEditable() {
        return editable;
    }
}
