// Stand-in for the Sony-like enterprise SDK (com.velnenor.enterprise), which no registry serves: the callback of
// a silent uninstall.
package com.velnenor.enterprise;

public abstract class UninstallObserver {
    public abstract void onPackageDeleted(String packageName, int returnCode, String extra);
}
