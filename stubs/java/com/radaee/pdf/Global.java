// Stand-in for Radaee PDF's Global (library settings and init), which no registry serves.
package com.radaee.pdf;

import android.content.Context;

public class Global {
    public static int def_view = 0;
    public static int findPrimaryColor = 0x400000FF;
    public static boolean debug_mode = false;
    public static boolean cacheEnabled = false;
    public static float zoomLevel = 3;
    public static float zoomStep = 1;
    public static int mLicenseType;
    public static String mCompany;
    public static String mEmail;
    public static String mKey;

    /** The library's key check cannot be had: a key is only noted as given, never accepted as valid. */
    public static boolean Init(Context context) {
        return false;
    }

    public static void RemoveTmp() {
    }
}
