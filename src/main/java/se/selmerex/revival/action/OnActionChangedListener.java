package se.selmerex.revival.action;

/**
 * Told whenever an entry of the action list changes.
 */
public interface OnActionChangedListener {
    /**
     * @param whatChanged 1 added, 2 replaced, 3 removed.
     */
    void onActionChanged(Action action, int whatChanged);
}
