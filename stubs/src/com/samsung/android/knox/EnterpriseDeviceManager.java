// Stand-in for Samsung's Knox 3 SDK (com.samsung.android.knox), which no registry serves: a view of the device
// registered as the "enterprise_policy" service (see android.app.enterprise.EnterpriseDeviceManager).
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {
    private final android.app.enterprise.EnterpriseDeviceManager device;

    private EnterpriseDeviceManager(android.app.enterprise.EnterpriseDeviceManager device) { this.device = device; }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(
                (android.app.enterprise.EnterpriseDeviceManager) context.getSystemService("enterprise_policy"));
    }

    // Knox API level of the device: the newest SDK, as android.app.enterprise's getEnterpriseSdkVer (Knox 3.7)
    public static int getAPILevel() { return 33; }

    public ApplicationPolicy getApplicationPolicy() { return (ApplicationPolicy) device.getApplicationPolicy(); }
    public RestrictionPolicy getRestrictionPolicy() { return (RestrictionPolicy) device.getRestrictionPolicy(); }
}
