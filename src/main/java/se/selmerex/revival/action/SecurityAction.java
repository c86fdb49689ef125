/*
 * Base for security actions. It fixes the category to CATEGORY_SECURITY with zero flags and no
 * icon, and defaults priority to PRIORITY_HIGH, which subclasses may raise after super.
 */
package se.selmerex.revival.action;

public abstract class SecurityAction extends Action {
    //
    // All available internal actions
    //
    public static final int ACTION_ACTIVATEDEVICEADMIN = 1;
    public static final int ACTION_PASSCODE = 2;
    public static final int ACTION_DATAUSAGE = 3;
    public static final int ACTION_PASSCODEWORKPROFILE = 4;
    public static final int ACTION_ACTIVATESAMSUNGKNOXLICENSE = 5;


    protected SecurityAction(String title, int action) {
        super(title, CATEGORY_SECURITY, action, 0, null);
        priority = PRIORITY_HIGH;
    }

}
