/*
 * Runs a device enrollment against the revival service and shows its progress and outcome on one
 * screen. onCreate binds the views, reads the enrollment settings from the launching intent,
 * fetches the service, registers the callback and starts the first attempt through
 * registerOnServer. registerOnServer puts the screen into its waiting state and calls the
 * service's enroll on a background thread. Completion arrives later through callbackHandler as
 * EVENT_REGISTRATION notifications, which switch the screen to its success or failure layout. A
 * start-up failure is reported the same way, as a synthetic code 6. onDestroy unregisters the
 * callback.
 */
package se.selmerex.revival.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.selmerex.revival.Compability;
import se.selmerex.revival.RegistrationReminder;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalServiceCallbackHandler;
import se.selmerex.revival.RevivalStatus;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.enroll.umc.UMCManager;

public class Registering extends RegisterBase {
	private ProgressBar progressBar = null;
	private ImageView headerLogoView = null;
	private TextView statusView = null;
	private TextView headerTextView = null;
	private Button settingsButton = null;
	private Button tryAgainButton = null;
	private Button closeButton = null;
	private CheckBox openConsoleCheckBox = null;
	/**
	 * Drawable ids looked up by name in onCreate ("ok_dot" and "failed_dot") and set on the header
	 * logo for success or failure.
	 */
	private int ok48Id;
	private int error48Id;
    /**
     * Set only when a code 5 notification arrives. From then on the back key is ignored, and the
     * value is passed to the UMC finishEnrollment call.
     */
    private boolean registrationCompleted = false;
    private RevivalServiceCallbackHandler callbackHandler = new RevivalServiceCallbackHandler() {
        @Override
        public void onRevivalNotify(final int contactType, final int statusCode, String statusMessage) {
            // Only registration events are handled; notifications of any other contact type are
            // dropped without touching the screen.
            switch (contactType) {
                // Enrollment notifications
                case Engine.EVENT_REGISTRATION:
                    // Codes 2, 5 and 6 end the waiting state. Any other registration code falls
                    // through with no effect, so the progress bar stays visible. Code 6 is also
                    // the code the background thread in registerOnServer posts when enroll fails.
                    switch (statusCode) {
                        case 2:
                        case 5:
                        case 6:
                            progressBar.setVisibility(View.GONE);
                            // Code 5 means the enrollment succeeded
                            if (statusCode == 5) {
                                registrationCompleted = true;
                                RegistrationReminder.cancelAll(Registering.this);
                                headerLogoView.setImageResource(ok48Id);
                                headerTextView.setText(ResourceLocator.getString(
                                        Registering.this, "enrollment_completed"));
                                openConsoleCheckBox.setVisibility(View.VISIBLE);
                                settingsButton.setVisibility(View.GONE);
                                tryAgainButton.setVisibility(View.GONE);
                                closeButton.setVisibility(View.VISIBLE);
                                // The UMC step runs only on eligible Samsung devices, after the
                                // success layout is already shown. A RevivalException from it is
                                // only printed, so the screen still reports success.
                                if (Compability.isSamsungDevice() &&
                                        UMCManager.isDeviceEligibleForEnrollment(Registering.this)) {
                                    try {
                                        UMCManager umcManager = new UMCManager(Registering.this);
                                        umcManager.finishEnrollment(registrationCompleted, statusMessage);
                                    } catch (final RevivalException re) {
                                        re.printStackTrace();
                                    }
                                }
                            } else {
                                headerLogoView.setImageResource(error48Id);
                                headerTextView.setText(ResourceLocator.getString(
                                        Registering.this, "enrollment_failed"));
                                closeButton.setVisibility(View.GONE);
                                settingsButton.setVisibility(View.VISIBLE);
                                tryAgainButton.setVisibility(View.VISIBLE);
                                // The retry hint is appended to the message received. For example,
                                // "Timeout" becomes "Timeout." followed by a blank line and the
                                // enrolling_retry text.
                                statusMessage += ".\n\n" + ResourceLocator.getString(Registering.this,
                                        "enrolling_retry");
                            }
                            statusView.setText(statusMessage);
                            headerLogoView.setVisibility(View.VISIBLE);
                        break;
                    }
                break;
                }
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The layout, view ids and strings are all resolved by name through ResourceLocator at
        // runtime rather than through generated R constants.
        setContentView(ResourceLocator.layout.get(this, "registering"));

        statusView = (TextView) findViewById(ResourceLocator.id.get(this, "TextViewStatus"));
        progressBar = (ProgressBar) findViewById(ResourceLocator.id.get(this, "ProgressBar"));
    	headerLogoView = (ImageView) findViewById(ResourceLocator.id.get(this, "HeaderLogo"));
    	headerTextView = (TextView) findViewById(ResourceLocator.id.get(this, "HeaderText"));
        openConsoleCheckBox = (CheckBox) findViewById(ResourceLocator.id.get(this, "CheckBoxOpenConsole"));
        settingsButton = (Button) findViewById(ResourceLocator.id.get(this, "ButtonSettings"));
        tryAgainButton = (Button) findViewById(ResourceLocator.id.get(this, "ButtonTryAgain"));
        closeButton = (Button) findViewById(ResourceLocator.id.get(this, "ButtonClose"));

        ok48Id = ResourceLocator.drawable.get(this, "ok_dot");
        error48Id = ResourceLocator.drawable.get(this, "failed_dot");
        // The open_console string is a format pattern that takes the application name.
        openConsoleCheckBox.setText(String.format(ResourceLocator.getString(this, "open_console"),
                RevivalApplication.getName()));
        settingsButton.setText(ResourceLocator.getString(this, "settings"));
        tryAgainButton.setText(ResourceLocator.getString(this, "try_again"));
        closeButton.setText(ResourceLocator.getString(this, "close"));
        // When an extra is missing, allowCancel and allowChangeMethod keep the values they already
        // held; the same three extras are forwarded unchanged if the user opens settings.
        enrollmentInfo = intent.getParcelableExtra("se.selmerex.revival.extra.enrollment_info");
        allowCancel = intent.getBooleanExtra("enrollment.allow.cancel", allowCancel);
        allowChangeMethod = intent.getBooleanExtra("enrollment.allow.change.method", allowChangeMethod);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newIntent = new Intent(Registering.this, Register.class);
                newIntent.putExtra("se.selmerex.revival.extra.enrollment_info", enrollmentInfo);
                newIntent.putExtra("enrollment.allow.cancel", allowCancel);
                newIntent.putExtra("enrollment.allow.change.method", allowChangeMethod);
                // REORDER_TO_FRONT brings an existing Register activity forward instead of
                // stacking a new one. This screen then finishes itself.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(newIntent);
                finish();
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If the service reference is null by now, the exception is only printed and
                    // the failure layout stays as it is.
                    registerOnServer(enrollmentInfo);
                } catch (final RevivalException re) {
                    re.printStackTrace();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the console option is unchecked, the whole task is sent to the background.
                // In both cases the activity finishes with RESULT_OK.
                if (!openConsoleCheckBox.isChecked()) {
                    moveTaskToBack(true);
                }

                setResult(RESULT_OK);
                finish();
            }
        });

        try {
            // If no service instance exists, the callback is skipped and registerOnServer throws
            // cant_reach_service. That exception lands in the catch below.
            revivalService = ControlCenter.getRevivalServiceInstance();

            if (revivalService != null) {
                revivalService.registerCallback(callbackHandler.getRevivalServiceCallback());
            }

            registerOnServer(enrollmentInfo);
        } catch (final Exception e) {
            // Unlike a failed enrollment, a start-up failure offers only the close button. The
            // message is internal_error followed by the exception text.
            progressBar.setVisibility(View.GONE);
            headerLogoView.setImageResource(error48Id);
            headerTextView.setText(
                    ResourceLocator.getString(this, "enrollment_failed"));
            headerLogoView.setVisibility(View.VISIBLE);
            tryAgainButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            statusView.setText(ResourceLocator.getString(this, "internal_error") + ": " +
                    e.getMessage());
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the service from notifying a destroyed screen. Clearing the
        // reference makes later registerOnServer calls fail fast.
        if (revivalService != null) {
            try {
                revivalService.unregisterCallback(callbackHandler.getRevivalServiceCallback());
            } catch (final RemoteException re) {
                re.printStackTrace();
            }

            revivalService = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) for auto-enrollment, after success, or when cancelling
        // is not allowed. This check reads enrollmentInfo as taken from the launching intent.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (enrollmentInfo.getAutoEnroll() ||
                    registrationCompleted ||
                    !allowCancel) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    /**
     * Requires a connected service. The status text is built from the enrollment type, and an
     * unknown type throws unsupported_enrollment before any view changes.
     */
    private void registerOnServer(final EnrollmentInfo enrollmentInfo) throws RevivalException {
        if (revivalService == null) {
            throw new RevivalException(String.format(ResourceLocator.getString(this,
                    "cant_reach_service"), RevivalApplication.getName()));
        }

        String statusMessage;

        switch (enrollmentInfo.getEnrollmentType()) {
            // Placing default first does not change matching: the named cases below are still
            // chosen for their values.
            default:
                throw new RevivalException(ResourceLocator.getString(
                        this, "unsupported_enrollment"));
            // App only
            case EnrollmentInfo.ENROLL_TYPE_APPENROLL:
                statusMessage = String.format(ResourceLocator.getString(this, "enroll_trying_with_apponly"),
                        RevivalApplication.getName(),
                        enrollmentInfo.getCredentials().getUserName());
                break;
            // Company code
            case EnrollmentInfo.ENROLL_TYPE_COMPANYCODE:
                statusMessage = String.format(ResourceLocator.getString(this, "enroll_trying_with_company_code"),
                        RevivalApplication.getName(),
                        enrollmentInfo.getCredentials().getUserName());
                break;
            // Direct server enrollment
            case EnrollmentInfo.ENROLL_TYPE_SERVER:
                // Server enrollment words the message differently for automatic and user-started
                // attempts. Both wordings take the application name and the server address.
                if (enrollmentInfo.getAutoEnroll()) {
                    statusMessage = String.format(ResourceLocator.getString(this, "enroll_auto"),
                            RevivalApplication.getName(), enrollmentInfo.getServerAddress());
                } else {
                    statusMessage = String.format(ResourceLocator.getString(this, "enroll_trying_with_server"),
                            RevivalApplication.getName(), enrollmentInfo.getServerAddress());
                }
                break;
        }

        // Every message ends with ". " + please_wait + "...". For example, the server text becomes
        // "<server text>. <please_wait>...".
        statusMessage += ". " + ResourceLocator.getString(this, "please_wait") + "...";

        // The device-admin note is added as a separate paragraph only where Compability reports
        // device admin as available.
        if (Compability.isDeviceAdminAvailable()) {
            statusMessage += "\n\n" + String.format(ResourceLocator.getString(
                    this, "during_enrollment"), RevivalApplication.getName());
        }
        statusView.setText(statusMessage);
        headerTextView.setText(RevivalApplication.getName() + " - " +
                ResourceLocator.getString(this, "enrolling")  + "...");
        // INVISIBLE keeps the settings and retry buttons' layout space while hidden. GONE removes
        // the close button and logo from the layout entirely.
        settingsButton.setVisibility(View.INVISIBLE);
        tryAgainButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.GONE);
        headerLogoView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // enroll runs off the UI thread. Only REVIVAL_RUNNING counts as accepted,
                    // meaning the final result will come later through the callback; any other
                    // status is turned into an exception.
                    RevivalStatus status = revivalService.enroll(enrollmentInfo);

                    if (status.getStatus() != RevivalStatus.REVIVAL_RUNNING) {
                        throw new RevivalException(status);
                    }
                } catch(final Exception e) {
                    e.printStackTrace();
                    // Shown as the engine shows a failed enrollment, or the screen keeps waiting
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The exception message becomes the status text, and the callback then
                            // appends the retry hint and shows the failure layout.
                            callbackHandler.onRevivalNotify(Engine.EVENT_REGISTRATION, 6, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
