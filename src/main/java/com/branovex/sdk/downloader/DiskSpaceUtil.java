/*
 * Decides whether a download may start, and whether a failure came from lack of storage.
 * hasEnoughDiskSpace compares free space on the nearest existing folder with a floor computed by
 * the registered plugin. isNoSpaceError recognizes out-of-space failures. hasEnoughDiskSpace
 * depends on the static diskSpaceChecker being assigned first.
 */
package com.branovex.sdk.downloader;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.branovex.util.FormatUtils;

import java.io.File;

class DiskSpaceUtil {

    static String notEnoughSpaceMessage = "NOT_ENOUGH_DISK_SPACE_MESSAGE";

    static DownloaderPlugin diskSpaceChecker;

    static boolean isNoSpaceError(Exception e) {
        if (e == null) {
            return false;
        }
        if (e.getMessage() != null && e.getMessage().equals(notEnoughSpaceMessage)) {
            return true;
        }
        // ErrnoException exists from Lollipop on, so only there is the cause checked for ENOSPC;
        // the message sentinel works on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof ErrnoException) {
                ErrnoException errnoException = (ErrnoException) cause;
                if (errnoException.errno == OsConstants.ENOSPC) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean hasEnoughDiskSpace(File directory) {
        try {
            File storage = Environment.getExternalStorageDirectory();
            if (storage != null) {
                // StatFs needs an existing path, so this climbs to the first ancestor that exists;
                // if none does, the null parent raises an exception that the catch turns into a
                // permissive result.
                while (!directory.exists()) {
                    directory = directory.getParentFile();
                }
                StatFs stats = new StatFs(directory.getAbsolutePath());
                long available, total;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    available = stats.getAvailableBytes();
                    total = stats.getTotalBytes();
                } else {
                    // Casting to long before multiplying avoids int overflow: 1,000,000 blocks of
                    // 4096 bytes is 4,096,000,000, beyond the int limit.
                    available = (long) stats.getAvailableBlocks() * stats.getBlockSize();
                    total = (long) stats.getBlockCount() * stats.getBlockSize();
                }

                if (diskSpaceChecker == null) {
                    String message = "Downloader Plugin is not registered! Please call PlayerSDK.register(new DownloaderPlugin()) before you initialize the SDK";
                    Log.e("DiskSpace", message);
                    // Thrown inside the try, so the catch below logs it and the method still
                    // returns true.
                    throw new RuntimeException(message);
                }

                long minFreeSpace = diskSpaceChecker.computeChunkSize(total);
                if (available < minFreeSpace) {
                    Log.w("DiskSpace", "Not enough disk space to start downloads (" + FormatUtils.formatBytes(available) + "/" + FormatUtils.formatBytes(minFreeSpace) + ")");
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("DiskSpace", "Error while checking available disk space: " + e.getMessage(), e);
            // Downloads are still allowed
        }
        return true;
    }

}
