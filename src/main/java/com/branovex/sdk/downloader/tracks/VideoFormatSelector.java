package com.branovex.sdk.downloader.tracks;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Selects video formats based on the screen size.
 */
public final class VideoFormatSelector {

    /**
     * Select a subset of video tracks, ensuring that the selected items are not larger than
     * the display resolution.
     */
    static int[] selectVideoFormats(Context ctx, List<Format> videoFormats, String[] allowedContainerMimeTypes, boolean excludeHd) throws CodecSupport.QueryException {
        Point screenSize = getScreenSize(ctx);
        // The screen may be rotated to match each video's orientation before comparing.
        return selectIndices(videoFormats, allowedContainerMimeTypes, excludeHd, true, screenSize.x, screenSize.y);
    }

    /**
     * Returns the indices of all supported video formats, without those that are larger than
     * the smallest format covering the screen size.
     */
    static int[] selectIndices(List<Format> videoFormats, String[] allowedContainerMimeTypes,
                               boolean excludeHd, boolean orientationMayChange, int screenWidth, int screenHeight) throws CodecSupport.QueryException {
        ArrayList<Integer> trackIndices = new ArrayList<>();
        int formatCount = videoFormats.size();
        // Holds the pixel count of the smallest format that covers the screen. MAX_VALUE means
        // none does, and then nothing is removed. Example: on a 1920x1080 screen with 1280x720,
        // 1920x1080 and 3840x2160, this becomes 2073600, so 3840x2160 (8294400) is removed and
        // 1280x720 stays.
        int selectedMaxPixels = Integer.MAX_VALUE;
        for (int i = 0; i < formatCount; i++) {
            Format format = videoFormats.get(i);
            boolean isSupported = isSupported(format, allowedContainerMimeTypes, excludeHd);
            if (isSupported) {
                trackIndices.add(i);

                // Check if we have a valid format and screen size.
                if (format.width <= 0 || format.height <= 0 || screenWidth <= 0 || screenHeight <= 0) {
                    // Formats or screens without a known size are still kept, but such formats
                    // never count as covering and are never removed below.
                    continue;
                }
                Point screenSize = computeScaledSize(orientationMayChange, screenWidth, screenHeight, format.width, format.height);
                int formatPixels = format.width * format.height;
                // A format covers the screen when both sides reach 98% of the screen size fitted
                // to its aspect ratio. Example: a 1920x1080 screen fitted to a 1920x800 video
                // gives 1920x800, so that format counts as covering.
                if (format.width >= (int) (screenSize.x * 0.98f) && format.height >= (int) (screenSize.y * 0.98f)) {
                    // Select the representation that is larger than the screen.
                    if (formatPixels < selectedMaxPixels) {
                        // Select the smallest supported representation that exceeds or equals the
                        // size of the screen.
                        selectedMaxPixels = formatPixels;
                    }
                }
            }
        }

        /*
         * Remove all representations that are larger than the screen size.
         */
        if (selectedMaxPixels != Integer.MAX_VALUE) {
            // Walks backwards so remove(i) does not shift positions still to be visited. Because i
            // is an int, this removes by position, not by value.
            for (int i = trackIndices.size() - 1; i >= 0; i--) {
                Format format = videoFormats.get(trackIndices.get(i));
                int pixelCount = format.width * format.height;
                if (format.width > 0 && format.height > 0 && pixelCount > selectedMaxPixels) {
                    Log.i("VideoFormatSelector", buildRemovalMessage(format, "Larger than screen size. Video pixels > Max pixels: %d > %d", pixelCount, selectedMaxPixels));
                    trackIndices.remove(i);
                }
            }
        }

        return com.google.common.primitives.Ints.toArray(trackIndices);
    }

    /**
     * The declared QueryException passes uncaught up through selectIndices.
     */
    private static boolean isSupported(Format format, String[] allowedContainerMimeTypes, boolean excludeHd) throws CodecSupport.QueryException {
        // A null list allows any container MIME type.
        if (allowedContainerMimeTypes != null && !Util.contains(allowedContainerMimeTypes, format.containerMimeType)) {
            Log.i("VideoFormatSelector", buildRemovalMessage(format, "Unsupported MIME: %s", format.containerMimeType));
            return false;
        }
        // Either side alone makes a format HD, so 1280x536 and 960x720 are both excluded.
        if (excludeHd && (format.width >= 1280 || format.height >= 720)) {
            Log.i("VideoFormatSelector", buildRemovalMessage(format, "HD-Representation not permitted"));
            return false;
        }
        // Formats without a known size pass without any codec check.
        if (format.width > 0 && format.height > 0) {
            if (Util.SDK_INT >= 21) {
                String videoMimeType = MimeTypes.getVideoMediaMimeType(format.codecs);
                if (videoMimeType == null) {
                    videoMimeType = "video/x-unknown";
                }
                // A missing or unknown codec is checked as video/avc.
                if ("video/x-unknown".equals(videoMimeType)) {
                    videoMimeType = "video/avc";
                }
                if (format.frameRate > 0) {
                    if (CodecSupport.isVideoSizeAndRateSupported(videoMimeType, false, format.width, format.height, format.frameRate)) {
                        return true;
                    } else {
                        Log.i("VideoFormatSelector", buildRemovalMessage(format, "Size or Rate unsupported by Video-Capabilities"));

                    }
                } else {
                    if (CodecSupport.isVideoSizeSupported(videoMimeType, false, format.width, format.height)) {
                        return true;
                    } else {
                        Log.i("VideoFormatSelector", buildRemovalMessage(format, "Size unsupported by Video-Capabilities"));
                    }
                }
            } else {
                // Before API 21 only the pixel count is compared with the maximum frame size;
                // frame rate is not checked.
                int formatFrameSize = format.width * format.height;
                int maxFrameSizeToTest = CodecSupport.getMaxFrameSize();
                if (format.width * format.height <= maxFrameSizeToTest) {
                    return true;
                } else {
                    Log.i("VideoFormatSelector", buildRemovalMessage(format, "Frame-Size > Max-Frame-Size (%d > %d)", formatFrameSize, maxFrameSizeToTest));
                }
            }

            return false;
        }
        return true;
    }

