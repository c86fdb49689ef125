/*
 * Hosts the setup wizard pages in one container and connects them to the revival service. onCreate
 * starts client initialisation. When onRevivalClientReady arrives, it keeps the client, registers
 * the callback handler, and adds the first page chosen by the intent's type extra unless a page
 * has already been restored. Each page reports itself through onSetupWizardPageCreated, which is
 * how the current page is tracked. That page receives service notifications while it is visible,
 * and it can block the back key. onResume marks the wizard as running and drops pending actions
 * the wizard covers. onPause clears that mark and either posts a work profile reminder or queues
 * one action for the setup step that is still missing.
 */
package se.selmerex.revival.ui.setup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import se.selmerex.revival.IRevivalClient;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.OnRevivalClientReadyListener;
import se.selmerex.revival.R;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.RevivalClient;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalServiceCallbackHandler;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.action.Action;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.action.DeviceAdminAction;
import se.selmerex.revival.action.ManagedAccountAction;
import se.selmerex.revival.action.SamsungKnoxLicenseAction;
import se.selmerex.revival.action.SecurityAction;
import se.selmerex.revival.action.WorkProfileAction;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.enroll.EnrollmentManager;
import se.selmerex.util.SamsungKnox;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SetupWizard extends Activity implements OnRevivalClientReadyListener, SetupWizardPage.SetupWizardPageCreatedListener {

    /**
     * Values of EXTRA_SETUPWIZARD_TYPE, read in beginSetupWizard; a missing extra gives 0, which,
     * like any other unlisted value, only shows a toast and adds no page.
     */
    public static final int SETUPWIZARD_TYPE_FULLENROLLMENT = 1;
    public static final int SETUPWIZARD_TYPE_WORKPROFILE = 2;
    public static final int SETUPWIZARD_TYPE_MANAGEDACCOUNT = 3;
    public static final int SETUPWIZARD_TYPE_PERMISSIONS = 4;

    /**
     * Bit flags read from the page arguments in SetupWizardPage.createWizardPageView; with
     * SINGLEPAGE set, nextWizardPage(page) finishes the activity with RESULT_OK instead of
     * replacing the page.
     */
    public static final int SETUPWIZARD_OPTIONS_NONE = 0;
    public static final int SETUPWIZARD_OPTIONS_SINGLEPAGE = 1;

    public static final String EXTRA_SETUPWIZARD_TYPE = "se.selmerex.revival.setupwizard.extra.type";
    public static final String EXTRA_SETUPWIZARD_OPTIONS = "se.selmerex.revival.setupwizard.extra.options";

    /**
     * Null until onRevivalClientReady, so getRevivalService returns null before then.
     */
    private IRevivalClient revivalClient = null;
    /**
     * Created once per activity and registered with the service, then unregistered using the same
     * handler object.
     */
    private final ServiceCallbackHandler callbackHandler = new ServiceCallbackHandler(this);
    /**
     * Set by each page as its view is created; read by onPause, onKeyDown and the callback
     * handler, and null until the first page exists.
     */
    private SetupWizardPage currentSetupWizardPage = null;

    /**
     * OnCreate
     * @param savedInstanceState  state data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_wizard);

        // setup revival client
        try {
            // This activity is the ready listener. An initialisation failure is only logged, and
            // then no page is added, because beginSetupWizard is reached only from
            // onRevivalClientReady.
            RevivalClient.initialize(this, null, this);
        } catch (RevivalException e) {
            e.printStackTrace();
        }
    }

    /**
     * OnDestroy
     */
    protected void onDestroy() {
            // Without a service, neither the unregister nor uninitialize runs.
            IRevivalService service = getRevivalService();
            if (service != null) {
                try {
                    service.unregisterCallback(callbackHandler.getRevivalServiceCallback());
                    revivalClient.uninitialize();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        super.onDestroy();
    }

    /**
     * OnResume
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Raised for as long as the wizard is in the foreground.
        RevivalApplication.setSetWizardRunning(true);
        // drop pending actions that this wizard takes care of
        ActionManager am = ActionManager.getInstance(this);
        if (am != null) {
            // These pending actions would repeat steps the wizard is handling itself, so they are
            // removed while it is shown.
            am.removePendingAction(Action.CATEGORY_ANDROIDEMM, Action.ACTION_ANY);
            am.removePendingAction(Action.CATEGORY_SECURITY, SecurityAction.ACTION_ACTIVATEDEVICEADMIN);
            am.removePendingAction(Action.CATEGORY_SECURITY, SecurityAction.ACTION_ACTIVATESAMSUNGKNOXLICENSE);
        }
    }

    /**
     * OnPause
     */
    @Override
    protected void onPause() {
        RevivalApplication.setSetWizardRunning(false);

        // check if we should create a new action for the action service,
        // so that a setup step still missing is not left without something in the action queue
        AndroidEMM.AndroidEMMInfo info = AndroidEMM.get(this);
        // A work profile that is still pending only gets a reminder; in every other state one
        // action may be queued for the missing step.
        if (info.workProfile.provision && info.status == AndroidEMM.STATUS_PENDING) {
            if (currentSetupWizardPage != null) {
                // only the work profile setup page triggers a work profile setup notification
                String tag = currentSetupWizardPage.getWizardPageTag();
                switch (tag) {
                    case SetupWorkProfile.TAG:
                        // Ignore result means that we should not trust the result.
                        if (!currentSetupWizardPage.ignoreResult() && currentSetupWizardPage.getResultCode() != RESULT_OK) {
                            EnrollmentManager.notifyWorkProfileSetup(this);
                        }
                        break;
                }
            }
        } else {

            // At most one action is chosen, in priority order.
            Action action = null;
            DeviceAdmin da = DeviceAdminCreator.newInstance(this);
            // A profile or device owner only needs the managed account step when it is supported
            // but not yet provisioned.
            if (da.isRevivalProfileOwner() || da.isRevivalDeviceOwner()) {
                // Account management?
                if (info.isManagedAccountSupported() && !info.isManagedAccountProvisioned()) {
                    action = new ManagedAccountAction();
                }
            } else {
                // if we should setup work profile, we need to create action to remind user about this
                if (EnrollmentManager.shouldSetupWorkProfile(this)) {
                    action = new WorkProfileAction();
                } else if (Engine.isRegistered(this)) {
                    // schedule device enrollment!
                    if (!da.isRevivalDeviceAdmin()) {
                        action = new DeviceAdminAction();
                    } else {
                        if (SamsungKnox.NeedSamsungKnoxActivation(this)) {
                            // samsung knox support but knox license has not been activated
                            action = new SamsungKnoxLicenseAction();
                        }
                    }
                }
            }
            if (action != null) {
                ActionManager am = ActionManager.getInstance(this);
                am.addAction(action);
            }
        }

        super.onPause();
    }

    /**
     * onKeyDown
     * @param keyCode  the key code
     * @param event  the event
     * @return true if handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the page on screen when it forbids going back.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                currentSetupWizardPage != null &&
                !currentSetupWizardPage.isBackButtonPressAllowed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * OnRevivalClientReady
     * @param revivalClient  the ready client
     */
    public void onRevivalClientReady(IRevivalClient revivalClient) {
        // Stored before registering, because getRevivalService reads this field.
        this.revivalClient = revivalClient;

        // register for callbacks
        IRevivalService service = getRevivalService();
        if (service != null) {
            try {
                service.registerCallback(callbackHandler.getRevivalServiceCallback());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // a restored activity already holds its page
        if (getFragmentManager().findFragmentById(R.id.container) == null) {
            beginSetupWizard();
        }
    }

    /**
     * OnRevivalConnectionLost
     */
    public void onRevivalConnectionLost() {
        // The callback is unregistered on connection loss.
        IRevivalService service = getRevivalService();
        if (service != null) {
            try {
                service.unregisterCallback(callbackHandler.getRevivalServiceCallback());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void beginSetupWizard() {
        // All intent extras go to the page as its arguments, so the options extra reaches
        // createWizardPageView.
        int setupwizardType = getIntent().getIntExtra(EXTRA_SETUPWIZARD_TYPE, 0);
        SetupWizardPage page;
        switch (setupwizardType) {
            case SETUPWIZARD_TYPE_FULLENROLLMENT:
                page = SetupEnrolling.newInstance(getIntent().getExtras());
                break;
            case SETUPWIZARD_TYPE_WORKPROFILE:
                page = SetupWorkProfile.newInstance(getIntent().getExtras());
                break;
            case SETUPWIZARD_TYPE_MANAGEDACCOUNT:
                page = SetupManagedAccount.newInstance(getIntent().getExtras());
                break;
            case SETUPWIZARD_TYPE_PERMISSIONS:
                page = SetupPermissions.newInstance(getIntent().getExtras());
                break;
            default:
                UserInteract.showToast(this, "Setup wizard type not supported", Toast.LENGTH_LONG);
                return;
        }

        // launch setup wizard!
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's tag is used for the fragment, so it can be found by tag later.
                getFragmentManager().beginTransaction().add(R.id.container, page, page.getWizardPageTag()).commit();
            }});
    }

    /**
     * Package-private so that SetupWizardPage.getRevivalService can reach it; it returns null
     * until the client is ready or when the client has no service.
     */
    IRevivalService getRevivalService() {
        IRevivalService ret = null;
        if (revivalClient != null) {
            ret = revivalClient.getService();
        }
        return ret;
    }

    /**
     * OnPageCreated
     * @param setupWizardPage  the new page
     */
    public void onSetupWizardPageCreated(SetupWizardPage setupWizardPage) {
        currentSetupWizardPage = setupWizardPage;
    }

    /**
     * Static, and it holds the activity weakly, so the registered callback does not keep a
     * finished activity reachable.
     */
    private static class ServiceCallbackHandler extends RevivalServiceCallbackHandler {
        private final WeakReference<SetupWizard> parent;

        ServiceCallbackHandler(SetupWizard parent) {
            this.parent = new WeakReference<SetupWizard>(parent);
        }

        @Override
        public void onRevivalNotify(int status, int errCode, String info) {
            SetupWizard setupWizard = parent.get();
            if (setupWizard != null) {
                SetupWizardPage page = setupWizard.currentSetupWizardPage;
                // Notifications are dropped when there is no current page, when that page is not
                // visible, or when the activity is gone.
                if (page != null && page.isVisible()) {
                    page.onRevivalNotify(status, errCode, info);
                }
            }
        }
    }


}
