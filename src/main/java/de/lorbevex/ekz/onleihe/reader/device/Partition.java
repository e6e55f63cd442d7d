/*
 * Wraps one RMSDK partition handle and reads its name, type, root URL and document folder URL
 * through a callback holder that the native call fills. getDefaultPartition walks primary
 * provider, then device 0, then partition 0. loadLibrary and getDevice turn nonzero native handles
 * into Java wrappers and return null for a zero handle.
 */
package de.lorbevex.ekz.onleihe.reader.device;

import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;

public class Partition {

    private long handle;

    public Partition(long handle) {
        this.handle = handle;
    }

    /**
     * The chain is: the provider whose identifier is "primary", its device at index 0, that
     * device's partition at index 0. A missing link at any step makes the result null.
     */
    public static Partition getDefaultPartition() {
        RecordLibrary provider = RecordLibrary.getPrimaryProvider();

        if (provider != null) {
            Device device = provider.getDevice(0);

            if (device != null) {
                return device.getPartition(0);
            }
        }

        return null;
    }

    public String getPartitionName() {
        RMSDKWrapperCallbackParam wrapperParam = new RMSDKWrapperCallbackParam();
        RMSDK_API.partition_getPartitionName(handle, wrapperParam);
        // The native call stores the string in objectVal, so the cast assumes that field holds a
        // String or null.
        return (String)wrapperParam.objectVal;
    }

    public String getPartitionType() {
        RMSDKWrapperCallbackParam wrapperParam = new RMSDKWrapperCallbackParam();
        RMSDK_API.partition_getPartitionType(handle, wrapperParam);
        return (String)wrapperParam.objectVal;
    }

    public String getRootURL() {
        RMSDKWrapperCallbackParam wrapperParam = new RMSDKWrapperCallbackParam();
        RMSDK_API.partition_getRootURL(handle, wrapperParam);
        return (String)wrapperParam.objectVal;
    }

    public String getDocumentFolderURL() {
        RMSDKWrapperCallbackParam wrapperParam = new RMSDKWrapperCallbackParam();
        RMSDK_API.partition_getDocumentFolderURL(handle, wrapperParam);
        return (String)wrapperParam.objectVal;
    }

    /**
     * This returns the activation package's RecordLibrary, a different class from the
     * device-package RecordLibrary of the same simple name, hence the fully qualified type.
     */
    public de.lorbevex.ekz.onleihe.reader.activation.RecordLibrary loadLibrary() {
        // Zero stands for "no library loaded", so callers must check for null.
        long libraryHandle = RMSDK_API.partition_loadLibrary(handle);

        if (libraryHandle != 0) {
            return new de.lorbevex.ekz.onleihe.reader.activation.RecordLibrary(libraryHandle);
        } else {
            return null;
        }
    }

    public Device getDevice() {
        // Gives a new Device wrapper on each call. Object identity therefore says nothing about
        // whether two results are the same device.
        long deviceHandle = RMSDK_API.partition_getDevice(handle);

        if (deviceHandle != 0) {
            return new Device(deviceHandle);
        } else {
            return null;
        }
    }

}
