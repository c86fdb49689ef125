package se.selmerex.revival.plugin.policyenforcement;

/**
 * Called on the PolicyCallbackHandler looper thread, not on the thread that posted the callback.
 */
public interface OnPolicyCallbackListener {
	/**
	 * @param policy The policy that scheduled the callback.
	 * @param notifyCode Notify code as provided to the callback registration.
	 * @param result System alert dialog result.
	 * @param duration Time elapsed between callback registration and the callback.
	 */
	void onPolicyCallback(Policy policy, int notifyCode, int result, long duration);
}
