package de.lorbevex.ekz.onleihe.reader.rmsdk;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Copies bundled assets into a per-version folder under the app's private files directory.
 */
public class ResourceCopier {

    /**
     * Copies assets to a subdirectory of the private storage of the
     * application
     * first String object holds the filename
     * second String the subdirectory path
     */
    private final ArrayList<Pair<String, String>> assetEntries;
    /**
     * generated directory for the resources
     * combined from private storage path
     * and the reader version
     */
    private String resourceDir;
    /**
     * holds the application context
     */
    private Context context;

    /**
     * Creates a new ResourceCopier with given application context
     *
     * @param context the context to use.
     */
    public ResourceCopier(Context context) {
        assetEntries = new ArrayList<>();
        this.context = context;
        RMSDKWrapperCallbackParam result = new RMSDKWrapperCallbackParam();
        RMSDK_API.reader_getVersionInfo(result);
        // A different version string gives a different folder, e.g. <filesDir>/reader_<version>/
        // always ending in '/'.
        resourceDir = this.context.getFilesDir() + "/reader_" + result.getStringVal() + "/";

        // add required certificate client signature file
        assetEntries.add(new Pair<>("ReaderClientCert.sig", ""));
        // add certificate store
        assetEntries.add(new Pair<>("ca-bundle.crt", ""));
        // add all font files required
        assetEntries.add(new Pair<>("fonts/CourierStd-Bold.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/CourierStd-BoldOblique.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/CourierStd-Oblique.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/CourierStd.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/MinionPro-Bold.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/MinionPro-BoldIt.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/MinionPro-It.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/MinionPro-Regular.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/MyriadPro-Bold.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/MyriadPro-BoldIt.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/MyriadPro-It.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/MyriadPro-Regular.otf", "fonts"));
        assetEntries.add(new Pair<>("fonts/SymbolStd.otf", "fonts"));
    }

    /**
     * Returns the evaluated resources directory
     */
    public String getResourceDir() {
        return resourceDir;
    }

    /**
     * Copies all assets to the private storage
     */
    public void copyAssets() {
        for (Pair<String, String> entry : assetEntries) {

            // Keeps only the part after the last '/': "fonts/SymbolStd.otf" becomes
            // "SymbolStd.otf"; names without '/' are used as they are.
            String fileName = (entry.first.indexOf((int) '/') != -1) ?
                    entry.first.substring(entry.first.lastIndexOf("/") + 1) : entry.first;
            String dstDir = resourceDir;
            // An empty subdirectory puts the file straight into resourceDir. The isEmpty check
            // also makes substring(0, 1) below safe.
            if(!entry.second.isEmpty()) {
                // an absolute subdirectory replaces the resource directory
                if (File.separator.equals(entry.second.substring(0, 1))) {
                    dstDir = "";
                }
                // "fonts" gives resourceDir + "fonts/", so the font files land in
                // <resourceDir>fonts/.
                dstDir += entry.second + "/";
            }
            String dstFile = dstDir + fileName;

            // Entries are copied in list order. copyFile logs its own errors, so one failed file
            // does not stop the rest.
            copyFile(entry.first, dstFile);
        }
    }

    /**
     * Overwrites fileDst with the asset's bytes, creating missing parent folders first.
     * IOException is logged and not rethrown.
     */
    private void copyFile (String fileInAssets, String fileDst) {
        InputStream istr = null;
        FileOutputStream streamDst = null;
        try {
            istr = context.getAssets().open(fileInAssets);
            String path = fileDst;
            File file_path = new File(path);
            file_path.getParentFile().mkdirs();

            // false truncates any existing file instead of appending to it.
            streamDst = new FileOutputStream (path, false);
            if(null != istr) {
                int nbytes;
                // 64 * 1024 = 65536 bytes per read.
                int nBufferSize = 64*1024;
                byte[] byteBuffer = new byte [nBufferSize];
                while((nbytes = istr.read(byteBuffer)) != -1) {
                    // Only nbytes are written, because the last read usually fills the buffer only
                    // in part.
                    streamDst.write(byteBuffer, 0, nbytes);
                }
            } else {
                Log.d("de.lorbevex.ekz.onleihe", "RMSDKResManager.copyFile(): " + "Error reading one of the files. src:" + fileInAssets +", dst:"+fileDst);
            }
        } catch (IOException ioe) {
            Log.e("de.lorbevex.ekz.onleihe", "RMSDKResManager.copyFile() exception : "+ ioe.toString());
            // do not leave a truncated file behind
            new File(fileDst).delete();
        } finally {
            try {
                if(null != istr) istr.close();
                if(null != streamDst) streamDst.close();
            } catch (IOException err) {
                Log.e("de.lorbevex.ekz.onleihe", "RMSDKResManager.copyFile() Stream close failed : " + err.toString());
            }
        }
    }
}
