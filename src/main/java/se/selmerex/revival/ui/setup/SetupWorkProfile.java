/*
 * Provisions an Android work profile through the platform's managed profile flow, or continues
 * setup when this app already owns the profile. On next, a profile owner advances to the managed
 * account, device admin or finish page. Otherwise it builds a provisioning intent with the admin
 * component, encryption and colour options and the engine's exported data, and starts that intent
 * for a result. Before launching, it suppresses action notifications and marks its result as
 * ignored. onActivityResult and onResume clear both, so SetupWizard.onPause does not post a
 * reminder while provisioning is on screen. A successful result records the new profile and
 * finishes the wizard with RESULT_OK.
 */
package se.selmerex.revival.ui.setup;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import androidx.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import se.selmerex.revival.Compability;
import se.selmerex.revival.R;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.core.dm.DeviceAdminReceiver;
import se.selmerex.revival.enroll.EnrollmentManager;
import se.selmerex.util.SamsungKnox;
import se.selmerex.util.Util;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
public class SetupWorkProfile extends SetupWizardPage {

    public static final String TAG = "SetupWorkProfileTag";

    /**
     * The only request code handled in onActivityResult.
     */
    private static final int REQUEST_PROVISION_MANAGED_PROFILE = 1;
    private static final int REQUEST_PROVISION_DEVICE_OWNER = 2;


    /**
     * Creates a new page
     * @return the new object
     */
    public static SetupWorkProfile newInstance(Bundle arguments) {
        SetupWorkProfile setupWorkProfile = new SetupWorkProfile();
        setupWorkProfile.setArguments(arguments);
        return setupWorkProfile;
    }

    /**
     * onCreate
     * @param savedInstanceState  state data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
    }

    /**
     * onCreateView
     * @param inflater  layout inflater
     * @param container  container view group
     * @param savedInstanceState   state info
     * @return  the view
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createWizardPageView(R.layout.setup_workprofile, inflater, container);
        Button backButton = getBackButton();
        // Back starts disabled; onNavigateBack forwards to the activity's back handling.
        backButton.setEnabled(false);
        Button nextButton = getNextButton();
        // showResult(true, ...) changes the label back to NEXT once a profile exists.
        nextButton.setText("SET UP");
        return view;
    }

   /**
     * onResume
     */
    @Override
    public void onResume() {
        // Coming back from the provisioning screen resumes the page, so the ignore flag is cleared
        // and any pending work profile reminder is cancelled while the page is visible.
        setIgnoreResult(false);
        EnrollmentManager.cancelNotifyWorkProfileSetup(getActivity());
        super.onResume();
    }

    /**
     * onAttach
     * @param context  the context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * onDetach
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * onActivityCreated
     * @param savedInstanceState   state info
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When already profile owner, the page opens with the success icon and a NEXT label;
        // otherwise an outstanding reminder is cancelled.
        DeviceAdmin da = DeviceAdminCreator.newInstance(getActivity());
        if (da.isRevivalProfileOwner()) {
            showResult(true, "Work profile successfully provisioned! Now, tap NEXT to continue setup");
        } else {
            EnrollmentManager.cancelNotifyWorkProfileSetup(getActivity());
        }
    }

    /**
     * onActivityResult

     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        extra data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the ignore flag and notification suppression set in onNavigateNext are undone,
        // whatever the outcome.
        setIgnoreResult(false);
        ActionManager.getInstance(getActivity()).setSuppressNotifications(false);

        switch (requestCode) {
            case REQUEST_PROVISION_MANAGED_PROFILE:
                if (resultCode == Activity.RESULT_OK) {
                    Engine.ManagedProfileProvisioned(getActivity(), false);
                    // Success finishes the whole wizard instead of moving to another page.
                    finish(Activity.RESULT_OK);
               } else {
                    showResult(false, "Work profile provisioning failed or was canceled.");
                }
                break;
        }
    }

    /**
     * @return  the wizard page tag
     */
    protected String getWizardPageTag() {
        return TAG;
    }

    /**
     * onNavigateBack
     */
    public void onNavigateBack() {
        getActivity().onBackPressed();
    }

    /**
     * onNavigateNext
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onNavigateNext() {
        Activity activity = getActivity();
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        DeviceAdmin da = DeviceAdminCreator.newInstance(activity);
        AndroidEMM.AndroidEMMInfo info = AndroidEMM.get(activity);
        // As profile owner, no provisioning is needed and the next page is chosen; the
        // one-argument nextWizardPage finishes instead when the SINGLEPAGE option is set.
        if (da.isRevivalProfileOwner()) {
            // We are already setup
            // next step is account management?
            if (info.isManagedAccountSupported()) {
                // setup managed account
                nextWizardPage(new SetupManagedAccount());
            } else if (SamsungKnox.NeedSamsungKnoxActivation(activity)) {
                // Knox licence activation continues on the device admin page.
                nextWizardPage(new SetupDeviceAdmin());
            } else {
                // all done
                nextWizardPage(new SetupFinish());
            }
        } else {
            // requirements
            if (Compability.isMarshmallowOrLater()) {
                // Marshmallow and later take the admin receiver component; earlier versions take
                // only the package name.
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                        DeviceAdminReceiver.getComponentName(activity));
            } else {
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                        activity.getPackageName());
            }

            // optional launch options
            if (Compability.isNougatOrLater()) {
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION,
                        info.workProfile.skipEncryption);
            }
            // The snow_background colour is passed to Util.parseColor as the default for the
            // configured main colour.
            if (Compability.isNougatOrLater()) {
                int defaultColor = ResourceLocator.color.getColor(activity, "snow_background");
                int color = Util.parseColor(info.workProfile.mainColor, defaultColor);
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MAIN_COLOR, color);
            }

            // add data for engine to import
            PersistableBundle pb = new PersistableBundle();
            // Provisioning starts only if export succeeds and yields a non-empty bundle; otherwise
            // an error is shown and nothing is launched.
            if (Engine.exportData(activity, pb) && pb.size() > 0) {
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, pb);

                // A null result means no activity on the device handles the provisioning intent.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    // suppress action service notifications while provisioning
                    ActionManager.getInstance(getActivity()).setSuppressNotifications(true);
                    // Set before launching, so the pause caused by the provisioning screen is not
                    // treated as a failed setup in SetupWizard.onPause.
                    setIgnoreResult(true);
                    startActivityForResult(intent, REQUEST_PROVISION_MANAGED_PROFILE);
                } else {
                    showResult(false, "Work profile provisioning not supported");
                }
            } else {
                showResult(false, "Failed to export enrollment data to new profile");
            }
        }
    }

    /**
     * A success shows the ok icon and sets NEXT. A failure shows the failed icon and keeps the SET
     * UP label, so the next tap tries provisioning again.
     */
    private void showResult(boolean success, String message) {
        ImageView imageView = getView().findViewById(R.id.image_result);
        if (imageView != null) {
            imageView.setImageResource(success ? R.drawable.ok_dot : R.drawable.failed_dot);
            imageView.setVisibility(View.VISIBLE);
        }
        setSetupWizardPageText(message);

        if (success) {
            getNextButton().setText("NEXT");
        }
    }
}
