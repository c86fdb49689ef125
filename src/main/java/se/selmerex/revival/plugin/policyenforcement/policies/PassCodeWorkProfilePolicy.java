/*
 * Applies the passcode rules of PassCodePolicy to the lock of the parent profile, reading its keys
 * under its own prefix. It reuses all of the parent's parsing and enforcement. It swaps only the
 * DevicePolicyManager, the pending action and its type, and the texts.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import android.app.admin.DevicePolicyManager;

import java.util.HashMap;
import java.util.List;

import se.selmerex.revival.Compability;
import se.selmerex.revival.action.Action;
import se.selmerex.revival.action.PassCodeWorkProfileAction;
import se.selmerex.revival.action.SecurityAction;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;
import se.selmerex.revival.plugin.policyenforcement.Policy;

/**
 * The device's screen lock that the work profile asks for (N+, this app is the work profile's owner, like
 * PassCodeWorkProfileAction's): the PassCodePolicy keys with the prefix "workprofilepasscode".
 */
public class PassCodeWorkProfilePolicy extends PassCodePolicy {

	public static final String POLICY_NAME = "workprofilepasscode";

	private PassCodeWorkProfilePolicy(IPolicyManager policyManager, HashMap<String, String> availablePolicies) {
		super(policyManager, availablePolicies, POLICY_NAME);
	}

	public static void accept(IPolicyManager policyManager, HashMap<String, String> availablePolicies, List<Policy> acceptedPolicies) {
		PassCodeWorkProfilePolicy policy = new PassCodeWorkProfilePolicy(policyManager, availablePolicies);
		// Besides parsed keys and a device admin, accepts the policy only on Nougat or later and
		// only when this app is the profile owner; otherwise nothing is added.
		if (policy.isValid() && Compability.isNougatOrLater()
			&& DeviceAdminCreator.newInstance(policyManager.getContext()).isRevivalProfileOwner()) {
			acceptedPolicies.add(policy);
		}
	}

	@Override
	protected DevicePolicyManager getDevicePolicyManager(DeviceAdmin deviceAdmin) {
		// getParentProfileInstance returns a manager whose password calls act on the parent
		// profile, so enforce sets and checks that lock with no change to its own code.
		return super.getDevicePolicyManager(deviceAdmin).getParentProfileInstance(deviceAdmin.getComponentName());
	}

	@Override
	protected Action newAction() {
		return new PassCodeWorkProfileAction();
	}

	@Override
	protected int getActionType() {
		// Its own action type keeps its pending action apart from the one PassCodePolicy uses, so
		// each policy adds and removes only its own.
		return SecurityAction.ACTION_PASSCODEWORKPROFILE;
	}

	@Override
	public String getName() {
		return POLICY_NAME;
	}

	@Override
	public String getTitle() {
		return "Work profile passcode policy";
	}

	@Override
	public String getNotificationText() {
		return "Click here to set a work profile passcode that complies with your company's policy";
	}
}
