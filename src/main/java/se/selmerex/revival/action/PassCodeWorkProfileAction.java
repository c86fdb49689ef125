/*
 * An action run inside a work profile that sends the user to set the device (parent profile)
 * screen lock the profile's policy requires. It applies only on Nougat or later, when this app
 * owns the profile and the parent's active password is not sufficient.
 */
package se.selmerex.revival.action;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import se.selmerex.revival.Compability;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;

/**
 * The device's screen lock that the policy of the work profile asks for (set from inside the profile).
 */
public class PassCodeWorkProfileAction extends SecurityAction {

    public PassCodeWorkProfileAction() {
        super(ResourceLocator.getString("passcode_workprofile_action"), ACTION_PASSCODEWORKPROFILE);
    }

    @Override
    public void performAction(Context context) {
        // This intent sets the parent profile's password rather than the profile's own challenge.
        context.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD));
    }

    @Override
    public boolean verifyAction(Context context)
    {
        DeviceAdmin dm = DeviceAdminCreator.newInstance(context);
        // The parent-profile call below exists only from Nougat on, so this check also keeps it
        // from running on older releases.
        if (!Compability.isNougatOrLater() || !dm.isRevivalProfileOwner()) {
            return false;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // getParentProfileInstance gives a manager scoped to the parent user, so the check is made
        // against the device lock, not the profile's.
        return !dpm.getParentProfileInstance(dm.getComponentName()).isActivePasswordSufficient();
    }

    @Override
    public String getDescription() {
        return String.format(ResourceLocator.getString("passcode_workprofile_action_description"), RevivalApplication.getName());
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
        return (action != null && action instanceof PassCodeWorkProfileAction);
    }

}
