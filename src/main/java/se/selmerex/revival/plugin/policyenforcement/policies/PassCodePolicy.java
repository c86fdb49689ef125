/*
 * Enforces screen-lock passcode rules through DevicePolicyManager, reading them from a map of
 * policy strings keyed by a prefix plus six key names. The constructor parses the values into a
 * long array, with -1 for unset keys, and marks the policy invalid when no key is present or there
 * is no device admin. enforce applies each set value and checks whether the current passcode
 * satisfies the rules. It then either clears the pending passcode action, or adds one and
 * registers a callback so onCallback enforces again later. notEnforcedSince, shared by enforce and
 * isCritical, shortens the retry interval once the passcode has fallen short for long enough.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import se.selmerex.revival.action.Action;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.action.PassCodeAction;
import se.selmerex.revival.action.SecurityAction;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.plugin.policyenforcement.DevicePolicyManagerPolicy;
import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;
import se.selmerex.revival.plugin.policyenforcement.Policy;

/**
 * Screen-lock passcode requirements. Keys (after the prefix "passcode"): quality (something, numeric,
 * numericcomplex, alphabetic, alphanumeric, complex; other = none), minlength, history, expirationdays,
 * maxfailedattempts, maxinactivityseconds.
 */
public class PassCodePolicy extends DevicePolicyManagerPolicy {

	public static final String POLICY_NAME = "passcode";

	/**
	 * Index i in KEYS is also index i in values; enforce relies on this order, from index 0 for
	 * quality through 5 for inactivity.
	 */
	private static final String[] KEYS = { "quality", "minlength", "history", "expirationdays", "maxfailedattempts", "maxinactivityseconds" };
	private static final List<String> QUALITIES = Arrays.asList("something", "numeric", "numericcomplex", "alphabetic", "alphanumeric", "complex");
	/**
	 * Parallel to QUALITIES: the name at index q selects the constant at index q, so "numeric" at
	 * 1 gives PASSWORD_QUALITY_NUMERIC.
	 */
	private static final int[] QUALITY_VALUES = { DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
		DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC,
		DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX };

	private final long[] values = new long[KEYS.length];  // -1: not set
	/**
	 * Time in ms when enforce first saw an insufficient passcode; 0 while enforced or not yet
	 * checked.
	 */
	private long notEnforcedSince = 0;

