/*
 * Thin wrapper around one device handle that is passed as a long to the RMSDK_API calls. Its
 * getters read device strings through a callback holder, and getPartition wraps partition handles.
 */
package de.lorbevex.ekz.onleihe.reader.device;

import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;

public class Device {

    /**
     * Set once by the package-private constructor, so only code in this package (RecordLibrary,
     * Partition) creates Device objects.
     */
    private long deviceHandle;

    Device(long deviceHandle) {
        this.deviceHandle = deviceHandle;
    }

    public String getDeviceName() {
        RMSDKWrapperCallbackParam wrapperParam = new RMSDKWrapperCallbackParam();
        // The native call fills wrapperParam, and its toString() gives the result, so no value is
        // returned directly.
        RMSDK_API.device_getDeviceName(deviceHandle, wrapperParam);
        return wrapperParam.toString();
    }

    public String getDeviceType() {
        RMSDKWrapperCallbackParam wrapperParam = new RMSDKWrapperCallbackParam();
        RMSDK_API.device_getDeviceType(deviceHandle, wrapperParam);
        return wrapperParam.toString();
    }

    public Partition getPartition(int index) {
        // A zero handle means there is no partition at that index, and the method then returns
        // null.
        long partitionHandle = RMSDK_API.device_getPartition(deviceHandle, index);
        if (partitionHandle != 0) {
            return new Partition(partitionHandle);
        }
        return null;
    }

}
