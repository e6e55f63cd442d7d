package com.branovex.android.player;

import android.util.Log;

import com.branovex.android.PlayerSDK;

import java.util.List;

/**
 * Picks a decoder from the list for a mime type according to codecMode. The mode starts from
 * PlayerSDK.unsupportedDeviceMode.
 */
public class DefaultCodecSelector implements com.google.android.exoplayer2.mediacodec.MediaCodecSelector {
    private int codecMode = PlayerSDK.unsupportedDeviceMode;

    public void setCodecMode(int codecMode) {
        this.codecMode = codecMode;
    }

    @Override
    public com.google.android.exoplayer2.mediacodec.MediaCodecInfo a(String mimeType, String codecs, boolean secure)
            throws com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException {
        final List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> list = com.google.android.exoplayer2.mediacodec.MediaCodecUtil.c(mimeType, secure);

        com.google.android.exoplayer2.mediacodec.MediaCodecInfo decoder = null;

        if (list != null && !list.isEmpty()) {
            // In mode 1 the first decoder accepted for the codecs string wins, and null codecs
            // selects nothing. Any mode other than 0 or 1 also yields null.
            if (codecMode == 1) {
                // Match codec via codecs list provided in manifest
                if (codecs != null) {
                    for (int i = 0; i < list.size() && decoder == null; i++) {
                        if (list.get(i).aQ(codecs)) {
                            decoder = list.get(i);
                        }
                    }
                }
            } else if (codecMode == 0) {
                // Pick the first decoder
                decoder = list.get(0);
            }
        }

        // A null result is only logged here and is returned to the caller as is.
        if (decoder == null) {
            Log.w("MediaCodecSelector", "Not found codec for "
                    + "stream mimetype = " + mimeType
                    + ", codecs = " + codecs
                    + ", secure = " + secure);
        }

        return decoder;
    }

    @Override
    public com.google.android.exoplayer2.mediacodec.MediaCodecInfo tb() throws com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException {
        return com.google.android.exoplayer2.mediacodec.MediaCodecUtil.tb();
    }
}
