/*
 * Base for system actions: a UserAction in CATEGORY_SYSTEM with zero flags, no icon, no intent and
 * PRIORITY_HIGH by default.
 */
package se.selmerex.revival.action;

public abstract class SystemAction extends UserAction {
    //
    // All available internal actions
    //
    public static final int ACTION_UPDATEREVIVALCLIENT = 1;


    protected SystemAction(String title, int action) {
        super(title, CATEGORY_SYSTEM, action, 0, null, null);
        priority = PRIORITY_HIGH;
    }

}
