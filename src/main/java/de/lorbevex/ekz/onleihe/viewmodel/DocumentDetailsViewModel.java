/*
 * Shows one title's details from a search result list. It loads the details for the entry's
 * document from TitleService, turns the response into a StatusInfo and a list of SectionItem, and
 * raises property changes for the bound views. An optional pager supplies the result count and the
 * position used to move to the previous or next result. It also drives the title's previews: an
 * mp3 audio preview played through the shared AudioPlayer, whose callbacks this class receives,
 * and a book preview fetched by PreviewDownloadService, whose result comes back in a one-shot
 * broadcast. The view sets the listeners for messages, downloads and preview stops, and they are
 * held through weak references.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import de.lorbevex.ekz.onleihe.BR;
import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.api.TitleService;
import de.lorbevex.ekz.onleihe.backend.response.TitleDetailsResponse;
import de.lorbevex.ekz.onleihe.backend.response.TitleStatusResponse;
import de.lorbevex.ekz.onleihe.binding.WeakPropertyChangedCallback;
import de.lorbevex.ekz.onleihe.model.DetailSection;
import de.lorbevex.ekz.onleihe.model.ForwardLink;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.PeriodUnit;
import de.lorbevex.ekz.onleihe.model.TitledForwardLink;
import de.lorbevex.ekz.onleihe.model.TitledMediaType;
import de.lorbevex.ekz.onleihe.util.AudioPlayer;
import de.lorbevex.ekz.onleihe.util.CollectionUtils;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;
import de.lorbevex.ekz.onleihe.util.TaskRunner;
import de.lorbevex.ekz.onleihe.util.prefs.TrackingEvent;
import de.lorbevex.ekz.onleihe.util.services.PreviewDownloadService;
import de.lorbevex.ekz.onleihe.placeholder.ErrorPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.NullPlaceholder;
import de.lorbevex.ekz.onleihe.placeholder.WrongLibraryPlaceholder;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class DocumentDetailsViewModel extends LoadingViewModel implements AudioPlayer.PlayerListener {

    private final SearchEntryViewModel entryHolder;
    /**
     * Zero-based position of this entry in the pager's results.
     */
    private final int index;
    private final SearchView2 pager;
    private final TitleService backend;
    private final String cid;
    private final String lid;
    private List<SectionItem> sections = Collections.emptyList();
    private StatusInfo statusInfo;
    public WeakReference<PreviewStopListener> stopListener;
    private WeakReference<DownloadListener> downloadListener;
    private WeakReference<MessageListener> messageListener;
    /**
     * Taken from the details response; it is null until the details load, which keeps both preview
     * checks false.
     */
    private String previewUrl;
    private AudioPlayer player;
    private String progressText = "";
    /**
     * Non-null only while a book preview download is awaited; the receiver clears it itself on the
     * first result.
     */
    private BroadcastReceiver previewReceiver;
    private long downloadedBytes;

    public DocumentDetailsViewModel(final Context context,
                                    final SearchView2 pager,
                                    final int index,
                                    SearchEntryViewModel entryHolder,
                                    final TitleService backend,
                                    final String cid,
                                    final String lid) {
        super(context);
        this.entryHolder = entryHolder;
        this.index = index;
        this.pager = pager;
        this.backend = backend;
        this.cid = cid;
        this.lid = lid;
        // When the pager raises property BR.totalResultCount, this view model re-raises
        // BR.previousResultAvailable and BR.nextResultAvailable so bindings that depend on the
        // pager refresh.
        if (this.pager != null) {
            this.pager.addOnPropertyChangedCallback(new WeakPropertyChangedCallback<>(this,
                                                                                      BR.totalResultCount,
                                                                                      (viewModel, observable, propertyId) -> {
                                                                                          viewModel.notifyPropertyChanged(BR.previousResultAvailable);
                                                                                          viewModel.notifyPropertyChanged(BR.nextResultAvailable);
                                                                                      }));
        }
        // Calling start() here makes the details load as soon as the view model is created.
        start();
    }

    @Override
    public void start() {
        super.start();
        player = AudioPlayer.getInstance();
        // The shared player is reattached only when it holds this title, matched by comparing the
        // document id with the player's title, so its playback callbacks reach this view model;
        // another title's playback keeps its own listener.
        if (player != null && entryHolder.getEntry().documentId.equals(player.getTitle()))
            player.setListener(new WeakReference<>(this));
        reload();
    }

    public boolean hasPrevious() {
        // Without a pager neither direction is available.
        return pager != null && index > 0;
    }

    public boolean hasNext() {
        // With index 4 and 5 results, 4 + 1 < 5 is false, so the last entry has no next.
        return pager != null &&
                index + 1 < pager.getTotalResultCount();
    }

    public void showPrevious() {
        // Navigation needs a pager that also implements PositionedView; otherwise the call does
        // nothing.
        if (hasPrevious() && pager != null &&
                pager instanceof PositionedView) {
            ((PositionedView) pager).setPosition(index - 1);
        }
    }

    public void showNext() {
        if (hasNext() && pager != null &&
                pager instanceof PositionedView) {
            ((PositionedView) pager).setPosition(index + 1);
        }
    }

    public void reload() {
        MobileSearchEntry entry = entryHolder.getEntry();
        // the entry belongs to another library than the current one
        if (entry.cid != null && !entry.cid.equals(cid)) {
            // An entry with a null cid counts as belonging to the current library; a different cid
            // shows the wrong-library placeholder and sends no request.
            setState(new WrongLibraryPlaceholder(mContext));
        } else {
            final retrofit2.Call<TitleDetailsResponse> task = backend.getTitleDetails(
                    TaskRunner.getLanguageCode(
                            mContext),
                    cid,
                    entry.documentId,
                    lid);
            // Loading is switched on and any earlier placeholder cleared before the request
            // starts; onLoadFinished switches loading off again after either outcome.
            setLoading(true);
            setState(NullPlaceholder.EMPTY);
            TaskRunner.submit(task)
                      .done((org.jdeferred.DoneCallback<TitleDetailsResponse>) this::onDetailsLoaded)
                      .fail((org.jdeferred.FailCallback<Throwable>) this::onLoadError)
                      .always(this::onLoadFinished);
        }
    }

    private void onDetailsLoaded(final TitleDetailsResponse details) {
        applyDetails(details);
    }

    private void onRetry(final View v) {
        reload();
    }

    private void onLoadError(Throwable t) {
        // The placeholder's retry action calls reload(), which repeats the library check and the
        // request.
        setState(new ErrorPlaceholder(mContext, t, this::onRetry));
    }

    private void onLoadFinished(
            final org.jdeferred.Promise.State task,
            final TitleDetailsResponse details,
            final Throwable t) {
        setLoading(false);
    }

    public StatusInfo getStatusInfo() {
        return statusInfo;
    }

    private void setStatusInfo(final StatusInfo statusInfo) {
        this.statusInfo = statusInfo;
        notifyPropertyChanged(BR.status);
    }

    public List<SectionItem> getSections() {
        return sections;
    }

    private void setSections(final List<SectionItem> sections) {
        // null becomes an empty list, so getSections never returns null.
        this.sections =
                sections != null ? sections : Collections.emptyList();
        notifyPropertyChanged(BR.sections);
    }

    private void applyDetails(final TitleDetailsResponse details) {
        // A response without a status keeps the previous StatusInfo.
        if (details.status != null) {
            setStatusInfo(StatusInfo.fromResponse(mContext, details.status));
        }
        setSections(CollectionUtils.mapList(details.sections, SectionItem::new));
        previewUrl = details.previewUrl;
        TitledMediaType type = entryHolder.getEntry().type;
        // Only the book and audio types raise an extra notification (BR.readPreviewAvailable or
        // BR.audioPreviewAvailable). Other types and a null type raise neither.
        if (type != null && "book".equals(type.iconId)) {
            notifyPropertyChanged(BR.readPreviewAvailable);
        } else if (type != null && "audio".equals(type.iconId)) {
            notifyPropertyChanged(BR.audioPreviewAvailable);
        }
    }

    public void setDownloadListener(final WeakReference<DownloadListener> downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setMessageListener(final WeakReference<MessageListener> messageListener) {
        this.messageListener = messageListener;
    }

    public boolean isPreviewReady() {
        // isPreviewReady reads the player's own playing flag, while isPreviewPlaying asks the
        // MediaPlayer itself, so the two can differ.
        return player != null && player.mediaPlayer != null && player.playing;
    }

    public boolean isPreviewPlaying() {
        return player != null && player.mediaPlayer != null &&
               player.mediaPlayer.isPlaying();
    }

    /**
     * Does nothing without a player. Otherwise it stops playback, drops the reference so
     * isPreviewReady() and isPreviewPlaying() report false, and informs the stop listener.
     */
    public void stopPreview() {
        if (player == null)
            return;
        progressText = "";
        player.stop();
        player = null;
        PreviewStopListener listener = stopListener.get();
        if (listener != null)
            listener.onPreviewStopped();
    }

    public String getProgressText() {
        return progressText;
    }

    public boolean isAudioPreview() {
        final TitledMediaType type = entryHolder.getEntry().type;
        // For example, a previewUrl ending in ".mp3" on an entry whose type icon is "audio" gives
        // true; the same URL on a book entry gives false.
        return previewUrl != null && previewUrl.endsWith(".mp3") &&
               type != null && "audio".equals(type.iconId);
    }

    public boolean hasDownloaded() {
        return downloadedBytes != 0;
    }

    public void unregisterPreviewReceiver() {
        if (previewReceiver != null) {
            // Clearing the field after unregistering makes a second call do nothing.
            mContext.unregisterReceiver(previewReceiver);
            previewReceiver = null;
        }
    }

    public void startPreview() {
        try {
            // Any running preview, including one for another title, is stopped first, and a new
            // player is created only while a message listener is still reachable. An exception
            // while creating it is logged and leaves no player.
            stopPreview();
            if (messageListener.get() != null)
                player = AudioPlayer.create(mContext,
                                            previewUrl,
                                            entryHolder.getEntry()
                                                       .documentId,
                                            new WeakReference<>(this));
        } catch (Exception e) {
            Log.w("DocumentDetails", "Error starting mp3 preview.", e);
        }
    }

    public void downloadPreview() {
        // Only one receiver is registered at a time; a pending download's receiver is dropped
        // before the checks, even when the method then returns early.
        unregisterPreviewReceiver();
        if (!hasBookPreview() || hasDownloaded())
            return;
        final Uri uri = Uri.parse(previewUrl);
        final Intent intent = PreviewDownloadService.createDownloadIntent(
                mContext,
                uri);
        previewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The receiver unregisters itself on the first result, so each download delivers
                // at most one callback.
                mContext.unregisterReceiver(this);
                previewReceiver = null;
                final DownloadListener listener = downloadListener != null ?
                                                  downloadListener.get() : null;
                final Uri uri = PreviewDownloadService.getFileUri(intent);
                // A file URI goes to onDownloadReady; otherwise the error, when there is one,
                // becomes a notification. Without a reachable listener the result is dropped.
                if (uri != null) {
                    if (listener != null)
                        listener.onDownloadReady(uri);
                } else {
                    final ErrorHelper.ErrorContent error =
                            PreviewDownloadService.getError(intent);
                    if (error != null && listener != null)
                        listener.showNotification(error.title, error.message);
                }
            }
        };
        // The receiver is registered before the service starts, so a result broadcast sent right
        // away is not missed.
        mContext.registerReceiver(
                previewReceiver,
                PreviewDownloadService.getResultFilter(intent));
        final DownloadListener listener =
                downloadListener != null ? downloadListener.get() : null;
        if (listener != null) {
            // The listener hears onPreviewStarted before the download service is started.
            listener.onPreviewStarted();
        }
        mContext.startService(intent);
    }

    public boolean hasBookPreview() {
        final TitledMediaType type = entryHolder.getEntry().type;
        return previewUrl != null && type != null &&
               "book".equals(type.iconId);
    }

    @Override
    public void showError(CharSequence message) {
        // The message is dropped when the listener is gone.
        if (messageListener.get() != null)
            messageListener.get().show(message);
    }

    @Override
    public void onPlaybackStateChanged() {
        // State changes and playback start raise BR.audioPreviewLoading, while progress and stop
        // raise BR.audioPreviewPlaying.
        notifyPropertyChanged(BR.audioPreviewLoading);
    }

    @Override
    public void onProgress(int elapsed) {
        // progressText holds the formatted elapsed time until stopPreview resets it to empty.
        progressText = AudioPlayer.formatDuration(elapsed);
        notifyPropertyChanged(BR.audioPreviewPlaying);
        notifyPropertyChanged(BR.audioPreviewPlayTime);
    }

    @Override
    public void onPlaybackStopped() {
        notifyPropertyChanged(BR.audioPreviewPlaying);
    }

    @Override
    public void onPlaybackStarted() {
        notifyPropertyChanged(BR.audioPreviewLoading);
    }

    public SearchEntryViewModel getEntryHolder() {
        return entryHolder;
    }

    @Override
    public TrackingEvent createStartEvent() {
        // Records the details screen being shown for this entry's document id.
        return new TrackingEvent(TrackingEvent.EventType.SHOW_DETAILS,
                                 TrackingEvent.EventParameter.DOCUMENT_ID,
                                 entryHolder.getEntry().documentId);
    }

    /**
     * Receives the outcome of downloadPreview: onPreviewStarted before the service starts, then
     * either onDownloadReady with the file URI or showNotification with an error's title and
     * message.
     */
    public interface DownloadListener {

        void onPreviewStarted();

        void showNotification(CharSequence title,
                              CharSequence message);

        void onDownloadReady(Uri uri);

    }

    /**
     * Receives the messages passed to showError; startPreview also creates a player only while
     * this listener is reachable.
     */
    public interface MessageListener {

        void show(CharSequence message);

    }

    /**
     * Called by stopPreview after the player has been stopped.
     */
    public interface PreviewStopListener {

        void onPreviewStopped();

    }

    /**
     * Availability of a title as shown in the details; an unlimited title has all three counts set
     * to 0.
     */
    public static class StatusInfo {

        public final int totalUnits;
        public final int availableUnits;
        public final int reservedUnits;
        public final boolean unlimited;
        public final String text;

        private StatusInfo(final int totalUnits,
                           final int availableUnits,
                           final int reservedUnits,
                           final boolean unlimited,
                           final String text) {
            this.totalUnits = totalUnits;
            this.availableUnits = availableUnits;
            this.reservedUnits = reservedUnits;
            this.unlimited = unlimited;
            this.text = text;
        }

        private static StatusInfo createUnlimited(String text) {
            return new StatusInfo(0, 0, 0, true, text);
        }

        private static StatusInfo create(
                final int total,
                final int available,
                final int reserved,
                String text) {
            return new StatusInfo(total, available, reserved, false, text);
        }

        static StatusInfo fromResponse(
                final Context context,
                final TitleStatusResponse status) {
            // A missing unit counts as days; only HOURS picks the hours plural, and any other unit
            // falls back to the days plural.
            PeriodUnit unit = status.maxLentUnit != null ?
                              status.maxLentUnit : PeriodUnit.DAYS;
            int pluralRes =
                    R.plurals.document_details_status_lend_duration_days;
            switch (unit) {
                case HOURS:
                    pluralRes =
                            R.plurals.document_details_status_lend_duration_hours;
                    break;
                default:
                    break;
            }
            // maxLent serves as both the plural quantity and the format argument; for example,
            // maxLent 14 with a null unit formats the days plural for 14.
            String text = context.getResources().getQuantityString(pluralRes,
                                                                   status.maxLent,
                                                                   status.maxLent);
            // Both branches carry the same lend-duration text; only the counts and the unlimited
            // flag differ.
            return status.unlimited ? createUnlimited(text) :
                    create(
                            status.totalUnits,
                            status.availableUnits,
                            status.reservedUnits,
                            text);
        }

    }

    /**
     * One detail section: its title and its entries, with linked entries first.
     */
    public static final class SectionItem {

        public final String title;
        public final List<LinkItem> links;

        SectionItem(final DetailSection section) {
            this.title = section.title;
            List<LinkItem> links = CollectionUtils.mapList(section.urls,
                                                           LinkItem::new);
            List<LinkItem> values = CollectionUtils.mapList(section.values,
                                                            LinkItem::new);
            // URL entries come first and plain values are appended after them; a null value list
            // adds nothing.
            if (values != null) {
                links.addAll(values);
            }
            this.links = links;
        }

    }

    /**
     * An entry in a section: built from a plain string it has no link and hasLink() is false,
     * while built from a TitledForwardLink it takes the link's title as its name.
     */
    public static final class LinkItem {

        final ForwardLink link;
        public final String name;

        LinkItem(final String title) {
            this.name = title;
            this.link = null;
        }

        LinkItem(final TitledForwardLink link) {
            this.name = link.title;
            this.link = link;
        }

        public boolean hasLink() {
            return link != null;
        }

        public ForwardLink getLink() {
            return link;
        }
    }

}
