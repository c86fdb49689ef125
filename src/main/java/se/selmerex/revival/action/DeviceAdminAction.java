/*
 * A security action that asks the user to make the app a device administrator. It applies only
 * while device administration is available and the app is not yet an admin, and any other
 * DeviceAdminAction counts as its duplicate.
 */
package se.selmerex.revival.action;

import android.content.Context;
import android.graphics.drawable.Drawable;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.ui.Policies;

public class DeviceAdminAction extends SecurityAction {

    public DeviceAdminAction() {
        super(ResourceLocator.getString("deviceadmin_action"), ACTION_ACTIVATEDEVICEADMIN);
    }

    @Override
    public void performAction(Context context) {
        Policies.activateDeviceAdmin(context, 0);
    }

    @Override
    public boolean verifyAction(Context context)
    {
        DeviceAdmin dm = DeviceAdminCreator.newInstance(context);
        // Both parts must hold, so once activation succeeds isRevivalDeviceAdmin turns true and
        // the action no longer applies.
        return (dm.isDeviceAdminAvailable() && !dm.isRevivalDeviceAdmin());
    }

    @Override
    public String getDescription() {
        return String.format(ResourceLocator.getString("deviceadmin_action_description"), RevivalApplication.getName());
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
        // A type check alone, so two instances are always duplicates whatever their state;
        // instanceof already gives false for null.
        return (action != null && action instanceof DeviceAdminAction);
    }

}
