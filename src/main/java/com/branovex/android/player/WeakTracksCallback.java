/*
 * Turns ExoPlayer metadata output into cue events by copying each Metadata's entries into a list
 * and passing them to the OfflineKeyStore's player event dispatcher. Only a weak reference to the
 * OfflineKeyStore is held, so this callback does not keep it alive; once it has been collected,
 * later metadata is ignored.
 */
package com.branovex.android.player;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple helper class that only holds a weak reference to the player
 *
 */
class WeakTracksCallback implements com.google.android.exoplayer2.metadata.MetadataOutput
{
    private WeakReference<OfflineKeyStore> playerRef;

    /**
     * Creates a new WeakTracksCallback
     * @param player the player
     */
    WeakTracksCallback(OfflineKeyStore player)
    {
        this.playerRef = new WeakReference<OfflineKeyStore>(player);
    }

    @Override
    public void onMetadata(com.google.android.exoplayer2.metadata.Metadata manifest)
    {
        // Null once the OfflineKeyStore has been garbage collected, and then nothing is
        // dispatched.
        OfflineKeyStore player = playerRef.get();
        if(player != null && manifest != null)
        {
            List<com.google.android.exoplayer2.metadata.Metadata.Entry> tracks = new ArrayList<com.google.android.exoplayer2.metadata.Metadata.Entry>();
            for(int i = 0; i < manifest.length(); i++)
            {
                tracks.add(manifest.get(i));
            }

            // Metadata with no entries dispatches nothing.
            if (!tracks.isEmpty())
            {
                player.getPlayerEventDispatcher().dispatchCues(tracks);
            }
        }
    }
}
