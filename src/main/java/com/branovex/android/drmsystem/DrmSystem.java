package com.branovex.android.drmsystem;

import com.branovex.android.plugin.ResourceProvider;

/**
 * A DRM system registered with the SDK; it may add resources (licences, certificates) to a
 * download.
 */
public interface DrmSystem extends ResourceProvider {
}
