/*
 * Shows the last wizard page. It makes sure the service is running and tells the user setup is
 * complete, naming the registered owner when one is known. On Finish it moves the task to the
 * background and finishes the wizard with RESULT_OK. Back is disabled and does nothing.
 */
package se.selmerex.revival.ui.setup;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.R;
import se.selmerex.revival.RevivalStatus;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.owner.OwnerInfo;

@RequiresApi(api = 11)
public class SetupFinish extends SetupWizardPage {
    public static final String TAG = "SetupFinishTag";

    public static SetupFinish newInstance(Bundle arguments) {
        SetupFinish fragment = new SetupFinish();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createWizardPageView(R.layout.setup_finish, inflater, container);
        getBackButton().setEnabled(false);
        getNextButton().setText("FINISH");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Failing to reach or start the service is only printed; the page still shows its
        // completion message.
        try {
            IRevivalService revivalService = getRevivalService();
            if (revivalService != null) {
                RevivalStatus revivalStatus = revivalService.getStatus();
                int status = revivalStatus.getStatus();
                // Start the service when it is not running
                if ((status & RevivalStatus.REVIVAL_RUNNING) == 0) {
                    revivalService.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        OwnerInfo ownerInfo = OwnerInfo.get(getActivity());
        DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(getActivity());
        String message = "You are all set!";
        // A profile owner gets work-profile wording that always ends with the badged-apps hint.
        // For a device, the owner sentence is added only when a name exists, so an empty name
        // leaves just "You are all set!".
        if (deviceAdmin.isRevivalProfileOwner()) {
            String more = "";
            if (!TextUtils.isEmpty(ownerInfo.realName)) {
                more = " This profile is registered to " + ownerInfo.realName;
            }
            message += more + ". To use your work apps, visit the badged version of the app.";
        } else {
            if (!TextUtils.isEmpty(ownerInfo.realName)) {
                String more = " This device is registered to " + ownerInfo.realName;
                message += more + ". ";
            }
        }
        setSetupWizardPageText(message);
    }

    @Override
    protected String getWizardPageTag() {
        return TAG;
    }

    @Override
    public void onNavigateBack() {
    }

    @Override
    public void onNavigateNext() {
        Activity hostingActivity = getActivity();
        // Moves the whole task behind other tasks before the wizard finishes with RESULT_OK.
        hostingActivity.moveTaskToBack(true);
        finish(Activity.RESULT_OK);
    }
}
