// Stand-in for the Readium launcher's ContainerHolder (open containers by native pointer), which
// no registry serves.
package com.norveren.care_android_sdk;

import java.util.HashMap;
import java.util.Map;

import org.readium.sdkforcare.android.Container;

public class ContainerHolder {

    private static final ContainerHolder INSTANCE = new ContainerHolder();

    private final Map<Long, Container> mContainers = new HashMap<Long, Container>();

    public static ContainerHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void put(long id, Container container) {
        mContainers.put(id, container);
    }

    public synchronized Container get(long id) {
        return mContainers.get(id);
    }

    public synchronized Container remove(long id) {
        return mContainers.remove(id);
    }
}
