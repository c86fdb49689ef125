/*
 * Prompts the user to finish work profile setup. The action stays valid while the app is not
 * profile owner, and performing it opens the SetupWizard activity in work profile mode.
 */
package se.selmerex.revival.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.ui.setup.SetupWizard;

public class WorkProfileAction extends AndroidEMMAction {
    public WorkProfileAction() {
        super(ResourceLocator.getString("workprofile_setup"), ACTION_WORKPROFILE);
    }

    @Override
    public void performAction(Context context) {
       // No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in must be able to start
       // activities on its own, such as an Activity.
       Intent intent = new Intent(context, SetupWizard.class);
       intent.putExtra(SetupWizard.EXTRA_SETUPWIZARD_TYPE, SetupWizard.SETUPWIZARD_TYPE_WORKPROFILE);
       context.startActivity(intent);
    }

    @Override
    public boolean verifyAction(Context context)
    {
        DeviceAdmin dm = DeviceAdminCreator.newInstance(context);
        // Once the app becomes profile owner this returns false, which marks the setup as done.
        return !dm.isRevivalProfileOwner();
    }

    @Override
    public String getDescription() {
        return String.format(ResourceLocator.getString("workprofile_finishsetup"), RevivalApplication.getName());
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
        // Type alone decides: any two WorkProfileAction instances count as duplicates.
        return (action != null && action instanceof WorkProfileAction);
    }
}
