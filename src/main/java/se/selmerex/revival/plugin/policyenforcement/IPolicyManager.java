/*
 * Contract that policies use to reach their manager: request and report enforcement, schedule
 * callbacks, show or cancel notifications, read registration state and get the Android context.
 */
package se.selmerex.revival.plugin.policyenforcement;

import android.content.Context;

public interface IPolicyManager {

	void onPolicyEnforced(Policy policy);
	void enforcePolicy(Policy policy);
	boolean registerCallback(Policy policy, int notifyCode, int delay);
	void unregisterCallback(Policy policy);
	void notifyUserForPolicy(Policy policy, int notifyCode);
	void cancelNotification(Policy policy);
	boolean isRevivalRegistered();
	boolean dropOtherPolicies(Policy exclude);
	Context getContext();
}
