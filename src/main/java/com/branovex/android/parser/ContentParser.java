package com.branovex.android.parser;

import com.branovex.android.player.track.BaseTrack;

/**
 * Post-processing of a downloaded manifest for the tracks chosen for the download. The local
 * player selects tracks itself (the download keeps its selection in its meta-data), so the
 * manifest file is kept as it was fetched.
 */
public class ContentParser {

    public static void parse(String manifestPath, int[] bitrates, BaseTrack[] videoTracks,
                             BaseTrack[] textTracks, BaseTrack[] audioTracks) {
    }
}
