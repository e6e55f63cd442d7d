package com.branovex.android;

import android.graphics.Point;

import com.branovex.android.player.BufferConfiguration;

import java.util.UUID;

public class SdkUtils {

  /**
   * Shared mutable Points; writing to them changes every user of the instance.
   */
  public static final Point zeroSize = new Point();
  public static final Point maxSize = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);


  public static final UUID drmUuidPrimary = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
  public static final UUID drmUuidSecondary = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);

  public static BufferConfiguration fallbackConfig = new BufferConfiguration();

  /**
   * Accepts 0 to 3 and -1. Any other value throws IllegalArgumentException.
   */
  public static void validateContentType(int type) {
    switch(type) {
      case 0:
      case 1:
      case 2:
      case 3:
      case -1:
        return;
      default:
        throw new IllegalArgumentException("Unknown content type: '" + type + "'. Please use one of SdkConsts.CONTENT_TYPE_UNKNOWN, " +
            "SdkConsts.CONTENT_TYPE_DASH, SdkConsts.CONTENT_TYPE_HLS, SdkConsts.CONTENT_TYPE_SMOOTHSTREAMING, or SdkConsts.CONTENT_TYPE_MP4");
    }
  }


  public static String describeSwitchReason(int reason) {
    switch(reason) {
      case 0:
        return "Unspecified";
      case 1:
        return "Initial";
      case 2:
        return "Manual";
      case 3:
      // 3 and 4 both report as Adaptive.
      case 4:
        return "Adaptive";
      default:
        return "Custom[" + reason + "]";
    }
  }


  /**
   * Flag bits, appended in the fixed order 2, 8, 4, 16. For example, 10 gives "Reason [10]
   * [Blacklisted] [Exceed max pixels]". Other bits appear only in the number.
   */
  public static String describeBlockReason(int reason) {
    String str = "Reason [" + reason + "]";
    if((reason & 2) == 2) {
      str += " [Blacklisted]";
    }
    if((reason & 8) == 8) {
      str += " [Exceed max pixels]";
    }
    if((reason & 4) == 4) {
      str += " [HD not permitted]";
    }
    if((reason & 16) == 16) {
      str += " [No codec]";
    }
    return str;
  }

  public static String describeTrackType(int trackType) {
    switch (trackType) {
      case 1:
        return "Audio";
      case 2:
        return "Text";
      // Video is 0, not 1.
      case 0:
        return "Video";
      case 3:
        return "Other";
      case 4:
        return "Thumbnail";
      default:
        return "Custom[" + trackType + "]";
    }
  }
}
