/*
 * Base for audio, video and text tracks. It holds three position indices, each -1 until assigned,
 * and a list of DRM descriptors. Equality and hashing use only the three indices, so drmSessions
 * never affects them. Subclasses call super.equals first and rely on its exact-class check before
 * they cast.
 */
package com.branovex.android.player.track;

import com.branovex.android.player.Descriptor;

import java.util.List;

/**
 * Base class of the media tracks that holds the track, group and type index.
 */
public class BaseTrack {
    private int trackIndex = -1;
    private int groupIndex = -1;
    private int typeIndex = -1;
    private List<Descriptor> drmSessions;

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public void setTypeIndex(int typeIndex) {
        this.typeIndex = typeIndex;
    }

    @Override
    public int hashCode()
    {
        int result = 0;
        result = 31 * result + Integer.valueOf(trackIndex).hashCode();
        result = 31 * result + Integer.valueOf(groupIndex).hashCode();
        result = 31 * result + Integer.valueOf(typeIndex).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o){
        if (this == o) {
            return true;
        }
        // Comparing with getClass instead of instanceof keeps an AudioTrack from equaling a
        // TextTrack that has the same indices.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseTrack baseTrack = (BaseTrack) o;
        //@formatter:off
        return trackIndex == baseTrack.trackIndex &&
                groupIndex == baseTrack.groupIndex &&
                typeIndex == baseTrack.typeIndex;
        //@formatter:on
    }

    /**
     * The list is stored by reference, so later changes to the caller's list are visible through
     * this field.
     */
    public void setDrmSessions(List<Descriptor> drmSessions) {
        this.drmSessions = drmSessions;
    }
}
