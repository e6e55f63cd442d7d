/*
 * Contract for receiving a list of metadata entries from the player.
 */
package com.branovex.android.player;

import java.util.List;

public interface TracksListener
{
    void onTracks(List<com.google.android.exoplayer2.metadata.Metadata.Entry> tracks);
}
