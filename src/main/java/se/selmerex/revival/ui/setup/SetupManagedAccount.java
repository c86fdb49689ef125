/*
 * Sets up a managed Google Play account through a numbered sequence of stages held in
 * currentStage. The stages wait for the Google services id, prepare Google Play, get a server
 * session, request an authentication token, add the work account, and then finish.
 * processNextStage advances the sequence. It is called directly, from the dpcsupport callbacks,
 * from a content observer on the gservices provider, or from service notifications in
 * onRevivalNotify. The token from the token notification is kept in a field for the account stage.
 * Any failure goes through showResult, which turns Back into Retry to re-run the current stage,
 * while Next skips to the following wizard page.
 */
package se.selmerex.revival.ui.setup;

import android.accounts.Account;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;

import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.R;
import se.selmerex.revival.RevivalStatus;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.deviceinfo.DeviceInfoRevival;
import se.selmerex.util.SamsungKnox;

@RequiresApi(api = 11)
public class SetupManagedAccount extends SetupWizardPage {
    public static final String TAG = "SetupManagedAccountTag";

    /**
     * The gservices provider is queried for the android_id key; an empty value is taken to mean
     * Google Play is not ready yet.
     */
    private static final Uri GSERVICES_URI = Uri.parse("content://com.google.android.gsf.gservices");
    private static final String GSERVICES_KEY_ANDROID_ID = "android_id";

    /**
     * Stages run in this numeric order. processNextStage adds one, and STAGE_TOKEN can step back
     * to STAGE_SESSION. The step counter shows "n/5", using STAGE_ACCOUNT as the total.
     */
    private static final int STAGE_GSERVICES = 1;
    private static final int STAGE_GOOGLEPLAY = 2;
    private static final int STAGE_SESSION = 3;
    private static final int STAGE_TOKEN = 4;
    private static final int STAGE_ACCOUNT = 5;
    private static final int STAGE_DONE = 6;

