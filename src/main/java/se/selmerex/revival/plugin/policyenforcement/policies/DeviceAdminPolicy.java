/*
 * Tracks whether this app is an active device administrator and reacts to the policy manager's
 * callbacks. enforce reads the admin state. While the admin is inactive, it queues an activation
 * action for registered installs and asks the manager to drop the other policies. When the admin
 * becomes active, it reports the change once. The enabled and disabled callbacks log events and
 * then ask the manager to enforce this policy again; the disabled path does this on a separate
 * thread after a short delay.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.action.Action;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.action.DeviceAdminAction;
import se.selmerex.revival.action.SecurityAction;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.event.EventManager;
import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;
import se.selmerex.revival.plugin.policyenforcement.Policy;
import se.selmerex.revival.ui.Policies;

public class DeviceAdminPolicy extends Policy {
	
	public static final String POLICY_NAME = "deviceadmin";
	
	public static final int NOTIFY_CODE_REQUEST_DEVICEADMIN = 256;
	public static final int NOTIFY_CODE_DEVICEADMIN_ENABLED = 257;
	public static final int NOTIFY_CODE_DEVICEADMIN_DISABLED = 258;
	public static final int NOTIFY_CODE_PROFILE_PROVISIONING_COMPLETE = 259;

	
	public DeviceAdminPolicy(IPolicyManager policyManager) {
		super(policyManager);
	}
	
	/**
	 * Logs the enabled event only when isEventLogged returns true for these arguments. It then
	 * clears any pending activate-device-admin action and re-enforces so that the new state is
	 * recorded.
	 */
	private void onEnabled() {
		EventManager evtMgr = EventManager.getInstance();
		if(evtMgr != null) {
			if(evtMgr.isEventLogged(EventManager.EVENT_DEVICEADMIN, "false", "true")) {
				evtMgr.logEvent(EventManager.EVENT_DEVICEADMIN, true, false);
			}
		}
		ActionManager actionMgr = ActionManager.getInstance(policyManager.getContext());
		if(actionMgr != null) {
			actionMgr.removePendingAction(Action.CATEGORY_SECURITY, SecurityAction.ACTION_ACTIVATEDEVICEADMIN);
		}
			
		policyManager.enforcePolicy(this);
	}
	
	private void onDisabled() {
		// The disabled event is logged only once the engine is registered.
		if(Engine.isRegistered(policyManager.getContext())) {
			EventManager evtMgr = EventManager.getInstance();
			if(evtMgr != null) {
				evtMgr.logEvent(EventManager.EVENT_DEVICEADMIN, false, true);
			}
		}
		policyManager.enforcePolicy(this);
		
	}
	
	public void onCallback(int notifyCode,int result, long duration)  {
		if(notifyCode == NOTIFY_CODE_ENFORCE) {
			policyManager.enforcePolicy(this);
		} else if(notifyCode == NOTIFY_CODE_REQUEST_DEVICEADMIN) {
			Policies.activateDeviceAdmin(policyManager.getContext(),1);
		}
		else if(notifyCode == NOTIFY_CODE_DEVICEADMIN_ENABLED)		
			onEnabled();
		else if(notifyCode == NOTIFY_CODE_DEVICEADMIN_DISABLED) {
			// onDisabled runs on a new thread after a 500 ms sleep, so the callback returns at
			// once. If the sleep is interrupted, the exception is printed and onDisabled still
			// runs.
			Runnable r = new Runnable() {
				public void run() {
					try {
						// Short delay before handling the disabled state
						Thread.sleep(500);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
					onDisabled();
				}
			};
			(new Thread(r)).start();
		}		
	}

	@Override
	public String getTickerText() {
		return "Snow - Notification";
	}

	@Override
	public String getName() {
		return POLICY_NAME;
	}

	@Override
	public String getTitle() {
		return "Snow is Not a Device Administrator";
	}

	@Override
	public String getNotificationText() {
		return "Click here to activate Snow as a Device Administrator";
	}

	public boolean enforce() {
		DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(policyManager.getContext());
		// Captured before setEnforced so that the change from not enforced to enforced can be
		// detected below.
		int oldState = getState();
		if(deviceAdmin.isDeviceAdminAvailable()) {
			boolean enabled = deviceAdmin.isRevivalDeviceAdmin();
			setEnforced(enabled);
			if(!enabled) {			
				// The activation action is queued only outside the setup wizard, only once the
				// engine is registered, and only when none is already pending, so repeated enforce
				// calls do not stack duplicates.
				if(!RevivalApplication.isSetupWizardRunning()) {
					if(Engine.isRegistered(policyManager.getContext())) {
						ActionManager actionMgr = ActionManager.getInstance(policyManager.getContext());
						if(actionMgr.getPendingActions(Action.CATEGORY_SECURITY, SecurityAction.ACTION_ACTIVATEDEVICEADMIN) == null) {
							actionMgr.addAction(new DeviceAdminAction());					
						}
					}
				}
			
				// Runs whenever the admin is inactive, even when no action was queued.
				policyManager.dropOtherPolicies(this);
			} else if(oldState == STATE_NOT_ENFORCED) {
				policyManager.onPolicyEnforced(this);
			}
		} else  {
			// Device admin not available: treat as enforced
			setEnforced(true);			
		}
		return isEnforced();
	}

	@Override
	public boolean drop() {
		// Stops callbacks and removes this policy's notification before marking it dropped.
		policyManager.unregisterCallback(this);
		policyManager.cancelNotification(this);
		setDropped();
		return isDropped();
	}
	
	public boolean isCritical() {
		return true;
	}
}
