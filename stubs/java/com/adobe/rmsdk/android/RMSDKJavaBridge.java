/*
 * Stand-in for the Java side of the Adobe RMSDK's native bridge (com.adobe.rmsdk.android): the
 * real one loads the native library and hands the application context to it. Here the native
 * library is the Java stand-in RMSDKWrapper, which takes its paths from the app's JNIReaderBridge,
 * so initialize sets that bridge up with the application context.
 */
package com.adobe.rmsdk.android;

import android.content.Context;

import de.lorbevex.ekz.onleihe.interfaces.utils.JNIReaderBridge;

public final class RMSDKJavaBridge {

    private RMSDKJavaBridge() {
    }

    /**
     * Returns false when there is no context to run with.
     */
    public static boolean initialize(Context context) {
        if (context == null) {
            return false;
        }
        JNIReaderBridge.getInstance().init(context.getApplicationContext());
        return true;
    }
}
