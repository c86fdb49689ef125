// Stand-in for the Sony-like enterprise SDK (com.velnenor.enterprise), which no registry serves: the one-time
// password lock, kept in the app's preferences.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.Context;

public class DeviceSecurity extends Store {
    public DeviceSecurity(Context context) { super(context); }
    public boolean isDeviceOtpLocked() { return is("otpLocked"); }

    public boolean lockDeviceOtp(ComponentName admin, String password, String message, String phoneNumber) {
        return lock();
    }

    public boolean lockDeviceOtpLockout(ComponentName admin, String message, String phoneNumber) { return lock(); }

    private boolean lock() {
        if (isDeviceOtpLocked()) {
            return false;
        }
        put("otpLocked", true);
        return true;
    }

    public boolean unlockDeviceOtp(ComponentName admin) {
        if (!isDeviceOtpLocked()) {
            return false;
        }
        put("otpLocked", false);
        return true;
    }
}
