/*
 * Asks for the permissions that enrollment requires but that have not been approved yet, and moves
 * to the finish page once none are left. Each tap on next reaches onNavigateNext, which requests
 * the outstanding permissions, and the system's answer comes back in onRequestPermissionsResult. A
 * denial of fine location is ignored. A denial after which the system will not ask again sets
 * failedPermanently and turns next into a close button that unregisters the engine and finishes
 * the wizard. Any other denial shows a warning, and the next tap asks again.
 */
package se.selmerex.revival.ui.setup;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import se.selmerex.revival.R;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.enroll.EnrollmentManager;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
public class SetupPermissions extends SetupWizardPage {

    public static final String TAG = "SetupPermissionsTag";

    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int PERMISSIONS_REQUEST = 1;


    /**
     * Once true, the next tap closes the wizard instead of asking again, and showResult uses the
     * failed icon and the CLOSE label instead of the warning icon.
     */
    private boolean failedPermanently = false;


    /**
     * Creates a new page
     * @return the new object
     */
    public static SetupPermissions newInstance(Bundle arguments) {
        SetupPermissions setupPermissions = new SetupPermissions();
        setupPermissions.setArguments(arguments);
        return setupPermissions;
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
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * onCreateView
     * @param inflater  layout inflater
     * @param container  container view group
     * @param savedInstanceState   state info
     * @return  the view
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createWizardPageView(R.layout.setup_permissions, inflater, container);
        Button backButton = getBackButton();
        // Back stays disabled, and onNavigateBack does nothing on this page.
        backButton.setEnabled(false);
        Button nextButton = getNextButton();
        nextButton.setText("NEXT");
        return view;
    }

    /**
     * onActivityCreated
     * @param savedInstanceState   state info
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The page starts in the recoverable state whenever its activity is created.
        failedPermanently = false;
    }

    /**
     * onRequestPermissionsResult
     * @param requestCode  request code
     * @param permissions  requested permissions
     * @param grantResults  grant result per requested permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            boolean isAllDone = true;
            // Stops at the first mandatory denial. For example, with location denied and camera
            // granted, location is skipped, isAllDone stays true and onNavigateNext queries the
            // outstanding permissions again.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (permissions[i] != null && permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        continue;   // fine location is optional, continue
                    }
                    // failed to approve this
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        // user denied - never ask again, must fail the whole enrollment
                        failedPermanently = true;
                        showResult(false, "Enrollment failed due to declining mandatory permissions. To access your company's resources you must now re-enroll.");
                        return;
                    }
                    isAllDone = false;
                    break;
                }
            }

            if (isAllDone) {
                // onNavigateNext either requests the permissions still missing or advances to the
                // finish page.
                onNavigateNext();
            } else {
                // user declined one or more permissions
                    showResult(false, "You declined one or more mandatory permissions. If not granted the enrollment will fail and you will have to start over");
            }
            return;
        }
    }


    /**
     * onNavigateBack
     */
    public void onNavigateBack() {
    }

    /**
     * onNavigateNext
     */
    public void onNavigateNext() {
        // Reached from the CLOSE button shown after a permanent denial.
        if (failedPermanently) {
            Engine engine = Engine.getInstance();
            if (engine != null) {
                engine.setEngineRegistered(false);
            }
            // The task goes to the background before the activity finishes with result code 2.
            getActivity().moveTaskToBack(true);
            finish(2);
            return;
        }
        
        // A null or empty array means nothing is left to request.
        String[] perm = EnrollmentManager.getRequiredButUnapprovedPermissions(getActivity());
        if (perm != null && perm.length > 0) {
            requestPermissions(perm, PERMISSIONS_REQUEST);
        } else {
            // Commits with state loss allowed, so the replace does not throw if the activity has
            // already saved its state.
            nextWizardPage(new SetupFinish(), true);
        }
    }

    /**
     * @return  the wizard page tag
     */
    protected String getWizardPageTag() {
        return TAG;
    }

    /**
     * A success hides the icon. A failure shows the failed icon and CLOSE label when the denial is
     * permanent, otherwise only the warning icon.
     */
    private void showResult(boolean success, String message) {
        ImageView imageView = getView().findViewById(R.id.image_result);
        if (imageView != null) {
            if (success) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setImageResource(failedPermanently ? R.drawable.failed_dot : R.drawable.warning_dot);
                imageView.setVisibility(View.VISIBLE);
                if (failedPermanently) {
                    getNextButton().setText("CLOSE");
                }
            }
        }
        setSetupWizardPageText(message);
    }
}
