/*
 * Callback contract taking a package name, an int action and a replacing flag.
 */
package se.selmerex.revival.pkg;

public interface OnPackageChangeListener {
    public void onPackageChanged(String packageName, int action, boolean replacing);
}