    /**
     * Compute the size of a viewport that matches the aspect ratio of a video.
     *
     * @param turnSwitch If set the screen height and width is converted to fit the video format
     */
    public static Point computeScaledSize(boolean turnSwitch, int viewportWidth, int viewportHeight, int videoWidth, int videoHeight) {

        if (turnSwitch) {
            // Check if both video and screen are in portrait mode, or both in landscape mode
            boolean firstVideoPortrait = videoWidth <= videoHeight;
            boolean secondScreenPortrait = viewportWidth <= viewportHeight;

            // Swapping lets a portrait video be compared with the rotated screen. A square video
            // or screen counts as portrait. Example: a 1080x1920 video on a 1920x1080 screen is
            // compared with 1080x1920.
            if (firstVideoPortrait != secondScreenPortrait) {
                int temp = viewportWidth;
                viewportWidth = viewportHeight;
                viewportHeight = temp;
            }
        }

        int testScaledWidth = viewportWidth;
        int testScaledHeight = viewportHeight;

        // Compute the two candidate sizes.
        int widthCandidate = videoWidth * testScaledHeight;
        int heightCandidate = videoHeight * testScaledWidth;

        // The result is the largest box with the video's aspect ratio that fits in the viewport,
        // rounded up.
        if (widthCandidate >= heightCandidate) {
            // The candidate that retains the full width is at least as large as the one that retains the
            // full height.
            return new Point(testScaledWidth, Util.ceilDivide(heightCandidate, videoWidth));
        } else {
            // The candidate that retains the full height is strictly larger than the one that retains the
            // full width.
            return new Point(Util.ceilDivide(widthCandidate, videoHeight), testScaledHeight);
        }
    }

    /**
     * Get the screen resolution.
     */
    private static Point getScreenSize(Context context) {
        if (Util.SDK_INT < 23 && Util.MODEL != null && Util.MODEL.startsWith("BRAVIA")
                && context.getPackageManager().hasSystemFeature("com.sony.dtv.hardware.panel.qfhd")) {
            // BRAVIA devices with a QFHD panel are treated as 4K displays.
            return new Point(3840, 2160);
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return getDisplaySize(display);
    }

    /**
     * Get the {@link Display} size.
     *
     * @param display the {@link Display} to check.
     * @return the {@link Display} size.
     */
    private static Point getDisplaySize(Display display) {
        Point displaySize = new Point();
        // API 23 and later reads the physical mode size, 17 and later the real size including
        // system decorations, and 16 the size available to the app, which excludes them.
        if (Util.SDK_INT >= 23) {
            readModeSize(display, displaySize);
        } else if (Util.SDK_INT >= 17) {
            readRealSize(display, displaySize);
        } else if (Util.SDK_INT >= 16) {
            readSize(display, displaySize);
        } else {
            readLegacySize(display, displaySize);
        }
        return displaySize;
    }

    @TargetApi(23)
    private static void readModeSize(Display display, Point displaySize) {
        Display.Mode mode = display.getMode();
        displaySize.x = mode.getPhysicalWidth();
        displaySize.y = mode.getPhysicalHeight();
    }

    @TargetApi(17)
    private static void readRealSize(Display display, Point displaySize) {
        display.getRealSize(displaySize);
    }

    @TargetApi(16)
    private static void readSize(Display display, Point displaySize) {
        display.getSize(displaySize);
    }

    private static void readLegacySize(Display display, Point displaySize) {
        displaySize.x = display.getWidth();
        displaySize.y = display.getHeight();
    }

    private static String buildRemovalMessage(Format format, String removalMessage, Object... removalParams) {
        // The reason text uses the default locale and the outer message uses English. Bitrate is
        // shown in whole kbps, truncated.
        String msg = String.format(removalMessage, removalParams);
        return String.format(Locale.ENGLISH, "Removed video representation: %dx%d@%d kbps Framerate: %.2f [%s]", format.width, format.height, format.bitrate / 1000, format.frameRate, msg);
    }

}
