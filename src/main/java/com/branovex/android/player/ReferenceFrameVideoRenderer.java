/*
 * Video renderer that decides, on each format change, whether the running codec may be kept. When
 * PlayerSDK.fastSwitchingEnabled is set on a device matched by isAffectedDevice, it remembers the
 * highest H.264 SPS max_num_ref_frames seen and refuses reuse whenever a new format raises it.
 * PlayerSDK.fastSwitchingMode can force the codec's adaptive flag on or off, and a non-adaptive
 * codec is recreated on a resolution change. countReferenceFrames finds the SPS in the codec init
 * data and parseMaxNumRefFrames walks its fields; getCodecMaxValues and getMediaFormat adjust and
 * log codec configuration.
 */
package com.branovex.android.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

class ReferenceFrameVideoRenderer extends MediaCodecVideoRenderer {

    /**
     * -1 means not yet measured. The value only grows over this renderer's lifetime and is never
     * lowered when a later format needs fewer frames.
     */
    private int maxReferenceFrames = -1;
    private boolean resetOnReferenceChange;

    public ReferenceFrameVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFrameCountToNotify) {
        // In 2.14.2 the DRM session manager belongs to the media source, not to the renderer.
        super(context, mediaCodecSelector, allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFrameCountToNotify);
        // Computed once, since the device and hardware names cannot change while the renderer
        // exists.
        resetOnReferenceChange = isAffectedDevice();
    }

    /**
     * Matches two device names ignoring case, or a hardware name that lowercases to exactly "qcom"
     * or "qualcomm".
     */
    private boolean isAffectedDevice() {
        // Devices whose decoder has to be reset when the number of reference frames grows
        return Build.DEVICE.equalsIgnoreCase("hwp7")
                || Build.DEVICE.equalsIgnoreCase("hwALE-H")
                || Build.HARDWARE.toLowerCase().equals("qcom")
                || Build.HARDWARE.toLowerCase().equals("qualcomm");
    }

    @Override
    protected DecoderReuseEvaluation canReuseCodec(MediaCodecInfo codecInfo, Format oldFormat, Format newFormat) {
        // Starts from the codec's own adaptive capability, which the mode switch below may
        // override.
        boolean adaptive = codecInfo.adaptive;
        // 0: default, 1: force enabled, 2: force disabled
        switch (PlayerSDK.fastSwitchingMode) {
            // Mode 0 and any value other than 1 or 2 keep the codec's reported capability.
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


        // The reference-frame check runs only when the global flag is on and the device matched.
        if (PlayerSDK.fastSwitchingEnabled && resetOnReferenceChange) {
            // Seeded from the old format on the first call. If the old format has no SPS, the
            // value stays -1 and is seeded again next time. Any new count of 0 or more then
            // exceeds -1 and forces a reset.
            if (maxReferenceFrames < 0) {
                maxReferenceFrames = countReferenceFrames(oldFormat);
            }

            if (newFormat != null && oldFormat != null) {
                final int referenceFrameCount = countReferenceFrames(newFormat);
                // A new format without a readable SPS returns -1 and skips the check, leaving the
                // maximum unchanged.
                if (referenceFrameCount >= 0) {
                    // Example: first call, old SPS 4 and new SPS 4, so the maximum is 4 and there
                    // is no reset. A later new SPS of 5 resets the codec and raises the maximum to
                    // 5. A following SPS of 4 does not reset, and the maximum stays 5.
                    final boolean resetNeeded = referenceFrameCount > maxReferenceFrames;
                    maxReferenceFrames = Math.max(maxReferenceFrames, referenceFrameCount);

                    if (resetNeeded) {
                        Log.i("VideoTrackRenderer", "Number of reference frames increased to " + maxReferenceFrames + ". Resetting " +
                                        "decoder!");
                        // Returning "no reuse" makes the codec be released and re-created instead
                        // of reconfigured.
                        return new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat,
                                DecoderReuseEvaluation.REUSE_RESULT_NO, DecoderReuseEvaluation.DISCARD_REASON_APP_OVERRIDE);
                    }
                }
            }
        }
        // A codec that is not adaptive (or forced so) is re-created when the video size changes.
        if (!adaptive && (oldFormat.width != newFormat.width || oldFormat.height != newFormat.height)) {
            return new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat,
                    DecoderReuseEvaluation.REUSE_RESULT_NO, DecoderReuseEvaluation.DISCARD_REASON_VIDEO_RESOLUTION_CHANGED);
        }
        // With no reset forced above, ExoPlayer's own reuse rules decide.
        return super.canReuseCodec(codecInfo, oldFormat, newFormat);
    }

    @Override
    protected CodecMaxValues getCodecMaxValues(MediaCodecInfo codecInfo, Format format, Format[] streamFormats) {
        final CodecMaxValues aFormat = super.getCodecMaxValues(codecInfo, format, streamFormats);

        // With analytics enabled, the width and height from the default calculation are kept, but
        // -1 is passed as the maximum input size.
        if (PlayerSDK.analyticsEnabled) {
            return new CodecMaxValues(aFormat.width, aFormat.height, -1);
        } else {
            return aFormat;
        }
    }

    @Override
    protected MediaFormat getMediaFormat(Format format, String codecMimeType, CodecMaxValues codecMaxValues, float codecOperatingRate,
                                         boolean deviceNeedsNoPostProcessWorkaround, int tunnelingAudioSessionId) {
        final MediaFormat mediaFormat = super.getMediaFormat(format, codecMimeType, codecMaxValues, codecOperatingRate,
                deviceNeedsNoPostProcessWorkaround, tunnelingAudioSessionId);

        // Logs the complete MediaFormat handed to the codec, after the superclass has filled in
        // all keys.
        Log.i("VideoTrackRenderer", "Media Format use to configure codec: " + mediaFormat.toString());

        return mediaFormat;
    }

    /**
     * Returns -1 when there is no init data or no SPS is found. Otherwise the first SPS found,
     * searching the buffers in order, decides the result.
     */
    private int countReferenceFrames(Format format) {
        if (format == null || format.initializationData == null || format.initializationData.size() == 0) {
            return -1;
        }

        for (final byte[] initData : format.initializationData) {
            int index = 0;
            final int length = initData.length;
            boolean[] prefixFlags = new boolean[3];
            while (true) {
                // findNalUnit returns the offset of the next three-byte start code, or the limit
                // when none remains. prefixFlags carries partial-match state between calls.
                index = NalUnitUtil.findNalUnit(initData, index, length, prefixFlags);
                if (index == length) {
                    break;
                }
                // NAL unit type 7 is the sequence parameter set
                if (NalUnitUtil.getNalUnitType(initData, index) == 7) {
                    // Adding 3 skips the start code, so parsing begins at the NAL header byte.
                    return parseMaxNumRefFrames(initData, index + 3, length);
                }

                // Stepping past the start code just found keeps the next search from matching it
                // again.
                index += 3;
            }
        }

        return -1;
    }

    /**
     * Reads max_num_ref_frames of an SPS NAL unit (H.264 7.3.2.1.1), which 2.14.2's SpsData does
     * not keep.
     */
    private static int parseMaxNumRefFrames(byte[] nalData, int nalOffset, int nalLimit) {
        // This bit reader skips emulation-prevention bytes, so Exp-Golomb fields that span them
        // still decode correctly.
        com.google.android.exoplayer2.util.ParsableNalUnitBitArray data =
                new com.google.android.exoplayer2.util.ParsableNalUnitBitArray(nalData, nalOffset, nalLimit);
        data.skipBits(8); // nal_unit
        int profileIdc = data.readBits(8);
        data.skipBits(16); // constraint bits (6), reserved_zero_2bits (2), level_idc (8)
        data.readUnsignedExpGolombCodedInt(); // seq_parameter_set_id
        // Only these profile_idc values carry the chroma, bit-depth and scaling-matrix fields that
        // must be read past before the frame-number fields.
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244
                || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118
                || profileIdc == 128 || profileIdc == 138) {
            int chromaFormatIdc = data.readUnsignedExpGolombCodedInt();
            if (chromaFormatIdc == 3) {
                data.skipBit(); // separate_colour_plane_flag
            }
            data.readUnsignedExpGolombCodedInt(); // bit_depth_luma_minus8
            data.readUnsignedExpGolombCodedInt(); // bit_depth_chroma_minus8
            data.skipBit(); // qpprime_y_zero_transform_bypass_flag
            if (data.readBit()) { // seq_scaling_matrix_present_flag
                // There are 8 scaling lists, or 12 when chroma_format_idc is 3.
                int limit = chromaFormatIdc != 3 ? 8 : 12;
                for (int i = 0; i < limit; i++) {
                    if (data.readBit()) { // seq_scaling_list_present_flag[i]
                        int lastScale = 8;
                        int nextScale = 8;
                        // The first six lists are 4x4 (16 coefficients); the rest are 8x8 (64
                        // coefficients).
                        int size = i < 6 ? 16 : 64;
                        for (int j = 0; j < size; j++) {
                            // Once nextScale reaches 0, no more deltas are read and the remaining
                            // entries repeat lastScale, so each skipped list consumes only as many
                            // bits as were coded.
                            if (nextScale != 0) {
                                int deltaScale = data.readSignedExpGolombCodedInt();
                                // Adding 256 keeps the modulo non-negative: lastScale 8 with delta
                                // -10 gives (8 - 10 + 256) % 256 = 254.
                                nextScale = (lastScale + deltaScale + 256) % 256;
                            }
                            lastScale = nextScale == 0 ? lastScale : nextScale;
                        }
                    }
                }
            }
        }
        data.readUnsignedExpGolombCodedInt(); // log2_max_frame_num_minus4
        int picOrderCntType = data.readUnsignedExpGolombCodedInt();
        if (picOrderCntType == 0) {
            data.readUnsignedExpGolombCodedInt(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            data.skipBit(); // delta_pic_order_always_zero_flag
            data.readSignedExpGolombCodedInt(); // offset_for_non_ref_pic
            data.readSignedExpGolombCodedInt(); // offset_for_top_to_bottom_field
            // One signed offset is coded per frame in the cycle, and each must be consumed to
            // reach the next field.
            long numRefFramesInPicOrderCntCycle = data.readUnsignedExpGolombCodedInt();
            for (int i = 0; i < numRefFramesInPicOrderCntCycle; i++) {
                data.readUnsignedExpGolombCodedInt(); // offset_for_ref_frame[i]
            }
        }
        // The field after the picture-order-count fields is max_num_ref_frames, which is returned
        // as is.
        return data.readUnsignedExpGolombCodedInt(); // max_num_ref_frames
    }
}
