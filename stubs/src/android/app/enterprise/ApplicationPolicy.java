// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: app control of a plain
// device. Installing records the APK's package as a managed app; the lists and states live in memory.
package android.app.enterprise;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationPolicy {
    private final Context context;
    private final Set<String> installed = set(), noUninstall = set(), disabled = set(), blackList = set(),
            whiteList = set(), forceStopBlackList = set();

    protected ApplicationPolicy(Context context) { this.context = context.getApplicationContext(); }
    private static Set<String> set() { return Collections.newSetFromMap(new ConcurrentHashMap<>()); }
    public boolean installApplication(String apkPath, boolean installOnSdCard) { return updateApplication(apkPath); }

    /**
     * Only reads the package name from the APK and records it, while the SDK installs or updates
     * the APK on the device; installApplication ignores the card flag and does the same.
     */
    public boolean updateApplication(String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return false;
        }
        installed.add(info.packageName);
        return true;
    }

    /**
     * Besides packages the package manager knows, a package recorded by installApplication counts
     * as installed here even though nothing was put on the device.
     */
    public boolean isApplicationInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return installed.contains(packageName);
        }
    }

    /**
     * Only drops the record; the SDK removes the package from the device, so a package the package
     * manager knows stays installed and keeps being reported so.
     */
    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        if (noUninstall.contains(packageName) || !isApplicationInstalled(packageName)) {
            return false;
        }
        installed.remove(packageName);
        return true;
    }

    public String[] getInstalledManagedApplicationsList() { return installed.toArray(new String[0]); }

    public boolean getApplicationUninstallationEnabled(String packageName) {
        return !noUninstall.contains(packageName);
    }

    public void setApplicationUninstallationEnabled(String packageName) { noUninstall.remove(packageName); }
    public void setApplicationUninstallationDisabled(String packageName) { noUninstall.add(packageName); }
    public boolean getApplicationStateEnabled(String packageName) { return !disabled.contains(packageName); }
    public void setEnableApplication(String packageName) { disabled.remove(packageName); }
    /**
     * Enabling and disabling only mark the name; the SDK actually disables the app so it cannot be
     * launched.
     */
    public void setDisableApplication(String packageName) { disabled.add(packageName); }

    public String[] getApplicationStateList(boolean enabled) {
        List<String> list = new ArrayList<>(enabled ? installed : disabled);
        if (enabled) {
            list.removeAll(disabled);
        }
        return list.toArray(new String[0]);
    }

    public void setApplicationStateList(String[] packageNames, boolean enabled) {
        for (String packageName : packageNames) {
            if (enabled) {
                setEnableApplication(packageName);
            } else {
                setDisableApplication(packageName);
            }
        }
    }

    public void enableAndroidBrowser() { setEnableApplication("com.android.browser"); }
    public void disableAndroidBrowser() { setDisableApplication("com.android.browser"); }
    public void enableAndroidMarket() { setEnableApplication("com.android.vending"); }
    public void disableAndroidMarket() { setDisableApplication("com.android.vending"); }
    public void enableVoiceDialer() { setEnableApplication("com.android.voicedialer"); }
    public void disableVoiceDialer() { setDisableApplication("com.android.voicedialer"); }
    public void enableYouTube() { setEnableApplication("com.google.android.youtube"); }
    public void disableYouTube() { setDisableApplication("com.google.android.youtube"); }

    /**
     * Both shortcut methods only check that the package is installed; the SDK adds or removes the
     * icon on the given home screen.
     */
    public boolean addHomeShortcut(String packageName, String homePackageName) {
        return isApplicationInstalled(packageName);
    }

    public boolean deleteHomeShortcut(String packageName, String homePackageName) {
        return isApplicationInstalled(packageName);
    }

    /**
     * The black and white lists are recorded but enforce nothing here, whereas the SDK blocks
     * installing a blacklisted package.
     */
    public void addAppPackageNameToBlackList(String packageName) { blackList.add(packageName); }
    public void removeAppPackageNameFromBlackList(String packageName) { blackList.remove(packageName); }
    public void addAppPackageNameToWhiteList(String packageName) { whiteList.add(packageName); }
    public void removeAppPackageNameFromWhiteList(String packageName) { whiteList.remove(packageName); }
    public List<AppControlInfo> getAppPackageNamesAllBlackLists() { return controlInfo(blackList); }
    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() { return controlInfo(whiteList); }

    /**
     * Always returns a single entry credited to this app, unlike the SDK, which returns one entry
     * for each admin that set a list.
     */
    private List<AppControlInfo> controlInfo(Set<String> entries) {
        AppControlInfo info = new AppControlInfo();
        info.adminPackageName = context.getPackageName();
        info.entries = new ArrayList<>(entries);
        return Collections.singletonList(info);
    }

    public List<String> getPackagesFromForceStopBlackList() { return new ArrayList<>(forceStopBlackList); }

    /**
     * Recorded only; the SDK also stops the user from force-stopping these packages.
     */
    public boolean addPackagesToForceStopBlackList(List<String> packageNames) {
        forceStopBlackList.addAll(packageNames);
        return true;
    }

    public AppInfoLastUsage[] getAllAppLastUsage() { return usageOfLastMonth(); }
    public AppInfoLastUsage[] getAvgNoAppUsagePerMonth() { return usageOfLastMonth(); }

    private AppInfoLastUsage[] usageOfLastMonth() {
        long now = System.currentTimeMillis();
        List<AppInfoLastUsage> usages = new ArrayList<>();
        for (UsageStats stats : ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryAndAggregateUsageStats(now - 30L * 24 * 3600 * 1000, now).values()) {
            AppInfoLastUsage usage = new AppInfoLastUsage();
            usage.mPackageName = stats.getPackageName();
            usage.mLastLaunchTime = stats.getLastTimeUsed();
            usage.mLaunchCountPerMonth = stats.getAppLaunchCount();
            usages.add(usage);
        }
        return usages.toArray(new AppInfoLastUsage[0]);
    }
}
