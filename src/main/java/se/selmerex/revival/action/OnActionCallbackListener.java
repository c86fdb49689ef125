/*
 * Callback reporting an action's notify code, result and duration.
 */
package se.selmerex.revival.action;

public interface OnActionCallbackListener {
    void onActionCallback(Action action, int notifyCode, int result, long duration);
}
