/*
 * An action that finishes managed-account setup by opening the setup wizard with the
 * managed-account type as a single page. It applies only when this app is profile or device owner,
 * managed accounts are supported and the account is not yet provisioned. Any other
 * ManagedAccountAction counts as its duplicate.
 */
package se.selmerex.revival.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.ui.setup.SetupWizard;

public class ManagedAccountAction extends AndroidEMMAction {
    public ManagedAccountAction() {
        super(ResourceLocator.getString("managedaccount_setup"), ACTION_MANAGEDACCOUNT);
    }

    @Override
    public void performAction(Context context) {
       Intent intent = new Intent(context, SetupWizard.class);
       intent.putExtra(SetupWizard.EXTRA_SETUPWIZARD_TYPE, SetupWizard.SETUPWIZARD_TYPE_MANAGEDACCOUNT);
       intent.putExtra(SetupWizard.EXTRA_SETUPWIZARD_OPTIONS, SetupWizard.SETUPWIZARD_OPTIONS_SINGLEPAGE);
       context.startActivity(intent);
    }

    @Override
    public boolean verifyAction(Context context)
    {
        DeviceAdmin dm = DeviceAdminCreator.newInstance(context);
        AndroidEMM.AndroidEMMInfo info = AndroidEMM.get(context);
        // All three checks must hold; once provisioning completes, the last check turns false and
        // the action no longer applies.
        return dm.isRevivalProfileOrDeviceOwner() && info.isManagedAccountSupported() && !info.isManagedAccountProvisioned();
    }

    @Override
    public String getDescription() {
        return String.format(ResourceLocator.getString("managedaccount_finishsetup"), RevivalApplication.getName());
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
        // A type check alone, so every instance is a duplicate of every other; instanceof already
        // gives false for null.
        return (action != null && action instanceof ManagedAccountAction);
    }
}
