package com.branovex.android.content;

import com.branovex.android.player.TrackIndexPair;
import com.branovex.android.player.track.BaseTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * The track restrictions and extra text tracks that come with a content URL. A plain stream URL
 * carries none: no blacklisted tracks (filter off) and empty lists.
 */
public class ContentParser {

    public int[] blacklistedTracks;
    private final List<TrackIndexPair> audioBlacklist = new ArrayList<>();
    private final List<TrackIndexPair> subtitleBlacklist = new ArrayList<>();
    private final List<BaseTrack> textTracks = new ArrayList<>();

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
