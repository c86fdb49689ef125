/*
 * Runs the enrollment step of the setup wizard: it shows a progress indicator, asks the bound
 * service to enroll on a worker thread, then shows success or failure and picks the next page.
 * onCreate reads the enrollment data and flags from the arguments, and onActivityCreated starts
 * enrollWithServer. Results come back through onRevivalNotify as registration notifications, where
 * 5 is success and 2 or 6 is failure. A failure on the worker thread is posted to the main thread
 * as notification 6, so every outcome reaches showResult. The enrollmentCompleted flag set there
 * also controls back navigation, and the Next button is enabled only after success.
 */
package se.selmerex.revival.ui.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import se.selmerex.revival.Compability;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.R;
import se.selmerex.revival.RegistrationReminder;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalStatus;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.enroll.EnrollmentManager;
import se.selmerex.revival.enroll.umc.UMCManager;
import se.selmerex.util.SamsungKnox;

@RequiresApi(api = 11)
public class SetupEnrolling extends SetupWizardPage {
    public static final String TAG = "SetupEnrollingTag";

    /**
     * The bundle carries the parcelable EnrollmentInfo and two optional boolean flags, all read
     * back in onCreate.
     */
    public static SetupEnrolling newInstance(Bundle arguments) {
        SetupEnrolling fragment = new SetupEnrolling();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * This stays null when no arguments were supplied, so the enrollment attempt in
     * onActivityCreated throws and is shown as a failure.
     */
    private EnrollmentInfo enrollmentInfo = null;
    private boolean allowCancel = true;
    private boolean allowChangeMethod = true;
    /**
     * Set only by a notification of 5, and never cleared afterwards.
     */
    private boolean enrollmentCompleted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            enrollmentInfo = arguments.getParcelable("se.selmerex.revival.extra.enrollment_info");
            // A missing key keeps the field's default of true.
            allowCancel = arguments.getBoolean("enrollment.allow.cancel", allowCancel);
            allowChangeMethod = arguments.getBoolean("enrollment.allow.change.method", allowChangeMethod);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createWizardPageView(R.layout.setup_enrolling, inflater, container);
        // Next stays disabled until showResult reports success, so the user cannot skip past a
        // running or failed enrollment.
        getNextButton().setEnabled(false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showProgressBar();

        // Errors thrown before the worker thread starts, such as an unreachable service or an
        // unsupported enrollment type, end here as a generic failure result.
        try {
            enrollWithServer(enrollmentInfo);
        } catch (Exception e) {
            showResult(false, ResourceLocator.getString(getActivity(), "enrollment_failed"));
        }
    }

    @Override
    public void onNavigateBack() {
        getActivity().onBackPressed();
    }

    @Override
    public void onNavigateNext() {
        Context context = getActivity();
        DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);
        AndroidEMM.AndroidEMMInfo androidEMMInfo = AndroidEMM.get(context);

        // The checks run in priority order. A pending work profile always comes first. Device
        // admin setup follows when the app is not admin or activation is still needed. A device
        // owner with managed-account support gets that page, and any other case goes straight to
        // finish.
        if (EnrollmentManager.shouldSetupWorkProfile(context)) {
            nextWizardPage(new SetupWorkProfile());
        } else if (!deviceAdmin.isRevivalDeviceAdmin() || SamsungKnox.NeedSamsungKnoxActivation(context)) {
            nextWizardPage(new SetupDeviceAdmin());
        } else if (deviceAdmin.isRevivalDeviceOwner() && androidEMMInfo.isManagedAccountSupported()) {
            nextWizardPage(new SetupManagedAccount());
        } else {
            nextWizardPage(new SetupFinish());
        }
    }

    @Override
    protected String getWizardPageTag() {
        return TAG;
    }

