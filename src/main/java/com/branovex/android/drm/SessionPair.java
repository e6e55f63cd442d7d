package com.branovex.android.drm;

public class SessionPair {
    public final com.google.android.exoplayer2.c.a_2 first;
    public final com.google.android.exoplayer2.c.a_2 second;

    public SessionPair(com.google.android.exoplayer2.c.a_2 first, com.google.android.exoplayer2.c.a_2 second) {
        this.first = first;
        this.second = second;
    }
}
