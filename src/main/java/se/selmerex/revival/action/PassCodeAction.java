/*
 * A security action that opens the system screen for setting a new device password. It applies
 * while this app is device administrator and the current password does not meet the active policy.
 * Any other PassCodeAction counts as its duplicate.
 */
package se.selmerex.revival.action;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;

public class PassCodeAction extends SecurityAction {

    public PassCodeAction() {
        super(ResourceLocator.getString("passcode_action"), ACTION_PASSCODE);
    }

    @Override
    public void performAction(Context context) {
        // Starts the platform's set-new-password activity with no extras; the user chooses the
        // password there, against the requirements the admin policy sets.
        context.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
    }

    @Override
    public boolean verifyAction(Context context)
    {
        DeviceAdmin dm = DeviceAdminCreator.newInstance(context);
        // The action stops applying as soon as the active password satisfies the policy, or when
        // the app is no longer admin.
        return (dm.isRevivalDeviceAdmin() && !dm.isActivePasswordSufficient());
    }

    @Override
    public String getDescription() {
        return String.format(ResourceLocator.getString("passcode_action_description"), RevivalApplication.getName());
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
        return (action != null && action instanceof PassCodeAction);
    }

}
