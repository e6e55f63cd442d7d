package com.branovex.android.content;

import com.branovex.android.player.TrackIndexPair;
import com.branovex.android.player.track.BaseTrack;

import java.util.List;

/**
 * The track restrictions and extra text tracks that come with a content URL. A plain stream URL
 * carries none: every list is null, which turns the selector's filters off (an empty list would
 * keep no track at all).
 */
public class ContentParser {

    public int[] blacklistedTracks;
    private List<TrackIndexPair> audioBlacklist;
    private List<TrackIndexPair> subtitleBlacklist;
    private List<BaseTrack> textTracks;

    public static ContentParser parse(String url) {
        return new ContentParser();
    }

    public List<TrackIndexPair> getAudioBlacklist() {
        return audioBlacklist;
    }

    public List<TrackIndexPair> getSubtitleBlacklist() {
        return subtitleBlacklist;
    }

    public List<BaseTrack> getTextTracks() {
        return textTracks;
    }
}
