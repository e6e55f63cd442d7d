/*
 * Fetches the download formats the server offers for a lending and picks one of them with a
 * pluggable selector, as a media operation. run() chains fetchFormats, a server call submitted
 * through TaskRunner, into pickFormat, which walks the list keeping the best candidate so far; the
 * pick resolves the operation through onSuccess and any rejection goes to onFailure. The four
 * static selectors share one rule: a candidate whose type is set wins if nothing is chosen yet or
 * its type priority is numerically lower, and three of them also require the type to be
 * fulfillable, readable or playable.
 */
package de.lorbevex.ekz.onleihe.util.services;

import android.content.Context;

import de.lorbevex.ekz.onleihe.backend.api.DownloadService2;
import de.lorbevex.ekz.onleihe.backend.response.DownloadFormatResponse;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.local.CurrentLibrary;
import de.lorbevex.ekz.onleihe.model.local.DownloadFormat;
import de.lorbevex.ekz.onleihe.util.SettledPromise;
import de.lorbevex.ekz.onleihe.util.TaskRunner;

import java.util.List;

import org.jdeferred.Promise;

public class DownloadFormatResolver extends MediaOperationQueue.MediaOperation<DownloadFormat> {

    public final static String TAG = "de.lorbevex.ekz.onleihe.util.services.f";
    /**
     * Selectors passed to the constructor; selectFulfillable is the one LocalFulfillOperation uses
     * when it has no format of its own.
     */
    public final static FormatSelector selectAny = DownloadFormatResolver::isBetterAny;
    public final static FormatSelector selectFulfillable = (currentFormat, candidate) -> isBetterFulfillable(currentFormat, candidate);
    public final static FormatSelector selectReadable = (currentFormat, candidate) -> isBetterReadable(currentFormat, candidate);
    public final static FormatSelector selectPlayable = (currentFormat, candidate) -> isBetterPlayable(currentFormat, candidate);
    private final DownloadService2 apiClient;
    private final Context mContext;
    private final FormatSelector selector;

    /**
     * Lower priority number is better, and the strict comparison keeps the earlier format on a
     * tie: for priorities 3, 1, 1 in list order the first format with priority 1 is kept.
     */
    private static boolean isBetterAny(DownloadFormat ft, DownloadFormat candidate) {
        return candidate.type != null &&
                (ft == null || candidate.type.priority < ft.type.priority);
    }

    private static boolean isBetterReadable(DownloadFormat ft, DownloadFormat candidate) {
        return candidate.type != null &&
                candidate.type.isReadable() &&
                (ft == null || candidate.type.priority < ft.type.priority);
    }

    private static boolean isBetterFulfillable(DownloadFormat ft, DownloadFormat candidate) {
        return candidate.type != null &&
                candidate.type.isFulfillable() &&
                (ft == null || candidate.type.priority < ft.type.priority);
    }

    private static boolean isBetterPlayable(DownloadFormat ft, DownloadFormat candidate) {
        return candidate.type != null &&
                candidate.type.isPlayable() &&
                (ft == null || candidate.type.priority < ft.type.priority);

    }

    /**
     * The selector must be non-null, because pickFormat calls it for every returned format.
     */
    public DownloadFormatResolver(final Context context, final DownloadService2 apiClient, CurrentLibrary library, MobileSearchEntry searchEntry, final FormatSelector selector) {
        super(library, searchEntry);
        this.mContext = context;
        this.apiClient = apiClient;
        this.selector = selector;
    }

    @Override
    protected void run() {
        fetchFormats()
                .then((org.jdeferred.DonePipe<List<DownloadFormatResponse>, DownloadFormat, Throwable, Void>) this::pickFormat)
                .done((org.jdeferred.DoneCallback<DownloadFormat>) this::onSuccess)
                .fail((org.jdeferred.FailCallback<Throwable>) this::onFailure);
    }

    private Promise<List<DownloadFormatResponse>, Throwable, Void> fetchFormats() {
        // The request is keyed by the library's cid and lid, the device language code and the
        // entry's lending id.
        return TaskRunner.submit(apiClient.getDownloadFormats(library.cid, library.lid, TaskRunner.getLanguageCode(mContext), entry.status.lendingId));
    }

    private Promise<DownloadFormat, Throwable, Void> pickFormat(List<DownloadFormatResponse> formats) {
        // null means nothing chosen yet, and every selector accepts any qualifying candidate
        // against null.
        DownloadFormat chosenFormat = null;
        for (DownloadFormatResponse responseFormat : formats) {
            DownloadFormat format = new DownloadFormat(responseFormat);
            if (selector.select(chosenFormat, format)) {
                chosenFormat = format;
            }
        }
        if (chosenFormat != null) {
            return SettledPromise.resolved(chosenFormat);
        } else {
            // An empty list, or one where no format passes the selector, ends in
            // NoDownloadLinkException.
            return SettledPromise.rejected(new NoDownloadLinkException());
        }
    }


    /**
     * Returns true when candidate should replace currentFormat; currentFormat is null for the
     * first accepted candidate.
     */
    public interface FormatSelector {
        boolean select(DownloadFormat currentFormat, DownloadFormat candidate);
    }
}
