/*
 * Binds a document's details to a view tree: the three preview buttons from PreviewButtonsBinding,
 * an included loading layout, and text rows for title, subtitle, unit counts and status. Two
 * variables drive it: a ThemeViewModel gives button colors and backgrounds, and a
 * DocumentDetailsViewModel gives visibilities, counts and texts. Setters and observable callbacks
 * only OR bits into mDirtyFlags and request a rebind. executeBindings later snapshots and clears
 * those bits, recomputes just the values whose masks are hit, and writes them to the views. Button
 * clicks come back through ViewClickListener into onItemClick, which calls the details model.
 */
package de.lorbevex.ekz.onleihe.binding2;


import android.content.res.ColorStateList;
import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.datagroup.android.view.CustomFontButton;
import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding.TextViewBindings;
import de.lorbevex.ekz.onleihe.listeners.ViewClickListener;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Dirty bits: 0x1 theme text color field, 0x2 theme model, 0x4 theme background field, 0x8 details
 * model, 0x10 to 0x200 single details properties, 0x400 full invalidation. Bits above 0x400 are
 * only ever set on the local copy inside executeBindings, to record which branch a value took.
 */
public class DocumentDetailsBinding2 extends PreviewButtonsBinding implements ViewClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Eleven binding slots; the include hangs off the root at index 0 and takes slot 10, which
        // mapBindings fills with the include's own binding.
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        sIncludes.setIncludes(0, new String[]{"include_document_preview_loading"}, new int[]{10}, new int[]{R.layout.include_document_preview_loading});
        sViewsWithIds = null;
    }

    /**
     * Starts at all ones until the constructor's invalidateAll replaces it with 0x400.
     */
    private long mDirtyFlags = -1L;
    // views
    private final LinearLayout rootLayout;
    /**
     * Binding of the included loading layout; its pending work is run by executeBindingsOn at the
     * end of each pass and counted by hasPendingBindings.
     */
    private final AbstractSubtitleBinding includedPreviewLoading;
    private final TextView titleText;
    private final TextView subtitleText;
    private final TextView totalUnitsText;
    private final TextView availableUnitsText;
    private final TextView reservedUnitsText;
    private final TextView statusText;
    // listeners
    private final View.OnClickListener stopPreviewListener;
    /**
     * Each listener carries a source id (stop 3, paper 1, play 2) that onItemClick switches on;
     * all three are attached only on full invalidation.
     */
    private final View.OnClickListener paperListener;
    private final View.OnClickListener playPreviewListener;

    public DocumentDetailsBinding2(DataBindingComponent bindingComponent, View root) {
        // Maps 11 slots from the inflated root, then hands the array to the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private DocumentDetailsBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four observed local fields (0 text color, 1 theme, 2 background, 3 details); slots 8, 9
        // and 7 become the play, stop and paper buttons.
        super(bindingComponent, root, 4, (CustomFontButton) bindings[8], (CustomFontButton) bindings[9], (CustomFontButton) bindings[7]);
        // Clears the binding tag each mapped view carries from inflation, here and for each view
        // below.
        this.previewPlayButton.setTag(null);
        this.previewStopButton.setTag(null);
        this.paperButton.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.includedPreviewLoading = (AbstractSubtitleBinding) bindings[10];
        // Links the include to this binding as its container.
        setContainedBinding(this.includedPreviewLoading);
        this.titleText = (TextView) bindings[1];
        this.titleText.setTag(null);
        this.subtitleText = (TextView) bindings[2];
        this.subtitleText.setTag(null);
        this.totalUnitsText = (TextView) bindings[3];
        this.totalUnitsText.setTag(null);
        this.availableUnitsText = (TextView) bindings[4];
        this.availableUnitsText.setTag(null);
        this.reservedUnitsText = (TextView) bindings[5];
        this.reservedUnitsText.setTag(null);
        this.statusText = (TextView) bindings[6];
        this.statusText.setTag(null);
        setRootTag(root);
        // listeners
        this.stopPreviewListener = new ViewClickListener(this, 3);
        this.paperListener = new ViewClickListener(this, 1);
        this.playPreviewListener = new ViewClickListener(this, 2);
        // Forces the first executeBindings to take every branch, including the listener attachment
        // under 0x400.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigned rather than ORed: 0x400 is in every mask that writes a view, so the next
            // pass rewrites all of them.
            mDirtyFlags = 0x400L;
        }
        // The include is invalidated too, so its own views are refreshed when executeBindingsOn
        // runs.
        includedPreviewLoading.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the include counts as pending here as well.
        if (includedPreviewLoading.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // BR.themeVM and BR.viewModel must match the ids passed to notifyPropertyChanged in the
        // setters; other ids return false.
        switch(variableId) {
            case BR.themeVM :
                // themeVM feeds the theme setter and viewModel the details setter; each setter
                // also registers the object for change callbacks.
                setDocumentItem((ThemeViewModel) variable);
                return true;
            case BR.viewModel :
                setDocumentDetails((DocumentDetailsViewModel) variable);
                return true;
        }
        return false;
    }

    @Override
    public void setDocumentItem(ThemeViewModel documentItem) {
        // Moves observation of local field 1 to the new theme, dropping the old one, so its
        // BR._all changes reach onChangeDocumentItem.
        updateRegistration(1, documentItem);
        this.mDocumentItem = documentItem;
        synchronized (this) {
            // 0x2 reruns the theme masks 0x403, 0x406 and 0x402: text color, background and the
            // include's item.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.themeVM);
        super.requestRebind();
    }

    @Override
    public void setDocumentDetails(DocumentDetailsViewModel documentDetails) {
        // Observes the details model as local field 3, whose property changes arrive in
        // onChangeDocumentDetails.
        updateRegistration(3, documentDetails);
        this.mDocumentDetails = documentDetails;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids match the updateRegistration calls: 0 and 2 are made in executeBindings,
        // 1 and 3 in the setters.
        switch(localFieldId) {
            case 0:
                return onChangeButtonTextColor((ObservableField) object, fieldId);
            case 1:
                return onChangeDocumentItem((ThemeViewModel) object, fieldId);
            case 2:
                return onChangeButtonBackground((ObservableField) object, fieldId);
            case 3:
                return onChangeDocumentDetails((DocumentDetailsViewModel) object, fieldId);
        }
        return false;
    }

    /**
     * Only BR._all, which an ObservableField sends when its value is set, marks the text color
     * dirty; other ids return false and request no rebind.
     */
    private boolean onChangeButtonTextColor(ObservableField<ColorStateList> ButtonTextColor, int fieldId) {
        switch(fieldId) {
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

    // Maps the property ids of the details model to their dirty bits
    private boolean onChangeDocumentDetails(DocumentDetailsViewModel DocumentDetails, int fieldId) {
        switch(fieldId) {
            // BR._all marks 0x8, which every details mask includes, so a whole-object change
            // refreshes all details-driven views.
            case BR._all:
                {
                    synchronized (this) {
                        mDirtyFlags |= 0x8L;
                    }
                    return true;
                }
            // Status changes touch only the 0x418 views: counts, status text, title and subtitle,
            // and root visibility.
            case BR.status:
                {
                    synchronized (this) {
                        mDirtyFlags |= 0x10L;
                    }
                    return true;
                }
            // Drives only the paper button's visibility (mask 0x428).
            case BR.readPreviewAvailable:
                {
                    synchronized (this) {
                        mDirtyFlags |= 0x20L;
                    }
                    return true;
                }
            // In masks 0x448 and 0x5c8: loading layout visibility and play/stop visibility.
            case BR.audioPreviewLoading:
                {
                    synchronized (this) {
                        mDirtyFlags |= 0x40L;
                    }
                    return true;
                }
            // In mask 0x5c8 only: play/stop visibility.
            case BR.audioPreviewAvailable:
                {
                    synchronized (this) {
                        mDirtyFlags |= 0x80L;
                    }
                    return true;
                }
            // Also only mask 0x5c8, choosing between the play and stop buttons.
            case BR.audioPreviewPlaying:
                {
                    synchronized (this) {
                        mDirtyFlags |= 0x100L;
                    }
                    return true;
                }
            // Only the stop button's progress text (mask 0x608).
            case BR.audioPreviewPlayTime:
                {
                    synchronized (this) {
                        mDirtyFlags |= 0x200L;
                    }
                    return true;
                }
        }
        return false;
    }

    /**
     * Same BR._all-only rule as the text color, setting 0x4 for the button backgrounds.
     */
    private boolean onChangeButtonBackground(ObservableField<Drawable> ButtonBackground, int fieldId) {
        switch(fieldId) {
            case BR._all:
                {
                    synchronized (this) {
                        mDirtyFlags |= 0x4L;
                    }
                    return true;
                }
        }
        return false;
    }

    /**
     * A whole-object theme change marks 0x2, like calling setDocumentItem again but without
     * re-registering.
     */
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
        // Snapshot and clear under the lock: a change arriving during this pass sets fresh bits
        // and leads to a later pass instead of being lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // documentItem
        ThemeViewModel documentItem = mDocumentItem;
        // documentDetails
        DocumentDetailsViewModel documentDetails = mDocumentDetails;
        // documentItem.buttonTextColor.get()
        ColorStateList documentItemButtonTextColorGet;
        // documentItem.buttonTextColor.get() == null
        boolean documentItemButtonTextColorGetNull;
        // documentItem.buttonBackground.get()
        Drawable documentItemButtonBackgroundGet;
        // Theme work runs on 0x1, 0x2, 0x4 or 0x400.
        if ((dirtyFlags & 0x407L) != 0) {
            if ((dirtyFlags & 0x403L) != 0) {
                ObservableField<ColorStateList> documentItemButtonTextColor;
                if (documentItem != null) {
                    // read documentItem.primaryColorStates
                    documentItemButtonTextColor = documentItem.primaryColorStates;
                } else {
                    documentItemButtonTextColor = null;
                }
                // Re-points observation to the current theme's primaryColorStates; with no theme
                // it registers null, dropping the previous field.
                updateRegistration(0, documentItemButtonTextColor);
                if (documentItemButtonTextColor != null) {
                    // read documentItem.buttonTextColor.get()
                    documentItemButtonTextColorGet = documentItemButtonTextColor.get();
                } else {
                    documentItemButtonTextColorGet = null;
                }
                // A null color later makes the buttons keep previewPlayButton's current text
                // colors.
                documentItemButtonTextColorGetNull = documentItemButtonTextColorGet == null;
                if ((dirtyFlags & 0x403L) != 0) {
                    dirtyFlags |= documentItemButtonTextColorGetNull ? 0x1000L : 0x800L;
                }
            } else {
                documentItemButtonTextColorGet = null;
                documentItemButtonTextColorGetNull = false;
            }
            if ((dirtyFlags & 0x406L) != 0) {
                ObservableField<Drawable> documentItemButtonBackground;
                if (documentItem != null) {
                    // read documentItem.buttonBackground
                    documentItemButtonBackground = documentItem.buttonBackground;
                } else {
                    documentItemButtonBackground = null;
                }
                // Observes the background field as local field 2, so a new drawable sets 0x4.
                updateRegistration(2, documentItemButtonBackground);
                if (documentItemButtonBackground != null) {
                    // read documentItem.buttonBackground.get()
                    documentItemButtonBackgroundGet = documentItemButtonBackground.get();
                } else {
                    documentItemButtonBackgroundGet = null;
                }
            } else {
                documentItemButtonBackgroundGet = null;
            }
        } else {
            documentItemButtonBackgroundGet = null;
            documentItemButtonTextColorGet = null;
            documentItemButtonTextColorGetNull = false;
        }
        int previewLoadingVisibility;
        boolean documentDetailsPreviewNotReady;
        int limitedUnitsVisibility;
        int unlimitedVisibility;
        String availableUnitsString;
        int statusInfoVisibility;
        String documentDetailsProgressText;
        String totalUnitsString;
        int paperButtonVisibility;
        String documentDetailsStatusInfoText;
        String reservedUnitsString;
        // Details work runs when any bit from 0x8 to 0x400 is set.
        if ((dirtyFlags & 0x7f8L) != 0) {
            // Paper button is GONE unless hasBookPreview() is true, which also covers a null
            // details model.
            if ((dirtyFlags & 0x428L) != 0) {
                boolean documentDetailsHasBookPreview;
                if (documentDetails != null) {
                    // read documentDetails.hasBookPreview()
                    documentDetailsHasBookPreview = documentDetails.hasBookPreview();
                } else {
                    documentDetailsHasBookPreview = false;
                }
                if ((dirtyFlags & 0x428L) != 0) {
                    dirtyFlags |= documentDetailsHasBookPreview ? 0x10000L : 0x8000L;
                }
                if (!documentDetailsHasBookPreview) {
                    paperButtonVisibility = View.GONE;
                } else {
                    paperButtonVisibility = View.VISIBLE;
                }
            } else {
                // 0 equals View.VISIBLE, but this default is never written because the view write
                // at the end tests the same mask.
                paperButtonVisibility = 0;
            }
            // Mask 0x5c8 covers the loading, available and playing bits plus details and
            // invalidation.
            if ((dirtyFlags & 0x5c8L) != 0) {
                boolean documentDetailsIsPreviewReady;
                if (documentDetails != null) {
                    // read documentDetails.isPreviewReady()
                    documentDetailsIsPreviewReady = documentDetails.isPreviewReady();
                } else {
                    documentDetailsIsPreviewReady = false;
                }
                if ((dirtyFlags & 0x448L) != 0) {
                    dirtyFlags |= documentDetailsIsPreviewReady ? 0x40000L : 0x20000L;
                }
                // Ready gives VISIBLE and not ready gives GONE; when only 0x80 or 0x100 is dirty
                // the value comes out VISIBLE but is not written, since the include's write needs
                // 0x448.
                previewLoadingVisibility = (dirtyFlags & 0x448L) != 0 && !documentDetailsIsPreviewReady ? View.GONE : View.VISIBLE;
                // The negation gates the audio-preview read below through local bit 0x40000000.
                documentDetailsPreviewNotReady = !documentDetailsIsPreviewReady;
                if ((dirtyFlags & 0x5c8L) != 0) {
                    if (documentDetailsPreviewNotReady) {
                        dirtyFlags |= 0x40000000L;
                    } else {
                        dirtyFlags |= 0x20000000L;
                    }
                }
            } else {
                documentDetailsPreviewNotReady = false;
                previewLoadingVisibility = 0;
            }
            // Status section; with no StatusInfo every count falls back to 0 and the text to null.
            if ((dirtyFlags & 0x418L) != 0) {
                DocumentDetailsViewModel.StatusInfo documentDetailsStatusInfo;
                if (documentDetails != null) {
                    // read documentDetails.getStatusInfo()
                    documentDetailsStatusInfo = documentDetails.getStatusInfo();
                } else {
                    documentDetailsStatusInfo = null;
                }
                boolean documentDetailsStatusInfoNull = documentDetailsStatusInfo == null;
                if ((dirtyFlags & 0x418L) != 0) {
                    dirtyFlags |= documentDetailsStatusInfoNull ? 0x4000000L : 0x2000000L;
                }
                int documentDetailsStatusInfoTotalUnits;
                boolean documentDetailsStatusInfoUnlimited;
                int documentDetailsStatusInfoReservedUnits;
                int documentDetailsStatusInfoAvailableUnits;
                if (documentDetailsStatusInfo != null) {
                    // read documentDetails.statusInfo.text
                    documentDetailsStatusInfoText = documentDetailsStatusInfo.text;
                    // read documentDetails.statusInfo.totalUnits
                    documentDetailsStatusInfoTotalUnits = documentDetailsStatusInfo.totalUnits;
                    // read documentDetails.statusInfo.unlimited
                    documentDetailsStatusInfoUnlimited = documentDetailsStatusInfo.unlimited;
                    // read documentDetails.statusInfo.reservedUnits
                    documentDetailsStatusInfoReservedUnits = documentDetailsStatusInfo.reservedUnits;
                    // read documentDetails.statusInfo.availableUnits
                    documentDetailsStatusInfoAvailableUnits = documentDetailsStatusInfo.availableUnits;
                } else {
                    documentDetailsStatusInfoAvailableUnits = 0;
                    documentDetailsStatusInfoText = null;
                    documentDetailsStatusInfoTotalUnits = 0;
                    documentDetailsStatusInfoUnlimited = false;
                    documentDetailsStatusInfoReservedUnits = 0;
                }
                if ((dirtyFlags & 0x418L) != 0) {
                    if (documentDetailsStatusInfoUnlimited) {
                        dirtyFlags = dirtyFlags | 0x4000L | 0x100000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x2000L | 0x80000L;
                    }
                }
                // Applied to rootLayout, so a null StatusInfo hides the buttons along with the
                // status rows.
                statusInfoVisibility = documentDetailsStatusInfoNull ? View.GONE : View.VISIBLE;
                // Each count is formatted through a string resource from the view's own Resources;
                // for example totalUnits 5 is passed as Integer 5 to
                // document_details_status_total_units_format.
                totalUnitsString = this.totalUnitsText.getResources()
                        .getString(R.string.document_details_status_total_units_format, Integer.valueOf(documentDetailsStatusInfoTotalUnits));
                // Unlimited shows titleText and subtitleText and hides the three count rows;
                // limited does the reverse.
                if (documentDetailsStatusInfoUnlimited) {
                    limitedUnitsVisibility = View.GONE;
                } else {
                    limitedUnitsVisibility = View.VISIBLE;
                }
                if (documentDetailsStatusInfoUnlimited) {
                    unlimitedVisibility = View.VISIBLE;
                } else {
                    unlimitedVisibility = View.GONE;
                }
                reservedUnitsString = this.reservedUnitsText.getResources()
                        .getString(R.string.document_details_status_reserved_units_format, Integer.valueOf(documentDetailsStatusInfoReservedUnits));
                availableUnitsString = this.availableUnitsText.getResources()
                        .getString(R.string.document_details_status_available_units_format, Integer.valueOf(documentDetailsStatusInfoAvailableUnits));
            } else {
                totalUnitsString = null;
                limitedUnitsVisibility = 0;
                availableUnitsString = null;
                documentDetailsStatusInfoText = null;
                unlimitedVisibility = 0;
                reservedUnitsString = null;
                statusInfoVisibility = 0;
            }
            // Progress text is read only for bits 0x8, 0x200 or 0x400 and a non-null model.
            if ((dirtyFlags & 0x608L) != 0 && documentDetails != null) {
                // read documentDetails.progressText
                documentDetailsProgressText = documentDetails.getProgressText();
            } else {
                documentDetailsProgressText = null;
            }
        } else {
            paperButtonVisibility = 0;
            limitedUnitsVisibility = 0;
            availableUnitsString = null;
            documentDetailsStatusInfoText = null;
            unlimitedVisibility = 0;
            reservedUnitsString = null;
            documentDetailsProgressText = null;
            totalUnitsString = null;
            statusInfoVisibility = 0;
            documentDetailsPreviewNotReady = false;
            previewLoadingVisibility = 0;
        }
        // documentDetails.audioPreview, later only while the preview is not ready
        boolean documentDetailsAudioPreview;
        // This bit is set only at the 0x5c8 step when the preview is not ready, so
        // isAudioPreview() is skipped for ready previews.
        if ((dirtyFlags & 0x40000000L) != 0 && documentDetails != null) {
            // read documentDetails.audioPreview
            documentDetailsAudioPreview = documentDetails.isAudioPreview();
        } else {
            documentDetailsAudioPreview = false;
        }
        // falls back to a default color list when the item has none
        ColorStateList buttonTextColor;
        if ((dirtyFlags & 0x403L) != 0) {
            // For example, a theme whose primaryColorStates holds null leaves all three buttons
            // with previewPlayButton's existing colors.
            buttonTextColor = documentItemButtonTextColorGetNull ? this.previewPlayButton.getTextColors() : documentItemButtonTextColorGet;
        } else {
            buttonTextColor = null;
        }
        // A ready preview forces audio preview off, which hides both play and stop.
        if ((dirtyFlags & 0x5c8L) != 0) {
            if (!documentDetailsPreviewNotReady) {
                documentDetailsAudioPreview = false;
            }
            if ((dirtyFlags & 0x5c8L) != 0) {
                if (documentDetailsAudioPreview) {
                    // Bits 0x400000 and 0x1000000 let the next step read isPreviewPlaying() only
                    // for an audio preview.
                    dirtyFlags = dirtyFlags | 0x400000L | 0x1000000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x200000L | 0x800000L;
                }
            }
        } else {
            documentDetailsAudioPreview = false;
        }
        boolean documentDetailsIsPreviewPlaying;
        boolean documentDetailsPreviewNotPlaying;
        if ((dirtyFlags & 0x1400000L) != 0) {
            if (documentDetails != null) {
                // read documentDetails.isPreviewPlaying()
                documentDetailsIsPreviewPlaying = documentDetails.isPreviewPlaying();
            } else {
                documentDetailsIsPreviewPlaying = false;
            }
            documentDetailsPreviewNotPlaying = (dirtyFlags & 0x1000000L) != 0 && !documentDetailsIsPreviewPlaying;
        } else {
            documentDetailsIsPreviewPlaying = false;
            documentDetailsPreviewNotPlaying = false;
        }
        int previewStopButtonVisibility;
        int previewPlayButtonVisibility;
        // With the preview not ready and an audio preview, playing shows only stop and not playing
        // shows only play; every other case hides both. A null details model counts as not ready
        // but has no audio preview, so both stay GONE.
        if ((dirtyFlags & 0x5c8L) != 0) {
            if (!documentDetailsAudioPreview) {
                documentDetailsIsPreviewPlaying = false;
            }
            if (!documentDetailsAudioPreview) {
                documentDetailsPreviewNotPlaying = false;
            }
            if ((dirtyFlags & 0x5c8L) != 0) {
                dirtyFlags |= documentDetailsIsPreviewPlaying ? 0x10000000L : 0x8000000L;
            }
            if ((dirtyFlags & 0x5c8L) != 0) {
                dirtyFlags |= documentDetailsPreviewNotPlaying ? 0x100000000L : 0x80000000L;
            }
            previewStopButtonVisibility = documentDetailsIsPreviewPlaying ? View.VISIBLE : View.GONE;
            previewPlayButtonVisibility = documentDetailsPreviewNotPlaying ? View.VISIBLE : View.GONE;
        } else {
            previewPlayButtonVisibility = 0;
            previewStopButtonVisibility = 0;
        }
        // All three buttons share the theme's drawable, which is null when there is no theme or
        // field.
        if ((dirtyFlags & 0x406L) != 0) {
            ViewBindingAdapter.setBackground(this.previewPlayButton, documentItemButtonBackgroundGet);
            ViewBindingAdapter.setBackground(this.previewStopButton, documentItemButtonBackgroundGet);
            ViewBindingAdapter.setBackground(this.paperButton, documentItemButtonBackgroundGet);
        }
        // The listeners are final, so they are attached only on full invalidation.
        if ((dirtyFlags & 0x400L) != 0) {
            this.previewPlayButton.setOnClickListener(playPreviewListener);
            this.previewStopButton.setOnClickListener(stopPreviewListener);
            this.paperButton.setOnClickListener(paperListener);
        }
        if ((dirtyFlags & 0x403L) != 0) {
            this.previewPlayButton.setTextColor(buttonTextColor);
            // Icons are tinted with the raw theme color, not the fallback used for the text.
            TextViewBindings.setLeftDrawableTint(this.previewPlayButton, R.drawable.ic_detail_info_play_preview, documentItemButtonTextColorGet);
            this.previewStopButton.setTextColor(buttonTextColor);
            TextViewBindings.setLeftDrawableTint(this.previewStopButton, R.drawable.ic_detail_info_stop_preview, documentItemButtonTextColorGet);
            this.paperButton.setTextColor(buttonTextColor);
            TextViewBindings.setLeftDrawableTint(this.paperButton, R.drawable.ic_paper, documentItemButtonTextColorGet);
        }
        if ((dirtyFlags & 0x5c8L) != 0) {
            this.previewPlayButton.setVisibility(previewPlayButtonVisibility);
            this.previewStopButton.setVisibility(previewStopButtonVisibility);
        }
        if ((dirtyFlags & 0x608L) != 0) {
            // The stop button's label shows the model's progress text.
            TextViewBindingAdapter.setText(this.previewStopButton, documentDetailsProgressText);
        }
        if ((dirtyFlags & 0x428L) != 0) {
            this.paperButton.setVisibility(paperButtonVisibility);
        }
        if ((dirtyFlags & 0x418L) != 0) {
            this.rootLayout.setVisibility(statusInfoVisibility);
            this.titleText.setVisibility(unlimitedVisibility);
            this.subtitleText.setVisibility(unlimitedVisibility);
            TextViewBindingAdapter.setText(this.totalUnitsText, totalUnitsString);
            this.totalUnitsText.setVisibility(limitedUnitsVisibility);
            TextViewBindingAdapter.setText(this.availableUnitsText, availableUnitsString);
            this.availableUnitsText.setVisibility(limitedUnitsVisibility);
            TextViewBindingAdapter.setText(this.reservedUnitsText, reservedUnitsString);
            this.reservedUnitsText.setVisibility(limitedUnitsVisibility);
            TextViewBindingAdapter.setText(this.statusText, documentDetailsStatusInfoText);
        }
        if ((dirtyFlags & 0x402L) != 0) {
            // The include receives the theme whenever 0x2 or 0x400 is set.
            this.includedPreviewLoading.setItem(documentItem);
        }
        if ((dirtyFlags & 0x448L) != 0) {
            this.includedPreviewLoading.getRoot().setVisibility(previewLoadingVisibility);
        }
        // Runs the include's own pending bindings after this pass has set its item and visibility.
        executeBindingsOn(includedPreviewLoading);
    }

    /**
     * Dispatches by the source id given to each ViewClickListener: 3 stops the preview, 1
     * downloads it for the paper button, 2 starts it. The details model is read at click time, and
     * a click with none set does nothing.
     */
    @Override
    public final void onItemClick(int sourceId, View callbackArg_0) {
        switch(sourceId) {
            case 3:
                {
                    // documentDetails
                    DocumentDetailsViewModel documentDetails = mDocumentDetails;
                    // documentDetails != null
                    boolean documentDetailsJavaLangObjectNull = (documentDetails != null) ? true : false;
                    if (documentDetailsJavaLangObjectNull) {
                        documentDetails.stopPreview();
                    }
                    break;
                }
            case 1:
                {
                    // documentDetails
                    DocumentDetailsViewModel documentDetails = mDocumentDetails;
                    // documentDetails != null
                    boolean documentDetailsJavaLangObjectNull = (documentDetails != null) ? true : false;
                    if (documentDetailsJavaLangObjectNull) {
                        documentDetails.downloadPreview();
                    }
                    break;
                }
            case 2:
                {
                    // documentDetails
                    DocumentDetailsViewModel documentDetails = mDocumentDetails;
                    // documentDetails != null
                    boolean documentDetailsJavaLangObjectNull = (documentDetails != null) ? true : false;
                    if (documentDetailsJavaLangObjectNull) {
                        documentDetails.startPreview();
                    }
                    break;
                }
        }
    }
}
