/*
 * Defines a critical-priority security action that activates the Samsung ELM license. verifyAction
 * reports it as needed only while the app is device admin and SamsungKnox says activation is still
 * needed; performAction then asks the SamsungLicenseManager singleton to activate.
 */
package se.selmerex.revival.action;

import android.content.Context;
import android.graphics.drawable.Drawable;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.license.SamsungLicenseManager;
import se.selmerex.util.SamsungKnox;

public class SamsungKnoxLicenseAction extends SecurityAction {

    public SamsungKnoxLicenseAction() {
        super(ResourceLocator.getString("samsung_knox_license"), ACTION_ACTIVATESAMSUNGKNOXLICENSE);
        // Overrides the PRIORITY_HIGH that the SecurityAction constructor sets, so this assignment
        // must come after super.
        priority = PRIORITY_CRITICAL;
    }

    @Override
    public void performAction(Context context) {
        SamsungLicenseManager lm = SamsungLicenseManager.getInstance();
        // With no manager instance the action does nothing, and activateLicense is called only
        // while ELM is not yet active.
        if(lm != null) {
            if(lm.isELMActivated() == false) {
                lm.activateLicense();
            }
        }
    }

    @Override
    public boolean verifyAction(Context context)
    {
        DeviceAdmin dm = DeviceAdminCreator.newInstance(context);
        return (dm.isRevivalDeviceAdmin() && SamsungKnox.NeedSamsungKnoxActivation(context));
    }

    @Override
    public String getDescription() {
        return String.format(ResourceLocator.getString("samsung_knox_action_description"), RevivalApplication.getName());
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
        // Type alone decides: any two instances of this class count as duplicates, whatever their
        // state.
        return (action != null && action instanceof SamsungKnoxLicenseAction);
    }

}
