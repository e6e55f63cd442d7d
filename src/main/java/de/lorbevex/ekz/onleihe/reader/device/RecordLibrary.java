/*
 * Wraps RMSDK device-provider handles. getProviders lists providers by asking for index 0, 1, 2, …
 * until the native call returns handle 0. getPrimaryProvider picks the first provider whose
 * identifier is "primary". Each provider hands out Device wrappers by index, and
 * Partition.getDefaultPartition uses that as its entry point.
 */
package de.lorbevex.ekz.onleihe.reader.device;

import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDKWrapperCallbackParam;
import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;

import java.util.ArrayList;

public class RecordLibrary {

    private long providerHandle;

    RecordLibrary(long providerHandle) {
        this.providerHandle = providerHandle;
    }

    /**
     * Provider indices are expected to be contiguous from 0, and a zero handle marks the end.
     */
    public static RecordLibrary getProvider(int index) {
        long providerHandle = RMSDK_API.deviceProvider_getProvider(index);

        if (providerHandle != 0) {
            return new RecordLibrary(providerHandle);
        } else {
            return null;
        }
    }

    public static ArrayList<RecordLibrary> getProviders() {
        ArrayList<RecordLibrary> providerList = new ArrayList<>();
        // The loop has no upper bound and stops only when getProvider returns null. Example: if
        // indices 0 and 1 give handles and index 2 gives 0, the list holds two entries.
        for (int i = 0 ; true ; ++i) {
            RecordLibrary recordLibrary = getProvider(i);
            if (recordLibrary == null) {
                return providerList;
            }
            providerList.add(recordLibrary);
        }
    }

    /**
     * This builds the whole provider list on each call and then scans it in index order, so the
     * first match wins.
     */
    public static RecordLibrary getPrimaryProvider() {
        ArrayList<RecordLibrary> providers = getProviders();
        for (RecordLibrary library : providers) {
            if (library.getIdentifier().equals("primary")) {
                return library;
            }
        }
        return null;
    }

    public String getIdentifier() {
        RMSDKWrapperCallbackParam wrapperParam = new RMSDKWrapperCallbackParam();
        RMSDK_API.deviceProvider_getIdentifier(providerHandle, wrapperParam);
        // The identifier comes back through the callback holder's string accessor and is compared
        // by the caller.
        return wrapperParam.getStringVal();
    }

    public Device getDevice(int index) {
        long deviceHandle = RMSDK_API.deviceProvider_getDevice(providerHandle, index);

        if (deviceHandle != 0) {
            return new Device(deviceHandle);
        } else {
            return null;
        }
    }

}
