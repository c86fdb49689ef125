/*
 * A security action that leads the user to the usage access settings screen. It is still needed
 * while the usage-stats app op for this app's uid is not allowed, and any other DataUsageAction
 * counts as its duplicate.
 */
package se.selmerex.revival.action;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.provider.Settings;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;

/**
 * Asks the user for usage access, which the data usage of the apps is read through.
 */
public class DataUsageAction extends SecurityAction {

    public DataUsageAction() {
        super(ResourceLocator.getString("datausage_action"), ACTION_DATAUSAGE);
    }

    @Override
    public void performAction(Context context) {
        // Only opens the settings screen; whether access was granted is seen on a later
        // verifyAction.
        context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    @Override
    public boolean verifyAction(Context context)
    {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Any mode other than MODE_ALLOWED, such as the default or ignored, keeps the action
        // pending.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) != AppOpsManager.MODE_ALLOWED;
    }

    @Override
    public String getDescription() {
        return String.format(ResourceLocator.getString("datausage_action_description"), RevivalApplication.getName());
    }

    @Override
    public Drawable getDefaultIcon(Context context) {
        return context.getResources().getDrawable(ResourceLocator.drawable.get(context, "badge_blue_dot"));
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public void onRemove() {

    }

    @Override
    public boolean isDuplicate(Action action) {
        // instanceof is already false for null, so any non-null DataUsageAction matches.
        return (action != null && action instanceof DataUsageAction);
    }

}
