/*
 * Answers whether the device can decode a video format by asking ExoPlayer's MediaCodecUtil for
 * the first matching decoder and checking its capabilities. Both query methods go through
 * decoderFor and treat a missing decoder as unsupported. Library query failures are rewrapped as
 * this class's QueryException, so callers catch a single checked type.
 */
package com.branovex.sdk.downloader.tracks;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

/**
 * What the device's video decoders can play, asked of the platform's codec list.
 */
final class CodecSupport {

    /**
     * The codec list could not be read.
     */
    static final class QueryException extends Exception {
        QueryException(Throwable cause) {
            super(cause);
        }
    }

    private CodecSupport() {
    }

    static boolean isVideoSizeAndRateSupported(String mimeType, boolean secure, int width, int height, double frameRate) throws QueryException {
        MediaCodecInfo decoder = decoderFor(mimeType, secure);
        return decoder != null && decoder.isVideoSizeAndRateSupportedV21(width, height, frameRate);
    }

    static boolean isVideoSizeSupported(String mimeType, boolean secure, int width, int height) throws QueryException {
        MediaCodecInfo decoder = decoderFor(mimeType, secure);
        // -1 is ExoPlayer's unset-value marker, so only the width and height are checked.
        return decoder != null && decoder.isVideoSizeAndRateSupportedV21(width, height, -1);
    }

    static int getMaxFrameSize() throws QueryException {
        try {
            // The largest H.264 frame area, in pixels, that the device's decoder supports.
            return MediaCodecUtil.maxH264DecodableFrameSize();
        } catch (MediaCodecUtil.DecoderQueryException e) {
            throw new QueryException(e);
        }
    }

    private static MediaCodecInfo decoderFor(String mimeType, boolean secure) throws QueryException {
        try {
            // The last argument asks for a decoder without tunneling.
            return MediaCodecUtil.getDecoderInfo(mimeType, secure, false);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            throw new QueryException(e);
        }
    }
}
