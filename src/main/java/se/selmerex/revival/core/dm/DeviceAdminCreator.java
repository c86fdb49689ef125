package se.selmerex.revival.core.dm;

import android.content.Context;

/**
 * Creates the DeviceAdmin wrapper; cheap, so callers create one where they need it.
 */
public final class DeviceAdminCreator {
    private DeviceAdminCreator() {
    }

    /**
     * Each call builds a new wrapper; nothing is cached or shared between callers.
     */
    public static DeviceAdmin newInstance(Context context) {
        return new DeviceAdmin(context);
    }
}
