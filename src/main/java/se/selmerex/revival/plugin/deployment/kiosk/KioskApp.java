/*
 * Parses one allowed-app entry of the form "package" or "package:hidden" into a package name and a
 * hidden flag.
 */
package se.selmerex.revival.plugin.deployment.kiosk;

import android.text.TextUtils;

public class KioskApp {
    private String packageName = "";
    private boolean hidden = false;

    //-------------------------------------------------------------------------
    KioskApp(String rawKioskAppInfo) {
        // Null or empty input leaves an empty package name, and only the first ':' splits. For
        // example, "com.a:HIDDEN" gives "com.a" hidden, while "com.a:" and "com.a:x" give "com.a"
        // not hidden.
        if (!TextUtils.isEmpty(rawKioskAppInfo)) {
            int index = rawKioskAppInfo.indexOf(':');
            if (index != -1) {
                packageName = rawKioskAppInfo.substring(0, index);

                if (index < rawKioskAppInfo.length() - 1) {
                    String mods = rawKioskAppInfo.substring(index + 1);

                    if (mods.equalsIgnoreCase("hidden"))
                        hidden = true;
                }

            } else
                packageName = rawKioskAppInfo;
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isHidden() {
        return hidden;
    }
}
