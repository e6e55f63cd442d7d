package com.branovex.android.player;

import android.util.Log;

import com.branovex.android.PlayerSDK;

import java.util.Collections;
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
    public List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
            throws com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException {
        final List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> list = com.google.android.exoplayer2.mediacodec.MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling);

        List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> decoder = Collections.emptyList();

        if (list != null && !list.isEmpty()) {
            // Any mode other than 0 or 1 yields no decoder.
            if (codecMode == 1) {
                // Match codec via codecs list provided in manifest: 2.14.2's renderer asks the
                // decoders in list order for the format's codecs and takes the first that accepts
                // them.
                decoder = list;
            } else if (codecMode == 0) {
                // Pick the first decoder
                decoder = Collections.singletonList(list.get(0));
            }
        }

        // An empty result is only logged here and is returned to the caller as is.
        if (decoder.isEmpty()) {
            Log.w("MediaCodecSelector", "Not found codec for "
                    + "stream mimetype = " + mimeType
                    + ", secure = " + secure);
        }

        return decoder;
    }
}
