package com.branovex.android.drm;

public interface SessionCallback<T extends com.google.android.exoplayer2.c.d> extends com.google.android.exoplayer2.c.c_2<T> {
    void onSessionsOpened(com.google.android.exoplayer2.c.a_2 decryptResourceSession, com.google.android.exoplayer2.c.a_2 authResourceSession) throws Exception;

    void close();
}
