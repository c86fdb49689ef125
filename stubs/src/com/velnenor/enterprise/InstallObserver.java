// Stand-in for the Sony-like enterprise SDK (com.velnenor.enterprise), which no registry serves: the callback of
// a silent install (an abstract class, like UninstallObserver).
package com.velnenor.enterprise;

public abstract class InstallObserver {
    public abstract void onPackageInstalled(String packageName, int returnCode, String extra);
}