    public static SetupManagedAccount newInstance(Bundle arguments) {
        SetupManagedAccount fragment = new SetupManagedAccount();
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
        View view = createWizardPageView(R.layout.setup_managedaccount, inflater, container);
        getBackButton().setEnabled(false);
        getNextButton().setText("NEXT");
        getNextButton().setEnabled(false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // The observer is removed on detach so provider changes stop calling into this fragment.
        if (androidIdObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(androidIdObserver);
            androidIdObserver = null;
        }
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In single-page mode the Next button reads Close from the start.
        if ((getOptions() & SetupWizard.SETUPWIZARD_OPTIONS_SINGLEPAGE) > 0) {
            getNextButton().setText("CLOSE");
        }

        setSetupWizardPageText("Please wait while setting up a managed Google Play account. This might take a while.");

        showProgressBar();

        workAccountSupport = new AndroidForWorkAccountSupport(getActivity(), DeviceAdminCreator.newInstance(getActivity()).getComponentName());

        // Each time the activity is created, the sequence restarts from the first stage.
        currentStage = STAGE_GSERVICES;
        setupManagedAccount();
    }

    @Override
    public void onNavigateBack() {
        // Back is enabled only after a failure and labelled RETRY; it sets the flag and reuses the
        // retry path in onNavigateNext.
        shouldRetry = true;
        onNavigateNext();
    }

    @Override
    public void onNavigateNext() {
        // The retry path resets the result dot and buttons, then re-runs currentStage, so a retry
        // resumes at the failed stage rather than at the start.
        if (shouldRetry) {
            shouldRetry = false;

            showProgressBar();
            ImageView resultImageView = (ImageView) getView().findViewById(R.id.image_result);
            if (resultImageView != null) {
                resultImageView.setVisibility(View.GONE);
            }

            getNextButton().setText((getOptions() & SetupWizard.SETUPWIZARD_OPTIONS_SINGLEPAGE) > 0 ? "CLOSE" : "NEXT");
            getNextButton().setEnabled(false);

            getBackButton().setText("");
            getBackButton().setEnabled(false);

            setupManagedAccount();
        } else {
            // Without a pending retry, Next leaves the page: Knox activation, if still needed,
            // comes before the finish page.
            if (SamsungKnox.NeedSamsungKnoxActivation(getActivity())) {
                nextWizardPage(new SetupDeviceAdmin());
            } else {
                nextWizardPage(new SetupFinish());
            }
        }
    }

    @Override
    protected String getWizardPageTag() {
        return TAG;
    }

    @Override
    void onRevivalNotify(int handlerId, int notification, String message) {
        switch (handlerId) {
            // Session with the SDM server
            case Engine.EVENT_SESSION:
                // Notification 3 advances one stage from wherever currentStage is, and 6 fails the
                // setup; other values are ignored.
                if (notification == 3) {
                    processNextStageOnUiThread();
                } else if (notification == 6) {
                    showResult(false, "Failed to configure a managed account: No session with SDM server");
                }
                break;
            // Google Play authentication token
            case Engine.EVENT_AUTHENTICATION_TOKEN:
                // Notification 5 carries the token in the message, and it is stored before
                // advancing so STAGE_ACCOUNT can use it; any other value for this event fails.
                if (notification == 5) {
                    authenticationToken = message;
                    processNextStageOnUiThread();
                } else {
                    showResult(false, "Failed to configure a managed account: No authentication token retrieved");
                }
                break;
        }
    }

    /**
     * Runs processNextStage on the activity's UI thread by posting it from a separate short-lived
     * thread, since the stages update views.
     */
    private void processNextStageOnUiThread() {
        new Thread(new Runnable() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processNextStage();
                    }
                });
            }
        }).start();
    }

    private void processNextStage() {
        // The increment stops at STAGE_DONE, so further calls re-run the done stage instead of
        // going past it.
        if (currentStage != STAGE_DONE) {
            currentStage++;
        }
        setupManagedAccount();
    }

    private void setupManagedAccount() {
        setupManagedAccount(currentStage);
    }

    private void setupManagedAccount(int stage) {
        try {
            switch (stage) {
                case STAGE_GSERVICES:
                    // With no android id yet, one observer is registered, and its onChange
                    // advances the stage; the null check keeps a retry from registering a second
                    // one.
                    if (TextUtils.isEmpty(getGooglePlayAndroidId())) {
                        setManagedAccountStageText("Waiting for Google Play to be available");
                        if (androidIdObserver == null) {
                            androidIdObserver = new AndroidIdObserver(new Handler());
                            getActivity().getContentResolver().registerContentObserver(GSERVICES_URI, false, androidIdObserver);
                        }
                    } else {
                        processNextStage();
                    }
                    break;
                case STAGE_GOOGLEPLAY:
                    setManagedAccountStageText("Preparing Google Play");
                    // Asynchronous: success advances, and failure shows the error, with a hint to
                    // set up later when the Play Store is outdated.
                    workAccountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
                        @Override
                        public void onSuccess() {
                            processNextStage();
                        }

                        @Override
                        public void onFailure(WorkingEnvironmentCallback.Error error) {
                            String errorMessage = "Failed to configure a managed account: ";
                            errorMessage += error.toString();
                            if (error == WorkingEnvironmentCallback.Error.PLAY_STORE_OUTDATED) {
                                errorMessage += "\n\nYou can setup a managed account later when Google Play is updated";
                            }
                            showResult(false, errorMessage);
                        }
                    });
                    break;
                case STAGE_SESSION:
                    IRevivalService revivalService = getRevivalService();
                    if (revivalService == null) {
                        throw new Exception("No SDM service available");
                    }
                    RevivalStatus revivalStatus = revivalService.getStatus();
                    int status = revivalStatus.getStatus();
                    // Bit 2: service running, bit 4: online (session with the server)
                    if ((status & RevivalStatus.REVIVAL_RUNNING) == 0) {
                        // If the service is not running it is started, and the EVENT_SESSION
                        // notification advances later. If it runs but is offline, neither branch
                        // acts and the stage waits for that notification. If it is online, the
                        // stage advances at once.
                        setManagedAccountStageText("Waiting for session with SDM");
                        revivalService.start();
                    } else if ((status & RevivalStatus.REVIVAL_ONLINE) != 0) {
                        processNextStage();
                    }
                    break;
                case STAGE_TOKEN:
                    revivalService = getRevivalService();
                    revivalStatus = revivalService.getStatus();
                    status = revivalStatus.getStatus();
                    // When offline, the service is restarted and currentStage drops back. Example:
                    // at stage 4 offline it becomes 3, and the next session notification 3 raises
                    // it to 4 and repeats this check.
                    if ((status & RevivalStatus.REVIVAL_ONLINE) == 0) {
                        if ((status & RevivalStatus.REVIVAL_RUNNING) != 0) {
                            revivalService.stop();
                        }
                        revivalService.start();
                        currentStage--;
                    } else {
                        AndroidEMM.AndroidEMMInfo androidEMMInfo = AndroidEMM.get(getActivity());
                        if (!androidEMMInfo.isManagedAccountSupported()) {
                            throw new Exception("No Google Play EMM enterprise available");
                        }
                        setManagedAccountStageText("Authenticating with Google Play");
                        // The token comes back later through the EVENT_AUTHENTICATION_TOKEN
                        // notification, not from this call.
                        revivalService.requestAuthenticationToken(androidEMMInfo.enterpriseId, DeviceInfoRevival.getSupports(getActivity()));
                    }
                    break;
                case STAGE_ACCOUNT:
                    // The token starts as an empty string, so reaching this stage without
                    // notification 5 fails here.
                    if (TextUtils.isEmpty(authenticationToken)) {
                        throw new Exception("No authentication token exists");
                    }
                    setManagedAccountStageText("Creating a managed account on device");
                    workAccountSupport.addAndroidForWorkAccount(authenticationToken, new WorkAccountAddedCallback() {
                        @Override
                        public void onAccountReady(Account account, String deviceScopeId) {
                            processNextStage();
                        }

                        @Override
                        public void onFailure(WorkAccountAddedCallback.Error error) {
                            showResult(false, "Failed to configure a managed account: " + error.toString());
                        }
                    });
                    break;
                case STAGE_DONE:
                    try {
                        // Enabling managed configurations may fail without blocking the result;
                        // the error is only printed.
                        ManagedConfigurationsSupport managedConfigurationsSupport = new ManagedConfigurationsSupport(getActivity(), DeviceAdminCreator.newInstance(getActivity()).getComponentName());
                        managedConfigurationsSupport.enableManagedConfigurations();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        revivalService = getRevivalService();
                        revivalStatus = revivalService.getStatus();
                        status = revivalStatus.getStatus();
                        // The server is told the account is ready only while online and when a
                        // user id is known; errors are printed and ignored.
                        if ((status & RevivalStatus.REVIVAL_ONLINE) > 0) {
                            AndroidEMM.AndroidEMMInfo androidEMMInfo = AndroidEMM.get(getActivity());
                            if (!TextUtils.isEmpty(androidEMMInfo.userId)) {
                                revivalService.managedGooglePlayAccountReady(androidEMMInfo.enterpriseId, androidEMMInfo.userId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The stage reports success whatever happened in the two steps above.
                    showResult(true, "A managed account has been created for you and Google Play is ready for use!");
                    break;
            }
        } catch (Exception e) {
            showResult(false, "Failed to configure a managed account: " + e.getMessage());
        }
    }

    /**
     * Next is always enabled afterwards, and Back only after a failure, where it serves as Retry.
     * Labels depend on the single-page option: CLOSE or NEXT on success, SETUP LATER or SKIP on
     * failure.
     */
    private void showResult(boolean result, String message) {
        hideProgressBar();
        ImageView resultImageView = (ImageView) getView().findViewById(R.id.image_result);
        if (resultImageView != null) {
            resultImageView.setImageResource(result ? R.drawable.ok_dot : R.drawable.failed_dot);
            resultImageView.setVisibility(View.VISIBLE);
        }
        setSetupWizardPageText(message);
        // Clearing the stage text also refreshes the step counter, which keeps showing, for
        // example, "3/5" after a failure at stage 3.
        setManagedAccountStageText("");
        getNextButton().setEnabled(true);
        getBackButton().setEnabled(!result);
        if (result) {
            getBackButton().setText("");
            getNextButton().setText((getOptions() & SetupWizard.SETUPWIZARD_OPTIONS_SINGLEPAGE) > 0 ? "CLOSE" : "NEXT");
        } else {
            getBackButton().setText("RETRY");
            getNextButton().setText((getOptions() & SetupWizard.SETUPWIZARD_OPTIONS_SINGLEPAGE) > 0 ? "SETUP LATER" : "SKIP");
        }
    }

    private void setManagedAccountStageText(String text) {
        // Looks the view up in the activity, and the step counter is refreshed only when this text
        // view exists.
        TextView stageText = (TextView) getActivity().findViewById(R.id.setup_page_stage_text);
        if (stageText != null) {
            stageText.setText(text);
            updateManagedAccountStageStepText();
        }
    }

    private void updateManagedAccountStageStepText() {
        String text = "";
        TextView stageText = (TextView) getActivity().findViewById(R.id.setup_page_stage_number);
        if (stageText != null) {
            // Example: stage 2 shows "2/5", while STAGE_DONE (6) leaves the counter empty.
            if (currentStage != STAGE_DONE) {
                text = currentStage + "/" + STAGE_ACCOUNT;
            }
            stageText.setText(text);
        }
    }

    /**
     * Built with a Handler created on the thread that runs the first stage, so change callbacks
     * are delivered through that thread's looper.
     */
    private class AndroidIdObserver extends ContentObserver {
        AndroidIdObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Each change re-queries the provider. Once an id is present, the observer removes
            // itself and advances past STAGE_GSERVICES.
            if (!TextUtils.isEmpty(getGooglePlayAndroidId())) {
                getActivity().getContentResolver().unregisterContentObserver(this);
                androidIdObserver = null;
                processNextStage();
            }
        }
    }

    /**
     * Passes the key as the selection argument and reads the second column of the first row.
     * Returns null when there is no cursor, no row or fewer than two columns, and always closes
     * the cursor.
     */
    private String getGooglePlayAndroidId() {
        Context context = getActivity();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(GSERVICES_URI, null, null, new String[]{GSERVICES_KEY_ANDROID_ID}, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                return cursor.getString(1);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Set by the Retry button and cleared by the next onNavigateNext, which then re-runs the
     * current stage instead of leaving the page.
     */
    private boolean shouldRetry = false;
    private int currentStage = STAGE_GSERVICES;
    /**
     * Filled by token notification 5 and read only by STAGE_ACCOUNT.
     */
    private String authenticationToken = "";
    private AndroidForWorkAccountSupport workAccountSupport = null;
    private AndroidIdObserver androidIdObserver = null;
}