	protected PassCodePolicy(IPolicyManager policyManager, HashMap<String, String> availablePolicies, String keyPrefix) {
		super(policyManager);
		boolean found = false;
		for (int i = 0; i < KEYS.length; i++) {
			String value = availablePolicies.get(keyPrefix + KEYS[i]);
			// Starts at -1, so enforce skips a missing key and also a number key with non-digit
			// text such as "-5" or "10s".
			values[i] = -1;
			if (value == null) continue;
			// A key that is present counts even when its value cannot be parsed, so such a policy
			// stays valid.
			found = true;
			if (i == 0) {
				int q = QUALITIES.indexOf(value);
				// An unknown quality name maps to PASSWORD_QUALITY_UNSPECIFIED, which is not
				// negative and so is still applied by enforce.
				values[i] = (q < 0 ? DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED : QUALITY_VALUES[q]);
			} else if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
				values[i] = Long.parseLong(value);
			}
		}
		if (!found || getDeviceAdminInstance(false) == null) {
			setInvalid();
		}
	}

	public static void accept(IPolicyManager policyManager, HashMap<String, String> availablePolicies, List<Policy> acceptedPolicies) {
		PassCodePolicy policy = new PassCodePolicy(policyManager, availablePolicies, POLICY_NAME);
		if (policy.isValid()) {
			acceptedPolicies.add(policy);
		}
	}

	/**
	 * The screen lock of the user this app administers (in a work profile the profile's own, like PassCodeAction's).
	 */
	protected DevicePolicyManager getDevicePolicyManager(DeviceAdmin deviceAdmin) {
		// The base version does not use deviceAdmin; the work profile subclass needs it to pick
		// the parent profile.
		return (DevicePolicyManager) policyManager.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	protected Action newAction() {
		return new PassCodeAction();
	}

	protected int getActionType() {
		return SecurityAction.ACTION_PASSCODE;
	}

	@Override
	public String getName() {
		return POLICY_NAME;
	}

	@Override
	public String getTitle() {
		return "Passcode policy";
	}

	@Override
	public String getNotificationText() {
		return "Click here to set a passcode that complies with your company's policy";
	}

	@Override
	public boolean enforce() {
		DeviceAdmin deviceAdmin = getDeviceAdminInstance();
		if (deviceAdmin != null) {
			try {
				DevicePolicyManager dpm = getDevicePolicyManager(deviceAdmin);
				ComponentName admin = deviceAdmin.getComponentName();
				if (values[0] >= 0) dpm.setPasswordQuality(admin, (int) values[0]);
				if (values[1] >= 0) dpm.setPasswordMinimumLength(admin, (int) values[1]);
				if (values[2] >= 0) dpm.setPasswordHistoryLength(admin, (int) values[2]);
				// Days to milliseconds in long arithmetic: 30 days gives 30 * 86,400,000 =
				// 2,592,000,000 ms, which would not fit in an int.
				if (values[3] >= 0) dpm.setPasswordExpirationTimeout(admin, values[3] * 24 * 3600 * 1000);
				if (values[4] >= 0) dpm.setMaximumFailedPasswordsForWipe(admin, (int) values[4]);
				// Seconds to milliseconds: 300 gives a lock after 5 minutes, or 300,000 ms.
				if (values[5] >= 0) dpm.setMaximumTimeToLock(admin, values[5] * 1000);
				// Checked after the setters, so the result reflects the rules just applied.
				boolean enforced = dpm.isActivePasswordSufficient();
				setEnforced(enforced);
				ActionManager actionManager = ActionManager.getInstance(policyManager.getContext());
				if (enforced) {
					notEnforcedSince = 0;
					policyManager.unregisterCallback(this);
					actionManager.removePendingAction(Action.CATEGORY_SECURITY, getActionType());
				} else {
					// Keeps the first failure time across repeated checks, so isCritical measures
					// from when the passcode first fell short.
					if (notEnforcedSince == 0) notEnforcedSince = System.currentTimeMillis();
					// Adds the action only when none of this type is pending, so repeated checks
					// do not queue duplicates.
					if (actionManager.getPendingActions(Action.CATEGORY_SECURITY, getActionType()) == null) {
						actionManager.addAction(newAction());
					}
					// Check again later, more often once the passcode has been missing for long
					policyManager.registerCallback(this, NOTIFY_CODE_ENFORCE, isCritical() ? ENFORCE_INTERVAL_CRITICAL : ENFORCE_INTERVAL_DEFAULT);
				}
			} catch (Exception e) {
				Engine engine = Engine.getInstance();
				// When an exception comes before setEnforced, the value returned below is the
				// state left by the previous call.
				if (engine != null) engine.writeToRevivalLog(Log.WARN, "Failed to enforce " + getName() + ": " + e.getMessage(), getClass().getSimpleName());
			}
		}
		return isEnforced();
	}

	@Override
	public boolean drop() {
		policyManager.unregisterCallback(this);
		setDropped();
		return isDropped();
	}

	/**
	 * Callbacks: NOTIFY_CODE_ENFORCE, and the password broadcasts of DeviceAdminReceiver (failed, changed, succeeded).
	 */
	@Override
	public void onCallback(int notifyCode, int result, long duration) {
		if (!isDropped()) {
			// Any callback re-runs enforcement through the policy manager; after drop, callbacks
			// do nothing.
			policyManager.enforcePolicy(this);
		}
	}

	@Override
	public boolean isCritical() {
		// True only when a failure time is recorded and more than ENFORCE_ELAPSED_BEFORE_CRITICAL
		// ms have passed since it.
		return (notEnforcedSince > 0 && System.currentTimeMillis() - notEnforcedSince > ENFORCE_ELAPSED_BEFORE_CRITICAL);
	}
}
