package com.branovex.android.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.google.android.exoplayer2.Format;
import com.branovex.android.player.DrmSessionManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

/**
 * Video renderer that can force a full decoder re-creation when a new format needs more reference
 * frames than any format seen before, on devices matched by isAffectedDevice.
 */
class ReferenceFrameVideoRenderer extends MediaCodecVideoRenderer {

    /**
     * Largest count seen so far. It stays -1 until a count is found and after that it only grows.
     */
    private int maxReferenceFrames = -1;
    private boolean resetOnReferenceChange;

    public ReferenceFrameVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(context, mediaCodecSelector, allowedJoiningTimeMs, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, maxDroppedFrameCountToNotify);
        // Decided once per renderer from build properties.
        resetOnReferenceChange = isAffectedDevice();
    }

    private boolean isAffectedDevice() {
        // Devices whose decoder has to be reset when the number of reference frames grows
        return Build.DEVICE.equalsIgnoreCase("hwp7")
                || Build.DEVICE.equalsIgnoreCase("hwALE-H")
                || Build.HARDWARE.toLowerCase().equals("qcom")
                || Build.HARDWARE.toLowerCase().equals("qualcomm");
    }

    /**
     * The fast switching mode overrides the adaptive flag passed to super. Any mode other than 1
     * or 2 leaves the flag unchanged.
     */
    @Override
    protected boolean canReconfigureCodec(MediaCodec codec, boolean adaptive, Format oldFormat, Format newFormat) {
        // 0: default, 1: force enabled, 2: force disabled
        switch (PlayerSDK.fastSwitchingMode) {
            case 0:
                break;
            case 1:
                Log.i("VideoTrackRenderer", "Force enabled fast bitrate switching");
                adaptive = true;
                break;

            case 2:
                Log.i("VideoTrackRenderer", "Force disabled fast bitrate switching");
                adaptive = false;
                break;
        }


        if (PlayerSDK.fastSwitchingEnabled && resetOnReferenceChange) {
            // The first call seeds the maximum from the old format. If that format yields no
            // count, the maximum stays -1, so any valid new count forces a reset.
            if (maxReferenceFrames < 0) {
                maxReferenceFrames = countReferenceFrames(oldFormat);
            }

            if (newFormat != null && oldFormat != null) {
                final int referenceFrameCount = countReferenceFrames(newFormat);
                // -1 means no SPS was found, and the decision is left to super.
                if (referenceFrameCount >= 0) {
                    // Example: with a maximum of 4, a new count of 5 resets and raises the maximum
                    // to 5. A later count of 4 does not reset.
                    final boolean resetNeeded = referenceFrameCount > maxReferenceFrames;
                    maxReferenceFrames = Math.max(maxReferenceFrames, referenceFrameCount);

                    if (resetNeeded) {
                        Log.i("VideoTrackRenderer", "Number of reference frames increased to " + maxReferenceFrames + ". Resetting " +
                                        "decoder!");
                        // Returning false makes the codec be released and re-created instead of
                        // reconfigured.
                        return false;
                    }
                }
            }
        }
        return super.canReconfigureCodec(codec, adaptive, oldFormat, newFormat);
    }

    @Override
    protected CodecMaxValues getCodecMaxValues(MediaCodecInfo codecInfo, Format format, Format[] streamFormats) throws MediaCodecUtil.DecoderQueryException {
        final CodecMaxValues aFormat = super.getCodecMaxValues(codecInfo, format, streamFormats);

        // With analytics enabled, the third value is replaced by -1 and only the maximum width and
        // height are kept.
        if (PlayerSDK.analyticsEnabled) {
            return new CodecMaxValues(aFormat.width, aFormat.height, -1);
        } else {
            return aFormat;
        }
    }

    @Override
    protected MediaFormat getMediaFormat(Format format, CodecMaxValues codecMaxValues, boolean deviceNeedsAutoFrcWorkaround, int unadjustedRotationDegrees) {
        final MediaFormat mediaFormat = super.getMediaFormat(format, codecMaxValues, deviceNeedsAutoFrcWorkaround, unadjustedRotationDegrees);

        // Logged every time a codec is configured.
        Log.i("VideoTrackRenderer", "Media Format use to configure codec: " + mediaFormat.toString());

        return mediaFormat;
    }

    /**
     * Returns the value read from the first SPS found across all initialization buffers, or -1
     * when the format has no init data or no SPS.
     */
    private int countReferenceFrames(Format format) {
        if (format == null || format.initializationData == null || format.initializationData.size() == 0) {
            return -1;
        }

        for (final byte[] initData : format.initializationData) {
            int index = 0;
            final int length = initData.length;
            // Scratch flags reused by findNalUnit across searches within one buffer.
            boolean[] prefixFlags = new boolean[3];
            while (true) {
                index = NalUnitUtil.findNalUnit(initData, index, length, prefixFlags);
                // findNalUnit returns the limit when no further start code exists, which ends the
                // search in this buffer.
                if (index == length) {
                    break;
                }
                // NAL unit type 7 is the sequence parameter set
                if (NalUnitUtil.getNalUnitType(initData, index) == 7) {
                    // index + 3 skips the three-byte start code so parsing starts at the NAL
                    // header.
                    return NalUnitUtil.parseSpsNalUnit(initData, index + 3, length).brx;
                }

                // Step past the current start code so the next search does not find it again.
                index += 3;
            }
        }

        return -1;
    }
}
