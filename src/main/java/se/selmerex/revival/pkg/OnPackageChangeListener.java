package se.selmerex.revival.pkg;

public interface OnPackageChangeListener {
    public void onPackageChanged(String packageName, int percent, boolean done);
}
