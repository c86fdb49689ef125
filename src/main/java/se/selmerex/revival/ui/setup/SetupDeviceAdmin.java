/*
 * Setup wizard page that makes the app a device administrator and, on Samsung devices that need
 * it, activates the Knox license before moving on to the permissions or finish page.
 * onNavigateNext runs the flow: if the app is not yet admin it requests activation; once it is, it
 * checks Knox and then picks the next page. Both results arrive later as local broadcasts, which
 * call onNavigateNext again on success or show a warning on failure. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package se.selmerex.revival.ui.setup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import se.selmerex.revival.Compability;
import se.selmerex.revival.R;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.enroll.EnrollmentManager;
import se.selmerex.revival.license.SamsungLicenseManager;
import se.selmerex.revival.ui.Policies;
import se.selmerex.util.SamsungKnox;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
public class SetupDeviceAdmin extends SetupWizardPage {

    static public final String TAG = "SetupWorkDeviceAdminTag";
    /**
     * Set after Knox activation succeeds, so the next pass goes straight to SetupFinish without
     * the permission check.
     */
    private boolean skipPermissions;

    /**
     * Builds the page with its arguments attached, as fragments need.
     */
    public static SetupDeviceAdmin newInstance(Bundle args) {
        SetupDeviceAdmin myFragment = new SetupDeviceAdmin();
        myFragment.setArguments(args);

        return myFragment;
    }

    public SetupDeviceAdmin() {
        skipPermissions = false;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getArguments();

        IntentFilter intentFilter = new IntentFilter("policies.deviceadmin.activation");
        // The Knox result action is only listened for on Samsung devices.
        if (Compability.isSamsungDevice()) {
            intentFilter.addAction("samsunglicensemanager.knox.activation");
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                deviceAdminActivationReceiver,
                intentFilter
        );
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceAdminActivationReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = createWizardPageView(R.layout.setup_deviceadmin, inflater, container);

        // Back is disabled on this page, and onNavigateBack does nothing.
        getBackButton().setEnabled(false);
        getNextButton().setText("NEXT");

        return rootView;
    }

    @Override
    protected String getWizardPageTag() {
        return SetupDeviceAdmin.TAG;
    }

    @Override
    public void onNavigateBack() {
    }

    @Override
    public void onNavigateNext() {
        Context context = getActivity();
        DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);
        // Hides the result icon and clears the text before each attempt, so an earlier warning
        // does not linger.
        ImageView view = (ImageView) getView().findViewById(R.id.image_result);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        setSetupWizardPageText("");

        // Activation replies with a "policies.deviceadmin.activation" broadcast, and the receiver
        // then calls this method again.
        if (!deviceAdmin.isRevivalDeviceAdmin()) {
            Policies.activateDeviceAdmin(context, 0);
        } else {
            boolean navigate = true;
            if (SamsungKnox.NeedSamsungKnoxActivation(context)) {
                SamsungLicenseManager manager = SamsungLicenseManager.getInstance();

                // A null manager or an already activated license counts as done and lets
                // navigation go ahead.
                if (manager != null && !manager.isELMActivated()) {
                    // showResult re-enables Next, so it must come before the line that disables it
                    // while the Knox broadcast is pending.
                    showResult(true, "Waiting for Knox activation");
                    getNextButton().setEnabled(false);
                    navigate = false;
                    manager.activateLicense();
                }
            }

            if (navigate) {
                String [] unapprovedPermissions = null;
                if (!skipPermissions) {
                    unapprovedPermissions = EnrollmentManager.getRequiredButUnapprovedPermissions(getActivity());
                }
                // A null array, which is used when permissions are skipped, is treated like an
                // empty one and leads to SetupFinish.
                if (unapprovedPermissions != null && unapprovedPermissions.length > 0) {
                    nextWizardPage(new SetupPermissions(), true);
                } else {
                    nextWizardPage(new SetupFinish(), true);
                }
            }
        }
    }

    /**
     * Success hides the icon but keeps its space; failure shows the warning icon. Both re-enable
     * Next so the user can try again.
     */
    private void showResult(boolean ok, String message) {
        ImageView view = (ImageView) getView().findViewById(R.id.image_result);
        if (view != null) {
            if (ok) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setImageResource(R.drawable.warning_dot);
                view.setVisibility(View.VISIBLE);
            }
        }

        setSetupWizardPageText(message);
        getNextButton().setEnabled(true);
    }

    private BroadcastReceiver deviceAdminActivationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "policies.deviceadmin.activation":
                    int flags = intent.getIntExtra("policies.policy.flags", 0);
                    // Ignore broadcasts about deactivation
                    if ((flags & 2) == 0) {
                        // Compared with Activity.RESULT_OK, which is -1.
                        int result = intent.getIntExtra("policies.deviceadmin.result", 0);
                        if (result == Activity.RESULT_OK) {
                            onNavigateNext();
                        } else {
                            showResult(false,
                                    "This app will not work if not accepted as a Device Administrator. " +
                                            "Please accept Snow as a Device Administrator.");
                        }
                    }
                    break;
                case "samsunglicensemanager.knox.activation":
                    boolean ok = intent.getBooleanExtra("samsunglicensemanager.extra.knox.activation.result",false);
                    if (ok) {
                        // Device admin is already active at this point, so calling onNavigateNext
                        // again skips the Knox check and goes to the next page.
                        skipPermissions = true;
                        onNavigateNext();
                    } else {
                        showResult(false,"Please accept Samsung Knox license agreement.");
                    }
                    break;
            }
        }
    };

}
