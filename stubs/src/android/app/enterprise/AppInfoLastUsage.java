// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: an app's usage.
package android.app.enterprise;

public class AppInfoLastUsage {
    public String mPackageName;
    public long mLastLaunchTime;
    public int mLaunchCountPerMonth;
}
