/*
 * Shows the second tab of a document's details: it binds the shared DocumentDetailsViewModel and
 * the theme into the info layout and reacts to callbacks that the model raises. Clicking a linked
 * detail item asks for confirmation, then records a tracking event and opens a search for that
 * link. onPreviewStarted opens a cancelable progress dialog; showNotification and onDownloadReady
 * act only while that dialog is still referenced, so results that arrive after a cancel are
 * dropped. A finished download is copied into the cache directory and opened in the reader, while
 * show reports audio preview errors without that condition. The model has to be set before
 * onCreate, because only then are the listeners registered.
 */
package de.lorbevex.ekz.onleihe.fragment.details;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.SearchResultActivity;
import de.lorbevex.ekz.onleihe.activity.TeaReaderActivity;
import de.lorbevex.ekz.onleihe.binding2.AbstractDocumentInfoBinding;
import de.lorbevex.ekz.onleihe.fragment.BaseBindingFragment;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.util.prefs.GoogleAnalyticsTracker;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.viewmodel.DocumentDetailsViewModel;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the second tab showing the detail infos of the document.
 */
public class DocumentInfoFragment
                extends BaseBindingFragment<AbstractDocumentInfoBinding>
                implements DocumentDetailsViewModel.MessageListener,
                          DocumentDetailsViewModel.DownloadListener {
    /**
     * Log tag for the warning written when a downloaded preview cannot be read.
     */
    private static final String TAG = "de.lorbevex.ekz.onleihe.fragment.a.b";
    /**
     * Internal field to store the view model.
     */
    private DocumentDetailsViewModel model;
    /**
     * Set by onPreviewStarted and cleared on cancel, in showNotification and in onDownloadReady; a
     * non-null value marks a preview load in progress.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates a new Instance of this fragment.
     * 
     * @param context
     *            the context
     * @param model
     *            the model
     * @return the new instance of this fragment.
     */
    public static DocumentInfoFragment newInstance(final Context context,
                                                   final DocumentDetailsViewModel model) {
        // setModel runs before the fragment is added, so onCreate finds the model and registers
        // this fragment as its listeners.
        final DocumentInfoFragment infoFragment = (DocumentInfoFragment) instantiate(context,
                                                              DocumentInfoFragment.class
                                                                       .getName());
        infoFragment.setModel(model);
        return infoFragment;
    }

    @Override
    protected void onBind(final AbstractDocumentInfoBinding binding,
                          final Bundle savedInstanceState) {
        super.onBind(binding,
                     savedInstanceState);
        // Nothing is bound without a context; the theme view model is looked up from that context.
        final Context context = getContext();
        if (context != null) {
            binding.setInfo(ThemeViewModel.getInstance(context));
            binding.setDocument(model);
            // Item clicks arrive with the view, the section and the link, and only the section and
            // link are used.
            binding.setStatus((v, s, l) -> onDetailItemClick(v, s, l));
        }
    }

    /**
     * Handles the click on an primary info item.
     * 
     * @param v
     *            the view
     * @param section
     *            the infos model
     * @param item
     *            the clicked item
     */
    private void onDetailItemClick(View v, DocumentDetailsViewModel.SectionItem section, DocumentDetailsViewModel.LinkItem item) {
            // Every click, whatever the view, goes through the confirmation dialog rather than
            // starting a search at once.
            showStartSearchDialog(section, item);
    }

    /**
     * Shows a dialog for asking wether to start a search.
     * 
     * @param section
     *            the clicked section
     * @param link
     *            the clicked link
     */
    private void showStartSearchDialog(final DocumentDetailsViewModel.SectionItem section,
                                       final DocumentDetailsViewModel.LinkItem link) {
        // No dialog is shown once the fragment has lost its context.
        final Context context = getContext();
        if (context != null) {
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            // The message inserts the link name; the No button has a null listener, so it only
            // closes the dialog.
            UiUtils.showDialog(builder
                    .setTitle(R.string.document_details_info_start_search_title)
                            .setMessage(getString(R.string.document_details_info_start_search_message,
                                         link.name))
                            .setPositiveButton(R.string.document_details_info_start_search_button,
                                    (d, which) -> onStartSearchConfirmed(section, link, d, which))
                    .setNegativeButton(R.string.no,
                            null)
                            .create());
        }
    }

    /**
     * fires the tracking event and opens the search result activity with the
     * given search parameters.
     * 
     * @param section
     *            the section
     * @param link
     *            the link
     * @param dialog
     *            the dialog
     * @param which
     *            the which
     */
    private void onStartSearchConfirmed(final DocumentDetailsViewModel.SectionItem section,
                                        final DocumentDetailsViewModel.LinkItem link,
                                        final android.content.DialogInterface dialog,
                                        final int which) {
        // The tracking event records the section title as the category name and the link name as
        // the category value.
        final Map<TrackingEvent.EventParameter, String> parameters = new HashMap<>();
        parameters
                        .put(TrackingEvent.EventParameter.CATEGORY_NAME,
                             section.title);
        parameters
                        .put(TrackingEvent.EventParameter.CATEGORY_VALUE,
                             link.name);
        GoogleAnalyticsTracker.getInstance(getContext()).onEvent(new TrackingEvent(TrackingEvent.EventType.SELECT_DETAIL_INFO_ITEM,
                                                                                                                         parameters));
        // The search is started with the link's target from getLink, not with its display name.
        startActivity(SearchResultActivity.createIntent(getContext(),
                                                        link.getLink()));
    }

    /**
     * Sets the model.
     * 
     * @param model
     *            the model
     */
    public void setModel(final DocumentDetailsViewModel model) {
        // If the view already exists, onBind runs again with a null saved state so the layout
        // shows the new model; otherwise onCreateView binds it later. Listeners are registered
        // only in onCreate, not here.
        this.model = model;
        AbstractDocumentInfoBinding binding = getBinding();
        if (binding != null) {
            onBind(binding,
                   null);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Weak references let the model call back into this fragment without keeping it alive; a
        // model set after onCreate never gets these listeners.
        if (this.model != null) {
            this.model.setDownloadListener(new WeakReference<>(this));
            this.model.setMessageListener(new WeakReference<>(this));
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPreviewStarted() {
        // The dialog is indeterminate and cancelable, and cancelling it goes to
        // onLoadingCancelled.
        this.progressDialog = ProgressDialog.show(getContext(),
                                                  null,
                                                  getText(R.string.operation_is_loading),
                                                  true,
                                                  true,
                                                  d -> onLoadingCancelled(d));
    }

    private void onLoadingCancelled(DialogInterface d) {
        // Dropping the dialog reference makes a later showNotification or onDownloadReady find
        // null and do nothing.
        this.model.unregisterPreviewReceiver();
        this.progressDialog = null;
    }
    
    @Override
    public void showNotification(final CharSequence text,
                                 final CharSequence description) {
        final Context context = getContext();
        // A notification is shown only for a pending preview load; without a progress dialog or a
        // context it is ignored. Otherwise the progress dialog is replaced by an alert with the
        // given title and description.
        if ((this.progressDialog != null) && (context != null)) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder
                            .setTitle(text);
            builder
                            .setMessage(description);
            builder
                            .setPositiveButton(R.string.ok,
                                                                                     (d, which) -> dismissErrorDialog(d, which));
            final android.support.v7.app.AlertDialog errorDialog = builder
                            .create();
            UiUtils.showDialog(errorDialog);
        }
    }

    /**
     * Each OK button below only dismisses its own dialog.
     */
    private static void dismissErrorDialog(DialogInterface d, int which) {
        d.dismiss();
    }

    @Override
    public void onDownloadReady(final Uri file) {
        // Ignored unless a preview load is pending. The progress dialog is cleared even when the
        // activity is gone, and in that case nothing else happens.
        if (progressDialog != null) {
            progressDialog.dismiss();
            this.progressDialog = null;
            final Activity activity = getActivity();
            if (activity != null) {
                try {
                    // A null stream, or any exception while copying or starting the reader, falls
                    // through to the error dialog below.
                    final InputStream in = activity.getContentResolver().openInputStream(file);
                    if (in != null) {
                        // copies the preview into the cache and opens it in the reader
                        String name = org.apache.commons.io.FilenameUtils.getName(file.toString());
                        File targetFile = new File(activity.getCacheDir().getAbsolutePath() + "/" + name);
                        org.apache.commons.io.FileUtils.copyInputStreamToFile(in, targetFile);
                        String absolutePath = targetFile.getAbsolutePath();
                        MobileSearchEntry entry = model.getEntryHolder().getEntry();
                        // The reader gets the document id with the suffix _preview, the entry's
                        // title and sub values, and the path of the local copy.
                        android.support.v4.app.ActivityCompat.startActivity(activity,
                                TeaReaderActivity.createIntent(activity, entry.documentId + "_preview", entry.title, entry.sub,
                                        absolutePath), null);
                        // Returning here skips the error dialog that follows.
                        return;
                    }
                } catch (Exception ioe) {
                    Log.w(TAG, "Failed to read preview ePub.", ioe);
                }
                // Reached when the stream was null or reading or opening the preview failed.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                builder
                        .setTitle(activity.getText(R.string.error_read_preview_no_viewer_title));
                builder
                        .setMessage(activity.getText(R.string.error_read_preview_no_viewer_message));
                builder
                        .setPositiveButton(R.string.ok,
                                                                                 (d, which) -> dismissPreviewDialog(d, which));
                final android.support.v7.app.AlertDialog errorDialog = builder
                        .create();
                UiUtils.showDialog(errorDialog);
            }
        }
    }

    private static void dismissPreviewDialog(DialogInterface d, int which) {
        d.dismiss();
    }

    /**
     * Reports audio preview errors; unlike showNotification, it does not depend on a pending
     * progress dialog.
     */
    @Override public void show(CharSequence message) {
        Context context = getContext();
        if (context != null) {
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder
                    .setTitle(context.getText(R.string.error_audio_preview_title));
            builder
                    .setMessage(message);
            builder
                            .setPositiveButton(R.string.ok,
                                                                                     (d, which) -> dismissAudioDialog(d, which));
            final android.support.v7.app.AlertDialog errorDialog = builder
                            .create();
            UiUtils.showDialog(errorDialog);
        }
    }

    private static void dismissAudioDialog(DialogInterface d, int which) {
        d.dismiss();
    }

    @Override protected int getLayoutId() {
        return R.layout.fragment_document_details_info;
    }
}
