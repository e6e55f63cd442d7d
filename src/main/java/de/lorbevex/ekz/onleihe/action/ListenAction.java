/*
 * Starts the audio player for a lent audio or music title. getIcon picks the icon from the media
 * type's iconId. perform opens AudioPlayerActivity only when the entry carries a lending with an
 * end date.
 */
package de.lorbevex.ekz.onleihe.action;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.AudioPlayerActivity;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;
import de.lorbevex.ekz.onleihe.model.TitledMediaType;
import de.lorbevex.ekz.onleihe.util.AppUtils;
import de.lorbevex.ekz.onleihe.util.UiUtils;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryAction;
import de.lorbevex.ekz.onleihe.viewmodel.EntryViewModel.EntryListener;

public class ListenAction
        implements EntryAction {
    private final TitledMediaType mediaType;
    private final Context mContext;

    public ListenAction(Context context,
                        TitledMediaType mediaType) {
        this.mContext = context;
        this.mediaType = mediaType;
    }

    @Override
    public CharSequence getTitle() {
        return mContext.getText(R.string.action_listen_title);
    }

    @Override
    public int getIcon() {
        // A missing media type or iconId, or any iconId other than "audio" or "music", yields 0 as
        // the icon resource.
        if (mediaType == null || mediaType.iconId == null) return 0;

        switch (mediaType.iconId) {
            case "audio":
                return R.drawable.ic_eaudio;
            case "music":
                return R.drawable.ic_emusic;
        }
        return 0;
    }

    @Override
    public boolean perform(final MobileSearchEntry entry,
                           final EntryListener listener, View view) {
        FragmentActivity activity = UiUtils.getFragmentActivity(mContext);
        // The player needs the lending id and the lent-until date. Without a status, either of
        // these values, or a FragmentActivity for mContext, nothing starts and false is returned.
        if (activity == null || entry.status == null
        || entry.status.lendingId == null
        || entry.status.lentUntilDate == null) return false;

        // The lent-until date is passed as epoch milliseconds, together with the document id,
        // lending id, entry.sub and the largest image URL.
        ActivityCompat.startActivity(activity,
                AudioPlayerActivity.createIntent(mContext,
                        entry.documentId,
                        entry.status.lendingId,
                        entry.sub, AppUtils.getLargestImageUrl(entry),
                        entry.status.lentUntilDate.getTime()),
                null);
        return true;
    }
}
