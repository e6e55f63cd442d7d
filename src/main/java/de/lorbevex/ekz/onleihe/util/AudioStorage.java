/*
 * Builds paths under an "audio" folder that sits in either app-internal or app-external file
 * storage, chosen by the "useInternalStorage" preference. The subdirectory and delete helpers both
 * resolve that folder through getAudioDirectory first.
 */
package de.lorbevex.ekz.onleihe.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class AudioStorage {

  public static File getAudioDirectory(Context ctx) {
    Context context = ctx.getApplicationContext();
    SharedPreferences preferences = context.getSharedPreferences("Shared_Preferences", Context.MODE_PRIVATE);
    File root = (preferences.getBoolean("useInternalStorage", false)) ? context.getFilesDir() : context.getExternalFilesDir(null);

    // getExternalFilesDir returns null when external storage is unavailable. The preference is
    // then switched to internal storage, so later calls use internal storage as well.
    if (root == null) {
      preferences.edit().putBoolean("useInternalStorage", true).apply();
      root = context.getFilesDir();
    }
    // Only builds the path and does not create the folder. getAudioSubdirectory's mkdirs creates
    // it together with the subfolder.
    return new File(root.getAbsolutePath() + "/audio");
  }

  public static File getAudioSubdirectory(Context context, String subDirName) {
    File dir = getAudioDirectory(context);
    File file = new File(dir, subDirName);
    file.mkdirs();
    return file;
  }

  public static void deleteAudioFile(Context context, String filename) {
    File dir = getAudioDirectory(context);
    File file = new File(dir, filename);
    if (!file.exists())
      return;
    com.branovex.util.FileUtils.deleteFolder(file);
  }

}