    @Override
    void onRevivalNotify(int handlerId, int notification, String message) {
        Context context = getActivity();

        switch (handlerId) {
            case Engine.EVENT_REGISTRATION:
                switch (notification) {
                    case 2:
                    case 5:
                    case 6:
                        // 5 means the enrollment succeeded, the others that it failed
                        if (notification == 5) {
                            enrollmentCompleted = true;
                            // Enrollment is done, so any pending registration reminders are
                            // dropped.
                            RegistrationReminder.cancelAll(context);

                            // This extra step runs only on eligible devices. Its errors are
                            // printed and do not turn the shown result into a failure.
                            if (Compability.isSamsungDevice() && UMCManager.isDeviceEligibleForEnrollment(context)) {
                                try {
                                    UMCManager umcManager = new UMCManager(context);
                                    umcManager.finishEnrollment(enrollmentCompleted, message);
                                } catch (RevivalException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // For example, a message "Timeout" becomes "Timeout.", then a blank
                            // line, then the retry hint.
                            message = message + ".\n\n" + ResourceLocator.getString(context, "enrolling_retry");
                        }
                        showResult(enrollmentCompleted, message);
                        break;
                }
                break;
        }
    }

    @Override
    boolean isBackButtonPressAllowed() {
        // Back is refused for auto-enrollment, after success, or when cancelling was not allowed.
        // Otherwise the superclass decides.
        return enrollmentInfo.getAutoEnroll() || enrollmentCompleted || !allowCancel ? false : super.isBackButtonPressAllowed();
    }

    private void enrollWithServer(final EnrollmentInfo enrollmentInfo) throws RevivalException {
        Context context = getActivity();
        // The service is fetched on the main thread and captured as final so that the worker
        // thread can use it.
        final IRevivalService revivalService = getRevivalService();
        if (revivalService == null) {
            throw new RevivalException(String.format(ResourceLocator.getString(context, "cant_reach_service"), RevivalApplication.getName()));
        }

        String message = "";
        // Server enrollment shows the server address, while app-only and company-code enrollment
        // show the user name. Any other type aborts before the worker thread starts.
        switch (enrollmentInfo.getEnrollmentType()) {
            case EnrollmentInfo.ENROLL_TYPE_APPENROLL:
                message = String.format(ResourceLocator.getString(context, "enroll_trying_with_apponly"), RevivalApplication.getName(), enrollmentInfo.getCredentials().getUserName());
                break;
            case EnrollmentInfo.ENROLL_TYPE_COMPANYCODE:
                message = String.format(ResourceLocator.getString(context, "enroll_trying_with_company_code"), RevivalApplication.getName(), enrollmentInfo.getCredentials().getUserName());
                break;
            case EnrollmentInfo.ENROLL_TYPE_SERVER:
                if (enrollmentInfo.getAutoEnroll()) {
                    message = String.format(ResourceLocator.getString(context, "enroll_auto"), RevivalApplication.getName(), enrollmentInfo.getServerAddress());
                } else {
                    message = String.format(ResourceLocator.getString(context, "enroll_trying_with_server"), RevivalApplication.getName(), enrollmentInfo.getServerAddress());
                }
                break;
            default:
                throw new RevivalException(ResourceLocator.getString(context, "unsupported_enrollment"));
        }

        // For example, "Enrolling with server X" becomes "Enrolling with server X. " followed by
        // the localized wait text and "...".
        message += ". " + ResourceLocator.getString(context, "please_wait") + "...";
        setSetupWizardPageText(message);

        // The blocking enroll call runs off the main thread. Any status other than REVIVAL_RUNNING
        // is turned into an exception so that it takes the same failure path.
        new Thread(new Runnable() {
            public void run() {
                try {
                    RevivalStatus status = revivalService.enroll(enrollmentInfo);
                    if (status.getStatus() != RevivalStatus.REVIVAL_RUNNING) {
                        throw new RevivalException(status);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Shown as the engine shows a failed enrollment, or the page keeps waiting
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (isAdded())
                                onRevivalNotify(Engine.EVENT_REGISTRATION, 6, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * This shows the outcome icon and text in place of the progress bar.
     */
    private void showResult(boolean result, String message) {
        hideProgressBar();

        ImageView resultImageView = (ImageView) getView().findViewById(R.id.image_result);
        // The icon is optional in the layout, and only the text is updated when it is absent.
        if (resultImageView != null) {
            resultImageView.setImageResource(result ? R.drawable.ok_dot : R.drawable.failed_dot);
            resultImageView.setVisibility(View.VISIBLE);
        }

        setSetupWizardPageText(message);

        // On failure both buttons are left as they were, so Next stays disabled and a retry goes
        // back through the earlier page.
        if (result) {
            getBackButton().setEnabled(false);
            getNextButton().setEnabled(true);
        }
    }
}
